/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package hu.ralrilor.pdf_exmpl;

public class LinkInfoExternal
{
}
