/*
 * Reads colours from themes and styles, and picks text and icon colours that stay legible on a
 * given background. isLight decides between the dark and light variants.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the app theme and the toolbar theme it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a reference attribute of the context's theme holds, or 0 when the theme
     * does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary colour that the given theme or style sets: the colour of the bar it styles.
     * Transparent when it sets none.
     */
    public static int getThemeColor(Context context, int themeRes) {
        // Reads colorPrimary from the given style resource, not from the context's theme. recycle
        // returns the TypedArray to its pool, so a must not be used afterwards.
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    /**
     * A readable colour for text and icons on the given background: near-black on light colours,
     * near-white on dark ones (87% opaque, as primary text).
     */
    public static int getForegroundColor(int color) {
        // An alpha of 0xDE is 222 of 255, which is about 87%.
        return isLight(color) ? 0xDE000000 : 0xDEFFFFFF;
    }

    /**
     * The given colour dimmed for secondary icons on the given background, so that they read
     * as set apart from the primary ones: 54% opaque on light backgrounds, 50% on dark ones.
     */
    public static int getSecondaryColor(int color, int accent) {
        // An alpha of 0x8A is 138 (about 54%) and 0x80 is 128 (50%).
        int alpha = isLight(color) ? 0x8A : 0x80;
        // The accent's own alpha is replaced. For example, accent 0xFF2196F3 on a light background
        // gives 0x8A2196F3.
        return (accent & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The colour that an attribute of the context's theme holds, or transparent when it holds none.
     */
    public static int getAttrColor(Context context, int attr) {
        // This resolves against the context's current theme.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    private static boolean isLight(int color) {
        // Perceived brightness (ITU-R BT.601 weights) on a 0-255 scale.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Mid-grey 0x808080 gives exactly 128 and counts as light, while 0x7F7F7F gives 127 and
        // counts as dark.
        return brightness >= 128;
    }
}
