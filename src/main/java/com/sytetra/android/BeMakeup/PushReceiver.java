package com.sytetra.android.BeMakeup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
            Intent intent1 = new Intent(context, AppMain.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pnIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            // build notification
            Notification notification  = new Notification.Builder(context)
                    .setContentIntent(pnIntent)
                    .setSmallIcon(ResourceIds.resIdUpperQ)
                    .setContentTitle("Beauty Makeup")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOngoing(true).build();

            final int uid = 0;
            notificationManager.notify(uid, notification);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
