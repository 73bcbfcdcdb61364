/*
 * Swaps one of Typeface's static font fields for a font from assets through reflection, so later
 * reads of that field get the asset font.
 */
package com.jalrerix.watch.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.jalrerix.watch.MyApp;

import java.lang.reflect.Field;

public class TypefaceUtil {

	/**
	 * Replaces the named static Typeface field, such as SERIF, with the font in assets. A
	 * failure is logged and the default font stays.
	 */
	public static void overrideFont(Context context, String defaultFontName,
			String customFontAsset) {
		try {
			Typeface custom = Typeface.createFromAsset(context.getAssets(), customFontAsset);
			// getDeclaredField needs the exact field name; a wrong one throws and is only logged.
			Field field = Typeface.class.getDeclaredField(defaultFontName);
			field.setAccessible(true);
			field.set(null, custom);
		} catch (Exception e) {
			MyApp.LogError("Can not set custom font " + customFontAsset + " instead of "
					+ defaultFontName + ": " + e);
		}
	}
}
