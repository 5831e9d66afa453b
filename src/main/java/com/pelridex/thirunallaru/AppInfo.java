/*
 * Two lookups shared by screens: the theme's accent colour through DisplayUtils.resolveColor, and
 * the app name wrapped in a SpannableString so it can carry a colour span.
 */
package com.pelridex.thirunallaru;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's title and accent colour, as its resources and theme give them.
 */
public class AppInfo {

    /**
     * The theme's colorAccent.
     */
    public static int getAccentColor(Context context) {
        return DisplayUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's title, drawn in the given colour (-1 leaves it uncoloured). Used as text it is the
     * plain title.
     */
    public static CharSequence getAppTitle(Context context, int color) {
        SpannableString title = new SpannableString(context.getString(R.string.app_name));
        // Any value other than -1, including 0, is used as the colour, and the span covers the
        // whole title.
        if (color != -1) {
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }
}
