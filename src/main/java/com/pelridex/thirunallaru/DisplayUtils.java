/*
 * Reads values from Android themes and resources. It resolves theme attributes to colours or style
 * ids, builds a copy of a theme with a style laid over it, reads that theme's text colour, and
 * dims a colour by its disabled alpha. It also reads the two resource settings used for grid
 * columns. All methods are static and keep no state.
 */
package com.pelridex.thirunallaru;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Theme colour helpers, and the column settings ColumnGridLayoutManager reads from resources.
 */
public class DisplayUtils {

    /**
     * The colour a theme attribute points at, whether it holds a colour or a colour resource
     * (a colour state list gives its default colour). 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so a colour stored
        // behind another attribute still resolves.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Literal colour values carry their ARGB in data; anything else needs its resource id.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        // A literal value that is not a colour has no resource id and gives 0.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * The style resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute resolves to a literal value rather than a resource.
        return value.resourceId;
    }

    /**
     * The context's theme with the style themeId laid over it, as a themed view would see it.
     */
    public static Resources.Theme getThemeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy starts from the context's theme, so applyStyle leaves the context's own theme
        // unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style replace values the base theme already sets.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getThemeTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour as the theme shows a disabled item: its alpha scaled by the theme's
     * disabledAlpha.
     */
    public static int applyTheme(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha byte changes. Example: 0xFF336699 with disabledAlpha 0.5 gives
        // round(127.5) = 128, so the result is 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Whether grids adjust their column count to the width (R.bool.column_adjust_enabled).
     */
    public static boolean isColumnAdjustEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjust_enabled);
    }

    /**
     * The width in pixels a grid's preferred column count is meant for
     * (R.integer.column_reference_width).
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.column_reference_width);
    }
}
