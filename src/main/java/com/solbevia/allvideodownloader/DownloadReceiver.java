/*
 * Queues video downloads with the system DownloadManager and reacts when the system reports that
 * one has finished. startDownload, called statically, builds the file name from the title and the
 * current time and puts the request in a folder named after the app_name string. The receiver
 * registered by the application gets each completion broadcast in onReceive. It looks the id up,
 * and for a successful download it posts a notification and a toast naming the file.
 */
package com.solbevia.allvideodownloader;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.solbevia.allvideodownloader.Model.Download;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DownloadReceiver extends BroadcastReceiver {
    Context context;
    /**
     * Set from the app_name string on every startDownload call and used both as the folder created
     * under the storage root and as the public directory the request writes into.
     */
    public static String directoryName;
    /**
     * Every completion notification is posted on this one channel id.
     */
    String channelId = "my_channel_id_02";

    private final DownloadApplication app;
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();

    public DownloadReceiver(DownloadApplication app) {
        this.app = app;
    }

    @Override
    public final void onReceive(Context receivedContext, Intent intent) {
        context = receivedContext;
        if (!(receivedContext == null || intent == null)) {
            String action = intent.getAction();
            // Any other action is ignored.
            if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                Object systemService = receivedContext.getSystemService(Context.DOWNLOAD_SERVICE);
                if (systemService instanceof DownloadManager) {
                    DownloadManager downloadManager = (DownloadManager) systemService;
                    // This key is the value of DownloadManager.EXTRA_DOWNLOAD_ID; a missing extra
                    // reads as 0 and, like any other non-positive id, ends the call before any
                    // query.
                    long downloadId = intent.getLongExtra("extra_download_id", 0);
                    if (downloadId <= 0) {
                        return;
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // A missing row or any other status gives no notification and no toast.
                    if (cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("status")) == DownloadManager.STATUS_SUCCESSFUL) {
                        String path = Uri.parse(cursor.getString(cursor.getColumnIndex("local_uri"))).getPath();

                        File file = new File(path);

                        String name = file.getName();
                        NotificationManager notificationManager = (NotificationManager) receivedContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(receivedContext, channelId);
                        builder.setSmallIcon(R.drawable.download);
                        builder.setContentTitle(name);
                        builder.setContentText("Download completed");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating the channel again with the same id on later completions
                            // keeps the single channel rather than adding another.
                            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_MAX));
                        }
                        // The download id narrowed to int is the notification id, so each download
                        // gets its own notification; id 5 posts as notification 5.
                        notificationManager.notify((int) downloadId, builder.build());
                        Toast makeText = Toast.makeText(receivedContext, "Download completed", Toast.LENGTH_SHORT);
                        makeText.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        makeText.show();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                return;
            }
        }
    }

    public static void startDownload(String url, String title, Context callerContext) {
        // This runs before the null check below, so callerContext must not be null here.
        directoryName = callerContext.getResources().getString(R.string.app_name);
        if (url != null && callerContext != null
                && ContextCompat.checkSelfPermission(callerContext, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            Object systemService = callerContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (systemService instanceof DownloadManager) {
                Long currentTimeMillis = Long.valueOf(System.currentTimeMillis());
                // With title clip and a time of 123 this gives clip - 123.mp4, and the timestamp
                // keeps repeated downloads of one title apart.
                String path = String.format("%s - %s.mp4", title, currentTimeMillis);
                // Shown before the storage check below, so it appears even when no request ends up
                // enqueued.
                Toast makeText = Toast.makeText(callerContext, "Download Start", Toast.LENGTH_SHORT);
                makeText.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                makeText.show();
                DownloadManager downloadManager = (DownloadManager) systemService;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The request is enqueued only when the platform reports a public Download
                // directory; otherwise the method returns with nothing queued.
                if (Environment.getExternalStoragePublicDirectory("Download") != null) {
                    File storageRoot = Environment.getExternalStorageDirectory();
                    // setDestinationInExternalPublicDir resolves directoryName under this same
                    // storage root, so the request writes into the folder made here.
                    File file = new File(storageRoot, directoryName);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // getName keeps only the part after the last separator, so a title a/b yields
                    // b - 123.mp4 rather than a subfolder.
                    String name = new File(directoryName, path).getName();
                    request.setDestinationInExternalPublicDir(directoryName, name);
                    request.allowScanningByMediaScanner();
                    downloadManager.enqueue(request);
                }
                return;
            }
        }
    }
}
