/*
 * Feeds a grid with one cell view per Data item. The constructor builds a GridCellImageAndbutton
 * for each value in list order, passing it the three button titles, the inflater, the activity and
 * a network flag. The BaseAdapter callbacks then hand view type and view creation to the cell at
 * the requested position. Connectivity is read once here, so every cell keeps the state seen at
 * construction until a new adapter is built.
 */
package hu.ralrilor.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ralrilor.model.Cell;
import hu.ralrilor.model.CellType;
import hu.ralrilor.model.Data;
import hu.ralrilor.views.GridCellImageAndbutton;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
    private String buttonTitle, downloadButtonTitle, deleteButtonTitle;
    private ArrayList<Data> values;
    final List<Cell> cells = new ArrayList<Cell>();
    private Activity context;
    private LayoutInflater inflater;
    /**
     * True only when an active network exists and reports connected; a null NetworkInfo counts as
     * offline.
     */
    private boolean network;

    public GridViewAdapter(ArrayList<Data> _values, Activity _context, String _buttonTitle, String _downloadButtonTitle, String _deleteButtonTitle) {
        this.values = _values;
        this.context = _context;
        this.buttonTitle = _buttonTitle;
        this.downloadButtonTitle = _downloadButtonTitle;
        this.deleteButtonTitle = _deleteButtonTitle;
        this.inflater = LayoutInflater.from(this.context);

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        this.network = (networkInfo != null && networkInfo.isConnected());

        for (int i = 0; i < _values.size(); i++) {
            GridCellImageAndbutton cell = new GridCellImageAndbutton(_values.get(i), this.buttonTitle, this.downloadButtonTitle, this.deleteButtonTitle, this.inflater, this.context, this.network);
            cells.add(cell);
        }
    }

    @Override
    public int getCount() {
        return this.cells.size();
    }

    @Override
    public Object getItem(int pos) {
        // Indexes values while getCount counts cells. Both hold one entry per item as of
        // construction, so the caller's values list must not change size afterwards.
        return this.values.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
        return cells.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount()
    {
        // The framework needs this to exceed every value a cell's getViewType returns.
        return CellType.values().length;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return cells.get(position).getView(convertView);
    }
}
