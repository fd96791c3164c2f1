/*
 * Builds and binds one grid cell that shows a cover image, a main button and a second
 * download/delete button, for either a Kiadvany or a Lapszam value. getView inflates
 * grid_cell_item once and caches its three widgets in a ViewHolder stored in the view's tag. On
 * every call it then resets text, visibility, colors and click listeners, because the view may be
 * recycled from another item. Clicks go back to the host RalrilorActivity, which opens details or
 * the PDF reader, starts a download or delete through its kiadvanyokDetailedFragment, or opens a
 * cart page. A file check on external storage decides whether an issue counts as downloaded, and
 * the network flag plus connectivity checks at click time decide what is enabled.
 */
package hu.ralrilor.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.fragments.ConfirmDialogFragment;
import hu.ralrilor.model.Cell;
import hu.ralrilor.model.CellType;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;

import java.io.File;
import java.util.ArrayList;

public class GridCellImageAndbutton implements Cell {
	private final Data value;
	private final LayoutInflater inflater;
	private RalrilorActivity activity;
	private String buttonTitle;
    private String downloadButtonTitle;
    private String deleteButtonTitle;
	public ArrayList<String> downloadedLapszamIds=null;

    /**
     * Set on each bind of a Lapszam in the download/delete flow and read by the read listener when
     * it is clicked, so it holds the value from this cell's most recent bind.
     */
    private Boolean isDownloaded = false;
    private Boolean network =true;

	/**
	 * The activity is cast to RalrilorActivity, so any other Activity throws ClassCastException
	 * here. network only decides whether a not-yet-downloaded issue is shown disabled.
	 */
	public GridCellImageAndbutton(Data dataToDisplay,String buttonTitle, String downloadButtonTitle, String deleteButtonTitle, LayoutInflater inflater,Activity activity,boolean network) {
		this.value = dataToDisplay;
		this.inflater = inflater;
		this.activity = (RalrilorActivity) activity;
		this.buttonTitle=buttonTitle;
        this.downloadButtonTitle=downloadButtonTitle;
        this.deleteButtonTitle = deleteButtonTitle;
        this.network = network;
	}



	/**
	 * Keeps recycled views apart by type; getView casts the tag of any convertView to this class's
	 * ViewHolder, so it must only receive views that this cell type inflated.
	 */
	@Override
	public int getViewType() {
		return CellType.GRID_CELL_IMAGE_AND_BUTTON.ordinal();
	}


