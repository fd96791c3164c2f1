package hu.ralrilor.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.Row;
import hu.ralrilor.model.RowType;
import hu.ralrilor.views.AgileListRow;

import java.util.ArrayList;
import java.util.List;

public class AgileListViewAdapter extends BaseAdapter {
    final List<Row> rows = new ArrayList<Row>();
    private Activity context;
    private ArrayList<Data> values;
    private RalrilorActivity activity;
    private String buttonTitle;
    private LayoutInflater inflater;
    private int itemsPerRow;

    /**
     * Splits values into rows of itemsPerRow items, each wrapped in an AgileListRow. Building the
     * rows consumes the list passed in: values is that same list object, and items are removed
     * from it as each row is filled.
     */
    public AgileListViewAdapter(Activity _context, ArrayList<Data> _values, int _itemsPerRow, String _buttonTitle) {
        super();
        this.context = _context;
        this.values = _values;
        // _context must be an RalrilorActivity, or this cast throws ClassCastException.
        this.activity = (RalrilorActivity) _context;
        this.buttonTitle = _buttonTitle;
        this.itemsPerRow = _itemsPerRow;

        // itemsPerRow must be above zero. The count rounds up so that a partial last row is kept:
        // 7 items at 3 per row give 3 rows.
        int rowsCount = (int) Math.ceil((double) this.values.size() / this.itemsPerRow);

        for (int i = 0; i < rowsCount; i++) {
            ArrayList<Data> rowData = this.getDataForRow(i);
            rows.add(new AgileListRow(LayoutInflater.from(this.context), rowData, this.activity, buttonTitle));
        }
    }

    /**
     * Generates the dataset for the row by taking the next items off the front of the values list.
     */
    private ArrayList<Data> getDataForRow(int row)
    {
        ArrayList<Data> data = new ArrayList<Data>();

        for (int i = 0; i < itemsPerRow; i++)
        {
            if(!values.isEmpty()){
                final Data item = values.get(0);
                data.add(item);
                // remove(Object) drops the first element equal to item, so the next item moves to
                // the front.
                values.remove(item);
            }
        }

        return data;
    }

    /**
     * The important part! This method needs to return the number of row types we have.
     */
    @Override
    public int getViewTypeCount()
    {
        // There is one view type per RowType constant. getItemViewType must stay within 0 to this
        // count minus one so that a recycled convertView matches its row.
        return RowType.values().length;
    }

    /**
     * Returns the type of the row so we can inflate the correct row view layout.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it does not follow a row if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return rows.get(position).getView(convertView);
    }

    public static class ViewHolder
    {
        public ImageView image;
        public TextView title;
    }
}
