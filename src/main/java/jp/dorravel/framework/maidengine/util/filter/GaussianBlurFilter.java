/*
 * Blurs an image file and writes the result to dstPath through the inherited write. filter rejects
 * a non-positive blur size, then picks a path by API level. From API 17 it uses the RenderScript
 * blur intrinsic with mBlurSize as the radius. Below that, the Java path shrinks the image, runs
 * the 7x7 convolution through gaussianRepeat, gaussian and kernelCalc, and scales the result back
 * up. mBlurSize, set by the constructor or by setBlurSize, is the only instance state.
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
import android.renderscript.ScriptIntrinsicBlur;

import jp.dorravel.framework.maidengine.util.AppLog;

public class GaussianBlurFilter extends BaseFilter {
    
    private static final int KERNEL_SIZE = 7;
    
    /**
     * Half width of 3, so kernel offsets run from -3 to 3 around the target pixel.
     */
    private static final int KERNEL_SIZE_2 = KERNEL_SIZE / 2;
    
    /**
     * 49 weights read row by row as KERNEL[ky * 7 + kx]. The largest, 0.22508352 at index 24, is
     * the centre, and the weights fall off toward the edges.
     */
    private static final double[] KERNEL = new double[] {
        0.00000067, 0.00002292, 0.00019117, 0.00038771, 0.00019117, 0.00002292, 0.00000067,
        0.00002292, 0.00078634, 0.00655965, 0.01330373, 0.00655965, 0.00078633, 0.00002292,
        0.00019117, 0.00655965, 0.05472157, 0.11098164, 0.05472157, 0.00655965, 0.00019117,
        0.00038771, 0.01330373, 0.11098164, 0.22508352, 0.11098164, 0.01330373, 0.00038771,
        0.00019117, 0.00655965, 0.05472157, 0.11098164, 0.05472157, 0.00655965, 0.00019117,
        0.00002292, 0.00078633, 0.00655965, 0.01330373, 0.00655965, 0.00078633, 0.00002292,
        0.00000067, 0.00002292, 0.00019117, 0.00038771, 0.00019117, 0.00002292, 0.00000067,
    };
    
    /**
     * Defaults to 3. It is used as the RenderScript radius and, in the Java path, only to choose
     * the downscale factor.
     */
    private float mBlurSize;

    public GaussianBlurFilter(Context context) {
        super(context);
        mBlurSize = 3;
    }
    
    /**
     * Returns this for chaining. The value is checked only later, in filter.
     */
    public GaussianBlurFilter setBlurSize(float size) {
        mBlurSize = size;
        return this;
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        // A zero or negative size throws rather than returning false.
        if(mBlurSize <= 0) {
            throw new IllegalArgumentException("GaussianBlur blurSize is illegal");
        }
        
        return 
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
                    filterWithRenderScript(srcPath, dstPath, mBlurSize) : 
                    filterWithJava(srcPath, dstPath, mBlurSize);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath, float blurSize) {
        AppLog.logd("[image_processor] blur %s %s %f", srcPath, dstPath, blurSize);
        
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        // Mutable copy that receives the blurred pixels. The decoded bitmap stays as the source.
        final Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);
        
        AppLog.logd("[image_processor] bitmap initialized " + getContext() + " " + inputImage + " " + outputImage);

        final RenderScript rs = RenderScript.create(getContext());
        final Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        
        // The element is four 8-bit channels per pixel, matching the allocation made from the
        // bitmap.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The intrinsic only accepts radii above 0 and up to 25, so a larger size blurs at 25.
        script.setRadius(Math.min(blurSize, 25f));
        script.setInput(input);
        script.forEach(output);

        // The result is copied out before destroy, because destroying the context frees the
        // allocations.
        output.copyTo(outputImage);
        
        rs.destroy();
        
        boolean result = write(outputImage, dstPath);
        AppLog.logd("[image_processor] blurring end %b", result);
        return result;
    }

    /**
     * Here blurSize only selects the scale. One 7x7 pass runs because gaussianRepeat is given 0.
     */
    public boolean filterWithJava(String srcPath, String dstPath, float blurSize) {
        
        final Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }
        
        // Truncated division by 7, for example 3 gives 0 (half scale) and 10 gives 1 (quarter
        // scale). A value of -8 gives -1, which keeps full scale.
        final int count = (int)(blurSize / (double)KERNEL_SIZE);
        final double scale;
        if(count >= 1) {
            scale = 1d / 4d;
        } else if(count == 0) {
            scale = 1d / 2d;
        } else {
            scale = 1;
        }
        final Bitmap scaledInput, blurred;
        // Shrinking first makes the fixed kernel reach across more of the original image. At
        // quarter scale, each kernel step spans about 4 source pixels.
        scaledInput = Bitmap.createScaledBitmap(inputImage, (int)(inputImage.getWidth() * scale), (int)(inputImage.getHeight() * scale), true);
        blurred = gaussianRepeat(scaledInput, 0);
        // Scales back to the source size with filtering, so the result matches the input
        // dimensions.
        final Bitmap outputImage = Bitmap.createScaledBitmap(blurred, inputImage.getWidth(), inputImage.getHeight(), true);
        
        return write(outputImage, dstPath);
    }
    
    /**
     * Pass count is floor(blurSize / 8) + 1, so 0 gives 1, 8 gives 2 and 20 gives 3. Two mutable
     * copies alternate as source and target, and the input bitmap is never written.
     */
    public static Bitmap gaussianRepeat(Bitmap inputImage, float blurSize) {
        final int n = (int)(blurSize / 8.0f) + 1;
        
        Bitmap blurredLeft = inputImage.copy(inputImage.getConfig(), true);
        Bitmap blurredRight = inputImage.copy(inputImage.getConfig(), true);
        Bitmap blurredNext = blurredRight;
        
        for(int i = 0;i < n;i++) {
            AppLog.logd("[gaussian_blur] start blurring %d", i);
            // Reads blurredLeft and writes blurredRight.
            gaussian(blurredLeft, blurredRight);
            AppLog.logd("[gaussian_blur] end blurring %d", i);
            // swap
            blurredNext = blurredRight;
            blurredRight = blurredLeft;
            blurredLeft = blurredNext;
        }
        
        AppLog.logd("[gaussian_blur] start blurring end");
        return blurredNext;
    }
 
    /**
     * Runs one convolution pass. All source pixels are read into one array and results go to a
     * separate array, so every output uses unblurred neighbours. That also lets input and output
     * be the same bitmap.
     */
    public static Bitmap gaussian(Bitmap inputImage, Bitmap outputImage) {
        final int width = inputImage.getWidth();
        final int height = inputImage.getHeight();
        
        // 処理後の出力ピクセル配列
        final int[] pixels = new int[height * width];
        final int[] pixelsNext = new int[height * width];
        
        // 現在のピクセル配列を取得
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height);
     
        // 出力先のピクセル配列を計算
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                kernelCalc(pixels, pixelsNext, width, height, x, y);
            }
        }
        
        // ピクセル配列を設定
        outputImage.setPixels(pixelsNext, 0, width, 0, 0, width, height);
        
        return outputImage;
    }
    
    /**
     * カーネルを適用して出力配列にセット
     * 
     * @param input 入力配列
     * @param output 出力配列
     * @param width 画像幅
     * @param height 画像高さ
     * @param dx ターゲット横座標
     * @param dy ターゲット縦座標
     */
    private static void kernelCalc(int[] input, int[] output, int width, int height, int dx, int dy) {
        final int left = Math.max(0, dx - KERNEL_SIZE_2);
        final int right = Math.min(width - 1, dx + KERNEL_SIZE_2);
        final int top = Math.max(0, dy - KERNEL_SIZE_2);
        final int bottom = Math.min(height - 1, dy + KERNEL_SIZE_2);
     
        int r, g, b, ky, kx, color;
        final double[] value = new double[] { 0, 0, 0 };
        // Offsets run from -3 to 3, and kx and ky shift them to kernel indices from 0 to 6.
        for (int y = -KERNEL_SIZE_2; y <= KERNEL_SIZE_2; y++) {
            for (int x = -KERNEL_SIZE_2; x <= KERNEL_SIZE_2; x++) {
                ky = y + KERNEL_SIZE_2;
                kx = x + KERNEL_SIZE_2;
                int iy = y + dy;
                int ix = x + dx;
                // Neighbours outside the image are skipped. Their weights are dropped without
                // renormalising, so edge pixels sum only the in-image part of the kernel.
                if(iy < 0 || iy >= height || ix < 0 || ix >= width) {
                    continue;
                }
                color = input[iy * width + ix];

                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                value[0] += KERNEL[ky * KERNEL_SIZE + kx] * r;
                value[1] += KERNEL[ky * KERNEL_SIZE + kx] * g;
                value[2] += KERNEL[ky * KERNEL_SIZE + kx] * b;
            }
        }
     
        // Clamped to the range 0 to 255, then truncated by the int cast below.
        value[0] = Math.max(0, Math.min(255, value[0]));
        value[1] = Math.max(0, Math.min(255, value[1]));
        value[2] = Math.max(0, Math.min(255, value[2]));
        // Alpha is copied from the centre pixel, so only the colour channels are blurred.
        output[dy * width + dx] = Color.argb(Color.alpha(input[dy * width + dx]), (int)value[0], (int)value[1], (int)value[2]);
    }
}
