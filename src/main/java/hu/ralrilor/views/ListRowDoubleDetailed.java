/*
 * Binds up to two items into a detailed two-slot row, with a title, category or price line,
 * description, thumbnail and main button per slot. A Kiadvany slot opens its detailed view from
 * the container, the image or the button. A Lapszam slot opens the PDF reader from its image. Its
 * button either opens the reader, for free issues, or starts a purchase. A purchase opens a cart
 * link in another activity when a session id exists; otherwise it sends the user to the
 * "szemelyes" tab to log in. Views are recycled through a ViewHolder in the view's tag, and the
 * right slot is hidden when value2 is null or of another type.
 */
package hu.ralrilor.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;

/**
 * value is expected to be a Kiadvany or Lapszam and value2 may be null; buttonTitle labels only
 * items that are not free.
 */
public class ListRowDoubleDetailed implements Row{
    final private Data value;
    final private Data value2;
    final private LayoutInflater inflater;
    
    private RalrilorActivity activity;
    
    private final String buttonTitle;
    
    
    /**
     * Stores references only; context_ is not kept and binding waits for getView.
     */
    public ListRowDoubleDetailed(LayoutInflater inflater_,Data value_, Data value2_, Context context_, RalrilorActivity activity_,String buttonTitle_){
        this.value = value_;
        this.value2 = value2_;
        this.inflater = inflater_;
        this.activity = activity_;
        this.buttonTitle = buttonTitle_;
        
    }
    
    
    /**
     * Receives a recycled view or null from the caller and returns the bound row.
     */
    @Override
    public View getView(View convertView) {
       return this._getViewForRow(convertView);
    }

    /**
     * LIST_ROW_DOUBLE_DETAILED is the first RowType constant, so this returns 0.
     */
    @Override
    public int getViewType() {
        return RowType.LIST_ROW_DOUBLE_DETAILED.ordinal();
    }
    

    /**
     * Reuses or inflates the row, binds the left slot from value and the right from value2, and
     * returns the view.
     */
    private View _getViewForRow(View convertView){
        View rowView = convertView;
        ViewHolder holder;
        
        // Lookups happen once per inflated view; the holder is stored in the tag for later binds
        // of the same view.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.list_item_double_detailed,null);
                    
           holder = new ViewHolder(            
                   (ImageView)rowView.findViewById(R.id.piacter_search_button), 
                   (ImageView)rowView.findViewById(R.id.list_item_double_image_right), 
                   (RelativeLayout)rowView.findViewById(R.id.list_item_double_right_container), 
                   (RelativeLayout)rowView.findViewById(R.id.list_item_double_left_container), 
                   (TextView)rowView.findViewById(R.id.list_item_double_title_left), 
                   (TextView)rowView.findViewById(R.id.list_item_double_title_right), 
                   (TextView)rowView.findViewById(R.id.list_item_double_description_left), 
                   (TextView)rowView.findViewById(R.id.list_item_double_description_right), 
                   (TextView)rowView.findViewById(R.id.list_item_double_category_left), 
                   (TextView)rowView.findViewById(R.id.list_item_double_category_right), 
                   (Button)rowView.findViewById(R.id.row_item_button),
                   (Button)rowView.findViewById(R.id.piacter_button_szaklapok)

                   
           );
            
            rowView.setTag(holder);
                    
        }
        else{
            // Relies on the recycled view having been built here, since the cast expects this
            // class's ViewHolder in the tag.
            holder = (ViewHolder) rowView.getTag();
        }
       
        
        // For a Kiadvany the three text lines come from nev, kategoriaNev and leiras.
        if(this.value instanceof Kiadvany){
            Kiadvany kiadvanyValue = (Kiadvany)this.value;
            holder.leftTitleView.setText(kiadvanyValue.nev);
            holder.leftCategoryView.setText(kiadvanyValue.kategoriaNev);
            holder.leftDescriptionView.setText(kiadvanyValue.leiras);
            
            // The thumbnail is taken from the first Lapszam's ID; an empty or null list throws,
            // the exception is only printed, and the image is left unchanged.
            try {
                
                  String url_lapszam_tumb;
                  
                  url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + kiadvanyValue.lapszamok.get(0).ID + "/attekinto/0/14";
                  
                  
                  activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.leftImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            
            // One listener serves the container, the image and the button, so tapping anywhere in
            // the slot opens the same details.
            View.OnClickListener openPiacterDetailed = new View.OnClickListener() {              
                public void onClick(View v) {
                    ListRowDoubleDetailed.this.activity.beginOpenPiacterDetailed((Kiadvany)ListRowDoubleDetailed.this.value);
                }
            };
            
            holder.leftContainer.setOnClickListener(openPiacterDetailed);
            holder.leftImageView.setOnClickListener(openPiacterDetailed);
            holder.leftButton.setOnClickListener(openPiacterDetailed);
            // Free items get the fixed label "Listázás" instead of buttonTitle, but the click
            // action is the same either way.
            if(kiadvanyValue.free){
                holder.leftButton.setText("Listázás");
            }
            else
            {
                holder.leftButton.setText(this.buttonTitle);
            }
           
            
        }
        else if(this.value instanceof Lapszam){
            // The parent Kiadvany is read from the activity when the row is bound, not when
            // clicked, and its ID goes into the purchase link together with the Lapszam ID.
            final Lapszam lapszamValue = (Lapszam)this.value;
            final Kiadvany kiadvanyValue = ListRowDoubleDetailed.this.activity.selectedKiadvay;
            holder.leftTitleView.setText(lapszamValue.nev);
            // The category line shows the price: an ar of 1200 becomes "1200 Ft".
            holder.leftCategoryView.setText(String.valueOf(lapszamValue.ar)+" Ft");
            holder.leftDescriptionView.setText(lapszamValue.leiras);
            
            try {
                
                  String url_lapszam_tumb;
                  
                  url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + lapszamValue.ID + "/attekinto/0/14";
                  
                  activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.leftImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Clears any listener left by a recycled Kiadvany row, so tapping the container of a
            // Lapszam no longer opens details.
            holder.leftContainer.setOnClickListener(null);
            // The image opens the reader whether or not the item is free; only the button checks
            // the free flag.
            holder.leftImageView.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    ListRowDoubleDetailed.this.activity.openPdfReader(lapszamValue,false);
                }
            });

            
            // Free issues are labelled "Olvasás", matching what their button does.
            if(lapszamValue.free){
                holder.leftButton.setText("Olvasás");
            }
            else
            {
                holder.leftButton.setText(this.buttonTitle);
            }
              
