/*
 * Binds two data items into one two-slot list row: the left slot from value and the right slot
 * from value2, which may be null. Each slot shows a thumbnail through the activity's image loader
 * and a main button. A Lapszam slot may also show a delete button. A Kiadvany button opens the
 * detailed view. For a Lapszam, the button's action depends on which title string the row was
 * built with. Inflated views are reused through a ViewHolder kept in the view's tag, and
 * getViewType lets the caller match a recycled view to this layout.
 */
package hu.ralrilor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.model.Data;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.R;

/**
 * One instance per row: value is expected to be a Kiadvany or Lapszam, and a null or other value2
 * leaves the right slot invisible.
 */
public class ListRowDouble implements Row {

    final private Data value;
    final private Data value2;
    final private LayoutInflater inflater;
    
    private RalrilorActivity activity;
    /**
     * buttonTitle is more than a label: for Lapszam slots it also chooses what the main button
     * does and whether the delete button shows.
     */
    private final String buttonTitle;
    private final String buttonDeleteTitle;
    
    /**
     * Only stores references; nothing is inflated or bound until getView is called, and context_
     * is not kept.
     */
    public ListRowDouble(LayoutInflater inflater_,Data value_, Data value2_,Context context_, RalrilorActivity activity_,String buttonTitle_,String buttonDeleteTitle_){
        this.value = value_;
        this.value2 = value2_;
        this.inflater = inflater_;
        this.activity = activity_;
        this.buttonTitle = buttonTitle_;
        this.buttonDeleteTitle = buttonDeleteTitle_;
    }
    
    
    /**
     * The caller passes a recycled row view or null; the returned view is the one to show.
     */
    @Override
    public View getView(View convertView) {
        return this._getViewForRow(convertView);
    }

    /**
     * LIST_ROW_DOUBLE is the second RowType constant, so this returns 1.
     */
    @Override
    public int getViewType() {
        return RowType.LIST_ROW_DOUBLE.ordinal();
    }
    

