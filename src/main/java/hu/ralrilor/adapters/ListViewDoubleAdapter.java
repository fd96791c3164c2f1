/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package hu.ralrilor.adapters;

public class ListViewDoubleAdapter {
}
