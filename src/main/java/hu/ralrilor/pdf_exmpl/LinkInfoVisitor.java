/*
 * Visitor with one abstract callback for each link info kind: internal, external and remote.
 */
package hu.ralrilor.pdf_exmpl;

public abstract class LinkInfoVisitor
{
	public abstract void visitInternal(LinkInfoInternal li);
	public abstract void visitExternal(LinkInfoExternal li);
	public abstract void visitRemote(LinkInfoRemote li);
}