    /**
     * Gets or creates the row view and its holder, binds the left slot from value, then the right
     * slot from value2, and returns the view.
     */
    private View _getViewForRow(View convertView){
        View rowView = convertView;
        ViewHolder holder;
        // The findViewById lookups run only when a view is freshly inflated; recycled views reuse
        // the cached holder.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.list_item_double,null);
            
            holder = new ViewHolder(
                    (ImageView)rowView.findViewById(R.id.row_item_image),
                    (ImageView)rowView.findViewById(R.id.list_item_double_right_image),
                    (LinearLayout)rowView.findViewById(R.id.list_item_double_right_holder),
                    (LinearLayout)rowView.findViewById(R.id.list_item_double_left_holder),
                    (Button)rowView.findViewById(R.id.row_item_button),
                    (Button)rowView.findViewById(R.id.list_item_double_button_right),
                    (Button)rowView.findViewById(R.id.row_item_delete_button),
                    (Button)rowView.findViewById(R.id.row_item_delete_button_right)
                    );
            
            rowView.setTag(holder);
            
        }
        else{
            // Assumes convertView was produced by this method, since only those views carry a
            // ViewHolder tag; a view with another tag would fail this cast.
            holder = (ViewHolder) rowView.getTag();
        }
        
        
        if(this.value instanceof Kiadvany){
            Kiadvany kiadvanyValue = (Kiadvany)this.value;
            // The thumbnail uses the ID of the first Lapszam in the list; an empty or null list
            // throws here, the exception is printed, and the image view keeps whatever it showed
            // before.
            try {
                  String url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + kiadvanyValue.lapszamok.get(0).ID + "/attekinto/0/14";
                  activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.leftImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kiadvany slots never show the delete button; GONE also takes it out of the layout.
            holder.leftButtonDelete.setVisibility(View.GONE);
            holder.leftContainer.setVisibility(View.VISIBLE);
            // Listeners are set again on every bind so that a recycled button acts on this row's
            // item, not on the one it last showed.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {     
                public void onClick(View v) {
                    ListRowDouble.this.activity.openKiadvanyokDetailed((Kiadvany)value);
                }
            });
            holder.leftButton.setText(this.buttonTitle);
            
        }
        else if(this.value instanceof Lapszam){
            Lapszam lapszamValue = (Lapszam)this.value;
            // A Lapszam thumbnail uses the item's own ID rather than a child's.
            try {
                
                  String url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + lapszamValue.ID + "/attekinto/0/14";
                  activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.leftImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            holder.leftContainer.setVisibility(View.VISIBLE);
            
            // The delete button is hidden for the "Letöltés" title and shown for any other.
            if(this.buttonTitle.toString().equals("Letöltés")){
                holder.leftButtonDelete.setVisibility(View.GONE);
  
            } else {
                holder.leftButtonDelete.setVisibility(View.VISIBLE);
            }
            
            // The action is chosen at click time from the title: "Olvasás" opens the PDF reader,
            // "Letöltés" starts a download through the detailed fragment, and any other title does
            // nothing.
            holder.leftButton.setOnClickListener(new View.OnClickListener() {     
                public void onClick(View v) {
                    if(ListRowDouble.this.buttonTitle.toString().equals("Olvasás")){
                        ListRowDouble.this.activity.openPdfReader((Lapszam)ListRowDouble.this.value,false);
                    }
                    if(ListRowDouble.this.buttonTitle.toString().equals("Letöltés")){
                        ListRowDouble.this.activity.kiadvanyokDetailedFragment.downloadLapszam((Lapszam)value);
                    }
                                        
                }
            });
            holder.leftButton.setText(this.buttonTitle);
            holder.leftButtonDelete.setText(this.buttonDeleteTitle);
            // Deletion is handed to the detailed fragment; the button is visible only when the
            // title is not "Letöltés".
            holder.leftButtonDelete.setOnClickListener(new View.OnClickListener() {     
                public void onClick(View v) {
                   ListRowDouble.this.activity.kiadvanyokDetailedFragment.deleteLapszam((Lapszam)value);                
                }
            });
            
            
        }
        else{
            holder.rightContainer.setVisibility(View.INVISIBLE);

        }
        
       
        
        
        
        
        // data2 -----------------------------------------------------------------------------------
        
        
        
        if(this.value2 != null){
            // Mirrors the left-slot logic with value2 and the right-hand views.
            if(this.value2 instanceof Kiadvany){
                Kiadvany kiadvanyValue = (Kiadvany)this.value2;
                try {
                    String url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + kiadvanyValue.lapszamok.get(0).ID + "/attekinto/0/14";
                    activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.rightImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Made visible explicitly because a recycled row may have hidden its right slot.
                holder.rightContainer.setVisibility(View.VISIBLE);
                holder.rightButtonDelete.setVisibility(View.GONE);
                holder.rightButton.setOnClickListener(new View.OnClickListener() {     
                    public void onClick(View v) {
                        ListRowDouble.this.activity.openKiadvanyokDetailed((Kiadvany)value2);
                    }
                });
                holder.rightButton.setText(this.buttonTitle);
                
            }
            else if(this.value2 instanceof Lapszam){
                Lapszam lapszamValue = (Lapszam)this.value2;
                try {
                    
                    String url_lapszam_tumb = "https://reader-portal.example/lapszamkep/" + lapszamValue.ID + "/attekinto/0/14";

                    activity.app.imageLoader.DisplayImage(url_lapszam_tumb, activity.app.loader,holder.rightImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                holder.rightContainer.setVisibility(View.VISIBLE);
                // Same rule as the left slot: the right delete button shows for every title except
                // "Letöltés".
                if(this.buttonTitle.toString().equals("Letöltés")){
                    holder.rightButtonDelete.setVisibility(View.GONE);

                } else {
                    holder.rightButtonDelete.setVisibility(View.VISIBLE);
                }
                
                // Same title-based choice as the left button, applied to value2.
                holder.rightButton.setOnClickListener(new View.OnClickListener() {     
                    public void onClick(View v) {
                        if(ListRowDouble.this.buttonTitle.toString().equals("Olvasás")){
                            ListRowDouble.this.activity.openPdfReader((Lapszam)ListRowDouble.this.value2,false);
                        }
                        if(ListRowDouble.this.buttonTitle.toString().equals("Letöltés")){
                            ListRowDouble.this.activity.kiadvanyokDetailedFragment.downloadLapszam((Lapszam)value2);
                        }
                    }
                });
                holder.rightButton.setText(this.buttonTitle);
                
                holder.rightButtonDelete.setText(this.buttonDeleteTitle);
                holder.rightButtonDelete.setOnClickListener(new View.OnClickListener() {     
                    public void onClick(View v) {
                    	ListRowDouble.this.activity.kiadvanyokDetailedFragment.deleteLapszam((Lapszam)value2);
                    }
                });

                
            }
            else{
                holder.rightContainer.setVisibility(View.INVISIBLE);

            }
        }
        else{
            // With no second item the right slot is hidden; INVISIBLE, unlike GONE, keeps its
            // space in the layout, and this step is needed so a recycled full row does not show a
            // stale item.
            holder.rightContainer.setVisibility(View.INVISIBLE);
        }
        
        
        
        return rowView;
    }
    
    
    /**
     * Caches the eight child views of one inflated row. The constructor's parameter order differs
     * from the field order: the right container comes before the left, and the two delete buttons
     * come last, so callers must pass views in that order.
     */
    private static class ViewHolder{
        final ImageView leftImageView;
        final LinearLayout leftContainer;
        final Button leftButton;
        final Button leftButtonDelete;
        final ImageView rightImageView;
        final LinearLayout rightContainer;
        final Button rightButton;
        final Button rightButtonDelete;
        
        private ViewHolder(ImageView leftImageView_,
        ImageView rightImageView_,
        LinearLayout rightContainer_,
        LinearLayout leftContainer_,
        Button leftButton_,
        Button rightButton_,
        Button leftButtonDelete_,
        Button rightButtonDelete_){
            this.leftImageView = leftImageView_;
            this.leftContainer = leftContainer_;
            this.leftButton = leftButton_;
            this.leftButtonDelete = leftButtonDelete_;
            this.rightImageView = rightImageView_;
            this.rightContainer = rightContainer_;
            this.rightButton = rightButton_;
            this.rightButtonDelete = rightButtonDelete_;
        }
    }
    
   

}
