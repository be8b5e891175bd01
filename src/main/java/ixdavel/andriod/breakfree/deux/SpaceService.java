package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import static android.content.Context.MODE_PRIVATE;

/**
 * The foreground service that counts use. An unlock adds one to SPCTotalUnlocks and opens a
 * session by storing its start (epoch ms) in SPCUseTimeStart; the screen going off closes it,
 * adding its length in ms to SPCTotalUseTime, and stores 0 (no session open). While paused, no
 * session is opened and unlocks are not counted.
 */
public class SpaceService extends Service {
    static boolean focus = false;
    static boolean pause = false;
    private long callStart = 0;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (!pause) {
                    SharedPreferences spObjUseTime = context.getSharedPreferences(context.getString(R.string.SPUseTime), MODE_PRIVATE);
                    int unlocks = spObjUseTime.getInt(context.getString(R.string.SPCTotalUnlocks), 0) + 1;
                    spObjUseTime.edit().putInt(context.getString(R.string.SPCTotalUnlocks), unlocks).apply();
                    openSession(context);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                closeSession(context);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // A call runs from off-hook to idle; with SPCExcludeCalls on its length is left
                // out of the total through SPCExcludedPhoneTime.
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    callStart = System.currentTimeMillis();
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && callStart > 0) {
                    SharedPreferences spObj = context.getSharedPreferences(context.getString(R.string.SPPrevSetting), MODE_PRIVATE);
                    if (spObj.getBoolean(context.getString(R.string.SPCExcludeCalls), false)) {
                        SharedPreferences spObjUseTime = context.getSharedPreferences(context.getString(R.string.SPUseTime), MODE_PRIVATE);
                        long phoneTime = spObjUseTime.getLong(context.getString(R.string.SPCExcludedPhoneTime), 0) + System.currentTimeMillis() - callStart;
                        spObjUseTime.edit().putLong(context.getString(R.string.SPCExcludedPhoneTime), phoneTime).apply();
                    }
                    callStart = 0;
                }
            }
            refresh(context);
            // After the redraw, since the time-up notification takes the same id 2.
            if (Intent.ACTION_USER_PRESENT.equals(action) && !pause)
                checkTimeUp(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 2 is the one SpaceEngine.updateForegroundNoti draws, so refresh fills it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "M_CH_ID");
        builder.setSmallIcon(R.drawable.ic_noti_small);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        startForeground(2, builder.build());
        refresh(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void openSession(Context ctx) {
        SharedPreferences spObjUseTime = ctx.getSharedPreferences(ctx.getString(R.string.SPUseTime), MODE_PRIVATE);
        spObjUseTime.edit().putLong(ctx.getString(R.string.SPCUseTimeStart), System.currentTimeMillis()).apply();
    }

    /**
     * Adds the open session to SPCTotalUseTime and marks none open. With location permission the
     * place of the session is recorded too.
     */
    static void closeSession(Context ctx) {
        SharedPreferences spObjUseTime = ctx.getSharedPreferences(ctx.getString(R.string.SPUseTime), MODE_PRIVATE);
        long useTimeStart = spObjUseTime.getLong(ctx.getString(R.string.SPCUseTimeStart), 0);
        if (useTimeStart > 0) {
            long session = System.currentTimeMillis() - useTimeStart;
            // As in SpaceEngine.getTotalUsageTime, a session of 2.5 hours or more is dropped whole.
            if (session >= 9000000)
                session = 0;
            SharedPreferences.Editor spObjUseTimeEdit = spObjUseTime.edit();
            spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCTotalUseTime), spObjUseTime.getLong(ctx.getString(R.string.SPCTotalUseTime), 0) + session);
            spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCUseTimeStart), 0);
            spObjUseTimeEdit.apply();
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null)
                    new DatabaseInterface(ctx).checkLatLongAndUpdIns(location.getLatitude(), location.getLongitude(), useTimeStart, session);
            }
        }
    }

    /**
     * Once a day (SPCTimeUpPopUpShown), when today's use in whole minutes passes the time
     * allowance: the brightness is kept in SPCBrightnessValue and the screen dimmed, where the app
     * may write settings, and the time-up notification shown. storeYesterdaysUsage undoes both.
     */
    static void checkTimeUp(Context ctx) {
        SharedPreferences spObj = ctx.getSharedPreferences(ctx.getString(R.string.SPPrevSetting), MODE_PRIVATE);
        SpaceEngine spaceEngine = new SpaceEngine(ctx);
        if (!spObj.getBoolean(ctx.getString(R.string.SPCTimeUpPopUpShown), false)
                && spaceEngine.getTotalUsageTime() / 60000 > spObj.getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 150)) {
            SharedPreferences.Editor spEdit = spObj.edit();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(ctx)) {
                int brightness = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
                spEdit.putInt(ctx.getString(R.string.SPCBrightnessValue), brightness);
                spEdit.putBoolean(ctx.getString(R.string.SPCScreenDimmingDone), true);
            }
            spEdit.putBoolean(ctx.getString(R.string.SPCTimeUpPopUpShown), true);
            spEdit.apply();
            spaceEngine.showScreenDimmingNoti();
        }
    }

    /**
     * Redraws the foreground notification and the widgets with today's figures.
     */
    static void refresh(Context ctx) {
        SpaceEngine spaceEngine = new SpaceEngine(ctx);
        spaceEngine.updateForegroundNoti(spaceEngine.convertToHM((int) (spaceEngine.getTotalUsageTime() / 60000)), String.valueOf(spaceEngine.getUnlocks()));
        SpaceWidget.updateAll(ctx);
    }
}
