/*
 * Each run builds its own SpaceEngine on the receiving context, used both for the connectivity
 * test and for the send.
 */
package ixdavel.andriod.breakfree.deux;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import static android.content.Context.MODE_PRIVATE;

/**
 * Enabled by SpaceEngine.sendDataToCloud when it finds no connection, with SPCSendSyncLater set.
 * Once the network is back it sends the queued sync rows, clears the flag and disables itself.
 */
public class InternetStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SpaceEngine spaceEngine = new SpaceEngine(context);
        // Any other action, or a change that still leaves no connection, is ignored, so the
        // receiver stays enabled for the next change.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && spaceEngine.isConnectingToInternet()) {
            SharedPreferences spObjSync = context.getSharedPreferences(context.getString(R.string.SPSync), MODE_PRIVATE);
            if (spObjSync.getBoolean(context.getString(R.string.SPCSendSyncLater), false))
                spaceEngine.sendDataToCloud();
            SharedPreferences.Editor spEditSync = spObjSync.edit();
            // Cleared whether or not a send was pending, so a later offline send must set it
            // again.
            spEditSync.putBoolean(context.getString(R.string.SPCSendSyncLater), false);
            spEditSync.apply();
            ComponentName componentName = new ComponentName(context, InternetStateChangeReceiver.class);
            // DONT_KILL_APP keeps the app process running while the component is disabled.
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
