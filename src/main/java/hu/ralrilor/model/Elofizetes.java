/*
 * Builds a serializable Data record from a JSON object's id, ar, kiadvany_db_szam and idotartam
 * strings; a missing key throws JSONException.
 */
package hu.ralrilor.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Elofizetes extends Data implements Serializable {

	public String ar;
	public String darab;
	public String idotartam;
	
	public Elofizetes(JSONObject object) throws JSONException {
		this.ID = object.getString("id");
		this.ar = object.getString("ar");
		this.darab = object.getString("kiadvany_db_szam");
		this.idotartam = object.getString("idotartam");
		
	}
}
