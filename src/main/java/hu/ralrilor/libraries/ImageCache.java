/*
 * Declares a bitmap cache with a static lookup by url string.
 */
package hu.ralrilor.libraries;

import android.graphics.Bitmap;

public class ImageCache {

	public ImageCache() {
		
	}
	
	public static Bitmap getImageFromCache(String url) {
		return null;
	}
}