	@Override
	public View getView(View convertView) {
		ViewHolder holder;
		View vi = convertView;
        String url = "";


		if (vi == null) {
			vi = inflater.inflate(R.layout.grid_cell_item, null);
			holder = new ViewHolder(
					(ImageView) vi.findViewById(R.id.grid_cell_item_image), (Button) vi.findViewById(R.id.grid_cell_item_button),  (Button) vi.findViewById(R.id.grid_cell_download_button)

			);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		if(value instanceof Kiadvany){
			Kiadvany kiadvany = (Kiadvany) value;
			
			try {
                // The cover uses the ID of the first entry in lapszamok; an empty list makes
                // get(0) throw, the catch prints it, and this call leaves the image view
                // untouched.
                url = "https://press-kiosk.example/lapszamkep/"+kiadvany.lapszamok.get(0).ID+"/attekinto/0/14";
                activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}

            holder.button.setText(buttonTitle);

            View.OnClickListener	listazas = new View.OnClickListener() {
                public void onClick(View v) {

                    activity.openKiadvanyokDetailed((Kiadvany) value);

                }
            };


            holder.button.setOnClickListener(listazas);
            holder.imageView.setOnClickListener(listazas);

            // Hiding the second button explicitly matters because a recycled view may have shown
            // it for a Lapszam.
            holder.downloadButton.setVisibility(View.GONE);

		}else if(value instanceof Lapszam){
            Lapszam lapszam = (Lapszam) value;
			
			try {
				url = "https://press-kiosk.example/lapszamkep/"+lapszam.ID+"/attekinto/0/14"; 
                activity.app.imageLoader.DisplayImage(url, activity.app.loader, holder.imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flow is chosen by an exact comparison of buttonTitle with a string resource: a
			// match gives the single-button flow below, and any other title gives the read plus
			// download/delete flow.
			if(buttonTitle.equals(activity.getString(R.string.ds_piacter_megvasarlom_button))){

	            holder.downloadButton.setVisibility(View.GONE);
                // Free issues relabel the main button with the read string; paid ones keep
                // buttonTitle.
                if(lapszam.free){
                    holder.button.setText(activity.getString(R.string.ds_kiadvanyok_olvasas_button));
                }else {
                    holder.button.setText(buttonTitle);
                }

				 holder.button.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
                            Lapszam lapszam =(Lapszam) value;
                            // selectedKiadvay is read from the activity at click time, not at bind
                            // time, and its ID goes into the cart URL together with this issue's
                            // ID.
                            Kiadvany kiadvany = activity.selectedKiadvay;

                            if(lapszam.free){
                                activity.openPdfReader((Lapszam)value, false);
                            }else {
                                // A null or an empty sessionId both count as having no session.
                                // With a session, the cart page opens through ACTION_VIEW. Without
                                // one, a toast is shown, app.isBuyLogin is set to true and the
                                // szemelyes tab is activated.
                                if (DataManager.sessionId != null && !DataManager.sessionId.isEmpty()){
                                    String url = "https://press-kiosk.example/android/_android/_kosar/lapszam_"+kiadvany.ID+"_"+lapszam.ID +
                                            "?uniqueHash=" + DataManager.sessionId +
                                            "&lng=" + DataManager.getSingletonObject(activity).loadLanguage() + "&layout=ralrilor";
                                    Intent i = new Intent(Intent.ACTION_VIEW);

                                    i.setData(Uri.parse(url));
                                    activity.startActivity(i);
                                }else{
                                    Toast.makeText(activity,"A vásárláshoz bejelentkezés szükséges!", Toast.LENGTH_SHORT).show() ;
                                    activity.app.isBuyLogin = true;
                                    activity.tabBarFragment.setActiveTab("szemelyes");

                                }
                            }

			            }
			        });
			}else{
	            holder.downloadButton.setVisibility(View.VISIBLE);
                // Download state is recomputed from disk on every bind and stored in the field, so
                // the read listener below uses the same value.
                this.isDownloaded = isDownloadedLapszam(lapszam.ID);
                if(isDownloaded){
                    holder.downloadButton.setText(deleteButtonTitle);

                    holder.downloadButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            activity.kiadvanyokDetailedFragment.deleteLapszam((Lapszam)value);
                        }
                    });
                    // Downloaded issues get the main color and are always enabled, whatever the
                    // network flag, because the read listener lets them open without a connection.
                    holder.button.setBackgroundResource(R.color.DSMainColor);
                    enableGridItem(holder);

                }else{
                    holder.downloadButton.setText(downloadButtonTitle);

                    holder.downloadButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // Connectivity is checked when the button is pressed, not when the
                            // cell is bound, so this result can differ from the network flag used
                            // at bind time.
                            ConnectivityManager connMgr = (ConnectivityManager)
                                    activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                            if (networkInfo != null && networkInfo.isConnected()) {
                                // The read button and cover are found through the pressed button's
                                // parent, which must be a LinearLayout holding both ids. They are
                                // passed with the issue to the fragment's downloadLapszam.
                                Button readButton = (Button) ((LinearLayout)v.getParent()).findViewById(R.id.grid_cell_item_button);
                                ImageView readImage = (ImageView) ((LinearLayout)v.getParent()).findViewById(R.id.grid_cell_item_image);


                                activity.kiadvanyokDetailedFragment.downloadLapszam((Lapszam)value, readButton,readImage);

                            }else {
                                // When offline, a confirm dialog with a single yes button is
                                // shown; its listener is empty, so the dialog only informs.
                                ConfirmDialogFragment alert = new ConfirmDialogFragment(activity.getString(R.string.ds_kiadvanyok_letoltes_internet_toast),activity.getString(R.string.yes),null, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                },null);

                                alert.show(activity.getFragmentManager(), "network");
                            }
                        }
                    });
                    holder.button.setBackgroundResource(R.color.LightDSGray);
                    // Only issues that are not downloaded depend on the network flag: false greys
                    // out the whole cell through disableGridItem.
                    if(!network) {
                        disableGridItem(holder);
                    }else {
                        enableGridItem(holder);
                    }
                }
                holder.button.setText(buttonTitle);

				 View.OnClickListener	olvasas = 	new View.OnClickListener() {
					 	public void onClick(View v) {
                        ConnectivityManager connMgr = (ConnectivityManager)
                                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                        // Reading goes ahead when the device is online or the issue is on disk,
                        // and the same isDownloaded flag is passed to openPdfReader.
                        if ( (networkInfo != null && networkInfo.isConnected()) || isDownloaded) {
                            activity.openPdfReader((Lapszam)value,isDownloaded);
                        }else {
                            ConfirmDialogFragment alert = new ConfirmDialogFragment(activity.getString(R.string.ds_kiadvanyok_olvasas_internet_toast),activity.getString(R.string.yes),null, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            },null);

                            alert.show(activity.getFragmentManager(), "network");
                        }


				            } 
				        };
				 // The same listener serves the button and the cover image, so tapping either has
				 // the same effect.
				 holder.button.setOnClickListener(olvasas);
                 holder.imageView.setOnClickListener(olvasas);

			}
		} else {
			// Any other Data type produces no view, and the caller receives null.
			return null;
		}



		return vi;
	}

    /**
     * setAlpha(75) on a 0–255 scale leaves the button backgrounds at about 29% opacity. The text
     * turns LightDSGray and the cover gets the gray filter. Disabled widgets also stop delivering
     * clicks to their listeners.
     */
    public void disableGridItem(ViewHolder holder){
        holder.button.setEnabled(false);
        holder.button.getBackground().setAlpha(75);
        holder.downloadButton.setEnabled(false);
        holder.downloadButton.getBackground().setAlpha(75);
        holder.imageView.setEnabled(false);
        setBlackAndWhite(holder.imageView);
        holder.button.setTextColor(activity.getResources().getColor(R.color.LightDSGray));
        holder.downloadButton.setTextColor(activity.getResources().getColor(R.color.LightDSGray));
    }

    /**
     * Reverses disableGridItem step by step. It is needed on active binds because a recycled view
     * may have been disabled for another item.
     */
    public void enableGridItem(ViewHolder holder){
        holder.button.setEnabled(true);
        holder.button.getBackground().setAlpha(255);
        holder.downloadButton.setEnabled(true);
        holder.downloadButton.getBackground().setAlpha(255);
        holder.imageView.setEnabled(true);
        setColorfull(holder.imageView);
        holder.button.setTextColor(activity.getResources().getColor(R.color.White));
        holder.downloadButton.setTextColor(activity.getResources().getColor(R.color.White));
    }

  /**
   * An issue counts as downloaded only when its Merged.ifda file exists under the external storage
   * directory; a folder that lacks that file yields false.
   */
  public boolean isDownloadedLapszam(String lapszamId){
      boolean isDownloaded = false;
      String path = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/"+lapszamId+"/android_pdf/Merged.ifda";

      File f = new File(path);
      if (f.exists()){
          isDownloaded = true;
      }
      return isDownloaded;
  }


    /**
     * Holds the three widgets, found once per inflated view, so rebinding avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder {
		final ImageView imageView;
        final Button button;
        final Button downloadButton;
		private ViewHolder(ImageView imageView,Button button, Button downloadButton) {
			this.imageView = imageView;
            this.button = button;
            this.downloadButton = downloadButton;
		}

	}


    private void setBlackAndWhite(ImageView iv) {
        ColorFilter filter;

        // Each of R, G and B becomes 0.11 of R+G+B plus 25, and alpha is copied unchanged. A white
        // pixel 255,255,255 maps to 0.33*255+25, about 109, and black maps to 25, so the cover
        // turns into a dim, low-contrast gray.
        float[] matrix = {
                .11f,.11f,.11f,0,25
                ,.11f,.11f,.11f,0, 25
                ,.11f,.11f,.11f,0, 25
                ,0,      0,    0, 1, 0      };
        filter = new ColorMatrixColorFilter(matrix);

        iv.setColorFilter(filter);
    }
    private void setColorfull(ImageView iv) {

        // Clearing the filter restores the cover's own colors after setBlackAndWhite.
        iv.clearColorFilter();

    }
}
