package ixdavel.andriod.breakfree.deux;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

/**
 * The foreground notification's focus button (focus_from_noti). It starts focus as the action
 * bar's focus item does; without notification access the app opens on its access prompt.
 */
public class NotiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(context.getString(R.string.focus_from_noti), false)) {
            if (NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName())) {
                Intent focus = new Intent(context, Focus.class);
                focus.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(focus);
                SpaceService.focus = true;
                SpaceService.refresh(context);
                // ",<epoch ms>" appended, as MainActivity logs a focus start.
                SharedPreferences spUseTime = context.getSharedPreferences(context.getString(R.string.SPUseTime), Context.MODE_PRIVATE);
                String times = spUseTime.getString(context.getString(R.string.SPCFocusTimes), "");
                spUseTime.edit().putString(context.getString(R.string.SPCFocusTimes), times + "," + System.currentTimeMillis()).apply();
            } else {
                Intent main = new Intent(context, MainActivity.class);
                main.putExtra(context.getString(R.string.show_noti_access), true);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);
            }
        }
    }
}
