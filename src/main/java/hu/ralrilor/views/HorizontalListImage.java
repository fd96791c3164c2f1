/*
 * Binds one image in a horizontal list. It inflates horizontal_list_item_image, caches its
 * ImageView in a ViewHolder tag, and for a LapszamKep value loads the URL at index pos from its
 * urls through the reading activity's image loader. Any other value type leaves the view unchanged
 * but still returns it.
 */
package hu.ralrilor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.LapszamKep;
import hu.ralrilor.ralrilor.R;

public class HorizontalListImage implements Row {
	private final Data value;
	private final LayoutInflater inflater;
	private PDFReaderActivity activity;
	/**
	 * Index into the LapszamKep's urls, so each row object shows exactly one URL.
	 */
	private int pos;

	public HorizontalListImage(LayoutInflater inflater, Data dataToDisplay, Context context, PDFReaderActivity activity, int position, boolean downloaded) {
		this.value = dataToDisplay;
		this.inflater = inflater;
	
		this.activity = activity;
		pos = position;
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

		ViewHolder holder;
		View vi = convertView;

		if (vi == null) {
			vi = inflater.inflate(R.layout.horizontal_list_item_image, null);

			holder = new ViewHolder((ImageView) vi.findViewById(R.id.horizontal_item_image_imageview));

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

        // setting data values
        if (value instanceof LapszamKep) {
            LapszamKep lapszamKep = (LapszamKep) value;


            // If pos is outside the list or the loader throws, the catch prints the error, this
            // call sets no image, and a recycled view keeps its earlier picture.
            try{
                activity.app.imageLoader.DisplayImage(lapszamKep.urls.get(pos), activity.app.loader, holder.imageView);
            }catch(Exception e) {
                e.printStackTrace();
            }

        }

		return vi;
	}

	private static class ViewHolder {
		final ImageView imageView;

		private ViewHolder(ImageView imageView) {
			this.imageView = imageView;
		}

	}
}
