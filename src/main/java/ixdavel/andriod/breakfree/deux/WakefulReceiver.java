/*
 * Turns each alarm broadcast into one notification. onReceive checks the extras in a fixed order,
 * and the first one that is true picks the id and the texts. showNoti then builds an
 * auto-cancelling notification that opens MainActivity. An intent with none of the extras shows
 * nothing.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

/**
 * Receives the alarms SpaceEngine sets, each marked by its extra, and shows the notification it
 * stands for. The pause reminder takes the pause notification's id, so resuming clears it too.
 */
public class WakefulReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Order matters: if several extras were true, only the first one matched here would be
        // shown.
        if (intent.getBooleanExtra(context.getString(R.string.session_int), false)) {
            showNoti(context, 3, context.getString(R.string.session_int_noti_title), context.getString(R.string.session_int_noti_msg));
        } else if (intent.getBooleanExtra(context.getString(R.string.space_time_start), false)) {
            showNoti(context, 4, context.getString(R.string.space_time_start_noti_title), context.getString(R.string.space_time_start_noti_msg));
        } else if (intent.getBooleanExtra(context.getString(R.string.space_time_end), false)) {
            // Start and end share id 4, so the end notification replaces a start notification
            // still showing.
            showNoti(context, 4, context.getString(R.string.space_time_end_noti_title), context.getString(R.string.space_time_end_noti_msg));
        } else if (intent.getBooleanExtra(context.getString(R.string.pause_one_hr_noti), false)) {
            showNoti(context, MainActivity.pause_noti, context.getString(R.string.pause_hr_noti_title), context.getString(R.string.pause_hr_noti_msg));
        }
    }

    private void showNoti(Context context, int id, String title, String msg) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Using the notification id as the request code gives each id its own PendingIntent, so
        // ids 3 and 4 do not overwrite each other. Start and end share one, and FLAG_ONE_SHOT lets
        // it be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        // This is the same channel id as SpaceService's foreground notification.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "M_CH_ID");
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already showing replaces that notification instead of adding a second
        // one.
        mNotificationManager.notify(id, mBuilder.build());
    }
}
