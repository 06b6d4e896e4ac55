/*
 * Gives an image file a sepia tint and writes it to dstPath through the inherited write. filter
 * calls only the private Java loop, which mixes each pixel's red, green and blue with fixed
 * weights and keeps alpha. The public RenderScript variant runs the root kernel of the script in
 * the raw resource sepia instead. Both paths decode the source, return false on a decode failure,
 * and work on a mutable copy.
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

public class SepiaFilter extends BaseFilter {

    public SepiaFilter(Context context) {
        super(context);
    }
    
    @Override
    public boolean filter(String srcPath, String dstPath) {
        // Takes the Java loop on every API level.
        return filterWithJava(srcPath, dstPath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath) {
        AppLog.logd("[image_processor] sepiaWithRS %s %s", srcPath, dstPath);
        
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        AppLog.logd("[image_processor] inputImage");
        // Mutable destination for copyTo. The decoded bitmap feeds the input allocation.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);
        AppLog.logd("[image_processor] outputImage");
        
        final RenderScript rs = RenderScript.create(getContext());
        AppLog.logd("[image_processor] renderscript");
        final Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        AppLog.logd("[image_processor] input allocation");
        final Allocation output = Allocation.createTyped(rs, input.getType());
        AppLog.logd("[image_processor] output allocation");

        AppLog.logd("[image_processor] scriptC_sepia");
        // The script comes from the compiled raw resource sepia, and forEach_root applies its root
        // kernel per element.
        final ScriptC_sepia script = new ScriptC_sepia(rs, getContext().getResources(), R.raw.sepia);
        AppLog.logd("[image_processor] scriptC_sepia created");
        script.forEach_root(input, output);
        // Copied out before destroy releases the allocations.
        output.copyTo(outputImage);

        AppLog.logd("[image_processor] sepia finished");
        rs.destroy();

        boolean result = write(outputImage, dstPath);
        AppLog.logd("[image_processor] seipa end %b", result);
        return result;
    }
    
    private boolean filterWithJava(String srcPath, String dstPath) {
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        // setPixels requires a mutable bitmap, so the loop writes into this copy.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);
        
        final int width = outputImage.getWidth();
        final int height = outputImage.getHeight();
        
        final int[] pixels = new int[width * height];
        outputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        
        int r, g, b, a, color, nr, ng, nb;
        for(int y = 0;y < height;y++) {
            for(int x = 0;x < width;x++) {
                color = pixels[y * width + x];
                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                a = Color.alpha(color);
                
                // Sums can exceed 255 and are capped. White gives 1.351 * 255 ≈ 344 for red and
                // 1.206 * 255 ≈ 307 for green. Inputs are non-negative, so no lower bound is
                // needed.
                nr = Math.min(255, (int)(0.393d * r + 0.769d * g + 0.189 * b));
                ng = Math.min(255, (int)(0.349d * r + 0.689d * g + 0.168 * b));
                // The blue weights sum to 0.937, so white gives 0.937 * 255 ≈ 238.9, truncated to
                // 238, and the cap never applies here.
                nb = Math.min(255, (int)(0.272d * r + 0.534d * g + 0.131 * b));
                
                // Alpha from the source pixel is kept unchanged.
                pixels[y * width + x] = Color.argb(a, nr, ng, nb);
            }
        }
        
        outputImage.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return write(outputImage, dstPath);
    }
}
