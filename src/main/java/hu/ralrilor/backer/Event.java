/*
 * Shared state of every back-stack event: its id, its optional callback and a Handler created
 * along with the event.
 */
package hu.ralrilor.backer;

import android.os.Handler;

public abstract class Event implements BackStackEvent {

    /**
     * new Handler() binds to the Looper of the constructing thread, so events must be built on a
     * thread that has one.
     */
    public final Handler handler = new Handler();
    public Runnable callback;
    public int id;

}
