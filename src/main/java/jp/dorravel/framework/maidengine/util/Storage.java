package jp.dorravel.framework.maidengine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Local Cache Storage API
 */
public class Storage {

    public static final String SHARED_PREFERENCE_NAME = "storage";
    public static final String KEY_STATIC_RESOURCE_VERSION = "static.version.int";
    /**
     * Used as the number of unzip tasks started per batch in UnzipParallelExecutor. Real
     * concurrency is also bounded by AsyncTask.THREAD_POOL_EXECUTOR.
     */
    private static final int UNZIP_MAX_THREAD_POOL_SIZE = 10;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. The L suffix makes the constant a long.
     */
    public static final long THRESH_ENOUGTH_CACHE_SIZE = 20 * 1024 * 1024L; // 20 MB


    private Storage() {
    }

    /**
     * Save cachefile by name
     *
     * @param context  Context
     * @param fileName save as fileName
     * @param bitmap   target bitmap
     * @return true if success to save or else false.
     */
    public static boolean saveLocalCache(Context context, String fileName, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        boolean isSuccess = false;
        // fileName may contain subdirectories, so the parent directory is created before writing.
        File file = new File(context.getCacheDir(), fileName);

        // create directory.
        String dirPath = FilePath.getDirectory(file.getPath());
        File saveDir = new File(dirPath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The quality of 100 is ignored by lossless formats such as PNG.
            bitmap.compress(compressFormat, 100, fos);
            fos.close();
            isSuccess = true;
        } catch (FileNotFoundException e) {
            AppLog.loge("[storage] error save file not found : " + e);
        } catch (IOException e) {
            AppLog.loge("[storage] error save io  : " + e);
        }

        return isSuccess;
    }

    /**
     * Save cachefile by name
     *
     * @param context  Context
     * @param fileName save as fileName
     * @param body     target byte data
     * @return true if success to save or else false.
     */
    public static boolean saveLocalCache(Context context, String fileName, byte[] body) {

        boolean isSuccess = false;
        File file = new File(context.getCacheDir(), fileName);

        // create directory.
        String dirPath = FilePath.getDirectory(file.getPath());
        File saveDir = new File(dirPath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(body);
            } finally {
                fos.close();
            }
            isSuccess = true;
        } catch (FileNotFoundException e) {
            AppLog.loge("[storage] error save file not found : " + e);
        } catch (IOException e) {
            AppLog.loge("[storage] error save io  : " + e);
        }

