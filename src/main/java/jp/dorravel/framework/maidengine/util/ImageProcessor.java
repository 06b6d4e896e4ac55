/*
 * Static entry points that run image filters from a source path to a destination path, using a
 * context stored by init. blur, sepia, grayscale and invert wrap their filter in a Closure and
 * pass it to process. process either runs the closure on the calling thread and returns its
 * result, or posts it through the handler to an AsyncTask and returns true at once. All four pass
 * true for synchronous, and resize calls its filter directly. init must come before any filter
 * call, and release clears the stored context and handler.
 */
package jp.dorravel.framework.maidengine.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import jp.dorravel.framework.maidengine.util.filter.GaussianBlurFilter;
import jp.dorravel.framework.maidengine.util.filter.GrayScaleFilter;
import jp.dorravel.framework.maidengine.util.filter.InvertFilter;
import jp.dorravel.framework.maidengine.util.filter.ResizeFilter;
import jp.dorravel.framework.maidengine.util.filter.SepiaFilter;

public class ImageProcessor {
    /**
     * One unit of filter work that returns whether it succeeded; process decides which thread runs
     * it.
     */
    private interface Closure {
        boolean process();
    }

    private static Context sApplicationContext;
    private static Handler sHandler;

    public static void init(Context context) {
        if (context instanceof Application) {
            sApplicationContext = context;
        } else if (context instanceof Activity) {
            sApplicationContext = ((Activity) context).getApplicationContext();
        } else {
            throw new IllegalArgumentException("ImageProcessor should be initialized with application Context.");
        }
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one; the asynchronous path of process posts through this handler.
        sHandler = new Handler();
    }

    public static void release() {
        // After release, filters receive a null context, so init must run again before further
        // filter calls.
        sApplicationContext = null;
        sHandler = null;
    }

    private static boolean process(boolean isSync, final Closure closure) {
        boolean ret = false;
        if (isSync == false) {
            // Posting moves the creation and execution of the AsyncTask onto the handler's thread,
            // and the closure's result is discarded, so the caller only learns that the work was
            // queued.
            sHandler.post(new Runnable() {

                @Override
                public void run() {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            closure.process();
                            return null;
                        }
                    };
                    task.execute();
                }
            });
            ret = true;
        } else {
            // The synchronous path returns the filter's own result.
            ret = closure.process();
        }
        return ret;

    }

    /**
     * リサイズ
     *
     * @param srcPath
     * @param dstPath
     * @param scale
     * @return
     */
    public static boolean resize(String srcPath, String dstPath, float scale) {
        // Runs directly on the calling thread, without going through process.
        ResizeFilter filter = new ResizeFilter(sApplicationContext);
        filter.setScale(scale);

        return filter.filter(srcPath, dstPath);
    }

    /**
     * ぼかし
     *
     * @param srcPath
     * @param dstPath
     * @param blurSize
     * @return
     */
    public static boolean blur(final String srcPath, final String dstPath, final float blurSize) {
        // Synchronous, so the boolean returned reflects the blur's actual outcome instead of a
        // queued true.
        boolean isSync = true;
        return process(isSync, new Closure() {

            @Override
            public boolean process() {
                // A new filter on each call, given blurSize before it filters.
                GaussianBlurFilter filter = new GaussianBlurFilter(sApplicationContext);
                filter.setBlurSize(blurSize);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    /**
     * セピア
     *
     * @param srcPath
     * @param dstPath
     * @return
     */
    public static boolean sepia(final String srcPath, final String dstPath) {

        // Logs both paths before the filter runs, so failed calls are still recorded.
        AppLog.logd("[image_processor] sepia %s %s", srcPath, dstPath);

        return process(true, new Closure() {

            @Override
            public boolean process() {
                SepiaFilter filter = new SepiaFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    /**
     * グレースケール
     *
     * @param srcPath
     * @param dstPath
     * @return
     */
    public static boolean grayscale(final String srcPath, final String dstPath) {
        return process(true, new Closure() {

            @Override
            public boolean process() {
                GrayScaleFilter filter = new GrayScaleFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    /**
     * 反転
     *
     * @param srcPath
     * @param dstPath
     * @return
     */
    public static boolean invert(final String srcPath, final String dstPath) {
        return process(true, new Closure() {

            @Override
            public boolean process() {
                InvertFilter filter = new InvertFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }
}
