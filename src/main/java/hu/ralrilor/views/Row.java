/*
 * Contract for a list row that reports its view type and builds its view.
 */
package hu.ralrilor.views;

import android.view.View;

public interface Row {

    public int getViewType();
    
    public View getView(View convertView);
}
