/*
 * Static helpers over Android themes: resolving an attribute to a resource id, building a derived
 * theme by layering a style over a context's theme, and reading colour attributes, which all go
 * through getColor with a fallback chosen by the caller.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads attributes and colours from themes.
 */
final class ThemeUtils {

    /**
     * Colour returned when a theme lacks the attribute; the screens read -1 as "no colour".
     */
    static final int NO_COLOR = -1;

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points at in ctx's theme, or 0 when it is not set.
     */
    static int resolveAttrResId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId is the final resource; the call
        // returns false when the theme lacks the attribute.
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A new theme: ctx's theme with the given style applied over it.
     */
    static Resources.Theme resolveTheme(Context ctx, int themeResId) {
        Resources.Theme theme = ctx.getResources().newTheme();
        // Copying the context's theme first means the style only overrides it; force true lets the
        // style's values replace ones the copy already sets.
        theme.setTo(ctx.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary, or -1 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, NO_COLOR);
    }

    /**
     * The theme's android:textColorSecondary, or fallback when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of attr in ctx's theme, or -1 when it has none.
     */
    static int getColorAttr(Context ctx, int attr) {
        return getColor(ctx.getTheme(), attr, NO_COLOR);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // A colour state list gives its default colour.
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback is returned when the attribute is undefined in the theme.
            return a.getColor(0, fallback);
        } finally {
            // In finally so the array is recycled even when getColor throws.
            a.recycle();
        }
    }
}
