/*
 * Serializable index entry pairing a cache file name with its formatted save time.
 */
package hu.ralrilor.helper;

import java.io.Serializable;

public class JSONCacheObject implements Serializable
{
	public String name;
	public String timeWhenCached;

	public JSONCacheObject(String name, String timeWhenCached)
	{
		this.name = name;
		this.timeWhenCached = timeWhenCached;
	}
}
