package com.syriza.chatr.media;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the solid, rounded and optionally stroked backgrounds of the dialogs' buttons and cards.
 */
public class DrawableBuilder {

    public static DrawableBuilder create() {
        return new DrawableBuilder();
    }

    /**
     * shape is a GradientDrawable shape (0 rectangle); no stroke when strokeWidth is 0.
     */
    public Drawable build(int color, int shape, int cornerRadius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }
}
