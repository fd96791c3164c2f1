/*
 * Visitor with one abstract callback each for text and choice click results.
 */
package hu.ralrilor.pdf_exmpl;

abstract class PassClickResultVisitor
{
	public abstract void visitText(PassClickResultText result);
	public abstract void visitChoice(PassClickResultChoice result);
}
