/*
 * Builds one issue from its JSON object. It copies the text fields, collects the page ids from
 * "pagemap", marks the issue free when its price string is exactly "0", starts it as not
 * downloaded, and reads its total size from meret.teljes both in bytes and in whole megabytes.
 */
package hu.ralrilor.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lapszam extends Data implements Serializable{
	public String ID;
	public String kiadvanyID;
	public String ar;
	public String leiras;
	public int isUserLapszam;
	public String nev;
	public ArrayList<String> pageMap;
	public boolean free;
	public boolean isDownloaded;
	public int pageCount;
	public long size;
	public long sizeByte;
	
	public Lapszam(JSONObject jSonLapszamObject, String kiadvanyID) throws JSONException {
		this.ID = jSonLapszamObject.getString("id");
		this.kiadvanyID = kiadvanyID;
		this.ar = jSonLapszamObject.getString("ar");
		this.leiras = jSonLapszamObject.getString("leiras");
		// "megvan" is kept as the raw int the server sends.
		this.isUserLapszam  = jSonLapszamObject.getInt("megvan");
		this.nev = jSonLapszamObject.getString("nev");
		this.pageMap = new ArrayList<String>();
		JSONArray pagemaparray = jSonLapszamObject.getJSONArray("pagemap");
		for (int i = 0; i < pagemaparray.length(); i++){
			String pageID = pagemaparray.getString(i);
			pageMap.add(pageID);
		}
		// Only the exact string "0" counts as free; "0.0" or " 0" does not.
		if("0".equals(this.ar)){
			this.free = true;
		}else{
			this.free = false;
		}
		this.isDownloaded = false;
		
		// Integer division truncates at each step: 5,500,000 bytes gives 5371 after the first
		// division and 5 MB after the second.
		this.size = jSonLapszamObject.getJSONObject("meret").getLong("teljes")/1024/1024;
		this.sizeByte = jSonLapszamObject.getJSONObject("meret").getLong("teljes");
	}

}
