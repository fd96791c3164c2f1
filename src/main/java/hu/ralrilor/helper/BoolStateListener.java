/*
 * Holds a boolean fixed at construction and, when boolChanged is called, passes it to the
 * registered listener, if any.
 */
package hu.ralrilor.helper;

public class BoolStateListener
{
	boolean state = false;
	private listener changeListener = null;

	public BoolStateListener(boolean b)
	{
		this.state = b;
	}

	public void setChangeListener(listener mListener)
	{
		this.changeListener = mListener;
	}

	public void boolChanged()
	{
		if (changeListener != null)
			changeListener.onChange(state);
	}

	public interface listener
	{
		public void onChange(boolean b);
	}
}
