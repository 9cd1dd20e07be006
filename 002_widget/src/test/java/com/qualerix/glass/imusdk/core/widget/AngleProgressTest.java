/*
 * Draws a 390x60 AngleProgress into a bitmap and checks pixels on the middle row, y = 30. It looks
 * for the blue line drawn from the centre at x = 195, and for the checked or unchecked colour of
 * the markers at x = 130 and x = 260. It also checks the view's alpha after updateAngle. The main
 * looper must idle so the view is laid out before the check; the last test updates once before
 * layout and once after.
 */
package com.qualerix.glass.imusdk.core.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AngleProgressTest {

    /**
     * BLUE is compared pixel for pixel; CHECKED and UNCHECKED are compared after opaque, so only
     * their RGB must match.
     */
    private static final int BLUE = Color.parseColor("#ff5591ff");
    private static final int CHECKED = Color.rgb(0, 200, 80);
    private static final int UNCHECKED = Color.rgb(128, 128, 128);

    /** Puts a 390 x 60 px AngleProgress in an activity's layout; it is laid out when the main looper idles. */
    private AngleProgress addToLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AngleProgress view = new AngleProgress(activity);
        FrameLayout root = new FrameLayout(activity);
        // The fixed 390x60 size sets the pixel coordinates: the centre is (195, 30).
        root.addView(view, new FrameLayout.LayoutParams(390, 60));
        activity.setContentView(root);
        return view;
    }

    private static Bitmap draw(AngleProgress view) {
        Bitmap bitmap = Bitmap.createBitmap(390, 60, Bitmap.Config.ARGB_8888);
        // Draws straight into the bitmap, apart from the window's own drawing.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int opaque(int pixel) {
        // Sets the alpha byte to 0xff. For example, 0x80808080 becomes 0xff808080, which equals
        // UNCHECKED, rgb(128,128,128).
        return pixel | 0xff000000;
    }

    @Test
    public void smallAngleDrawsLineFromCentreAndFades() {
        AngleProgress view = addToLayout();
        // Layout has to run first so the view has a size when the angle is applied.
        shadowOf(Looper.getMainLooper()).idle();

        view.updateAngle(6);
        Bitmap bitmap = draw(view);

        // Both 175 and 185 lie between the centre, 195, and the line's end at 165.
        assertEquals(BLUE, bitmap.getPixel(175, 30));
        assertEquals(BLUE, bitmap.getPixel(185, 30));
        // the line ends at 165: nothing blue beyond the marker nor right of the centre
        assertEquals(false, bitmap.getPixel(155, 30) == BLUE);
        assertEquals(false, bitmap.getPixel(210, 30) == BLUE);
        // both ends unchecked inside the ramp
        assertEquals(UNCHECKED, opaque(bitmap.getPixel(130, 30)));
        assertEquals(UNCHECKED, opaque(bitmap.getPixel(260, 30)));
        // A small angle leaves the view at alpha 0.6; the pinned test expects 1.
        assertEquals(0.6f, view.getAlpha(), 0.001f);
    }

    @Test
    public void pinnedAngleReachesTwoThirdsAndChecksThatEnd() {
        AngleProgress view = addToLayout();
        shadowOf(Looper.getMainLooper()).idle();

        view.updateAngle(300);
        Bitmap bitmap = draw(view);
        assertEquals(BLUE, bitmap.getPixel(240, 30));
        // With the line reaching the right side, the marker at 260 turns checked while the one at
        // 130 stays unchecked.
        assertEquals(CHECKED, opaque(bitmap.getPixel(260, 30)));
        assertEquals(UNCHECKED, opaque(bitmap.getPixel(130, 30)));
        assertEquals(1f, view.getAlpha(), 0.001f);

        // A second update on the same view moves the line left and swaps which marker is checked.
        view.updateAngle(60);
        bitmap = draw(view);
        assertEquals(BLUE, bitmap.getPixel(150, 30));
        assertEquals(CHECKED, opaque(bitmap.getPixel(130, 30)));
        assertEquals(UNCHECKED, opaque(bitmap.getPixel(260, 30)));
    }

    @Test
    public void updateBeforeLayoutThenAfterPlacesMarker() {
        AngleProgress view = addToLayout();
        // This update arrives while the view has no size yet; the update after layout must still
        // place the line.
        view.updateAngle(6);
        shadowOf(Looper.getMainLooper()).idle();

        view.updateAngle(354);
        Bitmap bitmap = draw(view);
        assertEquals(BLUE, bitmap.getPixel(210, 30));
        // For 354 the line is right of the centre only, so 180 is not blue.
        assertEquals(false, bitmap.getPixel(180, 30) == BLUE);
    }
}
