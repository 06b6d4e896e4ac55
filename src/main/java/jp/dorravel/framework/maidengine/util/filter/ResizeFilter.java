/*
 * Filter that decodes the source file, scales both sides by one factor, and saves the result as
 * PNG through BaseFilter.write.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.dorravel.framework.maidengine.util.AppLog;

/**
 * Scales an image file by setScale (1 keeps the size).
 */
public class ResizeFilter extends BaseFilter {

    /**
     * Multiplier on width and height; setScale returns this so it can be chained with the
     * constructor.
     */
    private float mScale;

    public ResizeFilter(Context context) {
        super(context);
        mScale = 1;
    }

    public ResizeFilter setScale(float scale) {
        mScale = scale;
        return this;
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        AppLog.logd("[image_processor] resize %s %s %f", srcPath, dstPath, mScale);

        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        // decodeFile gives null for a missing or undecodable file, which is reported as false.
        if (inputImage == null) {
            return false;
        }
        // The cast truncates toward zero: a 1001x601 image at scale 0.5 becomes 500x300.
        final int width = (int) (inputImage.getWidth() * mScale);
        final int height = (int) (inputImage.getHeight() * mScale);
        // true selects bilinear filtering, for smoother results than nearest-neighbour sampling.
        final Bitmap outputImage = Bitmap.createScaledBitmap(inputImage, width, height, true);

        return write(outputImage, dstPath);
    }
}
