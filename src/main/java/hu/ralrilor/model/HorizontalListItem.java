/*
 * Renders one Data item as a horizontal list row with a cover image and a button. A Kiadvany row
 * loads its first lapszam's cover, and its button opens the detailed kiadvany view. A Lapszam row
 * loads its own cover, and its button opens the PDF reader. Any other value yields no view.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

public class HorizontalListItem implements Row {

	private final Data value;
	private final LayoutInflater inflater;
	private RalrilorActivity activity;
	private final String buttonTitle;

	 public HorizontalListItem(LayoutInflater inflater, Data value, Context context, RalrilorActivity activity, String buttonTitle) {
	    	this.value = value;
	        this.inflater = inflater;
	        this.activity = activity;
	        this.buttonTitle = buttonTitle;
	    }
	
	@Override
	public View getView(View convertView) {
		
		return _getViewForRow(convertView);
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ROW_HORIZONTAL.ordinal();
	}


	private View _getViewForRow(View convertView) {
		
		View view;

		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.horizontal_list_item, null);
			// The holder keeps both child views so that recycled rows skip the lookups.
			holder = new ViewHolder((ImageView) view.findViewById(R.id.horizontal_item_imageview), (Button)view.findViewById(R.id.dialog_download_cancel_button));
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (value instanceof Kiadvany) {
			final Kiadvany kiadvany = (Kiadvany) value;
			
			try {
				// Throws when lapszamok is empty; the catch leaves the image unset, but the button
				// is still labelled and wired.
				String url = "https://magazine-portal.example/lapszamkep/"+kiadvany.lapszamok.get(0).ID+"/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			holder.button.setText(buttonTitle);
			// setOnClickListener replaces the listener of a recycled view, so each click follows
			// the value bound most recently.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openKiadvanyokDetailed((Kiadvany) value);
				}
			});
		} else if (value instanceof Lapszam) {
			final Lapszam lapszam = (Lapszam) value;
			
			try {
				String url = "https://magazine-portal.example/lapszamkep/"+lapszam.ID+"/attekinto/0/14";
				activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			holder.button.setText(buttonTitle);
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openPdfReader((Lapszam) value, false);
				}
			});
		} else {
			// Other Data types return null instead of a view, so callers must handle null.
			return null;
		}

		return view;
	}


	private static class ViewHolder {
		final ImageView imageView;
		final Button button;

		private ViewHolder(ImageView imageView, Button button) {
			this.imageView = imageView;
			this.button = button;
		}
	}

}
