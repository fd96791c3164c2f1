/*
 * Row view types; rows report the ordinal, so constant order fixes the numeric ids.
 */
package hu.ralrilor.model;

public enum RowType {
	LIST_ROW_DOUBLE_DETAILED,
    LIST_ROW_DOUBLE,
    LIST_ROW_FIVE_IMAGED,
    LIST_ROW_HORIZONTAL,
    LIST_ROW_AGILE,
    LIST_ROW_HORIZONTAL_IMAGE
}
