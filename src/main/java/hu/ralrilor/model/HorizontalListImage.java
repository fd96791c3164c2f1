/*
 * Shows one image of a LapszamKep as a horizontal list row: the url at index pos is loaded into a
 * reused or newly inflated ImageView.
 */
package hu.ralrilor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.ralrilor.R;

public class HorizontalListImage implements Row {

	private final Data value;
	private final LayoutInflater inflater;
	private PDFReaderActivity activity;
	private int pos;
	
	 public HorizontalListImage(LayoutInflater inflater, Data value, Context context, PDFReaderActivity activity, int pos) {
	    	this.value = value;
	        this.inflater = inflater;
	        this.activity = activity;
	        this.pos = pos;
	    }
	
	@Override
	public View getView(View convertView) {
		return _getViewForRow(convertView);
	}

	@Override
	public int getViewType() {
		return RowType.LIST_ROW_HORIZONTAL_IMAGE.ordinal();
	}

	private View _getViewForRow(View convertView) {

		
		View view;

		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.horizontal_list_item_image, null);
			holder = new ViewHolder((ImageView) view.findViewById(R.id.horizontal_item_image_imageview));
			view.setTag(holder);
		} else {
			view = convertView;
			// The holder tag was set when this class inflated the view.
			holder = (ViewHolder) view.getTag();
		}

		// For any other value, the view is returned unchanged, so a recycled view keeps its
		// previous image.
		if (value instanceof LapszamKep) {
			LapszamKep lapszamKep = (LapszamKep) value;
			try {
				// A pos outside urls throws IndexOutOfBoundsException, which is caught and leaves
				// the image unchanged.
				activity.app.imageLoader.DisplayImage(lapszamKep.urls.get(pos), activity.app.loader, holder.imageView);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		return view;
	}

	private static class ViewHolder {
		final ImageView imageView;

		private ViewHolder(ImageView imageView) {
			this.imageView = imageView;
		}
	}
}