        return isSuccess;
    }

    /**
     * Load cachefile by name
     *
     * @param context Context
     * @param pathName  file name
     * @return body data of cache file if success, otherwise null.
     */
    public static byte[] loadLocalCache(Context context, String pathName) {
        byte[] returnBytes = null;
        File file = new File(context.getCacheDir(), pathName);

        try {
            FileInputStream fis = new FileInputStream(file);
            returnBytes = new byte[fis.available()];
            fis.read(returnBytes);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.e("Load", "error load file not found : " + e);
        } catch (IOException e) {
            Log.e("Load", "error load file io : " + e);
        }

        return returnBytes;
    }

    /**
     * Load cachefile by name as UTF-8 string, or null if it cannot be read.
     */
    public static String slurpLocalCache(Context context, String pathName) {
        byte[] data = loadLocalCache(context, pathName);

        String str = null;
        if (data == null) {
            return str;
        }
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Save string data as cachefile.
     */
    public static boolean spitLocalCache(Context context, String pathName, String data) {
        // The string is encoded with the platform default charset. On Android that charset is
        // UTF-8, which matches the decoding in slurpLocalCache.
        return saveLocalCache(context, pathName, data.getBytes());
    }

    public static boolean hasLocalCache(Context context, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        return file.exists();
    }

    /**
     * clear cache of app cache dir.
     *
     * @param context
     */
    public static void clearCache(Context context) {
        AppLog.logd("[storage] clear cache : ", context.getCacheDir());
        File cacheDirFile = context.getCacheDir();
        if (cacheDirFile == null || !cacheDirFile.isDirectory()) {
            return;
        }

        clearSubCacheFiles(cacheDirFile);
    }


    /**
     * clear cache of app cache dir, except entries whose name contains "json".
     *
     * @param context
     */
    public static void clearCacheResource(Context context) {
        AppLog.logd("[storage] clear cache resource");
        File cacheDirFile = context.getCacheDir();
        if (cacheDirFile == null || !cacheDirFile.isDirectory()) {
            return;
        }

        // The "json" filter checks only top-level names. A directory whose name lacks "json" is
        // emptied completely, including any json files inside it, and the directory itself is
        // kept.
        for (File file : cacheDirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.contains("json");
            }
        })) {
            if (file.isDirectory()) {
                clearSubCacheFiles(file);
            } else {
                file.delete();
            }
        }

    }

    /**
     * Recursively delete the contents of a directory.
     *
     * @param cacheDirFile
     */
    private static void clearSubCacheFiles(File cacheDirFile) {
        if (cacheDirFile == null || cacheDirFile.isFile()) {
            return;
        }
        // Emptied subdirectories are deleted after their contents are removed, but the directory
        // passed in is never deleted.
        for (File cacheFile : cacheDirFile.listFiles()) {
            if (cacheFile.isFile()) {
                if (cacheFile.exists()) {
                    AppLog.logd("[storage] removed %s", cacheFile.getPath());
                    cacheFile.delete();
                }
            } else {
                clearSubCacheFiles(cacheFile);
                cacheFile.delete();
            }
        }
    }

    public static int getStaticCacheVersion(Context context) {
        // Returns 0 when nothing has been stored, which isEmptyStaticCacheVersion treats as empty.
        return prefs(context).getInt(KEY_STATIC_RESOURCE_VERSION, 0);
    }

    public static boolean isEmptyStaticCacheVersion(Context context) {
        return getStaticCacheVersion(context) <= 0;
    }

    public static void setStaticCacheVersion(Context context, int version) {
        // commit() writes synchronously, so the version is stored before this method returns.
        prefs(context).edit().putInt(KEY_STATIC_RESOURCE_VERSION, version).commit();
    }

    /**
     * Clear cached resources and store the new version if it is newer than the stored one.
     *
     * @param context
     * @param staticVersion
     */
    public static void updateCacheWithClean(Context context, int staticVersion) {
        // Runs only for a strictly newer version. The cleanup happens before the new version is
        // written, so if the process stops in between, the next call cleans again.
        if (staticVersion > getStaticCacheVersion(context)) {
            // need update cache.
            clearCacheResource(context);
            setStaticCacheVersion(context, staticVersion);
        }
    }

    /**
     * @param context
     * @return true if available size of cache storage is at least thresh.
     */
    public static boolean hasEnoughCacheSpace(Context context, long thresh) {
        long availableSize = getAvailableCacheSize(context);
        // A result of -1 is treated as unknown space and reported as not enough.
        if (availableSize == -1L) {
            return false;
        }

        return availableSize >= thresh;
    }

    public static long getAvailableCacheSize(Context context) {
        return getAvailableFileSize(context.getCacheDir());
    }

    /**
     * @param fileDir
     * @return accessible size of storage in available.
     */
    private static long getAvailableFileSize(File fileDir) {

        StatFs fs = new StatFs(fileDir.getPath());
        long availableSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSize = fs.getAvailableBytes();
        } else {
            // Before API 18 the size is the block size times the available block count. The long
            // cast keeps the product from overflowing int: 4096 bytes times 1,000,000 blocks is
            // about 4.1e9.
            availableSize = (long) fs.getBlockSize() * fs.getAvailableBlocks();
        }
        return availableSize;
    }

    /**
     * @param context
     * @return total size of cache in application storage.
     */
    public static long getTotalCacheSize(Context context) {
        return getFileSize(context.getCacheDir());
    }

    /**
     * @param file
     * @return each cache file size in application storage.
     */
    private static long getFileSize(File file) {
        // Sums file lengths recursively through subdirectories. A null file counts as 0.
        long size = 0;

        if (file == null) {
            size = 0;
        } else if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                size += getFileSize(f);
            }
        } else {
            size = file.length();
        }

        return size;
    }


    /**
     * Load resource file from application assets path.
     *
     * @param context
     * @param pathName file name
     * @return body data of resource file if success, otherwise null.
     */
    public static byte[] loadApplicationResource(Context context, String pathName) {
        byte[] returnBytes = null;
        AssetManager am = context.getResources().getAssets();

        try {
            InputStream is = am.open(pathName);
            // Returns null on any open or read error.
            returnBytes = new byte[is.available()];
            is.read(returnBytes);
            is.close();
        } catch (FileNotFoundException e) {            /* output error log */
            returnBytes = null;
            AppLog.loge("[storage] error load assets file not found " + e);
        } catch (IOException e) { /* output error log */
            returnBytes = null;
            AppLog.loge("[storage] error load assets file IO " + e);
        }

        return returnBytes;
    }

    /**
     * Check the resource file existence from application assets path.
     *
     * @param context
     * @param pathName file name
     */
    public static boolean hasApplicationResource(Context context, String pathName) {
        boolean result = false;
        AssetManager am = context.getResources().getAssets();

        // Opening the asset stream is the existence check; the stream is closed immediately.
        try {
            InputStream is = am.open(pathName);
            is.close();
            result = true;
        } catch (FileNotFoundException e) {            /* output error log */
            AppLog.loge("[storage] file not found " + e);
        } catch (IOException e) { /* output error log */
            AppLog.loge("[storage] !! IOException to check file : " + e);
        }

        return result;
    }

    /**
     * @param string filepath
     * @return true if extension is ".zip".
     */
    public static boolean isZipFile(String string) {
        if (string == null) {
            return false;
        } else {
            // The comparison is case-sensitive, so "A.ZIP" returns false.
            return string.endsWith(".zip");
        }
    }

    /**
     * @param filepath
     * @return filepath without trailing ".zip".
     */
    public static String getUnzipFilePath(String filepath) {
        String result;
        if (filepath == null) {
            result = null;
        } else {
            int index = filepath.lastIndexOf(".zip");
            // The suffix is stripped only when ".zip" is the last four characters. "x.zip" becomes
            // "x", "a.zip.zip" becomes "a.zip", and "a.zip.bak" is returned unchanged.
            if (index >= 0 && index == filepath.length() - 4) {
                result = filepath.substring(0, index);
            } else {
                result = filepath;
            }
        }

        return result;
    }

    /**
     * UnZip function.
     *
     * @param inputZipFilePath          full path
     * @param destinationDirectoryPath  destination directory
     * @return false if the extraction failed.
     */
    public static boolean unzipFile(String inputZipFilePath, String destinationDirectoryPath, String zipPassword) {

        // Initiate ZipFile object with the path/name of the zip file.
        File zipFile = new File(inputZipFilePath);

        if (!zipFile.exists()) {
            AppLog.loge("[storage] unexist zipfile %s", inputZipFilePath);
            throw new IllegalStateException("[storage] unexist zipfile " + inputZipFilePath);
        }

        try {
            ZipFile zFile = new ZipFile(inputZipFilePath);

            // Check to see if the zip file is password protected
            if (zFile.isEncrypted()) {
                // if yes, then set the password for the zip file
                zFile.setPassword(zipPassword);
            }


            // A ZipException is logged and reported as false. Only a missing zip file throws.
            zFile.extractAll(destinationDirectoryPath);
        } catch (ZipException e) {
            AppLog.loge("[storage] unzip failed %s", inputZipFilePath);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * create zip file.
     *
     * @param fileToCompress file, to be compressed and zipped.
     * @param zipPassword    password to zip file.
     * @return true if succeeded, otherwise false.
     */
    public static boolean createZipFile(File fileToCompress, File zipFile, String zipPassword) {
        // A missing source throws instead of returning false. Only ZipException results in false.
        if (fileToCompress == null || !fileToCompress.exists()) {
            throw new IllegalStateException("[storage] un-exist zip file : " + fileToCompress);
        }

        try {
            ZipFile zFile = new ZipFile(zipFile.getPath());
            ZipParameters parameters = new ZipParameters();

            // Without a password, the entry is added with just the compression settings below.
            if (zipPassword != null) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(zipPassword);
            }

            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            zFile.addFile(fileToCompress, parameters);
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Unzip compressed & encrypted file in the cache directory into its own directory.
     *
     * @param context
     * @param zipPathName    file name
     * @param zipPassPhrase  file pass phrase
     */
    public static void unzipCacheFile(Context context, String zipPathName, String zipPassPhrase) {
        String filepath = new File(context.getCacheDir(), zipPathName).getPath();
        // The destination is the zip's own directory, taken from the text up to and including its
        // last "/". For "a/b/c.zip" the files go into cacheDir/a/b/. With no "/", lastIndexOf
        // gives -1, the substring becomes empty, and the files go into the cache root.
        String destDirPath = new File(context.getCacheDir(), zipPathName.substring(0, zipPathName.lastIndexOf("/")+1)).getPath();
        unzipFile(filepath, destDirPath, zipPassPhrase);
        AppLog.logd("[storage] unzipped %s -> %s ", filepath, destDirPath);
    }


    /**
     * Unzip compressed & encrypted cache files one after another in background.
     *
     * @param context
     * @param zipPassPhrase  file pass phrase
     * @param finishListener finish listener after unzip process
     */
    public static void unzipCacheFileSequence(final Context context, final List<String> zipFileList, final String zipPassPhrase, final Runnable finishListener) {
        AppLog.logd("[storage] unzipCacheFileSequence");
        // Files are extracted one at a time on a single background task. The finish listener then
        // runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                for (String zipFileName : zipFileList) {
                    unzipCacheFile(context, zipFileName, zipPassPhrase);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                AppLog.stopClock("unzip.sequence");
                finishListener.run();
            }
        }.execute();
        AppLog.startClock("unzip.sequence");
    }

    /**
     * Unzip cache files in parallel batches.
     *
     * @param context
     * @param zipFileList
     * @param zipPassPhrase
     * @param finishListener
     * @return false if starting the unzip failed with an exception.
     */
    public static boolean unzipCacheFileParallel(final Context context, final List<String> zipFileList, final String zipPassPhrase, final Runnable finishListener) {
        AppLog.logd("[storage] unzipCacheFileParallel");
        AppLog.startClock("unzip.parallel");
        // With a null or empty list, the finish listener runs immediately on the calling thread
        // and the method returns true.
        if (!(zipFileList == null || zipFileList.isEmpty())) {
            try {
                UnzipParallelExecutor executor = new UnzipParallelExecutor(context, zipPassPhrase, zipFileList, finishListener);
                executor.exec();
            } catch (Exception e) {
                AppLog.loge("[storage] unzip failure with exception.");
                e.printStackTrace();
                return false;
            }
        } else {
            finishListener.run();
        }
        return true;
    }


    private static class UnzipParallelExecutor {
        private List<String> mZipFileList;

        private Context mContext;

        private Runnable mFinishListener;

        private String mZipFilePassword;

        private int totalCount = 0;

        public UnzipParallelExecutor(Context context, String zipFilePassword, List<String> zipFileList, Runnable finishListener) {
            this.mZipFileList = zipFileList;
            this.mContext = context;
            this.mZipFilePassword = zipFilePassword;
            this.mFinishListener = finishListener;
        }

        public void exec() {
            AppLog.startClock("unzip.parallel");
            execWithLimit(0, UNZIP_MAX_THREAD_POOL_SIZE);
        }

        private void execWithLimit(final int from, final int limit) {
            // Computes the end of the batch that contains index from, so each call starts at most
            // limit tasks. With limit 10: from 0 gives 10, from 10 gives 20, and from 13 also
            // gives 20.
            int to = limit * (from / limit + 1);
            for (int i = from; i < to && i < mZipFileList.size(); i++) {
                final String zipFileName = mZipFileList.get(i);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        unzipCacheFile(mContext, zipFileName, mZipFilePassword);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        next(limit);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Runs from onPostExecute, so it is on the main thread. Completions are counted there, and
         * the next batch starts only when the count reaches a multiple of limit. With 25 files and
         * limit 10, the batches are 0-9, then 10-19, then 20-24, and the finish listener runs
         * after the 25th completion.
         */
        private void next(int limit) {
            synchronized (this) {
                AppLog.logd("[storage] unzipped %d", totalCount);
                totalCount++;
            }

            // The finish listener runs only once the completed count reaches the list size.
            if (totalCount >= mZipFileList.size()) {
                AppLog.stopClock("unzip.parallel");
                mFinishListener.run();
            } else if (totalCount % limit == 0) {
                execWithLimit(totalCount, limit);
            }
        }

    }


    /**
     * @param context
     * @param filename
     * @return accessible asset file is existed. true if found, otherwise false.
     */
    public static boolean isExistAsset(Context context, String filename) {
        boolean exist = false;
        try {
            // Same check as hasApplicationResource, but a miss is logged at debug level rather
            // than as an error.
            InputStream is = context.getAssets().open(filename);
            is.close();
            exist = true;
        } catch (FileNotFoundException e) {
            AppLog.logd("[storage] isExistAsset false: %s", filename);
        } catch (IOException e) {
            AppLog.logd("[storage] isExistAsset false: %s", filename);
        }
        return exist;
    }

    /**
     * @param context
     * @param srcFilename
     * @param dstFile
     * @throws IOException
     */
    public static void copyAsset2File(Context context, String srcFilename, File dstFile) throws IOException {
        AssetManager assets = context.getAssets();
        InputStream is = assets.open(srcFilename);

        // The asset path may include directories, so the destination's parent directories are
        // created first.
        if (!dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }

        try {
            FileOutputStream fos = new FileOutputStream(dstFile);
            try {
                byte[] buffer = new byte[10240];
                int length;

                // Copies in 10 KB chunks until read returns -1. Any existing destination file is
                // overwritten.
                while ((length = is.read(buffer)) >= 0) {
                    fos.write(buffer, 0, length);
                }
            } finally {
                fos.close();
            }
        } finally {
            is.close();
        }
    }


    /**
     * @param context
     * @param storyResourceZipPath
     * @param zipPassword
     */
    public static void expandPreInstallResourceZipPack(Context context, String storyResourceZipPath, String zipPassword, int staticCacheVersion, CallbackWithResult uiThreadCallback) {
        // On first run, or whenever no version is stored, the pack's version is recorded first, so
        // the comparison below passes.
        if (isEmptyStaticCacheVersion(context)) {
            setStaticCacheVersion(context, staticCacheVersion);
        }

        // Equal versions still expand. With stored version 5, a pack at 5 is expanded and a pack
        // at 4 is skipped, reporting false.
        if (staticCacheVersion >= getStaticCacheVersion(context)) {
            expandPreInstallResourceZipPackWithoutVersionCheck(context, storyResourceZipPath, zipPassword, uiThreadCallback);
        } else {
            AppLog.logw("[storage] pre-install resource ignored cause static version is low %d < %d", staticCacheVersion, getStaticCacheVersion(context));
            uiThreadCallback.onFinish(false);
        }

    }


    /**
     * @param context
     * @param storyResourceZipPath
     * @param zipPassword
     */
    public static void expandPreInstallResourceZipPackWithoutVersionCheck(final Context context, final String storyResourceZipPath, final String zipPassword, final CallbackWithResult uiThreadCallback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The asset is first copied into the cache under the same relative path,
                    // because unzipFile reads from a file path. Unlike unzipCacheFile, the pack is
                    // then expanded into the cache root.
                    File cacheTmpFile = new File(context.getCacheDir(), storyResourceZipPath);
                    File cacheExpandDir = context.getCacheDir();
                    copyAsset2File(context, storyResourceZipPath, cacheTmpFile);
                    return unzipFile(cacheTmpFile.getPath(), cacheExpandDir.getPath(), zipPassword);
                } catch (IOException e) {
                    AppLog.loge("[storage] pre-install resource injection failure %s", storyResourceZipPath);
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                uiThreadCallback.onFinish(success);
            }
        }.execute();
    }

    /**
     * SharedPreference
     *
     * @param context context
     * @return app prefs
     */
    public static SharedPreferences prefs(Context context) {
        // Every caller shares one private preferences file named "storage".
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * @param string
     * @return only number
     * <p/>
     * Get only number string
     */
    public static String getOnlyNumberInString(String string) {

        String result = "";
        if (string == null) {
            result = null;
        } else {
            String patternStr = "\\d";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(string);
            // Concatenates every digit in order: "v1.2.3" gives "123". With no digits the result
            // is "", and with null input it is null.
            while (matcher.find()) {
                result += matcher.group(0);
            }
        }

        return result;
    }


    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int version = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the package lookup throws.
            version = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays "0" if the package lookup throws.
        String versionName = "0";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public interface CallbackWithResult {
        void onFinish(boolean success);
    }

}
