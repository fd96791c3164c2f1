/*
 * Binds one row of a horizontal list for either a Kiadvany or a Lapszam. It inflates
 * horizontal_list_item once, caches the image and two buttons in a ViewHolder tag, loads the cover
 * by an issue ID, and connects the main button to the host activity. A Kiadvany row opens its
 * detail view and hides the delete button. A Lapszam row opens the PDF reader with false as its
 * second argument, and any other type returns null.
 */
package hu.ralrilor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;

public class HorizontalListItem implements Row {
	private final Data value;
	private final LayoutInflater inflater;
	private RalrilorActivity activity;
	private final String buttonTitle;
	private final String buttonDeleteTitle;

	public HorizontalListItem(LayoutInflater inflater, Data dataToDisplay, Context context, RalrilorActivity activity,String buttonTitle,String buttonDeleteTitle) {
		this.value = dataToDisplay;
		this.inflater = inflater;
		this.activity = activity;
		this.buttonTitle=buttonTitle;
		this.buttonDeleteTitle = buttonDeleteTitle;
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
		ViewHolder holder;
		View vi = convertView;

		if (vi == null) {
			vi = inflater.inflate(R.layout.horizontal_list_item, null);

			// In this layout the main button is the view whose id is
			// dialog_download_cancel_button.
			holder = new ViewHolder(
					(ImageView) vi.findViewById(R.id.horizontal_item_imageview), (Button) vi.findViewById(R.id.dialog_download_cancel_button), (Button) vi.findViewById(R.id.item_delete_button)

			);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

        String url = "";
		// setting data values
		if (value instanceof Kiadvany) {
			Kiadvany kiadvany = (Kiadvany) value;


			try{
				// The cover uses the first issue's ID; an empty lapszamok list makes get(0) throw,
				// and the catch prints it. The row still gets its title and listener, just no new
				// cover.
				url = "https://press-kiosk.example/lapszamkep/"+kiadvany.lapszamok.get(0).ID+"/attekinto/0/14";
                activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
    		}catch(Exception e) {
				e.printStackTrace();
			}
            holder.button.setText(buttonTitle);

			holder.button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {

		            	activity.openKiadvanyokDetailed((Kiadvany) value);
						
	            } 
	        });

			holder.buttonDelete.setVisibility(View.GONE);

		} else if (value instanceof Lapszam) {
            Lapszam lapszam = (Lapszam) value;

			try{
                url = "https://press-kiosk.example/lapszamkep/"+lapszam.ID+"/attekinto/0/14";
                activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
			}catch(Exception e) {
				e.printStackTrace();
			}
			holder.button.setText(buttonTitle);

			holder.button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	activity.openPdfReader((Lapszam)value,false);
						
	            } 
	        });
		    // The delete button is hidden only when buttonTitle equals this literal exactly,
		    // including case; its text is set in either case.
		    if(buttonTitle.equals("Letöltés")){holder.buttonDelete.setVisibility(View.GONE);}
			holder.buttonDelete.setText(buttonDeleteTitle);

        } else {
			return null;
		}

		return vi;
	}

	private static class ViewHolder {
		final ImageView imageView;
		final Button button;
	    final Button buttonDelete;
		private ViewHolder(ImageView imageView,Button button, Button buttonDelete) {
			this.imageView = imageView;
            this.button = button;
            this.buttonDelete = buttonDelete;
		}

	}


}
