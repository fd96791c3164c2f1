/*
 * Back-stack event for a recreated fragment. It stores an id and an optional callback and reports
 * its kind as an EventTypes ordinal. postCallback queues the callback on the Handler inherited
 * from Event, and revert and redo do nothing.
 */
package hu.ralrilor.backer;

import android.util.Log;

public class FragmentRecreated extends Event implements BackStackEvent {
    private static final String TAG = "BackStackCore";
    public FragmentRecreated(Runnable cb, int ID) {
        if (cb != null){
            this.callback = cb;
        }
        this.id = ID;
    }

    @Override
    public int getEventType() {
        return EventTypes.EVENT_FRAGMENT_RECREATE.ordinal();
    }

    @Override
    public void revertEvent() {

    }

    @Override
    public void redoEvent() {

    }

    @Override
    public void postCallback() {
        if(callback != null){
            handler.post(callback);
        } else {
            // A missing callback is logged instead of thrown, so callers see no error.
            Log.e(TAG, "EXCEPTION: postCallback() - Nullpointer exception! Callback is null.");
        }
    }
}
