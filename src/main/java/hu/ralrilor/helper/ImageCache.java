/*
 * Always returns null, so callers never get a cached bitmap.
 */
package hu.ralrilor.helper;

import android.graphics.Bitmap;

public class ImageCache
{
	public static Bitmap getImageFromCache(String formattedUrl)
	{
		return null;
	}
}
