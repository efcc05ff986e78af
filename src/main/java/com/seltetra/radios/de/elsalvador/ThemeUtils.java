/*
 * Resolves theme data: getThemeResId follows a theme attribute to the theme it names,
 * getThemedContext wraps a context in that theme, and the color getters each read one attribute of
 * the wrapped context through getColor, so the colors come from the named theme and not from the
 * screen's own.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colors that the screens take from a theme, such as the toolbar's (R.attr.toolbar_theme).
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    // The theme that a theme attribute points at, 0 if none
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final theme; an
        // attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAccentColor(Context themed, int defaultColor)
    {
        return getColor(themed, R.attr.colorAccent, defaultColor);
    }

    public static int getPrimaryColor(Context themed)
    {
        return getColor(themed, R.attr.colorPrimary, 0);
    }

    public static int getTextColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    private static int getColor(Context themed, int attr, int defaultColor)
    {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        try
        {
            return values.getColor(0, defaultColor);
        }
        finally
        {
            // A TypedArray must be recycled once read; finally does it after the color is taken,
            // and also when getColor throws.
            values.recycle();
        }
    }
}
