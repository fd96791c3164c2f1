/*
 * Builds a serializable Data record from a JSON object's id, nev and url_name strings; a missing
 * key throws JSONException.
 */
package hu.ralrilor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Kategoria extends Data implements Serializable{
	public String ID;
	public String name;
	public String urlName;
	
	public Kategoria(JSONObject object) throws JSONException {
		this.ID = object.getString("id");
		this.name = object.getString("nev");
		this.urlName = object.getString("url_name");
	}
}
