package ixdavel.andriod.breakfree.deux;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * The application object: holds the in-app item's price, the analytics call and the notification
 * channel that every notification of the app is posted to.
 */
public class SpaceApplication extends Application {
    private static Context context;
    /**
     * The in-app item's localized price, set by MainActivity from billing's SkuDetails and shown by
     * GoPro. Null until billing has answered.
     */
    public String in_app_price;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // SpaceService.pause is lost with the process; the persisted SPCPause brings it back before
        // any screen reads it.
        SpaceService.pause = getSharedPreferences(getString(R.string.SPUseTime), MODE_PRIVATE).getBoolean(getString(R.string.SPCPause), false);
        // The notifications set no sound (the ongoing one is low priority), so the channel is
        // low importance: shown without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("M_CH_ID", "Notifications", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The application context, for classes made without one (JSONParser).
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Analytics stand-in: the event is only written to the log, nothing is sent anywhere.
     */
    public void sendEvent(String category, String action) {
        Log.d("SpaceApplication", "Event: " + category + " / " + action);
    }
}
