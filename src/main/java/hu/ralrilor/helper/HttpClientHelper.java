package hu.ralrilor.helper;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHelper
{
	/**
	 * A new client for every request; certificates are checked as usual.
	 */
	public static HttpClient getNewHttpClient()
	{
		return new DefaultHttpClient();
	}
}
