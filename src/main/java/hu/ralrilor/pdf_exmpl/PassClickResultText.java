/*
 * Declares an empty package-private class with no fields or methods.
 */
package hu.ralrilor.pdf_exmpl;

class PassClickResultText
{
}
