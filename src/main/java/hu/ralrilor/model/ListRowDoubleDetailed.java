/*
 * Shows a detailed list row with up to two items side by side, each a publication or an issue,
 * with a thumbnail, title, category or price, description and a button. Views are inflated once
 * and cached in a ViewHolder tag. Each call rebinds both halves. For a publication, both the image
 * and the button begin its detailed view. For an issue, the image opens the PDF reader, while the
 * button opens the reader for a free issue or a browser purchase page otherwise; the page URL is
 * built from the activity's selected publication, DataManager.sessionId and the saved language.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

public class ListRowDoubleDetailed implements Row {
    private final LayoutInflater inflater;
    private RalrilorActivity activity;
    private final Data value;
    private final Data value2;
    private final String buttonTitle;

    /**
     * ctx is accepted but not stored; all UI actions go through activity.
     */
    public ListRowDoubleDetailed(LayoutInflater inflater, Data value, Data value2, Context ctx, RalrilorActivity activity, String buttonTitle) {				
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
        // The ordinal is this row's view type id, so the adapter only recycles views inflated by
        // this class into it.
        return RowType.LIST_ROW_DOUBLE_DETAILED.ordinal();
    }

    private View _getViewForRow(View convertView) {
    	
    	
        View view;
        ViewHolder holder;        
        // With no view to recycle, the layout is inflated and each child is looked up once.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_double_detailed, null);
            // The arguments follow the ViewHolder constructor order: the right container comes
            // before the left, and each text pair is given left then right. The left image is
            // looked up under the piacter_search_button id.
            holder = new ViewHolder((ImageView) view.findViewById(R.id.piacter_search_button),
            		(ImageView) view.findViewById(R.id.list_item_double_image_right),
            		(RelativeLayout) view.findViewById(R.id.list_item_double_right_container),
            		(RelativeLayout) view.findViewById(R.id.list_item_double_left_container),
                	(TextView) view.findViewById(R.id.list_item_double_title_left),
                	(TextView) view.findViewById(R.id.list_item_double_title_right),
                	(TextView) view.findViewById(R.id.list_item_double_description_left),
                	(TextView) view.findViewById(R.id.list_item_double_description_right),
                	(TextView) view.findViewById(R.id.list_item_double_category_left),
                	(TextView) view.findViewById(R.id.list_item_double_category_right),
                	(Button) view.findViewById(R.id.row_item_button),
                	(Button) view.findViewById(R.id.piacter_button_szaklapok)
            );
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if(value instanceof Kiadvany){				
			Kiadvany kiadvany = (Kiadvany) value;
			holder.leftTitleView.setText(kiadvany.nev);
			holder.leftCategoryView.setText(kiadvany.kategoriaNev);
			holder.leftDescriptionView.setText(kiadvany.leiras);
			
			String url;
			try {
				// The publication thumbnail is its first issue's preview; a publication without
				// issues makes get(0) throw, which is caught so the text and buttons still bind.
				url = "https://magazines.example/lapszamkep/" + kiadvany.lapszamok.get(0).ID + "/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.leftImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Image and button lead to the same detailed view, and both listeners are reset on
			// every bind so recycled views act on their current item.
			holder.leftImageView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					ListRowDoubleDetailed.this.activity.beginOpenPiacterDetailed((Kiadvany)value);
				}
			});
			
			holder.leftContainer.setVisibility(View.VISIBLE);
			
			holder.leftButton.setOnClickListener(new View.OnClickListener() {  
        		  public void onClick(View v) {
        			   activity.beginOpenPiacterDetailed((Kiadvany)value);
	              }
			});
			holder.leftButton.setText(buttonTitle);
		}
		else if(value instanceof Lapszam){
			Lapszam l = (Lapszam)value;
			 // The publication id needed for the purchase URL comes from the activity's selected
			 // publication, read now at bind time and captured for the click handler.
			 Kiadvany ralrilor = activity.selectedKiadvay;
			holder.leftTitleView.setText(l.nev);
			// The category slot shows the price with a forint suffix, so an ar of "990" shows "990
			// Ft".
			holder.leftCategoryView.setText(l.ar + " Ft");
			holder.leftDescriptionView.setText(l.leiras);
			String url;
			try {
			url = "https://magazines.example/lapszamkep/" + l.ID + "/attekinto/" + "0" + "/14";
			activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.leftImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.leftImageView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					activity.openPdfReader((Lapszam)value,false);
				}
			});
			
			// A free issue, whose price string is exactly "0" as in Lapszam, gets a fixed label
			// instead of buttonTitle.
			if ("0".equals(l.ar)){
				holder.leftButton.setText("Olvas\ufffds");
			}else{
				holder.leftButton.setText(buttonTitle);
			}
			
			holder.leftButton.setOnClickListener(new View.OnClickListener() {  
              		  public void onClick(View v) {
              			// The price is tested again at click time on the captured issue, so the
              			// label and the action follow the same rule.
              			if ("0".equals(l.ar)) {
              				activity.openPdfReader((Lapszam)value,false);
              			} else {
                    	  // not free: open the purchase page in the browser
                    	  String url = "https://magazines.example/android/_android/_kosar/lapszam_" + ralrilor.ID + "_" + l.ID + "?uniqueHash=" + DataManager.sessionId + "&lng=" + DataManager.getSingletonObject(activity).loadLanguage() + "&layout=ralrilor";
    	   				// ACTION_VIEW with an https Uri hands the page to whichever app handles
    	   				// web links.
    	   				Intent i = new Intent(Intent.ACTION_VIEW);
    	    	   		i.setData(Uri.parse(url));
    	    	   		activity.startActivity(i);
                      }

					}
				});
			
			holder.leftContainer.setVisibility(View.VISIBLE);
		}
        else{
			holder.rightContainer.setVisibility(View.INVISIBLE);
		}
        // The right half is filled only for a non-null publication or issue in value2; every other
        // case leaves it INVISIBLE, which keeps its space in the layout.
        if (value2!=null){
        if(value2 instanceof Kiadvany){				
			Kiadvany kiadvany = (Kiadvany) value2;
			holder.rightTitleView.setText(kiadvany.nev);
			holder.rightCategoryView.setText(kiadvany.kategoriaNev);
			holder.rightDescriptionView.setText(kiadvany.leiras);
			
			String url;
			try {
				// Same first-issue thumbnail rule as the left half, with the failure caught the
				// same way.
				url = "https://magazines.example/lapszamkep/" + kiadvany.lapszamok.get(0).ID + "/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.rightImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.rightImageView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					ListRowDoubleDetailed.this.activity.beginOpenPiacterDetailed((Kiadvany)value2);
				}
			});
			
			holder.rightContainer.setVisibility(View.VISIBLE);
			
			holder.rightButton.setOnClickListener(new View.OnClickListener() {  
        		  public void onClick(View v) {
        			   activity.beginOpenPiacterDetailed((Kiadvany)value2);
		              }
			});
			holder.rightButton.setText(buttonTitle);
		}
		else if(value2 instanceof Lapszam){
			Lapszam l = (Lapszam)value2;
			 // As on the left, the selected publication is captured at bind time for the purchase
			 // URL built on click.
			 Kiadvany ralrilor = activity.selectedKiadvay;
			holder.rightTitleView.setText(l.nev);
			holder.rightCategoryView.setText(l.ar + " Ft");
			holder.rightDescriptionView.setText(l.leiras);
			String url;
			try {
			url = "https://magazines.example/lapszamkep/" + l.ID + "/attekinto/" + "0" + "/14";
			activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.rightImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.rightImageView.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					activity.openPdfReader((Lapszam)value2,false);
				}
			});
			
			// The label choice matches the click test below, so a free issue reads and a priced
			// one buys.
			if ("0".equals(l.ar)){
				holder.rightButton.setText("Olvas\ufffds");
			}else{
				holder.rightButton.setText(buttonTitle);
			}
			
			
			holder.rightButton.setOnClickListener(new View.OnClickListener() {  
              		  public void onClick(View v) {
              			if ("0".equals(l.ar)) {
              				activity.openPdfReader((Lapszam)value2,false);
              			} else {
                    	  // not free: open the purchase page in the browser
                    	  String url = "https://magazines.example/android/_android/_kosar/lapszam_" + ralrilor.ID + "_" + l.ID + "?uniqueHash=" + DataManager.sessionId + "&lng=" + DataManager.getSingletonObject(activity).loadLanguage() + "&layout=ralrilor";
    	   				Intent i = new Intent(Intent.ACTION_VIEW);
    	    	   		i.setData(Uri.parse(url));
    	    	   		activity.startActivity(i);
                      }

					}
				});
			
			holder.rightContainer.setVisibility(View.VISIBLE);
		}
        else{
			holder.rightContainer.setVisibility(View.INVISIBLE);
		}
        } else{
        	holder.rightContainer.setVisibility(View.INVISIBLE);
	}
        return view;
        
    }

    private static class ViewHolder {
        final ImageView leftImageView, rightImageView;
        final Button leftButton, rightButton;
        final RelativeLayout leftContainer, rightContainer;
        final TextView leftTitleView, leftDescriptionView, leftCategoryView, rightTitleView, rightDescriptionView, rightCategoryView;
        
        /**
         * The parameter order differs from the field order, so the call site must keep passing
         * views in exactly this sequence.
         */
        private ViewHolder(ImageView leftImage, ImageView rightImage, RelativeLayout rightContainer, RelativeLayout leftContainer, TextView leftTitleView, TextView rightTitleView, TextView leftDescriptionView, 
        		TextView rightDescriptionView, TextView leftcategoryView, TextView rightCategoryView,  Button leftButton, Button rightButton) {           
            this.leftImageView = leftImage;
            this.leftContainer = leftContainer;
            this.leftTitleView = leftTitleView;
            this.leftDescriptionView = leftDescriptionView;
            this.leftCategoryView = leftcategoryView;
            this.leftButton = leftButton;
            this.rightImageView = rightImage;
            this.rightContainer = rightContainer;
            this.rightTitleView = rightTitleView;
            this.rightDescriptionView = rightDescriptionView;
            this.rightCategoryView = rightCategoryView;
            this.rightButton = rightButton;
         
                      
        }
    }
}
