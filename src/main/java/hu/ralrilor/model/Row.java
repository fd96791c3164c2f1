/*
 * A list row reports a view type id so the adapter recycles only matching views, and builds or
 * rebinds its view from convertView.
 */
package hu.ralrilor.model;

import android.view.View;

public interface Row {
    public int getViewType();
    public View getView(View convertView);
}
