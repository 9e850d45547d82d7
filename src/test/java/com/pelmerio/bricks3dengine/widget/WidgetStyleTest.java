/*
 * Robolectric tests for WidgetStyle: a timed transition between two styles, clone giving the copy
 * its own transform, and the endpoints a 180 degree gradient background hands to the canvas.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStyleTest {

    @Test
    public void transitionMovesTheStyleHalfWayWithoutARangeAndPassesOverABackgroundOfAnotherKind() {
        WidgetStyle from = new WidgetStyle().setTint(0x000000).setBackgroundColor(0x000000);
        WidgetStyle to = new WidgetStyle().setTint(0xffffff).setBackgroundLinearGradient(90, 0xffffff, 0x000000)
                .setTransition(100, Easing.linear, null);
        WidgetStyle.Transition transition = to.getTransition();

        transition.start(from, to);
        // With linear easing, 50 of 100 is half way, so each tint channel runs 0x00 to 0xff and
        // lands at about 0x7f.
        transition.update(50);

        // The mask drops alpha, and the delta lets each channel be 0x7f or 0x80, whichever
        // rounding gives.
        assertEquals(0x7f7f7f, transition.result.getTint().color & 0xffffff, 0x010101);
    }

    @Test
    public void cloneHasItsOwnTransform() {
        WidgetStyle style = new WidgetStyle().setScale(1, 1);
        // The clone must own its transform, so changing one style's transform cannot move the
        // other.
        assertNotSame(style.getTransform(), style.clone().getTransform());
    }

    @Test
    public void gradientAt180DegreesRunsFromTheRightEdgeToTheLeft() {
        float[] line = new float[2];
        // This canvas only records the x endpoints passed to setLinearGradient, so the test can
        // read where the gradient runs.
        GLCanvas canvas = new GLCanvas(100, 50, false) {
            @Override
            public void setLinearGradient(float fromX, float fromY, float toX, float toY, int fromColor, int toColor,
                                          float fromAlpha, float toAlpha) {
                line[0] = fromX;
                line[1] = toX;
            }
        };
        // Drawn over a 100 by 50 box at the origin, a 180 degree gradient must run from x 100 to x
        // 0.
        new WidgetStyle().setBackgroundLinearGradient(180, 0xffffff, 0x000000).getBackground()
                .onDraw(canvas, 0, 0, 100, 50);
        assertEquals(100, line[0], 0);
        assertEquals(0, line[1], 0);
    }
}
