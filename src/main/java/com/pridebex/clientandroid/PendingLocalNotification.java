/*
 * Posts a notification after fetching its large icon from a URL off the main thread.
 * loadIconNotify starts an AsyncTask that downloads and decodes the image in the background. On
 * the main thread it then sets the image as the large icon when decoding worked and posts the
 * notification under id. cancelNotify stops an unfinished task from posting anything.
 */
package com.pridebex.clientandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PendingLocalNotification {

    /**
     * Read when loadIconNotify is called, so it must be set first.
     */
    public int id;
    public String ref;
    /**
     * A later loadIconNotify call replaces this, and only the newest task can then be cancelled.
     */
    private LoadIconTask loadIconTask = null;

    public void loadIconNotify(NotificationManager notificationManager, Notification.Builder notificationBuilder, String icon_url) {
        loadIconTask = new LoadIconTask(notificationManager, id, notificationBuilder);
        loadIconTask.execute(icon_url);
    }

    public void cancelNotify() {
        if (loadIconTask != null) {
            // false lets a running download finish; once cancelled, onPostExecute is skipped.
            loadIconTask.cancel(false);
        }
    }

    private class LoadIconTask extends AsyncTask<String, Void, Bitmap> {
        NotificationManager notificationManager;
        int notif_id;
        Notification.Builder notificationBuilder;

        public LoadIconTask(NotificationManager notificationManager, int notif_id, Notification.Builder notificationBuilder) {
            this.notificationManager = notificationManager;
            this.notif_id = notif_id;
            this.notificationBuilder = notificationBuilder;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bmp = null;
            try {
                URL aURL = new URL(args[0]);
                InputStream in = aURL.openConnection().getInputStream();
                // decodeStream returns null for undecodable data, and caught URL or IO errors also
                // leave null, so the notification is posted without an icon.
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // update notification
            if (result != null) {
                notificationBuilder.setLargeIcon(result);
            }
            notificationManager.notify(notif_id, notificationBuilder.build());
        }
    }
}
