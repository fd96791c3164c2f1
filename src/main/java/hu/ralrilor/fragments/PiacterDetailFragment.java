/*
 * Builds the publication detail screen and routes its clicks. onCreateView reads the publication
 * from app.database.detailData and fills the header, description and cover from it and its first
 * issue. It then calls setupElofizetesekView to label up to four subscription buttons. onClick
 * dispatches on the tapped view: the cover or preview button opens the first issue when a network
 * is up, and each purchase button builds a cart URL carrying the session id and language and opens
 * it with ACTION_VIEW. The purchase buttons map by position to currentKiadvany.elofizetesek, so
 * the labelling loop and the click branches must agree on that order.
 */
package hu.ralrilor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.adapters.GridViewAdapter;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Elofizetes;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.util.ArrayList;

/**
 * Detail page for the publication in detailData, the last details answer. It shows its issues,
 * opens the first issue in the reader and sends purchases to the browser.
 */
public class PiacterDetailFragment extends ContentFragment implements
        View.OnClickListener {

    /**
     * Set once in onCreateView and read by every click branch. Its lapszamok list must be
     * non-empty, since index 0 is used without a check.
     */
    private Kiadvany currentKiadvany;

    private TextView nameTv;
    private TextView categoryNameTv;
    private TextView releaseDateTv;
    private ImageView kiadvanyImage;
    private Button belenezekButton;
    private GridViewAdapter adapter;
    private TextView descriptionTv;

    private TextView headerTv;

    private GridView listView;

    private Button elofizetes1;

    private View line2;
    private Button elofizetes2;

    private View line3;
    private Button elofizetes3;

    private View line4;
    private Button elofizetes4;

    private Button elofizetes5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_piacter_detail, container,
                false);

        activity = (RalrilorActivity) getActivity();
        app = (RalrilorApplication) activity.getApplication();

        // detailData must hold a Kiadvany at index 0. Otherwise this throws
        // IndexOutOfBoundsException or ClassCastException.
        currentKiadvany = (Kiadvany) app.database.detailData.get(0);

        // The grid lists every issue of the publication, with the purchase button text taken from
        // resources.
        adapter = new GridViewAdapter(currentKiadvany.getLapszamokForKiadvany(),
                activity, getString(R.string.ds_piacter_megvasarlom_button), null, null);

        listView = (GridView) v.findViewById(R.id.piacter_detailed_grid_view);
        listView.setAdapter(adapter);

        belenezekButton = (Button) v
                .findViewById(R.id.piacter_detail_main_belenezek);
        belenezekButton.setOnClickListener(this);

        headerTv = (TextView) v
                .findViewById(R.id.piacter_detailed_header_text_view);
        // Only the header view is checked for null, so a layout without it still works. @@KIADVANY
        // in the resource text is replaced by the publication name.
        if (headerTv != null) {
            headerTv.setText(getString(R.string.ds_piacter_kiadvany_bartext).replace("@@KIADVANY", currentKiadvany.nev));
        }

        nameTv = (TextView) v.findViewById(R.id.piacter_detailed_kiadvany_nev);
        nameTv.setText(currentKiadvany.nev);

        categoryNameTv = (TextView) v
                .findViewById(R.id.piacter_detailed_kiadvany_kategoria);
        categoryNameTv.setText(currentKiadvany.kategoriaNev);

        releaseDateTv = (TextView) v
                .findViewById(R.id.piacter_detailed_kiadvany_megj_date);

        // The release date field is always blanked here.
        releaseDateTv.setText("");

        kiadvanyImage = (ImageView) v
                .findViewById(R.id.piacter_detailed_kiadvany_kep);

        // Throws IndexOutOfBoundsException if the publication has no issues. The description
        // fallback, the cover image and the first purchase button all depend on this issue.
        Lapszam elsoLapszam = currentKiadvany.lapszamok.get(0);

        descriptionTv = (TextView) v
                .findViewById(R.id.piacter_detailed_kiadvany_leiras);

        // An empty publication description falls back to the first issue's description. A null one
        // would throw here, because equals is called on it.
        descriptionTv.setText(currentKiadvany.leiras.equals("") ? elsoLapszam.leiras
                : currentKiadvany.leiras);

        // Any failure while building the cover URL or starting the load is printed and ignored,
        // leaving the image as the layout set it. The click listener below is still attached.
        try {

            String url = "https://newsstand.example/lapszamkep/" + elsoLapszam.ID + "/attekinto/0/14";

            app.imageLoader.DisplayImage(url,
                    activity.app.loader, kiadvanyImage);


        } catch (Exception e) {
            e.printStackTrace();
        }
        kiadvanyImage.setOnClickListener(this);

        ArrayList<Elofizetes> elofizetesek = currentKiadvany.elofizetesek;

        setupElofizetesekView(v, elofizetesek);

        return v;
    }

    private void setupElofizetesekView(View v,
                                       ArrayList<Elofizetes> elofizetesek) {

        elofizetes1 = (Button) v
                .findViewById(R.id.piacter_detail_elofizetes_1);

        line2 = v.findViewById(R.id.piacter_detail_line2);
        elofizetes2 = (Button) v.findViewById(R.id.piacter_detail_elofizetes_2);

        line3 = v.findViewById(R.id.piacter_detail_line3);
        elofizetes3 = (Button) v.findViewById(R.id.piacter_detail_elofizetes_3);

        line4 = v.findViewById(R.id.piacter_detail_line4);
        elofizetes4 = (Button) v.findViewById(R.id.piacter_detail_elofizetes_4);

        elofizetes5 = (Button) v.findViewById(R.id.piacter_detail_elofizetes_5);

        // line2 to line4 are separators between the subscription buttons. They are shown by
        // subscription count only, not by whether a button was filled.
        ArrayList<View> lines = new ArrayList<View>();
        lines.add(line2);
        lines.add(line3);
        lines.add(line4);

        Lapszam elsoLapszam = currentKiadvany.lapszamok.get(0);

        elofizetes1.setOnClickListener(this);
        elofizetes2.setOnClickListener(this);
        elofizetes3.setOnClickListener(this);
        elofizetes4.setOnClickListener(this);
        elofizetes5.setOnClickListener(this);

        // Slot i of this list holds subscription i, so elofizetes2 shows elofizetesek[0] through
        // to elofizetes5, which shows elofizetesek[3]. The same indexes are hard-coded in onClick.
        ArrayList<Button> viewArray = new ArrayList<Button>();
        viewArray.add(elofizetes2);
        viewArray.add(elofizetes3);
        viewArray.add(elofizetes4);
        viewArray.add(elofizetes5);

        // The single-issue button always shows the first issue's price in place of @@AR.
        elofizetes1.setText(getString(R.string.ds_piacter_lapszam_list).replace("@@AR", elsoLapszam.ar));
        for (int i = 0; i < elofizetesek.size(); i++) {

            // Subscriptions past the fourth have no button and are skipped.
            if (i > (viewArray.size() - 1)) {
                continue;
            }

            Elofizetes elofizu = elofizetesek.get(i);

            // An entry with an empty count or price is skipped and its button's visibility is left
            // as in the layout. Its slot is not reused by the next entry.
            if ("".equals(elofizu.darab) || "".equals(elofizu.ar)) {
                continue;
            }

            Button button = viewArray.get(i);
            button.setText(getString(R.string.ds_piacter_elofizetes_list).replace("@@DB",
                    elofizu.darab).replace("@@AR", elofizu.ar));
            button.setVisibility(View.VISIBLE);
        }

        // With 2 subscriptions, line2 and line3 become visible and line4 keeps its layout
        // visibility. With 4 or more subscriptions, all three lines are shown.
        for (int i = 0; i < lines.size(); i++) {

            if (i < elofizetesek.size()) {

                View view = lines.get(i);
                view.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public void onClick(View v) {

        // Both the preview button and the cover open the first issue in the reader, but only when
        // the active network reports connected.
        if (v == belenezekButton || v == kiadvanyImage) {

            ConnectivityManager connMgr = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so both null and
            // disconnected lead to the dialog.
            if (networkInfo != null && networkInfo.isConnected()) {
                activity.openPdfReader(
                        currentKiadvany.lapszamok.get(0), false);
            } else {
                // display error
                ConfirmDialogFragment alert = new ConfirmDialogFragment(
                        activity.getString(R.string.ds_kiadvanyok_olvasas_internet_toast),
                        activity.getString(R.string.yes), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // DO NOTHING
                            }
                        }, null);
                alert.show(activity.getFragmentManager(), "network");

            }

        } else if (v == elofizetes1) {

            // Each purchase branch first requires a session id, because it is sent as the
            // uniqueHash query parameter. Without one, a toast asks the user to log in and nothing
            // opens.
            if (DataManager.sessionId == null
                    || DataManager.sessionId.isEmpty()) {

                Toast toast = Toast.makeText(activity,
                        getString(R.string.ds_piacter_bejelentkezes_toast),
                        Toast.LENGTH_SHORT);

                toast.show();
                return;
            }

            Lapszam elsoLapszam = currentKiadvany.lapszamok.get(0);

            // The single-issue cart path joins the publication ID and the first issue ID with
            // underscores. For example, publication 12 and issue 345 give lapszam_12_345.
            String url = "https://newsstand.example/android/_android/_kosar/lapszam_"
                    + currentKiadvany.ID
                    + "_"
                    + elsoLapszam.ID
                    + "?uniqueHash="
                    + DataManager.sessionId
                    + "&lng="
                    + DataManager.getSingletonObject(activity)
                    .loadLanguage() + "&layout=ralrilor";

            // The purchase page opens in whatever app handles ACTION_VIEW for the URL, so the
            // purchase is completed outside this fragment.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } else if (v == elofizetes2) {

            if (DataManager.sessionId == null
                    || DataManager.sessionId.isEmpty()) {

                Toast toast = Toast.makeText(activity,
                        getString(R.string.ds_piacter_bejelentkezes_toast),
                        Toast.LENGTH_SHORT);

                toast.show();
                return;
            }

            // Index 0 matches elofizetes2's slot in setupElofizetesekView. The subscription cart
            // path uses only the subscription ID.
            Elofizetes elofizu = currentKiadvany.elofizetesek.get(0);

            String url = "https://newsstand.example/android/_android/_kosar/"
                    + elofizu.ID
                    + "?uniqueHash="
                    + DataManager.sessionId
                    + "&lng="
                    + DataManager.getSingletonObject(activity)
                    .loadLanguage() + "&layout=ralrilor";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } else if (v == elofizetes3) {

            if (DataManager.sessionId == null
                    || DataManager.sessionId.isEmpty()) {

                Toast toast = Toast.makeText(activity,
                        getString(R.string.ds_piacter_bejelentkezes_toast),
                        Toast.LENGTH_SHORT);

                toast.show();
                return;
            }

            // Index 1, matching elofizetes3.
            Elofizetes elofizu = currentKiadvany.elofizetesek.get(1);

            String url = "https://newsstand.example/android/_android/_kosar/"
                    + elofizu.ID
                    + "?uniqueHash="
                    + DataManager.sessionId
                    + "&lng="
                    + DataManager.getSingletonObject(activity)
                    .loadLanguage() + "&layout=ralrilor";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } else if (v == elofizetes4) {

            if (DataManager.sessionId == null
                    || DataManager.sessionId.isEmpty()) {

                Toast toast = Toast.makeText(activity,
                        getString(R.string.ds_piacter_bejelentkezes_toast),
                        Toast.LENGTH_SHORT);

                toast.show();
                return;
            }

            // Index 2, matching elofizetes4.
            Elofizetes elofizu = currentKiadvany.elofizetesek.get(2);

            String url = "https://newsstand.example/android/_android/_kosar/"
                    + elofizu.ID
                    + "?uniqueHash="
                    + DataManager.sessionId
                    + "&lng="
                    + DataManager.getSingletonObject(activity)
                    .loadLanguage() + "&layout=ralrilor";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } else if (v == elofizetes5) {

            if (DataManager.sessionId == null
                    || DataManager.sessionId.isEmpty()) {

                Toast toast = Toast.makeText(activity,
                        getString(R.string.ds_piacter_bejelentkezes_toast),
                        Toast.LENGTH_SHORT);

                toast.show();
                return;
            }

            // Index 3, matching elofizetes5. get throws if the list holds fewer than four entries.
            Elofizetes elofizu = currentKiadvany.elofizetesek.get(3);

            String url = "https://newsstand.example/android/_android/_kosar/"
                    + elofizu.ID
                    + "?uniqueHash="
                    + DataManager.sessionId
                    + "&lng="
                    + DataManager.getSingletonObject(activity)
                    .loadLanguage() + "&layout=ralrilor";

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        }

    }


}
