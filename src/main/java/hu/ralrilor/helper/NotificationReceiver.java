/*
 * Handles the cancel action on Downloader's progress notification: it removes the download named
 * by the extras and dismisses the notification keyed by the issue id.
 */
package hu.ralrilor.helper;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String id = intent.getStringExtra("id");
		intent.getStringExtra("kiadvany_id");
		long downloadId = intent.getLongExtra("download_id", 0L);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.remove(downloadId);
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// id must parse as an int, matching the notification id Downloader used.
		mNotifyMgr.cancel(Integer.parseInt(id));

	}
}
