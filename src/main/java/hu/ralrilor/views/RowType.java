/*
 * Each constant's ordinal is a row view type, so order matters.
 */
package hu.ralrilor.views;

public enum RowType{
    LIST_ROW_DOUBLE_DETAILED,
    LIST_ROW_DOUBLE,
    LIST_ROW_FIVE_IMAGED,
    LIST_ROW_HORIZONTAL,
    LIST_ROW_AGILE,
    LIST_ROW_HORIZONTAL_IMAGE
}
