/*
 * Shows one magazine issue as a password-protected PDF through MuPDF, downloading the file first
 * when no usable local copy exists. onCreate reads the issue from the intent, builds the views and
 * thumbnail strip, then either opens the stored file at once or starts a Downloader on a
 * background thread. The downloader's callbacks clear the download state and post
 * onDownloadFinished to the handler, which reopens the file from external storage and calls
 * setupReader. The current page is kept both here and in the application object, so a reopened
 * reader can return to it.
 */
package hu.ralrilor.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import hu.ralrilor.adapters.HorizontalImageListAdapter;
import hu.ralrilor.helper.Downloader;
import hu.ralrilor.model.DataManager;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.model.LapszamKep;
import hu.ralrilor.ralrilor.RalrilorApplication;
import hu.ralrilor.ralrilor.R;
import hu.ralrilor.views.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A PDF
 * olvasó Activity, ide aktuális lapszám megnyitásánál dobódunk, az app.class-t
 * felhasználva gyakorlatilag bármelyik lapszámot megjeleníti számunkra ez.
 */
public class PDFReaderActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	// variablok
	private MuPDFReaderView readerView;
	/**
	 * Thumbnail strip; onItemClick passes the tapped position straight to pageReader, so position
	 * N opens page N.
	 */
	private HorizontalListView lapszamkepScroller;
	private Lapszam currentLapszam;
	private LapszamKep lapszamKepek;
	public RalrilorApplication app;
	/**
	 * Zero-based index of the displayed page; every change is mirrored into app.currentPage.
	 */
	private int currentPage;
	private Button nextPage, prevPage;
	private LinearLayout pageHolder, lapszamkepHolder;
	private RelativeLayout topBarHolder;
	private TextView lapszamCounter;
	// Töltő képernyőhöz tartozó view-k
	private RelativeLayout loadingScreen;
	private ProgressBar downloadProgress;

	// Töltéshez kapcsolodó objektumok
	private boolean controlsHidden, userDownloaded;
	/**
	 * Non-null while a download runs; downloadLapszam refuses to start a second one, and the
	 * callbacks set it back to null.
	 */
	private Downloader currentDownloader;
	private Thread currentDownloaderThread;
	private Lapszam downloadingLapszam;
	// A letöltés típusa: felhasználói lapszámnál "1", egyébként "2"; az URL-ben lapszamid/-type alakban küldjük
	private String type; 

	// MuPDF objektumok
	private MuPDFCore core;

	// Handler
	private Handler handler = new Handler();

	/**
	 * Run metodusban tolti be a letoltott pdf-et.
	 */
	private final Runnable onDownloadFinished = new Runnable() {
		@Override
		public void run() {
			// Rebuilds the path the downloaded file is expected at: type "1" reads
			// android_pdf/Merged.ifda, otherwise tmp plus the type, e.g. type "2" gives
			// <ID>/tmp2.ifda.
			String tmpPath = Environment.getExternalStorageDirectory()
					+ "/Op3ndott_Magazines/" + currentLapszam.ID + "/";
			if (type.equals("1"))
				tmpPath += "android_pdf/Merged.ifda";
			else
				tmpPath += "tmp" + type + ".ifda";

			File myFile = new File(tmpPath);
			if (myFile.exists()) {
				// An empty file counts as a failed download and sends the user back; if the file
				// is missing nothing happens and the loading screen stays visible.
				if (myFile.length() != 0) {
					try {
						// The document is unlocked with a password derived from the issue ID; any
						// exception is only printed, so the loading screen is never hidden.
						core = new MuPDFCore(tmpPath);
						core.authenticatePassword(currentLapszam.ID + "android");
						setupReader();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// szar file, vissza nyomni!
					onBackPressed();
					Log.e("DSAPP", "Hibás a letöltött file: " + tmpPath);
				}
			}
		}
	};

	/**
	 * Callback a downloadernek, amit meghív, amikor letöltötte a lapszámot
	 */
	private final Runnable onLapszamDownloadedCb = new Runnable() {
		@Override
		public void run() {
			// Download state is cleared first so a later downloadLapszam call can start again; the
			// finish work is posted because the handler was created with the activity, so the
			// reader is built on the main thread.
			currentDownloaderThread = null;
			currentDownloader = null;
			downloadingLapszam = null;
			handler.post(onDownloadFinished);
		}
	};

	/**
	 * Runnable call back ha sikertelen a letöltés.
	 */
	private Runnable onLapszamDownloadFailed = new Runnable() {
		@Override
		public void run() {
			// Clearing the downloader before onBackPressed means onBackPressed skips unregistering
			// its receiver.
			currentDownloader = null;
			Toast.makeText(PDFReaderActivity.this, R.string.ds_kiadvanyok_download_failed, Toast.LENGTH_LONG).show();
			onBackPressed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_reader);

		// Változók inicializálása
		controlsHidden = false;
		loadingScreen = (RelativeLayout) findViewById(R.id.reader_loading_screen);
		downloadProgress = (ProgressBar) findViewById(R.id.progressBar2);
		currentPage = 0;
		app = (RalrilorApplication) getApplication();
		// The intent must carry the issue under "data"; its ID must parse as an int because it is
		// also the id of the notification cancelled below, otherwise parseInt throws.
		currentLapszam = (Lapszam) getIntent().getSerializableExtra("data");
		userDownloaded = getIntent().getBooleanExtra("isDownloaded", false);
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(Integer.parseInt(currentLapszam.ID));
		setupViews();
		// controlsHidden starts false, so this first toggle hides the controls until the user taps
		// the document.
		toggleControls();
		setuplapszamKepScroller();

		if(currentLapszam.isUserLapszam == 1)
			type = "1";
		else
			type = "2";
		
		// cacheFile is only built here.
		String cacheFile = getCacheDir() + "/mcrypt/Op3ndott_Magazines/" + currentLapszam.ID + "/Merged.ifda";
		String path;
		// A non-user issue not yet downloaded by the user reads tmp2.ifda; every other case reads
		// android_pdf/Merged.ifda.
		if(userDownloaded == false && !type.equals("1"))
		{
			path = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/" + currentLapszam.ID
					+ "/tmp"+ type+".ifda";
		}		
		else
		{
			path = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/" + currentLapszam.ID
					+ "/android_pdf/Merged.ifda";	
		}
		
		// loadfile ends up true when the file is missing or empty, which triggers a fresh
		// download.
		boolean loadfile = false; // Ha ez true, akkor tölti a fájlt újra
		// Ellenőrzés, hogy létezik e a file
		File myFile = new File(path);
		if (myFile.exists()) {
			if (myFile.length() != 0) {
				try {
					core = new MuPDFCore(path);
					core.authenticatePassword(currentLapszam.ID + "android");
					setupReader();
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadfile = false;
			} else {
				loadfile = true;
			}
		} else {
			loadfile = true;
		}
		if (loadfile) {

			// Cél letöltési link
			String downloadLink = "https://magazine-host.example/lapszampdf/"
					+ currentLapszam.ID + "/-"+type+"?debug=1&uniqueHash=" + DataManager.sessionId;
			downloadLapszam(currentLapszam, downloadLink);
		}
	}

	/**
	 * Metóduson meghívjuk a letöltő objektumot.
	 * 
	 * @param lapszam
	 * @param url
	 */
	private void downloadLapszam(Lapszam lapszam, String url) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Without an active connected network only a toast is shown and the loading screen
		// remains.
		if (networkInfo != null && networkInfo.isConnected()) {
			if (currentDownloader == null) {
				// The download starts only when the system download list activity resolves;
				// otherwise nothing happens and no message is shown.
				if (isDownloadManagerAvailable(this)) {
					downloadingLapszam = lapszam;
					downloadProgress.setProgress(0);
					// The Downloader gets both callbacks, the progress bar to update and the type
					// that selects the file variant.
					currentDownloader = new Downloader(onLapszamDownloadedCb,
							onLapszamDownloadFailed, url, downloadingLapszam,
							this, downloadProgress, true, type);
					currentDownloaderThread = new Thread(currentDownloader);
					currentDownloaderThread.start();
				}
			} else {
				Toast.makeText(this, R.string.ds_kiadvanyok_letoltes_folyamatban_toast, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.ds_kiadvanyok_letoltes_internet_toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inicializálja külső UI viewokat.
	 */
	private void setupViews() {
		topBarHolder = (RelativeLayout) findViewById(R.id.reader_top_bar_holder);
		lapszamkepScroller = (HorizontalListView) findViewById(R.id.lapszamkep_scrollview);

		nextPage = (Button) findViewById(R.id.reader_right_button);
		nextPage.setOnClickListener(this);
		prevPage = (Button) findViewById(R.id.reader_left_button);
		prevPage.setOnClickListener(this);
		pageHolder = (LinearLayout) findViewById(R.id.reader_pdf_reader_holder);
		lapszamCounter = (TextView) findViewById(R.id.reader_page_counter_textview);
		lapszamkepHolder = (LinearLayout) findViewById(R.id.lapszamkep_holder);
	}

	/**
	 * Inicializálja a lapszámkép scrollert.
	 */
	private void setuplapszamKepScroller() {
		lapszamKepek = new LapszamKep(currentLapszam);
		HorizontalImageListAdapter adapter = new HorizontalImageListAdapter(lapszamKepek, this, userDownloaded);

		lapszamkepScroller.setAdapter(adapter);
		lapszamkepScroller.setOnItemClickListener(this);
	}

	/**
	 * Léptet a reader oldalán
	 * 
	 * @param page
	 *            a vizsgálandó oldal
	 */
	private void pageReader(int page) {
		// Asking for the page already shown does nothing; since currentPage starts at 0, restoring
		// page 0 skips this call.
		if (page != currentPage) {
			readerView.setDisplayedViewIndex(page);
			// The counter is one-based: index 4 in a 20-page file shows "5 / 20".
			lapszamCounter.setText(String.format("%d / %d", page + 1,
					core.countPages()));
			currentPage = page;
			app.currentPage = currentPage;
		}
	}

	/**
	 * Beállítja a pdf lapozót.
	 */
	private void setupReader() {

		lapszamCounter.setText(String.format("%d / %d", 1, core.countPages()));
		// Lapszám PDF létrehozás
		readerView = new MuPDFReaderView(this) {
			@Override
			protected void onMoveToChild(int i) {
				lapszamCounter.setText(String.format("%d / %d", i + 1,
						core.countPages()));
				currentPage = i;
				app.currentPage = i;

			}

			@Override
			protected void onTapMainDocArea() {
				toggleControls();
			}

		};

		MuPDFPageAdapter adapter = new MuPDFPageAdapter(this, core);
		readerView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		// The view is attached to its holder before the page adapter is set.
		pageHolder.addView(readerView);
		readerView.setAdapter(adapter);

		// The stored page is restored unless it holds the value onBackPressed writes on leaving.
		if (app.currentPage != 199321)
			pageReader(app.currentPage);

		// This is the only place the loading screen is hidden, so every failure path leaves it
		// showing.
		loadingFinished();
	}

	@Override
	public void onClick(View v) {
		// The buttons are matched by reference against the views found in setupViews.
		if (v == nextPage) {
			readerView.moveToNext();
		} else if (v == prevPage) {
			readerView.moveToPrevious();
		}
	}

	/**
	 * Be- illetve kikapcsolja a külső view-k láthatóságát.
	 */
	private void toggleControls() {
		// Runs once in onCreate and then on every tap in the document area, flipping all four
		// control views together.
		if (controlsHidden) {
			lapszamkepHolder.setVisibility(View.VISIBLE);
			nextPage.setVisibility(View.VISIBLE);
			prevPage.setVisibility(View.VISIBLE);
			topBarHolder.setVisibility(View.VISIBLE);
			controlsHidden = false;
		} else {
			lapszamkepHolder.setVisibility(View.GONE);
			nextPage.setVisibility(View.GONE);
			prevPage.setVisibility(View.GONE);
			topBarHolder.setVisibility(View.GONE);
			controlsHidden = true;
		}
	}

	/**
	 * Csak API 9 felett működik, visszajelzi, van-e download-alkalmazás a
	 * készüléken.
	 * 
	 * @param context
	 *            aktuális context pl Activity.this
	 * @return true, ha a letöltéskezelő elérhető
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
		try {
			// Checks whether the system downloads UI list activity resolves; below Gingerbread, or
			// on any exception, the result is false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.providers.downloads.ui",
						"com.android.providers.downloads.ui.DownloadList");
				List<ResolveInfo> list = context.getPackageManager()
						.queryIntentActivities(intent,
								PackageManager.MATCH_DEFAULT_ONLY);
				return list.size() > 0;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Ha lenyomta a back gombot, akkor letörlődik az oldal, és kilistázza a
	 * mainactivityt.
	 */
	@Override
	public void onBackPressed() {

		if (currentDownloader != null) {
			// The downloader's completion receiver is unregistered before the reference is
			// dropped.
			unregisterReceiver(currentDownloader.onDownloadComplete);
			currentDownloader = null;
		}
		// The main activity is started explicitly instead of returning to the back stack, and this
		// one finishes.
		Intent i = new Intent(this, RalrilorActivity.class);
		startActivity(i);
		// Writing this value makes the next setupReader skip restoring a page, so the next issue
		// opens at its first page.
		app.currentPage = 199321;
		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pageReader(position);
	}

	private void loadingFinished() {
		loadingScreen.setVisibility(View.GONE);
	}

	/**
	 * Osztály a lapszám PDF aszinkron letöltéséhez.
	 */
	private class PageLoader implements Runnable {
		/**
		 * Downloads the issue into <ID>/tmp<type>.ifda on the thread that runs it and posts the
		 * callback to the handler; an IOException is only printed and the callback never runs.
		 */
		private Runnable callback;
		private String type;
		
		public PageLoader(Runnable cb, String type) {

			this.callback = cb;
			this.type = type;
		}

		public void run() {
			try {
				URL url = new URL("https://magazine-host.example/lapszampdf/"
						+ currentLapszam.ID+"/-"+type + "?debug=1&uniqueHash=" + DataManager.sessionId);
				Log.v("DSAPP", url.getPath());
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				connection.connect();

				String path = Environment.getExternalStorageDirectory()
						+ "/Op3ndott_Magazines/";
				final String dirPath = path + currentLapszam.ID;
				File dir = new File(dirPath);
				// mkdirs also creates any missing parent directories.
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(dir, "tmp"+type+".ifda");
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = connection.getInputStream();
				// create a buffer...
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// Copies the response in 1024-byte chunks until read returns -1 at the end of the
				// stream.
				while ((bufferLength = inputStream.read(buffer)) != -1) {
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.flush();
				fileOutput.close();
				inputStream.close();
				// The callback is posted only after both streams are closed, so the reader opens a
				// complete file.
				handler.post(callback);

			} catch (IOException e) {

				e.printStackTrace();
			}

		}
	}
}
