/*
 * Performs blocking HTTP GETs and parses the whole response body as JSON: fetch expects a
 * top-level array and fetchObject an object. Both send the shared static cookie and a User-Agent
 * built from the system http.agent property, using a client from HttpClientHelper.
 */
package hu.ralrilor.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONReciever
{

	/**
	 * Shared by every request; setCookie replaces it for all later fetches.
	 */
	public static String cookie = "";

	public static void setCookie(String cookie)
	{
		JSONReciever.cookie = cookie;
	}

	public static JSONArray fetch(String urlString) throws IOException, JSONException
	{
		URL url = new URL(urlString);
		JSONArray resp = null;
		HttpGet httpRequest = null;
		try
		{
			// A URL that isn't a valid URI makes the method return null rather than throw.
			httpRequest = new HttpGet(url.toURI());
		}
		catch (URISyntaxException e)
		{
			return resp;
		}

		// Only fetch sends this header; fetchObject does not.
		httpRequest.addHeader("Accept-Encoding", "gzip");
		httpRequest.setHeader("Cookie", cookie);
		httpRequest.setHeader("User-Agent", System.getProperty("http.agent") + " HirTv Android App");

		HttpClient httpclient = HttpClientHelper.getNewHttpClient();
		HttpResponse response = httpclient.execute(httpRequest);
		HttpEntity entity = response.getEntity();
		// Buffers the entity so the body is fully read before it is copied.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		InputStream input = bufHttpEntity.getContent();
		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		// Copies the body one byte at a time into a buffer that grows from 100 bytes as needed.
		for (int current = 0; (current = input.read()) != -1;)
			baf.append((byte) current);

		// Decodes with the platform default charset; a body that isn't a JSON array throws
		// JSONException.
		resp = new JSONArray(new String(baf.toByteArray()));
		return resp;
	}

	public static JSONObject fetchObject(String urlString) throws IOException, JSONException
	{
		URL url = new URL(urlString);
		JSONObject resp = null;
		HttpGet httpRequest = null;
		try
		{
			httpRequest = new HttpGet(url.toURI());
		}
		catch (URISyntaxException e)
		{
			return resp;
		}

		httpRequest.setHeader("Cookie", cookie);
		httpRequest.setHeader("User-Agent", System.getProperty("http.agent") + " Medimobil Android App");

		HttpClient httpclient = HttpClientHelper.getNewHttpClient();
		HttpResponse response = httpclient.execute(httpRequest);
		HttpEntity entity = response.getEntity();
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		InputStream input = bufHttpEntity.getContent();
		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		for (int current = 0; (current = input.read()) != -1;)
			baf.append((byte) current);

		resp = new JSONObject(new String(baf.toByteArray()));
		return resp;
	}
}
