/*
 * Keeps the current login Session in one process-wide instance, which getSingletonObject creates
 * on first use and reassigns to each caller's context. setSession replaces the session,
 * clearSession sets it to null, and getSession returns it, which is null before any set.
 */
package hu.ralrilor.model;

import android.content.Context;

public class UserManager {
	
	public Context context;
	private static UserManager ref;
    
    public Session session;
  
    
    private UserManager() {
    	  
    }
  
    public static UserManager getSingletonObject(Context c){
        if (ref == null)
            ref = new UserManager();
        // the single instance always keeps the context of the latest caller
        ref.context = c;
        return ref;
    }
  
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Refusing to clone keeps getSingletonObject's instance the only one.
        throw new CloneNotSupportedException();
    }

      public Session getSession() {
    	  return session;
      }

      public void setSession(String sessionId, String userName) {
    	  session = new Session(sessionId,userName);
      }
      
      public void clearSession() {
    	  session = null;
      }
      
  }
