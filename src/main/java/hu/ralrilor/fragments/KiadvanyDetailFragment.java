/*
 * Shows the issues of the selected publication in a grid and handles deleting issues and
 * downloading one issue at a time. onCreateView builds a GridViewAdapter from the activity's
 * selected item and wires up the download popup. downloadLapszam asks for confirmation showing the
 * issue size, and then startDownload runs a Downloader on its own thread with a success and a
 * failure runnable. currentDownloader doubles as the guard that allows a single download, and
 * readButton and readImage remember the disabled controls so the success, failure and cancel paths
 * can restore them.
 */
package hu.ralrilor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.adapters.GridViewAdapter;
import hu.ralrilor.helper.Downloader;
import hu.ralrilor.helper.JSONReciever;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KiadvanyDetailFragment extends ContentFragment implements View.OnClickListener {

    private GridView kiadvanyokDetailGridView;
    private Kiadvany currentkiadvany;
    private GridViewAdapter adapter;
    private Downloader currentDownloader;
    private Thread currentDownloaderThread;
    private Lapszam downloadingLapszam;
    public RelativeLayout downloadPopup;
    private Button downloadCancel;
    private Button downloadBackground;
    private ProgressBar downloadProgress;
    public Boolean showPopup;
    private  Button readButton;
    private ImageView readImage;
    private String downloadingLapszamURL;

    /**
     * Created with the fragment, so it posts to the thread that constructed the fragment;
     * ZipRequestLoader uses it to hand its result back.
     */
    private Handler handler = new Handler();

    /**
     * Must run only after ZipRequestLoader has stored the resolved address in
     * downloadingLapszamURL.
     */
    private Runnable ziprequestTaskFinished = new Runnable() {
        @Override
        public void run() {
            startDownload(downloadingLapszamURL);
        }
    };

    /**
     * Failure path: clears currentDownloader so a new download can start, hides the popup and
     * restores the remembered read controls to full opacity and white text before showing the
     * toast. It changes views, which Android allows only on the main thread. startDownload also
     * calls it directly when no downloads app resolves.
     */
    private Runnable onLapszamDownloadFailed = new Runnable() {
        @Override
        public void run() {
            currentDownloader = null;
            downloadPopup.setVisibility(View.GONE);
            if(readButton != null) {
                readButton.setEnabled(true);
                readButton.getBackground().setAlpha(255);
                readButton.setTextColor(activity.getResources().getColor(R.color.White));
            }
            if (readImage != null) {
                readImage.setEnabled(true);
            }

            Toast.makeText(activity, getString(R.string.ds_kiadvanyok_download_failed), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Wraps onLapszamDownloaded so it can be handed to the Downloader as a Runnable.
     */
    private final Runnable onLapszamDownloadedCb = new Runnable() {
        public void run() {
            onLapszamDownloaded();
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_kiadvanyok_detail, container, false);
        // activity and app are inherited from ContentFragment and are set only here, so every
        // other method relies on onCreateView having run first.
        activity = (RalrilorActivity)getActivity();
        app = (RalrilorApplication)activity.getApplication();

        kiadvanyokDetailGridView = (GridView)v.findViewById(R.id.kiadvany_detail_grid_view);
        // selectedKiadvay must be set on the activity before this view is created; a null value
        // fails on the next line.
        currentkiadvany = activity.selectedKiadvay;
        adapter = new GridViewAdapter(currentkiadvany.getLapszamokForKiadvany(), activity, getString(R.string.ds_kiadvanyok_olvasas_button), getString(R.string.ds_kiadvanyok_letoltes_button), getString(R.string.ds_kiadvanyok_torles_button));

        // The popup controls are looked up only here; downloadLapszam, startDownload and onClick
        // rely on these fields.
        if(isAdded()) {
            downloadBackground = (Button)v.findViewById(R.id.ds_download_background_button);
            downloadBackground.setOnClickListener(this);
            downloadProgress = (ProgressBar)v.findViewById(R.id.ds_download_progress_bar);
            downloadPopup = (RelativeLayout) v.findViewById(R.id.download_dialog);
            downloadCancel = (Button) v.findViewById(R.id.grid_cell_item_button);
            downloadCancel.setOnClickListener(this);
            RelativeLayout kiadvanyokDetailtNoNetworkWarning = (RelativeLayout)v.findViewById(R.id.kiadvanyok_detailed_no_network);
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Connectivity is read once, so the warning banner does not change if the network
            // comes or goes later.
            boolean network = (networkInfo != null && networkInfo.isConnected());
            if (!network) {
                kiadvanyokDetailtNoNetworkWarning.setVisibility(View.VISIBLE);
            } else {
                kiadvanyokDetailtNoNetworkWarning.setVisibility(View.GONE);
            }

        }
        Log.v("DSAPP", "adapter: " + adapter + " view: " + kiadvanyokDetailGridView);
        kiadvanyokDetailGridView.setAdapter(adapter);

        return v;
    }

    public void deleteLapszam(Lapszam lapszam) {
        // The success toast and the reopened detail screen come before any file is touched, and
        // both happen even when the issue folder does not exist.
        Toast.makeText(getActivity(), getString(R.string.ds_kiadvanyok_torles_success_toast), Toast.LENGTH_SHORT).show();

        activity.openKiadvanyokDetailed(currentkiadvany);

        // Each issue has its own folder under the magazines folder on external storage, named by
        // its ID; for example, ID 42 gives Op3ndott_Magazines/42/.
        String path = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/" + lapszam.ID + "/";

        File file = new File(path);
        // Only an existing folder leads to the record being removed and saved; otherwise the
        // database lists stay unchanged.
        if(file.exists()) {
            app.database.downloadedLapszamok.remove(lapszam);
            app.database.saveUserData();

            File base = new File(Environment.getExternalStorageDirectory(), "Op3ndott_Magazines");
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                // Canonical paths resolve ".." and links, and deletion happens only when the
                // folder lies under the base folder plus a separator. An ID of ".." resolves to
                // the storage root, fails this prefix test and deletes nothing, although the
                // database record was already removed above.
                if (file.getCanonicalPath().startsWith(basePath)) {
                    deleteRecursively(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works depth-first, removing children before their parent, because a directory can be deleted
     * only when it is empty. listFiles returns null for a plain file or on an I/O error, which
     * ends the recursion there. The results of delete are not checked.
     */
    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    /**
     * Overload with no controls to grey out; the popup still appears.
     */
    public void downloadLapszam(final Lapszam lapszam) {
        downloadLapszam(lapszam, null, null);
    }

    public void downloadLapszam(final Lapszam lapszam, final Button read, final ImageView image){
        // The confirmation text replaces the @@MERET marker with the issue size in decimal, so a
        // size of 52428800 shows as "52428800". All the work happens in the yes listener; the no
        // listener does nothing.
        final ConfirmDialogFragment confirm = new ConfirmDialogFragment(getString(R.string.inform_size).replace("@@MERET", Long.toString(lapszam.size)), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Connectivity is checked again when the user confirms, not taken from
                // onCreateView.
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Only one download can run at a time: while currentDownloader is non-null,
                    // another confirmation only shows the in-progress toast.
                    if (currentDownloader == null) {
                        downloadingLapszam = lapszam;
                        downloadPopup.setVisibility(View.VISIBLE);
                        // The read controls are greyed out (alpha 75 of 255) and kept in fields so
                        // that success, failure and cancel can find them again.
                        if (read != null) {
                            read.setEnabled(false);
                            read.getBackground().setAlpha(75);
                            read.setTextColor(activity.getResources().getColor(R.color.LightDSGray));
                            readButton = read;
                        }
                        if (image != null) {
                            image.setEnabled(false);
                            readImage = image;
                        }
                        // The download address is built from the issue ID and the current session
                        // id held by DataManager.
                        String url = "https://magazines.example/lapszampdf/" + downloadingLapszam.ID + "/-1?debug=1&uniqueHash=" + DataManager.sessionId;
                        startDownload(url);
                    } else {
                        Toast.makeText(activity, R.string.ds_kiadvanyok_letoltes_folyamatban_toast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.ds_kiadvanyok_letoltes_internet_toast, Toast.LENGTH_SHORT).show();
                }
            }
        },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // show does not wait, so this method returns before the user answers.
        confirm.show(getFragmentManager(), "size");

    }

    /**
     * Tests whether the system downloads list activity resolves. startDownload proceeds only when
     * this returns true, and otherwise reports the download as failed.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
        // Stays false below Gingerbread and whenever the package query throws.
        boolean available = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                available = list.size() > 0;
            }
        } catch (Exception e) {
            available = false;
        }
        return available;
    }

    /**
     * Reaches the Downloader only when the downloads list resolves and no downloader exists. If
     * the downloads app is unavailable, the failure runnable runs at once on the calling thread.
     * If a downloader already exists, the call does nothing.
     */
    private void startDownload(String url) {
        if (isDownloadManagerAvailable(activity)) {
            if (currentDownloader == null) {
                // Resets the bar so an earlier download's progress is not shown; the Downloader
                // receives the bar to update it.
                downloadProgress.setProgress(0);
                currentDownloader = new Downloader(onLapszamDownloadedCb, onLapszamDownloadFailed, url, downloadingLapszam, activity, downloadProgress, false, "1");
                // The download runs off the main thread, and the Thread is kept so onClick can
                // interrupt it.
                currentDownloaderThread = new Thread(currentDownloader);
                currentDownloaderThread.start();
            }
        } else {
            onLapszamDownloadFailed.run();
        }
    }

    /**
     * Resolves an indirect download address. On whatever thread runs it, it fetches a JSON object
     * from requestUrl, builds the final address from its "hash" field, stores that address in
     * downloadingLapszamURL and posts the callback to the fragment's handler. Any failure is only
     * printed, so the callback is not posted and nothing further happens.
     */
    private class ZipRequestLoader implements Runnable {

        private String requestUrl;
        private Runnable cb;

        public ZipRequestLoader(String url, Runnable callback) {
            super();
            this.requestUrl = url;
            this.cb = callback;
        }

        public void run() {

            try {
                try {

                    JSONObject requestDownload = JSONReciever.fetchObject(requestUrl);
                    String url = "https://magazines.example/url/" + requestDownload.getString("hash");
                    // Written before the post, so a callback such as ziprequestTaskFinished reads
                    // the new address.
                    downloadingLapszamURL = url;
                    handler.post(cb);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Success path: hides the popup and restores the read controls. Then, if an issue is still
     * recorded, it moves that issue from the not-downloaded list to the downloaded list, clears
     * the download state so a new download can start, saves the lists and reopens the detail
     * screen to rebuild the grid.
     */
    private void onLapszamDownloaded() {
        downloadPopup.setVisibility(View.GONE);

        if(readButton != null) {
            readButton.setEnabled(true);
            readButton.getBackground().setAlpha(255);
            readButton.setTextColor(activity.getResources().getColor(R.color.White));
        }
        if (readImage != null) {
            readImage.setEnabled(true);
        }

        // onClick's cancel sets downloadingLapszam to null, so a completion that arrives
        // afterwards only resets the UI and records nothing.
        if(downloadingLapszam != null){
            downloadingLapszamURL = null;
            app.database.downloadedLapszamok.add(downloadingLapszam);
            app.database.notDownloadedLapszamok.remove(downloadingLapszam);
            currentDownloaderThread = null;
            currentDownloader = null;
            downloadingLapszam = null;

            app.database.saveUserData();
            // Exceptions from reopening the screen are swallowed, so the lists saved above stay
            // saved.
            try {
                activity.openKiadvanyokDetailed(currentkiadvany);
            }catch (Exception ex){

            }
        }
    }

    /**
     * Cancel tells the Downloader to stop, interrupts its thread and clears all download state
     * before reopening the screen. The background button only hides the popup, so the download
     * goes on and currentDownloader keeps blocking new downloads until it ends.
     */
    public void onClick(View v) {
        if (v == downloadCancel) {
            if (currentDownloaderThread != null) {
                currentDownloader.cancelDownload();
                currentDownloader = null;
                currentDownloaderThread.interrupt();
                currentDownloaderThread = null;
            }
            downloadingLapszam = null;
            downloadPopup.setVisibility(View.GONE);
            try {
                activity.openKiadvanyokDetailed(currentkiadvany);
            }catch (Exception ex){

            }

        } else if (v == downloadBackground){
            downloadPopup.setVisibility(View.GONE);
        }
    }
}
