/*
 * Exercises the Storage cache API against the Robolectric application's cache and files
 * directories. It covers byte and string round trips, the two levels of clearing, creating and
 * expanding a password zip, the version-gated clean, asset lookups and copies, and a pre-install
 * pack that is not in the assets. Every test takes its Context from setUp and builds expected
 * paths through cacheFile, so disk checks line up with the relative paths given to Storage. The
 * background pack expansion is awaited through recorder and AppHost.idleUntil, which runs the main
 * looper until the callback has stored a value.
 */
package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorravel.novel.otome.AppHost;

/**
 * Job 23: the cache storage API.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Shared by both zip calls: contents come back only when createZipFile and unzipCacheFile are
     * given the same text.
     */
    private static final String PASSWORD = "test-zip-password";

    private Context mContext;

    @Before
    public void setUp() {
        // Fetched per test, so each method works on the application Robolectric built for that
        // test and its own cache directory.
        mContext = RuntimeEnvironment.getApplication();
    }

    private File cacheFile(String path) {
        // Resolves a path against getCacheDir, the same base the tests expect Storage to use, so
        // File checks agree with Storage's own answers.
        return new File(mContext.getCacheDir(), path);
    }

    private Storage.CallbackWithResult recorder(final AtomicReference<Boolean> result) {
        // The reference stays null until onFinish runs, which lets idleUntil tell "not finished"
        // apart from a false result; the atomic keeps the value visible if the callback runs on
        // another thread.
        return new Storage.CallbackWithResult() {
            @Override
            public void onFinish(boolean success) {
                result.set(success);
            }
        };
    }

    @Test
    public void storageApiSavesLoadsAndClears() {
        // The nested img/chara directories do not exist beforehand, so a true result means save
        // created them.
        assertTrue(Storage.saveLocalCache(mContext, "img/chara/a.png", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Storage.loadLocalCache(mContext, "img/chara/a.png"));
        // The string holds non-ASCII text, so the round trip also checks that writing and reading
        // use the same encoding.
        assertTrue(Storage.spitLocalCache(mContext, "json/1.json", "{\"title\":\"恋\"}"));
        assertEquals("{\"title\":\"恋\"}", Storage.slurpLocalCache(mContext, "json/1.json"));
        assertTrue(Storage.hasLocalCache(mContext, "json/1.json"));
        // A missing file gives null from both loaders, not an exception or an empty value.
        assertNull(Storage.loadLocalCache(mContext, "none.bin"));
        assertNull(Storage.slurpLocalCache(mContext, "none.bin"));

        // After clearCacheResource the img file is gone but json/1.json remains; clearCache then
        // removes that file too while keeping the cache directory itself.
        Storage.clearCacheResource(mContext);
        assertFalse(Storage.hasLocalCache(mContext, "img/chara/a.png"));
        // a top-level directory is emptied, and stays
        assertTrue(cacheFile("img").isDirectory());
        assertTrue(Storage.hasLocalCache(mContext, "json/1.json"));

        Storage.clearCache(mContext);
        assertFalse(Storage.hasLocalCache(mContext, "json/1.json"));
        assertTrue(mContext.getCacheDir().isDirectory());
    }

    @Test
    public void zipCreatedWithPasswordUnzipsInItsOwnDirectory() throws Exception {
        // The source file sits in the files directory, outside the cache, so only the zip and what
        // it expands to live under cache paths.
        File plain = new File(mContext.getFilesDir(), "a.txt");
        FileOutputStream fos = new FileOutputStream(plain);
        fos.write("scene text".getBytes("UTF-8"));
        fos.close();
        File zip = cacheFile("res/a.txt.zip");
        // createZipFile is given a path whose res directory must already exist.
        zip.getParentFile().mkdirs();
        assertTrue(Storage.createZipFile(plain, zip, PASSWORD));

        // a wrong password does not give the text back
        Storage.unzipCacheFile(mContext, "res/a.txt.zip", "wrong password");
        // assertNotEquals also passes on null, so this accepts either no output or different
        // content, as long as the plain text is not produced.
        assertNotEquals("scene text", Storage.slurpLocalCache(mContext, "res/a.txt"));

        Storage.unzipCacheFile(mContext, "res/a.txt.zip", PASSWORD);
        // The expanded file is found through getUnzipFilePath rather than a fixed name, so the
        // test follows whichever path Storage derives from the zip's path.
        assertEquals("scene text", Storage.slurpLocalCache(mContext, Storage.getUnzipFilePath("res/a.txt.zip")));

        // A zip path with no file must throw IllegalStateException; the AssertionError is not
        // caught by that clause, so it still fails the test.
        try {
            Storage.unzipCacheFile(mContext, "res/none.zip", PASSWORD);
            throw new AssertionError("a missing zip was accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void updateCacheWithCleanCleansOnlyForANewerVersion() {
        // The stored version is set first, so the later calls compare against 3.
        Storage.setStaticCacheVersion(mContext, 3);
        Storage.saveLocalCache(mContext, "img/a.png", new byte[] {1});

        // An equal version (3) keeps the file and a lower one (2) leaves the stored version at 3;
        // only 4 removes img/a.png and records 4.
        Storage.updateCacheWithClean(mContext, 3);
        assertTrue(Storage.hasLocalCache(mContext, "img/a.png"));
        Storage.updateCacheWithClean(mContext, 2);
        assertEquals(3, Storage.getStaticCacheVersion(mContext));

        Storage.updateCacheWithClean(mContext, 4);
        assertFalse(Storage.hasLocalCache(mContext, "img/a.png"));
        assertEquals(4, Storage.getStaticCacheVersion(mContext));
    }

    @Test
    public void assetChecksAndCopy() throws Exception {
        // error.html must be among the packaged assets; both lookup methods have to agree for
        // existing and missing names.
        assertTrue(Storage.isExistAsset(mContext, "html/error.html"));
        assertTrue(Storage.hasApplicationResource(mContext, "html/error.html"));
        assertFalse(Storage.isExistAsset(mContext, "html/none.html"));
        assertFalse(Storage.hasApplicationResource(mContext, "html/none.html"));
        assertNull(Storage.loadApplicationResource(mContext, "html/none.html"));

        // The copy is read back through the cache API by its relative path and compared byte for
        // byte with what loadApplicationResource returned.
        byte[] page = Storage.loadApplicationResource(mContext, "html/error.html");
        File copy = cacheFile("copied/error.html");
        Storage.copyAsset2File(mContext, "html/error.html", copy);
        assertArrayEquals(page, Storage.loadLocalCache(mContext, "copied/error.html"));
    }

    @Test
    public void aPreInstallPackMissingFromTheAssetsFails() throws Exception {
        // the pack taken or skipped by its version: StartStoryTest
        AtomicReference<Boolean> missing = new AtomicReference<>();
        // Expansion runs in the background; once the callback has set anything, the value must be
        // FALSE.
        Storage.expandPreInstallResourceZipPack(mContext, "Application/story/none.zip", PASSWORD, 5, recorder(missing));
        assertTrue(AppHost.idleUntil(() -> missing.get() != null));
        assertEquals(Boolean.FALSE, missing.get());
    }
}
