/*
 * Downloads one issue's file through the system DownloadManager and reports the outcome. run()
 * builds and enqueues the request and posts a progress notification whose cancel action goes to
 * NotificationReceiver. It then registers onDownloadComplete and starts a thread that polls the
 * download and drives the progress bar. The completion receiver posts callback or failCallback on
 * the handler and unregisters itself; cancelDownload instead removes the download, clears the
 * notification and unregisters. run() must come first, because manager and downloadId are only set
 * there.
 */
package hu.ralrilor.helper;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ProgressBar;

import hu.ralrilor.activities.PDFReaderActivity;
import hu.ralrilor.model.Kiadvany;
import hu.ralrilor.model.Lapszam;
import hu.ralrilor.ralrilor.MainActivity;
import hu.ralrilor.ralrilor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Downloader implements Runnable
{
	private DownloadManager manager;
	private long downloadId;
	private Cursor cursor;
	/**
	 * Written by onReceive and cancelDownload and read by the polling thread, so a cleared flag is
	 * seen at the loop's next check.
	 */
	private volatile boolean downloading;
	/**
	 * Created with the constructing thread's Looper, so callback and failCallback run on that
	 * thread.
	 */
	private Handler handler = new Handler();
	private Runnable callback;
	private Runnable failCallback;
	private String url;
	private String id;
	private Context context;
	private DownloadManager.Request request;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyMgr;
	private ProgressBar progressBar;
	private boolean fromReader;
	private String typeId;
	private Lapszam lapszam;
	private Kiadvany kiadvany;

	/**
	 * lapszam.ID must parse as an int, because it is reused as the notification id and as the
	 * pending intent request code; type only matters when fReader is true.
	 */
	public Downloader(Runnable cb, Runnable failCb, String url, Lapszam lapszam, Context ctx, ProgressBar pb, boolean fReader, String type)
	{
		this.callback = cb;
		this.failCallback = failCb;
		this.url = url;
		this.id = lapszam.ID;
		this.lapszam = lapszam;
		this.context = ctx;
		this.progressBar = pb;
		this.fromReader = fReader;
		this.typeId = type;
	}

	public BroadcastReceiver onDownloadComplete = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			downloading = false;
			// Uses the id carried by the broadcast, and validDownload checks the status of that
			// id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (!fromReader)
			{
				String text = "";

				boolean ready = validDownload(downloadId);

				if (ready)
					text = context.getString(R.string.ds_kiadvanyok_download_complete);

				else
					text = context.getString(R.string.ds_kiadvanyok_download_failed);

				// Uses the same notification id as the in-progress notification posted in run(),
				// so this one replaces it.
				Downloader.this.mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name)).setContentText(text);
				Intent resultIntent = new Intent(context, PDFReaderActivity.class);
				// On success, tapping opens the reader with the issue and the isDownloaded flag;
				// otherwise it opens MainActivity.
				if (ready)
				{
					resultIntent.putExtra("data", lapszam);
					resultIntent.putExtra("isDownloaded", true);
				}
				else
					resultIntent = new Intent(context, MainActivity.class);
				// The issue ID as request code keeps each issue's pending intent and extras apart.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotifyMgr.notify(Integer.parseInt(id), mBuilder.build());

				if (ready)
					handler.post(callback);
				else
					handler.post(failCallback);
				context.unregisterReceiver(onDownloadComplete);

			}
			else
			{
				// Reader downloads skip the status check and the notification, and in this branch
				// they always post callback.
				handler.post(callback);
				context.unregisterReceiver(onDownloadComplete);
			}
		}
	};

	/**
	 * Returns true only when a DownloadManager row for downloadId exists and its status is
	 * STATUS_SUCCESSFUL; a missing row or any other status gives false, and the status and reason
	 * are logged.
	 */
	private boolean validDownload(long downloadId)
	{
		boolean done = false;
		Log.e("DSDOWN", "Checking download status for id: " + downloadId);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = manager.query(query);
		if (c.moveToFirst() || c.isFirst())
		{
			Log.e("DSDOWN", "Move to first: " + downloadId);
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL)
				done = true;

			else
			{
				int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
				Log.e("DSDOWN", "Download not correct, status [" + status + "] reason [" + reason + "]");
			}
		}
		c.close();
		return done;
	}

	@Override
	public void run()
	{
		request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(context.getString(R.string.ds_kiadvanyok_download_background));
		request.setTitle("Digitalstand");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Hides the system's own download notification; the app posts its own below, for
			// non-reader downloads only.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}

		// The issue folder is created up front; if a plain file occupies that path or mkdirs
		// fails, run() returns before enqueuing, so neither callback fires.
		String foldername = Environment.getExternalStorageDirectory() + "/Op3ndott_Magazines/" + id + "/";
		File folder = new File(foldername);

		if (!confirmDir(folder))
			return;

		String path = "/Op3ndott_Magazines/" + id + "/";

		// Non-reader downloads and reader downloads of type "1" go to android_pdf/Merged.ifda
		// under the issue folder; other reader types go to tmp<type>.ifda, e.g. typeId "3" gives
		// tmp3.ifda.
		if (fromReader)
			if (typeId.equals("1"))
			{
				path += "android_pdf/";
				String filename = "Merged.ifda";
				request.setDestinationInExternalPublicDir(path, filename);
			}
			else
			{
				String filename = "tmp" + typeId + ".ifda";
				request.setDestinationInExternalPublicDir(path, filename);
			}
		else
		{
			path += "android_pdf/";
			String filename = "Merged.ifda";
			request.setDestinationInExternalPublicDir(path, filename);
		}

		manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = manager.enqueue(request);

		if (!fromReader)
		{
			mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.ds_kiadvanyok_download_background));
			// The cancel action broadcasts the issue id and the download id to
			// NotificationReceiver, so it can remove the download and clear this notification.
			Intent resultIntent = new Intent(context, NotificationReceiver.class);
			resultIntent.putExtra("id", lapszam.ID);
			resultIntent.putExtra("kiadvany_id", lapszam.kiadvanyID);
			resultIntent.putExtra("download_id", downloadId);
			PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setAutoCancel(true);
			mBuilder.addAction(R.drawable.action_cancel, context.getString(R.string.ds_kiadvanyok_download_cancel), resultPendingIntent);
			mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			mNotifyMgr.notify(Integer.parseInt(id), mBuilder.build());
		}

		// Unregistered by onReceive once the download completes, or in cancelDownload.
		context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Polls the download state and updates the progress bar until the download finishes
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				downloading = true;
				int loopHelper = 0;
				boolean increaseHelper = true;

				while (downloading)
				{
					// loopHelper counts passes up to 150 and then stops; it drives both the
					// fallback total and the 0 to 15 base of the progress value.
					if (increaseHelper && ++loopHelper >= (15 * 10))
						increaseHelper = false;
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);

					cursor = manager.query(q);
					// A download removed elsewhere (the notification's cancel action) ends the polling.
					if (!cursor.moveToFirst())
						downloading = false;
					try
					{
						long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						// After 150 passes with no total reported, the issue's known sizeByte is
						// used as the total.
						if (bytes_total <= 0 && loopHelper >= (15 * 10) && lapszam.sizeByte > 0)
							bytes_total = lapszam.sizeByte;

						if (cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
							downloading = false;
						// A zero total makes this division throw ArithmeticException, which the
						// catch absorbs, so that pass sets nothing; a total of -1 (unknown) gives
						// a non-positive result.
						long dl_progress = (100L * bytes_downloaded) / bytes_total;

						if (dl_progress <= 0)
						{
							// Before any measurable progress, the bar steps up by one every ten
							// passes, from 0 to 15.
							if (loopHelper % 10 == 0 && loopHelper <= (15 * 10))
								progressBar.setProgress((int) Math.floor(loopHelper / 10));
						}
						else
						{
							double heuristic_progress = getHeuristicProgress(dl_progress);

							// loopHelper / 10 is integer division, giving a base of 0 to 15 plus
							// up to 85 from the curve; e.g. after 150 passes, 50% gives 15 + 14 =
							// 29 and 100% gives 15 + 85 = 100.
							int progressValue = (int) Math.floor(loopHelper / 10)
									+ (int) ((85.0 * heuristic_progress) / 100d);

							progressBar.setProgress(progressValue);
						}
						cursor.close();

					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (cursor != null)
							cursor.close();
					}

				}
			}
		}).start();
	}


	/**
	 * Maps a 0 to 100 percentage onto a curve that lags early and reaches 100 at the end: 50 gives
	 * 50 * 50/150 ≈ 16.7, and 100 gives 100 * 100/100 = 100.
	 */
	public double getHeuristicProgress(long value)
	{
		return value * ((double)value / (200L - value));
	}

	// Unused
	private void unpackZip(String path, String zipname)
	{
		InputStream is;
		ZipInputStream zis;
		try
		{
			String filename;
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null)
			{
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory())
				{
					File fmd = new File(path + filename);
					fmd.mkdirs();
					continue;
				}

				FileOutputStream fout = new FileOutputStream(path + filename);

				while ((count = zis.read(buffer)) != -1)
				{
					fout.write(buffer, 0, count);
				}

				fout.flush();
				fout.close();
				zis.closeEntry();
			}

			zis.close();
			handler.post(callback);
		}
		catch (IOException e)
		{
			handler.post(failCallback);
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Relies on run() having set manager and downloadId and registered the receiver;
	 * unregisterReceiver throws IllegalArgumentException if the receiver is no longer registered,
	 * for example after onReceive has run.
	 */
	public void cancelDownload()
	{
		downloading = false;
		if (cursor != null)
			cursor.close();
		cursor = null;
		// The notification is only cancelled for non-reader downloads, because only those posted
		// one.
		manager.remove(downloadId);
		if (!fromReader)
			mNotifyMgr.cancel(Integer.parseInt(id));
		context.unregisterReceiver(onDownloadComplete);
	}

	/**
	 * Returns true if dir is already a directory, false if something else exists at that path, and
	 * otherwise the result of creating it along with any missing parents.
	 */
	private static boolean confirmDir(File dir)
	{
		if (!dir.isDirectory())
		{
			if (dir.exists())
				return false;
			return dir.mkdirs();
		}
		return true;
	}
}
