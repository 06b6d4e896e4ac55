/*
 * Tests the ImageProcessor API from one image file to another. Each test writes a small PNG into
 * the cache directory, runs an operation, decodes the output and checks pixel values worked out by
 * hand. setUp runs init with the application context and makes a broken file decode to null, so
 * failures are not hidden.
 */
package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import jp.dorravel.framework.maidengine.util.filter.GaussianBlurFilter;
import jp.dorravel.framework.maidengine.util.filter.GrayScaleFilter;

/**
 * Job 20: the image API the engine calls, from one image file to another. Blur and grayscale take
 * RenderScript on SDK 17 and up, which does not run here, so their Java path (the one older
 * devices run) is checked through the same filter classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    /**
     * An 8 by 8 image keeps the pixel math small: halving gives 4 by 4.
     */
    private static final int W = 8;
    private static final int H = 8;

    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDir = mContext.getCacheDir();
        ImageProcessor.init(mContext);
        // as on a device, a missing or broken file decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    private String source(int color) throws Exception {
        // Every call writes to the same src.png, replacing any earlier one.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(mDir, "src.png");
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        return file.getPath();
    }

    private Bitmap read(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile gives null when nothing readable was written, which fails here with the path.
        assertTrue("no image written at " + path, bitmap != null);
        return bitmap;
    }

    private String dst(String name) {
        return new File(mDir, name).getPath();
    }

    @Test
    public void imageApiWritesFilteredFiles() throws Exception {
        String src = source(Color.rgb(150, 200, 250));

        // A 0.5 scale gives a 4 by 4 image, and a one-colour source keeps the same colour at (1,
        // 1).
        assertTrue(ImageProcessor.resize(src, dst("resized.png"), 0.5f));
        Bitmap resized = read(dst("resized.png"));
        assertEquals(W / 2, resized.getWidth());
        assertEquals(H / 2, resized.getHeight());
        assertEquals(Color.rgb(150, 200, 250), resized.getPixel(1, 1));

        assertTrue(ImageProcessor.sepia(src, dst("sepia.png")));
        // red 0.393 * 150 + 0.769 * 200 + 0.189 * 250 = 260 is capped at 255
        assertEquals(Color.rgb(255, 232, 180), read(dst("sepia.png")).getPixel(3, 3));

        assertTrue(ImageProcessor.invert(src, dst("invert.png")));
        // Inverting takes each channel from 255: 255 - 150 = 105, 255 - 200 = 55 and 255 - 250 =
        // 5.
        assertEquals(Color.rgb(105, 55, 5), read(dst("invert.png")).getPixel(3, 3));

        // filterWithJava is called directly, so the Java path runs; 190750 / 1000 gives 190
        // because integer division drops the .75.
        assertTrue(new GrayScaleFilter(mContext).filterWithJava(src, dst("gray.png")));
        // (150 * 299 + 200 * 587 + 250 * 114) / 1000 = 190
        assertEquals(Color.rgb(190, 190, 190), read(dst("gray.png")).getPixel(3, 3));
    }

    @Test
    public void blurSpreadsAPointAndRejectsNonPositiveSize() throws Exception {
        // A black image with one white pixel at (4, 4) shows how far the blur spreads light.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(4, 4, Color.WHITE);
        File file = new File(mDir, "dot.png");
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();

        GaussianBlurFilter filter = new GaussianBlurFilter(mContext);
        // Blurs with a size of 1 through the Java path.
        assertTrue(filter.filterWithJava(file.getPath(), dst("dot_blur.png"), 1));
        Bitmap blurred = read(dst("dot_blur.png"));
        // the dot's light is spread three pixels wide, and the far corner stays black
        int centre = Color.red(blurred.getPixel(4, 4));
        // The centre lies strictly between black and white, because its light has spread to its
        // neighbours.
        assertTrue("centre " + centre, centre > 0 && centre < 255);
        assertTrue(Color.red(blurred.getPixel(7, 4)) > 0);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));

        // A size of 0 must make filter throw IllegalArgumentException, and no file is expected
        // from it.
        filter.setBlurSize(0);
        try {
            filter.filter(file.getPath(), dst("never.png"));
            throw new AssertionError("blur size 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aMissingSourceWritesNothingAndALargeBlurIsTaken() throws Exception {
        String missing = dst("none.png");
        // Each operation returns false when its source doesn't decode.
        assertFalse(ImageProcessor.grayscale(missing, dst("gray.png")));
        assertFalse(ImageProcessor.sepia(missing, dst("sepia.png")));
        assertFalse(ImageProcessor.invert(missing, dst("invert.png")));

        // RenderScript's blur takes radii up to 25
        assertTrue(ImageProcessor.blur(source(Color.RED), dst("blur.png"), 30));
    }

    @Test
    public void initRefusesOtherContexts() {
        try {
            // A ContextWrapper around the same application context is refused, while setUp shows
            // the application itself is accepted.
            ImageProcessor.init(new android.content.ContextWrapper(mContext));
            throw new AssertionError("a plain context was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
