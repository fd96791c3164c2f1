/*
 * Contract for items that give a view type and a view.
 */
package hu.ralrilor.model;

import android.view.View;

public interface Cell {

	public int getViewType();

	public View getView(View convertView);
}