            // The free flag is read again on click: a free issue opens the reader, otherwise a
            // purchase is attempted.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                    if(lapszamValue.free){
                        ListRowDoubleDetailed.this.activity.openPdfReader(lapszamValue,false);
                    }
                    else
                    {
                        // A purchase needs a session id that is neither null nor empty; otherwise
                        // the login path below runs.
                        if(DataManager.sessionId != null && !DataManager.sessionId.equals(""))
                        {
                            // The cart link combines the Kiadvany and Lapszam IDs, the session id
                            // and the language loaded through the DataManager singleton, and an
                            // ACTION_VIEW intent hands it to whichever activity can open it.
                            String URLVasarlas = "https://reader-portal.example/android/_android/_kosar/lapszam_"+kiadvanyValue.ID+"_"+lapszamValue.ID+"?uniqueHash=" + DataManager.sessionId + "&lng=" + DataManager.getSingletonObject(ListRowDoubleDetailed.this.activity).loadLanguage()+"&layout=ralrilor";
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(URLVasarlas));
                            ListRowDoubleDetailed.this.activity.startActivity(i);
                        }
                        else
                        {
                            // Without a session the user sees a short toast, isBuyLogin is set on
                            // the app object, and the tab bar switches to "szemelyes".
                            Toast.makeText(ListRowDoubleDetailed.this.activity, "A vásárláshoz bejelentkezés szükséges!", Toast.LENGTH_SHORT).show();
                            ListRowDoubleDetailed.this.activity.app.isBuyLogin = true;
                            ListRowDoubleDetailed.this.activity.tabBarFragment.setActiveTab("szemelyes");
                        }
                    }
              
                }
            });
           
            // Made visible explicitly, since a recycled view may carry an earlier visibility
            // setting.
            holder.leftContainer.setVisibility(View.VISIBLE);
            
        }
        else{
            holder.rightContainer.setVisibility(View.INVISIBLE);

        }
        
        
        
        
        // data2 -----------------------------------------------------------------------------------
        
        
        
        if(this.value2 != null){
            // Mirrors the left Kiadvany binding with value2 and the right-hand views.
            if(this.value2 instanceof Kiadvany){
                Kiadvany kiadvanyValue = (Kiadvany)this.value2;
                holder.rightTitleView.setText(kiadvanyValue.nev);
                holder.rightCategoryView.setText(kiadvanyValue.kategoriaNev);
                holder.rightDescriptionView.setText(kiadvanyValue.leiras);
                
                try {
                    
                      String url_lapszam_tumb;
                      
                      url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + kiadvanyValue.lapszamok.get(0).ID + "/attekinto/0/14";
                  
                    // Same first-Lapszam thumbnail rule as the left slot; failures are printed and
                    // the image is left as it was.
                    activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.rightImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                
                // Shown before binding listeners, because a recycled row may have hidden the right
                // slot.
                holder.rightContainer.setVisibility(View.VISIBLE);
                
                // A separate listener is needed so the click opens value2 rather than value.
                View.OnClickListener openPiacterDetailed = new View.OnClickListener() {              
                    public void onClick(View v) {
                        ListRowDoubleDetailed.this.activity.beginOpenPiacterDetailed((Kiadvany)ListRowDoubleDetailed.this.value2);
                    }
                };
                
                holder.rightContainer.setOnClickListener(openPiacterDetailed);
                holder.rightImageView.setOnClickListener(openPiacterDetailed);
                holder.rightButton.setOnClickListener(openPiacterDetailed);
                if(kiadvanyValue.free){
                    holder.rightButton.setText("Listázás");
                }
                else
                {
                    holder.rightButton.setText(this.buttonTitle);
                }
                
            }
            else if(this.value2 instanceof Lapszam){
                // As on the left, the parent Kiadvany is captured from the activity at bind time
                // for use in the purchase link.
                final Lapszam lapszamValue = (Lapszam)this.value2;
                final Kiadvany  kiadvanyValue =  ListRowDoubleDetailed.this.activity.selectedKiadvay;
                
                
                holder.rightTitleView.setText(lapszamValue.nev);
                holder.rightCategoryView.setText(String.valueOf(lapszamValue.ar)+" Ft");
                holder.rightDescriptionView.setText(lapszamValue.leiras);
                
                try {
                    
                      String url_lapszam_tumb;
                      
                      url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + lapszamValue.ID + "/attekinto/0/14";
                      
                      activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.rightImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Clears a container listener a recycled Kiadvany row may have left on the right
                // slot.
                holder.rightContainer.setOnClickListener(null);
                holder.rightImageView.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        ListRowDoubleDetailed.this.activity.openPdfReader(lapszamValue,false);
                    }
                });
                
                
                
                if(lapszamValue.free){
                    holder.rightButton.setText("Olvasás");
                }
                else
                {
                    holder.rightButton.setText(this.buttonTitle);            
                }

                
                // Same free or purchase decision as the left button, applied to the right-hand
                // Lapszam.
                holder.rightButton.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        
                        if(lapszamValue.free){
                            ListRowDoubleDetailed.this.activity.openPdfReader(lapszamValue,false);
                        }
                        else
                        {
                            // The same non-null, non-empty session check guards the right-slot
                            // purchase.
                            if(DataManager.sessionId != null && !DataManager.sessionId.equals(""))
                            {
                                String URLVasarlas = "https://reader-portal.example/android/_android/_kosar/lapszam_"+kiadvanyValue.ID+"_"+lapszamValue.ID+"?uniqueHash=" + DataManager.sessionId + "&lng=" + DataManager.getSingletonObject(ListRowDoubleDetailed.this.activity).loadLanguage()+"&layout=ralrilor";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(URLVasarlas));
                                ListRowDoubleDetailed.this.activity.startActivity(i);
                            }
                            else
                            {
                                // Without a session, the right slot takes the same login path as
                                // the left one.
                                Toast.makeText(ListRowDoubleDetailed.this.activity, "A vásárláshoz bejelentkezés szükséges!", Toast.LENGTH_SHORT).show();
                                ListRowDoubleDetailed.this.activity.app.isBuyLogin = true;
                                ListRowDoubleDetailed.this.activity.tabBarFragment.setActiveTab("szemelyes");
                            }
                        }
                        
                    }
                });
                
                // Shows the right slot last, after all of its views are bound.
                holder.rightContainer.setVisibility(View.VISIBLE);
            }
            else{
                holder.rightContainer.setVisibility(View.INVISIBLE);

            }
        }
        else{
            // With no second item the right slot is hidden; INVISIBLE keeps its space and also
            // hides stale content in a recycled row.
            holder.rightContainer.setVisibility(View.INVISIBLE);
        }
        
        
        
        return rowView;
    }
    
    

    
    /**
     * Caches the twelve child views of one inflated row. The constructor's parameters come in an
     * order unlike the fields: right container before left, then paired left/right titles,
     * descriptions, categories and buttons. Callers must pass views in that exact order.
     */
    private static class ViewHolder{
        final ImageView leftImageView;
        final RelativeLayout leftContainer;
        final TextView leftTitleView;
        final TextView leftDescriptionView;
        final TextView leftCategoryView;
        final Button leftButton;
        final ImageView rightImageView;
        final RelativeLayout rightContainer;
        final TextView rightTitleView;
        final TextView rightDescriptionView;
        final TextView rightCategoryView;
        final Button rightButton;
        
        private ViewHolder(ImageView leftImageView_,
                ImageView rightImageView_,
                RelativeLayout rightContainer_,
                RelativeLayout leftContainer_,
                TextView leftTitleView_,
                TextView rightTitleView_,
                TextView leftDescriptionView_,
                TextView rightDescriptionView_,
                TextView leftCategoryView_,
                TextView rightCategoryView_,
                Button leftButton_,
                Button rightButton_
                ){
            this.leftImageView = leftImageView_;
            this.leftContainer = leftContainer_;
            this.leftTitleView = leftTitleView_;
            this.leftDescriptionView = leftDescriptionView_;
            this.leftCategoryView = leftCategoryView_;
            this.leftButton = leftButton_;
            this.rightImageView = rightImageView_;
            this.rightContainer = rightContainer_;
            this.rightTitleView = rightTitleView_;
            this.rightDescriptionView = rightDescriptionView_;
            this.rightCategoryView = rightCategoryView_;
            this.rightButton = rightButton_;
        }
    }
    
   

}
