/*
 * Keeps one app-wide list of back-stack events behind a lazily created single instance. Callers
 * add and remove events, ask for a fresh id, and trigger revert or redo on the newest event or on
 * one at a given index.
 */
package hu.ralrilor.backer;

import android.content.Context;
import android.util.Log;

import hu.ralrilor.model.Session;

import java.util.ArrayList;

public class BackerCore {
    private static final String TAG = "BackStackCore";
    public ArrayList<Event> events = new ArrayList<Event>();
    public Context context;
    public Session session;
    private static BackerCore ref = null;

    /**
     * Creates the instance on the first call and replaces its context on every call, so the stored
     * context is the one from the most recent caller.
     */
    public static BackerCore getSingletonObject(Context c) {
        if (ref == null) ref = new BackerCore();
        ref.context = c;
        return ref;
    }

    public Object clone() throws CloneNotSupportedException {
        // Refuses copying, so the single instance stays the only one.
        throw new CloneNotSupportedException();
    }

    /**
     * Makes one pass in list order and gives one more than the highest id: ids 0, 1, 2 give 3, and
     * ids 1, 0 give 2. An empty list gives 0.
     */
    public int getIdForEvent() {
        int newId = 0;
        for (int i = 0; i < events.size(); i++){
            Event eventAtIndex = events.get(i);
            if (eventAtIndex.id >= newId) {
                newId = eventAtIndex.id + 1;
            }
        }
        return newId;
    }

    public void saveEvent(Event event) {
        events.add(event);
    }

    public void removeEvent(Event event) {
        events.remove(event);
    }

    public void revertLastEvent() {
        // The list must not be empty: on an empty list get(-1) throws IndexOutOfBoundsException.
        // redoLastEvent has the same precondition.
        Event event = events.get(events.size() - 1);
        event.revertEvent();
    }

    public void redoLastEvent() {
        Event event = events.get(events.size() - 1);
        event.redoEvent();
    }

    public void revertEventAtIndex(int i){
        // Only the upper bound is tested, so i must also be non-negative; a negative index reaches
        // get and throws.
        if(i < events.size()){
            final Event event = events.get(i);
            event.revertEvent();
        } else {
            Log.e(TAG, "EXCEPTION: revertEventAtIndex(" + i +") - Index out of bounds exception! Size is: 0 - " + events.size() + ".");
        }
    }

    public void redoEventAtIndex(int i) {
        if(i < events.size()){
            final Event event = events.get(i);
            event.redoEvent();
        } else {
            Log.e(TAG, "EXCEPTION: redoEventAtIndex(" + i +") - Index out of bounds exception! Size is: 0 - " + events.size() + ".");
        }
    }

}
