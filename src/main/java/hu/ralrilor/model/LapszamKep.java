/*
 * Builds one preview image URL for each page id of an issue, skipping "minta" and adding the
 * current DataManager.sessionId to each URL.
 */
package hu.ralrilor.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LapszamKep extends Data implements Serializable{
	public ArrayList<String> urls = new ArrayList<String>();
	public String lapszamId;
	public LapszamKep(Lapszam l) {
		this.lapszamId = l.ID;
		l.pageMap.remove("minta");
		for (int i = 0; i < l.pageMap.size(); i++) {
			String s = "https://magazines.example/lapszamkep/" + l.ID + "/attekinto/" + l.pageMap.get(i) + "/2" + "?uniqueHash=" + DataManager.sessionId;
			urls.add(s);
		}
		// Only the first "minta" is removed above, and one is appended here, so the issue's list
		// ends with "minta" even if it had none before.
		l.pageMap.add("minta");
	}

}
