/*
 * Holds the styles for a widget's default, selected and pressed states.
 */
package com.pelmerio.bricks3dengine.widget;

public class WidgetStyleList {

    public WidgetStyle defaultStyle;
    public WidgetStyle selectedStyle;
    public WidgetStyle pressedStyle;

}
