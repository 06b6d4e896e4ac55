/*
 * Turns an image file into grey and writes it to dstPath through the inherited write. filter uses
 * the RenderScript colour-matrix intrinsic on API 17 and above, and a per-pixel Java loop
 * otherwise. Both paths decode the source, return false if decoding fails, and write into a
 * mutable copy, leaving the decoded bitmap untouched.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicColorMatrix;

import jp.dorravel.framework.maidengine.util.AppLog;

public class GrayScaleFilter extends BaseFilter  {

    public GrayScaleFilter(Context context) {
        super(context);
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        // The RenderScript classes used here exist only from API 17, so older devices take the
        // Java loop.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                filterWithRenderScript(srcPath, dstPath) :
                    filterWithJava(srcPath, dstPath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath) {
        AppLog.logd("[image_processor] grayscaleWithRS %s %s", srcPath, dstPath);
        
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        // Mutable destination for copyTo. The decoded bitmap feeds the input allocation.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        AppLog.logd("[image_processor] rs create");
        final RenderScript rs = RenderScript.create(getContext());
        final Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        
        AppLog.logd("[image_processor] matrix create");

        final ScriptIntrinsicColorMatrix matrix_grayscale = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
        // Sets the intrinsic's matrix to its built-in greyscale conversion. The weights it uses
        // are not the ones written in filterWithJava.
        matrix_grayscale.setGreyscale();
        
        matrix_grayscale.forEach(input, output);

        // Copied out before destroy, which frees the allocations.
        output.copyTo(outputImage);

        AppLog.logd("[image_processor] grayscale finished");
        rs.destroy();
        
        boolean result = write(outputImage, dstPath);
        AppLog.logd("[image_processor] grayscale end %b", result);
        return result;
    }
    
    public boolean filterWithJava(String srcPath, String dstPath) {
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        // setPixels needs a mutable bitmap, and decodeFile returns an immutable one by default,
        // hence the copy.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);
        final int width = outputImage.getWidth();
        final int height = outputImage.getHeight();
        
        final int[] pixels = new int[width * height];
        outputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        
        int r, g, b, a, color, val;
        for(int y = 0;y < height;y++) {
            for(int x = 0;x < width;x++) {
                color = pixels[y * width + x];
                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                a = Color.alpha(color);
                // The integer weights sum to 1000, so the result stays between 0 and 255. White
                // gives 255000 / 1000 = 255, and pure red gives 76245 / 1000 = 76 after
                // truncation.
                val = (r * 299 + g * 587 + b * 114) / 1000; 
                // Alpha is carried over unchanged, and the same value is written to all three
                // channels.
                pixels[y * width + x] = Color.argb(a, val, val, val);
            }
        }
        
        outputImage.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return write(outputImage, dstPath);
    }
}
