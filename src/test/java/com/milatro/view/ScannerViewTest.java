/*
 * Checks ScannerView's drawing by rendering it into a 200x100 bitmap and reading single pixels:
 * the area outside the central frame is filled with the mask colour, the frame itself is left
 * transparent, and short corner arms are drawn in the border colour. The frame size comes from
 * width and height ratios of the view, the arm length from the border line ratios times the frame
 * width, and the setters must recompute both for the next draw. Native graphics mode is used so
 * the canvas really rasterizes and pixel reads are meaningful.
 */
package com.milatro.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.milatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Issue 9 job 2: ScannerView draws its mask and corners as its attributes say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerViewTest {
    private static Bitmap draw(ScannerView view) {
        // Exact measure specs and a matching layout fix the view at 200x100, the size every pixel
        // coordinate in the test assumes.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        // A fresh ARGB_8888 bitmap starts fully transparent, so any pixel nothing drew on reads as
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theMaskAndCornersFollowTheAttributesAndTheSetters() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maskColor, "#ff0000ff")
                .addAttribute(R.attr.borderColor, "#ffff0000")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.6")
                .addAttribute(R.attr.borderLineWidthRatio, "0.2")
                .addAttribute(R.attr.borderLineHeightRatio, "0.25")
                .addAttribute(R.attr.borderStrokeWidth, "4px")
                .addAttribute(R.attr.borderConnerRounded, "false")
                .build();
        // Arms 200 * 0.2 * 0.5 = 20 pixels wide, so the top-left arm runs from x 50 to 70.
        ScannerView view = new ScannerView(RuntimeEnvironment.getApplication(), attrs);

        // The frame is 100x60 in the middle of 200x100: x 50..150, y 20..80
        Bitmap bitmap = draw(view);
        // Two corners of the view fall outside the frame and must show the mask colour.
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(190, 90));
        assertEquals(0, bitmap.getPixel(100, 50));
        // One pixel inside the frame's top-left and bottom-right corners, within the 4px stroke.
        assertEquals(Color.RED, bitmap.getPixel(51, 21));
        assertEquals(Color.RED, bitmap.getPixel(148, 78));
        // Midway along the top edge is past the 20-pixel arm, so no line is drawn there.
        assertEquals(0, bitmap.getPixel(100, 21));

        // x 75 is just past the arm's end at x 70.
        assertEquals(0, bitmap.getPixel(75, 21));

        // The frame takes the new ratios at the same size: 160x80 at x 20..180, y 10..90; the
        // corner arms grow with them: 200 * 0.2 * 0.8 = 32 pixels from x 20
        view.setBorderSize(0.8f, 0.8f);
        bitmap = draw(view);
        // x 30 was masked before; with the wider frame it now lies inside and is transparent.
        assertEquals(0, bitmap.getPixel(30, 50));
        assertEquals(Color.RED, bitmap.getPixel(45, 11));
        assertEquals(0, bitmap.getPixel(100, 50));

        // 200 * 0.1 * 0.8 = 16 pixels
        view.setBorderLineSize(0.1f, 0.1f);
        bitmap = draw(view);
        // x 45 is now past the 16-pixel arm, which ends at x 36, while x 30 is still on it.
        assertEquals(0, bitmap.getPixel(45, 11));
        assertEquals(Color.RED, bitmap.getPixel(30, 11));
    }
}
