package ixdavel.andriod.breakfree.deux;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * While focus is on, other apps' notifications that can be cleared are held back: cancelled and
 * kept in SPBlockedNotis, keyed by post time (epoch ms) then notification key, as
 * "app: title text"; the missed-notifications alert shows how many are held. MissedNoti lists
 * them.
 */
public class NotiListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (SpaceService.focus && !sbn.getPackageName().equals(getPackageName()) && sbn.isClearable()) {
            cancelNotification(sbn.getKey());
            String app;
            PackageManager pManager = getPackageManager();
            try {
                app = String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(sbn.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                app = sbn.getPackageName();
            }
            Bundle extras = sbn.getNotification().extras;
            String noti = app + ": " + extras.getCharSequence(Notification.EXTRA_TITLE, "") + " " + extras.getCharSequence(Notification.EXTRA_TEXT, "");
            SharedPreferences spObj = getSharedPreferences(getString(R.string.SPBlockedNotis), MODE_PRIVATE);
            spObj.edit().putString(sbn.getPostTime() + sbn.getKey(), noti).apply();
            new SpaceEngine(this).showBlockedNotiNoti(spObj.getAll().size());
        }
    }
}
