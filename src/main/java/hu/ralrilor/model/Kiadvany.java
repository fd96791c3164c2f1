/*
 * Builds a publication from its JSON object by copying its text fields and parsing its issues into
 * Lapszam objects and its subscriptions into Elofizetes objects. It marks the publication free
 * when its category string is "Ingyenes". getLapszamokForKiadvany then hands the parsed issues to
 * row views as a list of the Data supertype.
 */
package hu.ralrilor.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Kiadvany extends Data implements Serializable {
	public boolean free;
	public String ID;
	public String nev;
	public String leiras;
	public String kategoriaNev;
	public ArrayList<Lapszam> lapszamok;	
	public ArrayList<Elofizetes> elofizetesek;	
    
    /**
     * Every key read here must be present, or getString or getJSONArray throws JSONException and
     * no object is built.
     */
    public Kiadvany(JSONObject jSonObject) throws JSONException {  
    	this.ID = jSonObject.getString("id");
    	this.nev = jSonObject.getString("nev");
    	this.leiras = jSonObject.getString("leiras");
    	this.kategoriaNev = jSonObject.getString("kategoria");
    	
    	// Lapszamok 
    	this.lapszamok = new ArrayList<Lapszam>();
    	JSONObject temp;
    	// An empty "lapszamok" array leaves an empty list, which later thumbnail code must
    	// survive.
    	for (int i = 0; i < jSonObject.getJSONArray("lapszamok").length(); i++) {
    		temp = (JSONObject)jSonObject.getJSONArray("lapszamok").get(i);
    		// ID is assigned above before this loop, so each issue is tagged with this
    		// publication's id.
    		Lapszam l = new Lapszam(temp, this.ID);
    		lapszamok.add(l);
		}
    	
    	// Elofizetesek
    	this.elofizetesek = new ArrayList<Elofizetes>();
    	for (int i = 0; i < jSonObject.getJSONArray("elofizetesek").length(); i++) {
    		temp = (JSONObject)jSonObject.getJSONArray("elofizetesek").get(i);
    		Elofizetes e = new Elofizetes(temp);
    		elofizetesek.add(e);
		}

    	if("Ingyenes".equals(jSonObject.getString("kategoria"))){
    		this.free = true;
    	}else{
    		this.free = false;
    	}
    	
    }
    
    /**
     * Returns a new list holding the same issue objects, because an ArrayList of Lapszam cannot be
     * passed where an ArrayList of Data is expected.
     */
    public ArrayList<Data> getLapszamokForKiadvany() {
    	ArrayList<Data> lapszamokData = new ArrayList<Data>();
    	for (int i = 0; i < lapszamok.size(); i++) {
    		Data l = lapszamok.get(i);
			lapszamokData.add(l);
		}
    	return lapszamokData;
    }
}
