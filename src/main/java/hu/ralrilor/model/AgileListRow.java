/*
 * Builds one list row that lays out a cell per Data item inside a LinearLayout, with cover images
 * loaded from the network. getView inflates or reuses the row, then getViews inflates a fresh cell
 * for every item, and these cells replace the row's children. Kiadvany cells show their first
 * lapszam's cover. Lapszam cells show their own cover and also open the PDF reader when their
 * button is tapped.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

import java.util.ArrayList;

public class AgileListRow implements Row {

    /**
     * Shared list reference; cells are rebuilt from its current contents on every getView call.
     */
    private final ArrayList<Data> dataArray;
	private final LayoutInflater inflater;
	private RalrilorActivity activity;
	private String buttonTitle;
    
    public AgileListRow(LayoutInflater inflater, ArrayList<Data> data, Context context, String buttonTitle) {
        dataArray = data;
        this.inflater = inflater;
        // The context must be an RalrilorActivity, or this cast throws ClassCastException.
        activity = (RalrilorActivity) context;
        this.buttonTitle = buttonTitle;
    }

	@Override
	public View getView(View convertView) {
    	View result = null;
    	
        if (convertView == null) {
        	ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_item_agile, null);
			ViewHolder viewHolder = new ViewHolder((LinearLayout) view.findViewById(R.id.list_item_agile_holder));
        	view.setTag(viewHolder);
        	result = view;
        } else {
        	result = convertView;
        }
        
        // The holder comes from the tag set at inflation, so convertView must be a view this class
        // created.
        ViewHolder holder = (ViewHolder) result.getTag();
        ArrayList<View> views = getViews();
        
        // A recycled row still holds its earlier cells, so clearing first keeps cells from piling
        // up. The new cells have no parent, so addView accepts them.
        holder.linearLayout.removeAllViews();
        for(int i = 0; i < views.size(); i++) {
        	View curView = views.get(i);
        	holder.linearLayout.addView(curView);
        }
        
        return result;
	}
	
	private ArrayList<View> getViews() {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < dataArray.size(); i++) {
			Data curData = dataArray.get(i);
			// Inflated without a parent so that it can be added to the holder afterwards.
			ViewGroup gridInnerCell = (ViewGroup) inflater.inflate(R.layout.row_item, null);
	    	ImageView image = (ImageView) gridInnerCell.findViewById(R.id.row_item_image);
	    	Button button = (Button) gridInnerCell.findViewById(R.id.row_item_button);
	    	button.setText(buttonTitle);
            if (curData instanceof Kiadvany) {
            	final Kiadvany kiadvany = (Kiadvany) curData;
            	try {
                    // An empty lapszamok list makes get(0) throw. The catch leaves the image
                    // unset, and the cell is still added.
                    String url = "https://magazine-portal.example/lapszamkep/"+ kiadvany.lapszamok.get(0).ID+"/attekinto/0/14";
                    activity.app.imageLoader.DisplayImage(url, activity.app.loader, image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (curData instanceof Lapszam) {
            	final Lapszam lapszam = (Lapszam) curData;
            	try {
            		String url = "https://magazine-portal.example/lapszamkep/"+lapszam.ID+"/attekinto/0/14";
            		activity.app.imageLoader.DisplayImage(url, activity.app.loader, image);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	// The lapszam captured for this cell is the one its button opens in the PDF reader
            	// through the activity.
            	button.setOnClickListener(new View.OnClickListener() {
            		@Override
					public void onClick(View v) {
        				activity.openPdfReader(lapszam, false);
        			}
            	});
            }
            views.add(gridInnerCell);
		}
			
		return views;
	}

	private static class ViewHolder {
		public LinearLayout linearLayout;

		private ViewHolder(LinearLayout linearLayout) {
			this.linearLayout = linearLayout;
		}	
	}

	@Override
	public int getViewType() {
		// The enum ordinal serves as the view type, so reordering the RowType constants changes
		// it.
		return RowType.LIST_ROW_AGILE.ordinal();
	}
}
