/*
 * Posts download notifications through the system NotificationManager in the tag-and-id form, with
 * the folio id as tag and 0 as id. Each progress update therefore replaces the last, and the
 * completion note replaces the progress bar. From Android O on, every notification goes to a
 * single low-importance channel created in the constructor. Earlier versions use the channel-less
 * builder.
 */
package com.syrovia.wtonative.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.syrovia.wtonative.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shows a folio download in the notification bar: its progress while it runs, a note when it
 * completes. Each folio has one notification, keyed by its id.
 */
@Singleton
public class NotificationHelper {
    private static final String CHANNEL_ID = "downloads";

    private final Context _context;
    private final NotificationManager _notificationManager;

    @Inject
    public NotificationHelper(Context context) {
        _context = context;
        _notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means no sound, so frequent progress updates stay silent. Creating a
            // channel whose id already exists does not fail.
            _notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * @param folioName the text to show, BaseFolioDownload.getFolioName().
     */
    public void showDownloadProgress(String folioId, String folioName, int percent) {
        // The maximum of 100 makes percent a value from 0 to 100, shown as a determinate bar.
        // Ongoing keeps the user from swiping it away during the download.
        Notification notification = createBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(folioName)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .build();
        _notificationManager.notify(folioId, 0, notification);
    }

    public void showDownloadComplete(String folioId, String folioName) {
        // Auto-cancel lets the note disappear once the user taps it.
        Notification notification = createBuilder()
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(folioName)
                .setContentText(_context.getString(R.string.download_notification_complete))
                .setAutoCancel(true)
                .build();
        _notificationManager.notify(folioId, 0, notification);
    }

    public void cancel(String folioId) {
        // Removes whichever notification is showing for the folio, since tag and id match the ones
        // used by both notify calls.
        _notificationManager.cancel(folioId, 0);
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder createBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a notification built without a channel is not shown, so the channel id is
            // required there.
            return new Notification.Builder(_context, CHANNEL_ID);
        }
        return new Notification.Builder(_context);
    }
}
