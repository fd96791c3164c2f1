/*
 * Inflates list_item_nine once and recycles it through an empty ViewHolder tag. The returned view
 * is the layout as inflated or recycled, with nothing from dataArray bound into it. getViewType
 * reports the LIST_ROW_FIVE_IMAGED id.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

import java.util.ArrayList;

public class ListRowNine implements Row {
    private final LayoutInflater inflater;
    private final ArrayList<Data> dataArray;
    private final int count;
    private RalrilorActivity activity;

    /**
     * ctx is accepted but not stored.
     */
    public ListRowNine(LayoutInflater inflater, ArrayList<Data> dataArray, Context ctx, RalrilorActivity activity) {
    	this.dataArray = dataArray;
    	this.inflater = inflater;
        this.activity = activity;
        // count is fixed at construction, so later changes to dataArray leave it unchanged.
        this.count = dataArray.size();
    }

    @Override
    public View getView(View convertView) {
        View view;
        view = _getViewForNineDataRow(convertView);
        return view;
    }

    private View _getViewForNineDataRow(View convertView) {

        View view;
        ViewHolder holder;

        // With no view to recycle, the layout is inflated and tagged with a holder; otherwise the
        // recycled view and its tag are reused.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_nine, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        return view;
    }
    
    @Override
    public int getViewType() {
        return RowType.LIST_ROW_FIVE_IMAGED.ordinal();
    }

    private static class ViewHolder {
        
        private ViewHolder() {
        }
    }
}
