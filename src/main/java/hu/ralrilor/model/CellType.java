/*
 * Grid cell kinds; its only constant is an image-and-button cell.
 */
package hu.ralrilor.model;

public enum CellType {
	GRID_CELL_IMAGE_AND_BUTTON;
}
