/*
 * Replaces each colour channel of an image file with 255 minus its value, keeps alpha, and writes
 * the result through the inherited write. filter calls only the Java per-pixel loop. The
 * RenderScript variant is a separate public method that loads the script from the raw resource
 * invert and runs its root kernel. Both return false when the source cannot be decoded.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import jp.dorravel.framework.maidengine.R;
import jp.dorravel.framework.maidengine.util.AppLog;

public class InvertFilter extends BaseFilter {

    public InvertFilter(Context context) {
        super(context);
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        // Takes the Java loop on every API level.
        return filterWithJava(srcPath, dstPath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath) {
        AppLog.logd("[image_processor] invertWithRS %s %s", srcPath, dstPath);
        
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        final RenderScript rs = RenderScript.create(getContext());
        final Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        // Built from the compiled script in R.raw.invert. forEach_root then runs its root kernel
        // once per element, from input to output.
        final ScriptC_invert script =
                new ScriptC_invert(
                        rs, getContext().getResources(), R.raw.invert);
        script.forEach_root(input, output);
        // Results are copied before destroy frees the allocations.
        output.copyTo(outputImage);

        AppLog.logd("[image_processor] invert finished");
        rs.destroy();

        final boolean result = write(outputImage, dstPath);
        AppLog.logd("[image_processor] invert end %b", result);
        return result;
    }

    public boolean filterWithJava(String srcPath, String dstPath) {
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        // A mutable copy is required because setPixels writes into it.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);
        final int width = outputImage.getWidth();
        final int height = outputImage.getHeight();
        
        final int[] pixels = new int[width * height];
        outputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        int r, g, b, a, color;
        for(int y = 0;y < height;y++) {
            for(int x = 0;x < width;x++) {
                color = pixels[y * width + x];
                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                a = Color.alpha(color);
                // For example (10, 200, 255) becomes (245, 55, 0). Alpha is unchanged, and
                // applying the filter twice restores the original.
                pixels[y * width + x] = Color.argb(a, 255 - r, 255 - g, 255 - b);
            }
        }

        outputImage.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return write(outputImage, dstPath);
    }
}
