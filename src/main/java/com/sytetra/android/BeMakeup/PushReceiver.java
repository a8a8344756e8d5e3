/*
 * Posts a notification carrying the alarm_message extra of a received broadcast; tapping it opens
 * AppMain. Any failure, such as an intent with no extras, is only printed, and nothing is posted.
 */
package com.sytetra.android.BeMakeup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String message = intent.getExtras().getString("alarm_message");

            // get a reference to the NotificationManager
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // create a PendingIntent
            Intent appIntent = new Intent(context, AppMain.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running AppMain by clearing activities above it
            // instead of stacking a new copy.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
            // keeps request code 0 pointing at this latest intent.
            PendingIntent pnIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // build notification (in its channel from Android 8)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("reminder", "Reminder", NotificationManager.IMPORTANCE_DEFAULT));
            // setOngoing keeps the notification from being swiped away, while setAutoCancel
            // removes it when tapped.
            Notification notification  = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "reminder") : new Notification.Builder(context))
                    .setContentIntent(pnIntent)
                    .setSmallIcon(ResourceIds.notifyIcon)
                    .setContentTitle("Beauty Makeup")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOngoing(true).build();

            // A fixed id means each new reminder replaces the previous one instead of adding
            // another.
            final int uid = 0;
            notificationManager.notify(uid, notification);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
