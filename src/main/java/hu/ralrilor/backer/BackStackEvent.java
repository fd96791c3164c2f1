/*
 * Contract for every back-stack event: a numeric kind, revert and redo actions, and posting its
 * callback.
 */
package hu.ralrilor.backer;

public interface BackStackEvent {
    public int getEventType();
    public void revertEvent();
    public void redoEvent();
    public void postCallback();
}
