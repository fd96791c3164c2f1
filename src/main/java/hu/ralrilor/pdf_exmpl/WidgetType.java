/*
 * Widget kinds: NONE, plus the text, list box and combo box kinds.
 */
package hu.ralrilor.pdf_exmpl;

public enum WidgetType
{
	NONE,
	TEXT,
	LISTBOX,
	COMBOBOX
}
