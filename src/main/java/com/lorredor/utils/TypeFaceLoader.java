/*
 * Loads one font file from the app's assets into a process-wide singleton. init() always builds a
 * fresh instance, getInstance() builds one only if none exists yet, and getDefault() returns the
 * loaded typeface.
 */
package com.lorredor.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypeFaceLoader {
	private static TypeFaceLoader mInstance;
	private Typeface defaultTTF;

	private TypeFaceLoader(Context context) {

		defaultTTF = Typeface
				.createFromAsset(context.getAssets(), "fonts/font_hwxk.ttf");

	}

	public static void init(Context context) {
		mInstance = new TypeFaceLoader(context);
	}

	public static TypeFaceLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TypeFaceLoader(context);
		}
		return mInstance;
	}

	public Typeface getDefault() {
		return defaultTTF;
	}

}
