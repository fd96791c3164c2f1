/*
 * Shows a list row with up to two items side by side, each a publication or an issue, with a
 * thumbnail and a button. getView inflates list_item_double once and caches its child views in a
 * ViewHolder stored as the view's tag, so a recycled view needs no new lookups. Each call then
 * rebinds both halves. A publication's button opens its detailed view and an issue's button opens
 * the PDF reader, and the right half is hidden when value2 is null or of another type.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

public class ListRowDouble implements Row {
    private final LayoutInflater inflater;
    private RalrilorActivity activity;
    private final Data value;
    private final Data value2;
    private final String buttonTitle;

    /**
     * ctx is accepted but not stored; image loading and navigation both go through activity.
     */
    public ListRowDouble(LayoutInflater inflater, Data value, Data value2, Context ctx, RalrilorActivity activity, String buttonTitle) {				
    	this.value = value;
    	this.value2 = value2;
        this.inflater = inflater;
        this.activity = activity;
        this.buttonTitle = buttonTitle;
    }

    @Override
    public View getView(View convertView) {
        View view;
        view = _getViewForRow(convertView);
        return view;
    }

    @Override
    public int getViewType() {
        // The view type id is the enum ordinal, so reordering RowType changes the ids the adapter
        // uses to pick recyclable views.
        return RowType.LIST_ROW_DOUBLE.ordinal();
    }

    private View _getViewForRow(View convertView) {
    	
    	
        View view;
        ViewHolder holder;        
        // A null convertView means there is nothing to recycle, so the layout is inflated and its
        // views are looked up once; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_double, null);
            // The right container is passed before the left one to match the ViewHolder
            // constructor's parameter order.
            holder = new ViewHolder((ImageView) view.findViewById(R.id.row_item_image),
            		(ImageView) view.findViewById(R.id.list_item_double_right_image),
            		(LinearLayout) view.findViewById(R.id.list_item_double_right_holder),
            		(LinearLayout) view.findViewById(R.id.list_item_double_left_holder),
                    (Button) view.findViewById(R.id.row_item_button),
            		(Button) view.findViewById(R.id.list_item_double_button_right)
            );
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if(value instanceof Kiadvany){
			Kiadvany kiadvany = (Kiadvany) value;			
			String url;
			try {
				// A publication's thumbnail is its first issue's preview; with no issues get(0)
				// throws, the exception is caught, and binding continues without setting the
				// image.
				url = "https://magazines.example/lapszamkep/" + kiadvany.lapszamok.get(0).ID + "/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.leftImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.leftContainer.setVisibility(View.VISIBLE);
			
			// A new listener replaces the old one on every bind, so a recycled view opens the item
			// of the row it now shows.
			holder.leftButton.setOnClickListener(new View.OnClickListener() {  
        		  public void onClick(View v) {
        			  activity.openKiadvanyokDetailed((Kiadvany)value);
	              }
			});
			holder.leftButton.setText(buttonTitle);
		}
		else if(value instanceof Lapszam){
			Lapszam l = (Lapszam)value;
			String url;
			try {
			url = "https://magazines.example/lapszamkep/" + l.ID + "/attekinto/" + "0" + "/14";
			activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.leftImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.leftContainer.setVisibility(View.VISIBLE);
			
			holder.leftButton.setOnClickListener(new View.OnClickListener() {  
              		  public void onClick(View v) {
              			activity.openPdfReader((Lapszam) value,false);
					}
				});
			holder.leftButton.setText(buttonTitle);
		}
        else{
			holder.rightContainer.setVisibility(View.INVISIBLE);
		}
        // The right half is bound only when value2 is non-null and is a publication or an issue;
        // INVISIBLE keeps its space in the layout, unlike GONE.
        if (value2!=null){
        if(value2 instanceof Kiadvany){				
			Kiadvany kiadvany = (Kiadvany) value2;
			
			String url;
			try {
				url = "https://magazines.example/lapszamkep/" + kiadvany.lapszamok.get(0).ID + "/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.rightImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.rightContainer.setVisibility(View.VISIBLE);
			
			holder.rightButton.setOnClickListener(new View.OnClickListener() {  
        		  public void onClick(View v) {
        			   activity.openKiadvanyokDetailed((Kiadvany)value2);
	              }
			});
			holder.rightButton.setText(buttonTitle);
		}
		else if(value2 instanceof Lapszam){
			Lapszam l = (Lapszam)value2;
			String url;
			try {
			url = "https://magazines.example/lapszamkep/" + l.ID + "/attekinto/" + "0" + "/14";
			activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.rightImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.rightContainer.setVisibility(View.VISIBLE);
			
			holder.rightButton.setOnClickListener(new View.OnClickListener() {  
              		  public void onClick(View v) {
              			activity.openPdfReader((Lapszam) value2,false);
					}
				});
			holder.rightButton.setText(buttonTitle);
		}
        else{
			holder.rightContainer.setVisibility(View.INVISIBLE);
		}
        } else{
        	holder.rightContainer.setVisibility(View.INVISIBLE);
	}
        return view;
        
    }

    /**
     * Caches one inflated row's child views so rebinding needs no findViewById calls.
     */
    private static class ViewHolder {
        final ImageView leftImageView, rightImageView;
        final Button leftButton, rightButton;
        final LinearLayout leftContainer, rightContainer;
        
        private ViewHolder(ImageView leftImage, ImageView rightImage, LinearLayout rightContainer, LinearLayout leftContainer, Button leftButton, Button rightButton) {           
            this.leftImageView = leftImage;
            this.leftContainer = leftContainer;
            this.leftButton = leftButton;
            this.rightImageView = rightImage;
            this.rightContainer = rightContainer;
            this.rightButton = rightButton;       

        }
    }
}
