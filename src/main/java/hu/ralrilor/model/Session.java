package hu.ralrilor.model;

import java.io.Serializable;

/**
 * The signed-in user's session: the id the server answered and the name the user signed in with.
 * DataManager serializes it into "s.s".
 */
public class Session implements Serializable {
	public String sessionId;
	public String sessionName;

	public Session(String sessionId, String sessionName) {
		this.sessionId = sessionId;
		this.sessionName = sessionName;
	}
}
