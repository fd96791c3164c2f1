/*
 * Caches JSON responses as private app files named after the URL's hashCode. A serialized list in
 * the file "cachedUrls" records when each file was saved. saveToCache writes the body and appends
 * an index entry, isCached reloads the index and checks that the newest entry for the URL has a
 * file and is not too old, and readFromCache parses the file back. The index lives in the static
 * cachedUrls, which each load replaces from disk; isCached and saveToCache are synchronized on the
 * class.
 */
package hu.ralrilor.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileCache
{

	public static ArrayList<JSONCacheObject> cachedUrls = new ArrayList<JSONCacheObject>();

	public static boolean isCached(String url, Context context)
	{
		// The default maximum age is 4 hours: 4 * 60 * 60 * 1000 = 14,400,000 ms.
		return isCached(url, context, 4 * 60 * 60 * 1000, true);
	}

	public static synchronized boolean isCached(String url, Context context, long diff, boolean network)
	{
		boolean returnable = false;
		// With network false, the result is true without checking the index or the file.
		if (network)
		{
			try
			{
				// A failed load is only logged, and cachedUrls then keeps whatever the previous
				// load left.
				loadCachedUrls(context);
			}
			catch (StreamCorruptedException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}

			String cachedName = generateName(url);

			// Scans from the end because saveToCache only appends, so repeated saves pile up and
			// the last match is the newest; only that match decides the result.
			for (int i = cachedUrls.size() - 1; i >= 0; i--)
			{
				JSONCacheObject cachedObject = cachedUrls.get(i);
				// Both names are hashCode strings such as "-1234", and parsing each as a long
				// compares them numerically.
				if (Long.parseLong(cachedObject.name) == Long.parseLong(cachedName))
				{
					File file = context.getFileStreamPath(generateName(url));
					if (file.exists())
						if (!isCacheOutdated(cachedObject, diff, network))
							returnable = true;
					return returnable;
				}
			}
		}
		else return true;
		return returnable;
	}

	public static synchronized void saveToCache(JSONObject object, Context context, String url) throws IOException
	{

		String data = object.toString();
		// writeToFile logs and swallows its own IOException, so execution continues to the index
		// update either way.
		writeToFile(data, context, generateName(url));

		try
		{
			// Reloads the index before appending, so entries saved earlier are kept when the list
			// is written back.
			loadCachedUrls(context);
			cachedUrls.add(new JSONCacheObject(generateName(url), generateTime()));
			saveCachedUrls(context);
		}
		catch (ClassNotFoundException | IOException e)
		{
			e.printStackTrace();
		}
	}

	public static JSONObject readFromCache(Context context, String url) throws StreamCorruptedException, IOException, ClassNotFoundException, JSONException
	{
		// A missing file reads as an empty string, which JSONObject rejects with JSONException.
		String object = readFromFile(context, generateName(url));
		JSONObject data = new JSONObject(object);
		return data;
	}

	private static void loadCachedUrls(Context context) throws StreamCorruptedException, IOException, ClassNotFoundException
	{
		String filename = "cachedUrls";
		File file = context.getFileStreamPath(filename);

		if (file.exists())
		{
			FileInputStream fis = context.openFileInput(filename);
			ObjectInputStream is = new ObjectInputStream(fis);
			// Unchecked cast; the file holds the ArrayList written by saveCachedUrls.
			ArrayList<JSONCacheObject> data = (ArrayList<JSONCacheObject>) is.readObject();
			is.close();
			cachedUrls = data;
		}
		else
		{
			cachedUrls = new ArrayList<JSONCacheObject>();
		}
	}

	private static void saveCachedUrls(Context context) throws IOException
	{
		String file = "cachedUrls";
		// MODE_PRIVATE replaces the whole index file on each save.
		FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(cachedUrls);
		os.close();
	}

	private static void writeToFile(String data, Context context, String name)
	{
		try
		{
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e)
		{
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	private static String readFromFile(Context context, String name)
	{

		String ret = "";

		try
		{
			InputStream inputStream = context.openFileInput(name);

			if (inputStream != null)
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine drops line breaks, so the lines are concatenated with nothing between
				// them.
				while ((receiveString = bufferedReader.readLine()) != null)
				{
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("login activity", "File not found: " + e.toString());
		}
		catch (IOException e)
		{
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	@SuppressLint("SimpleDateFormat")
	private static boolean isCacheOutdated(JSONCacheObject cachedJSON)
	{
		return isCacheOutdated(cachedJSON, 4 * 60 * 60 * 1000, true);
	}

	/**
	 * An entry is outdated unless now <= save time + diff; e.g. saved at 10:00:00 with the 4 hour
	 * default, it stays fresh until 14:00:00. An unparseable time or network false also counts as
	 * outdated.
	 */
	private static boolean isCacheOutdated(JSONCacheObject cachedJSON, long diff, boolean network)
	{
		boolean returnable = true;

		if (network)
		{
			// Uses a 12-hour clock with an AM/PM marker in the default locale and must match the
			// pattern in generateTime.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
			Date dateWhenCached;
			try
			{
				dateWhenCached = sdf.parse(cachedJSON.timeWhenCached);
				Log.v("DS_Cache", cachedJSON.name + ": currentTime == " + System.currentTimeMillis() + "\n" + "cachedTime  == " + (dateWhenCached.getTime()) + "::" + cachedJSON.timeWhenCached);
				returnable = !(System.currentTimeMillis() <= (dateWhenCached.getTime() + diff));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				Log.v("DSCache", "cache error");
			}
		}
		return returnable;
	}

	private static String generateName(String oldName)
	{
		// The name is the decimal form of String.hashCode and may be negative.
		long raw = oldName.hashCode();
		String filename = String.valueOf(raw);
		return filename;

	}

	@SuppressLint("SimpleDateFormat")
	private static String generateTime()
	{
		// Uses the same pattern that isCacheOutdated parses; changing one without the other would
		// make every entry fail to parse and so count as outdated.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
		Calendar c = Calendar.getInstance();
		String time = dateFormat.format(c.getTime());
		Log.v("DS_CACHE Save", "Time ==" + time);
		return time;
	}
}
