/*
 * Abstract base for model records, each carrying a public string ID.
 */
package hu.ralrilor.model;

public abstract class Data {
	public String ID;
}
