/*
 * Tints a drawable with a color resource and sets it on an ImageView in one call.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;

public class IconUtils {

    public static void tintAndSetIcon(Context context, Drawable drawable, @ColorRes int color, ImageView view) {
        // Wrapping lets setTint work through the support library on platform versions without
        // native tinting.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, context.getResources().getColor(color));
        view.setImageDrawable(drawable);
    }
}
