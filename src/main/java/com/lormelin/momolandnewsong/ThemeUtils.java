/*
 * Reads colours and resource ids out of themes and derives related colours from them. resolveColor
 * and resolveResourceId read one attribute from a context's theme; wrapContext lets the same reads
 * be made against another theme without changing the caller's own. The remaining helpers turn one
 * or two colours into a faded, contrasting or blended one by plain arithmetic on their channels.
 */
package com.lormelin.momolandnewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources read from the theme, for the player bar and its indicators.
 */
public class ThemeUtils {

	/**
	 * The colour a theme attribute points at, directly or through a colour resource; black when
	 * the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, Color.BLACK);
		// The array is recycled right after the read because it must not be used once recycled.
		a.recycle();
		return color;
	}

	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false a reference is not followed, so an attribute pointing at a
		// resource reports TYPE_REFERENCE and carries the resource id in data; an attribute
		// holding a direct value gives 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	public static Context wrapContext(Context context, int themeRes) {
		// The returned context carries themeRes as its theme, so attributes read through it come
		// from that theme and not from the caller's.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour faded by the theme's disabled alpha, for indicators that are off.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Falls back to 0.5 when the theme sets no disabledAlpha.
		float disabledAlpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha is scaled and the red, green and blue are kept: 0xFF336699 with 0.5 gives
		// 255 * 0.5 = 127.5, which rounds to 128, so the result is 0x80336699.
		int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
		return (activeColor & 0x00FFFFFF) | (alpha << 24);
	}

	public static int getThemePrimaryColor(Context context, int themeRes) {
		// colorPrimary is read as themeRes sets it, whatever the caller's own theme holds.
		return resolveColor(wrapContext(context, themeRes), R.attr.colorPrimary);
	}

	/**
	 * Black on light colours and white on dark ones.
	 */
	public static int getContrastColor(int color) {
		// A weighted brightness from 0 to 1 in which green counts most: pure red (255, 0, 0) gives
		// 0.299, so white; yellow (255, 255, 0) gives 0.886, so black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The foreground colour mixed half and half with the background, for indicators that are off.
	 */
	public static int getMutedColor(int background, int foreground) {
		// Each channel is averaged with integer division and the inputs' alpha is dropped: white
		// with black gives (127, 127, 127), fully opaque.
		return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
				(Color.green(background) + Color.green(foreground)) / 2,
				(Color.blue(background) + Color.blue(foreground)) / 2);
	}
}
