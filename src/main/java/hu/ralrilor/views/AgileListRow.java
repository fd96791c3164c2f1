/*
 * Builds one list row that inflates a sub-view for each Data item and puts them all into a single
 * LinearLayout. getView reuses a recycled row's holder but rebuilds every child view on each call.
 * Kiadvany items show the cover of their first lapszam. Lapszam items show their own cover and
 * open the PDF reader when their button is pressed.
 */
package hu.ralrilor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.model.Row;
import hu.ralrilor.model.RowType;
import hu.ralrilor.ralrilor.R;

import java.util.ArrayList;

public class AgileListRow implements Row {
    private final ArrayList<Data> dataArray;
    private final LayoutInflater inflater;

    private RalrilorActivity activity;
    private String buttonTitle;

    /**
     * Caches the container lookup so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public LinearLayout linearLayout;

        private ViewHolder(LinearLayout linearLayout){
            this.linearLayout = linearLayout;
        }
    }

    public AgileListRow(LayoutInflater inflater, ArrayList<Data> data, Context context, String buttonTitle) {
        this.dataArray = data;
        this.inflater = inflater;
        // context must be an RalrilorActivity, or this cast throws ClassCastException.
        this.activity = (RalrilorActivity) context;
        this.buttonTitle = buttonTitle;
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;
        // A null convertView means there is no recycled row. Otherwise the tag set on first
        // inflation holds the holder, so any convertView passed in must have come from this class.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_agile, null);
            LinearLayout linearLayout = (LinearLayout)  convertView.findViewById(R.id.list_item_agile_holder);
            holder = new ViewHolder(linearLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Children are removed and re-inflated on every call, so recycling saves only the outer
        // layout. A row with n items inflates n new sub-views each time.
        ArrayList<View> views = getViews();
        holder.linearLayout.removeAllViews();
        for (int i = 0; i < views.size(); i++)
        {
            View item = views.get(i);
            holder.linearLayout.addView(item);
        }
        return convertView;
    }

    private ArrayList<View> getViews(){
        ArrayList<View> views = new ArrayList<View>();
        for (int j = 0; j < dataArray.size(); j++) {
            final Data data = dataArray.get(j);
            // Inflated with a null parent, so the layout params of row_item's root are not
            // applied; the sub-view gets default params when it is added to the container.
            ViewGroup subGroup = (ViewGroup)inflater.inflate(R.layout.row_item, null);
            ImageView imageView = (ImageView) subGroup.findViewById(R.id.row_item_image);
            Button button = (Button) subGroup.findViewById(R.id.row_item_button);

            button.setText(buttonTitle);

            // No click listener is set here for Kiadvany items; only their image and button text
            // are filled in.
            if(data instanceof Kiadvany){
                final Kiadvany kiadvany = (Kiadvany) data;
                try{
                    // Uses the first lapszam's ID. An empty or null list throws here, the catch
                    // prints the trace, and the image is left without a request.
                    final String url = "https://publisher.example/lapszamkep/" + kiadvany.lapszamok.get(0).ID + "/attekinto/0/14";
                    activity.app.imageLoader.DisplayImage(url,activity.app.loader, imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (data instanceof Lapszam){
                final Lapszam lapszam = (Lapszam) data;
                try{
                    // For example, a lapszam with ID 42 requests the path
                    // lapszamkep/42/attekinto/0/14.
                    final String url = "https://publisher.example/lapszamkep/" + lapszam.ID + "/attekinto/0/14";
                    activity.app.imageLoader.DisplayImage(url,activity.app.loader, imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // data is a final local captured per item, so each listener opens its own lapszam,
                // always passing false as the second argument.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.openPdfReader((Lapszam) data, false);
                    }
                });
            }
            views.add(subGroup);
        }

        return views;
    }
    @Override
    public int getViewType() {
        // Returns the ordinal of RowType.LIST_ROW_AGILE, so reordering that enum changes this
        // value.
        return RowType.LIST_ROW_AGILE.ordinal();
    }
}
