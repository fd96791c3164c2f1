/*
 * Kinds of back-stack event. Events report their kind as an ordinal, so reordering these constants
 * changes those numbers.
 */
package hu.ralrilor.backer;

public enum EventTypes {
    EVENT_ACTIVITY_REMOVE, EVENT_ACTIVITY_RECREATE, EVENT_FRAGMENT_REMOVE, EVENT_FRAGMENT_RECREATE
    ;
}
