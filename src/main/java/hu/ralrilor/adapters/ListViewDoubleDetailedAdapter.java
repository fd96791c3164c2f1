/*
 * Pairs the given Data items into rows, two per row, in the constructor and serves those rows to a
 * list widget through BaseAdapter. The row list is fixed after construction. Each lookup (view
 * type, item, view) goes to the Row at that position, and getView passes the recycled convertView
 * on to that Row.
 */
package hu.ralrilor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.views.ListRowDoubleDetailed;
import hu.ralrilor.views.Row;
import hu.ralrilor.views.RowType;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the items two by two into ListRowDoubleDetailed rows; an odd last item stands alone.
 */
public class ListViewDoubleDetailedAdapter extends BaseAdapter {
    final List<Row> rows = new ArrayList<Row>();

    public ListViewDoubleDetailedAdapter(Activity context, ArrayList<Data> values, RalrilorActivity activity, String buttonTitle) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The index steps by two. With 5 values, i takes 0, 2 and 4, giving the pairs (0,1), (2,3)
        // and (4,null). An empty list gives no rows.
        for (int i = 0; i < values.size(); i += 2) {
            // The bounds check keeps an odd count from reading past the end; in that case the last
            // row gets null as its right item.
            Data right = (i + 1 < values.size()) ? values.get(i + 1) : null;
            rows.add(new ListRowDoubleDetailed(inflater, values.get(i), right, context, activity, buttonTitle));
        }
    }

    @Override
    public int getViewTypeCount() {
        // All RowType values are declared as view types, so each row's type must fall in that
        // range.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position).getView(convertView);
    }
}
