/*
 * Builds one row per page URL of the given LapszamKep in the constructor and serves those rows to
 * a list widget through BaseAdapter. The row list is filled once and never changed, so a change to
 * the page URLs needs a new adapter. getView and getItemViewType both look up the Row at that
 * position and delegate to it, handing over the recycled convertView so the Row itself decides
 * whether to build or rebind a view.
 */
package hu.ralrilor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.model.LapszamKep;
import hu.ralrilor.views.HorizontalListImage;
import hu.ralrilor.views.Row;
import hu.ralrilor.views.RowType;

import java.util.ArrayList;
import java.util.List;

/**
 * One HorizontalListImage per page URL of the LapszamKep, so a position is a page index.
 */
public class HorizontalImageListAdapter extends BaseAdapter {
    final List<Row> rows = new ArrayList<Row>();

    public HorizontalImageListAdapter(LapszamKep lapszamKep, PDFReaderActivity activity, boolean downloaded) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < lapszamKep.urls.size(); i++) {
            // The activity fills two parameters of HorizontalListImage, and i is the page index,
            // so row i shows page i.
            rows.add(new HorizontalListImage(inflater, lapszamKep, activity, activity, i, downloaded));
        }
    }

    @Override
    public int getViewTypeCount() {
        // Every RowType counts as a view type, so each row's getViewType must stay below
        // RowType.values().length for the list's view recycling.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; this stays consistent because rows is never changed after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position).getView(convertView);
    }
}
