package com.alvivo.android.fifcoclub.utils;

import android.graphics.Bitmap;

/**
 * Local data files, app version and bitmap helpers.
 */
public class DataUtils {

	/**
	 * Scales the bitmap so that its longest side is at most maxSize, keeping its ratio. A smaller
	 * bitmap comes back as it is.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (width <= maxSize && height <= maxSize) {
			return image;
		}
		float ratio = (float) width / (float) height;
		if (ratio > 1) {
			width = maxSize;
			height = Math.max(1, (int) (width / ratio));
		} else {
			height = maxSize;
			width = Math.max(1, (int) (height * ratio));
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
