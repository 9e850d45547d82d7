/*
 * A text widget preset as a button: centred content, a rounded gradient background with a shadow,
 * and a pressed style with brightness-adjusted colours and half scale, reached through a 250
 * transition with quadEaseIn. A click sets the pressed flag, which BoxWidget turns into that
 * transition and clears after the next draw.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.core.ColorUtils;

public class ButtonWidget extends TextWidget {

    public ButtonWidget(Context context) {
        super(context);
    }

    public ButtonWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public ButtonWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public ButtonWidget(Context context, String width, float height) {
        super(context, width, height);
    }

    public ButtonWidget(Context context, float width, String height) {
        super(context, width, height);
    }

    @Override
    public void onClick() {
        // Pressing first starts the pressed transition; the redraw request makes the next root
        // pass animate it.
        setPressed(true);
        requestDraw();

        super.onClick();
    }

    @Override
    protected void init() {
        super.init();

        setAlignContent(Alignment.CENTER);
        setJustifyContent(Alignment.CENTER);

        style.setBorderRadius(10);
        style.setBackgroundLinearGradient(90, 0xCFD8DC, 0xB0BEC5);
        style.setBoxShadow(0, 5, 1, 0, 0.3f);
        style.setScale(1f, 1f);

        // Replaces any existing list; defaultStyle stays null, so the unpressed look comes from
        // style.
        styleList = new WidgetStyleList();
        styleList.pressedStyle = new WidgetStyle()
                .setBackgroundLinearGradient(90, ColorUtils.setBrightness(0xCFD8DC, 0.10f), ColorUtils.setBrightness(0xB0BEC5, 0.10f))
                .setTransition(250, Easing.quadEaseIn, new float[]{1.0f, 0.0f})
                .setScale(.5f, .5f);

        setTextSize(32);
    }
}
