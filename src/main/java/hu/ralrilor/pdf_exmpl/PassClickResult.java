/*
 * Holds one immutable changed flag; its acceptVisitor calls nothing on the visitor.
 */
package hu.ralrilor.pdf_exmpl;

class PassClickResult
{
	public final boolean changed;
	public PassClickResult(boolean _changed)
	{
		changed = _changed;
	}

	public void acceptVisitor(PassClickResultVisitor v)
	{
	}
}
