/*
 * Lazily created single instance holding the current in-memory Session; each getSingletonObject
 * call replaces its context with the one passed in.
 */
package hu.ralrilor.helper;

import android.content.Context;
import android.util.Log;

import hu.ralrilor.model.Session;

public class UserManager
{
	private static UserManager ref;
	public Context context;

	private UserManager()
	{
	}

	public static UserManager getSingletonObject(Context c)
	{
		if(ref == null)
			ref = new UserManager();

		ref.context = c;
		return ref;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public Session session;

	public Session getSession()
	{
		Log.v("DSAPP", "Session requested");
		return session;
	}

	public void setSession(String sessionId, String sessionName)
	{
		Log.v("DSAPP", "Session set");

		// Replaces any previous session; after clearSession, getSession returns null.
		this.session = new Session(sessionId, sessionName);
	}

	public void clearSession()
	{
		this.session = null;
	}
}
