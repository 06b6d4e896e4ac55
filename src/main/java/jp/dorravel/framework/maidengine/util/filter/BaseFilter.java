/*
 * Base for image filters: a subclass implements filter to read srcPath and produce dstPath, and
 * can call write to save its bitmap and getContext to reach resources.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.dorravel.framework.maidengine.util.AppLog;

/**
 * An image filter from one image file to another.
 */
public abstract class BaseFilter {

    private Context mContext;

    public BaseFilter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract boolean filter(String srcPath, String dstPath);

    /**
     * Saves the bitmap to dstPath as PNG, so the pixels are kept exactly.
     */
    public boolean write(Bitmap bitmap, String dstPath) {
        boolean result = false;
        try {
            FileOutputStream fos = new FileOutputStream(dstPath);
            // PNG ignores the quality value of 100; compress returns false when encoding fails,
            // and that becomes the result.
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            // Errors opening or closing the file, such as a missing directory, end in false after
            // logging.
            AppLog.loge("[image_processor] write failure %s : %s", dstPath, e);
        }
        return result;
    }
}
