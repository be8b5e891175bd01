package ixdavel.andriod.breakfree.deux;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Started by MainActivity's pause (screen_locked: the running session is closed) and by the
 * five-minute alarm SpaceEngine.setAlarmForLockCheck sets (lock_check: the midnight storage when
 * due, as MainActivity's onCreate decides it, and the time-up check). Both redraw the figures.
 */
public class SpaceIntentService extends IntentService {

    public SpaceIntentService() {
        super("SpaceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean lockCheck = intent.getBooleanExtra(getString(R.string.lock_check), false);
        if (intent.getBooleanExtra(getString(R.string.screen_locked), false)) {
            SpaceService.closeSession(this);
        }
        if (lockCheck) {
            SharedPreferences spObjUseTime = getSharedPreferences(getString(R.string.SPUseTime), MODE_PRIVATE);
            if (System.currentTimeMillis() >= (spObjUseTime.getLong(getString(R.string.SPCMidnightServiceFlag), 0) + 24 * 60 * 60 * 1000)) {
                new DatabaseInterface(this).storeYesterdaysUsage();
            }
        }
        SpaceService.refresh(this);
        // After the redraw, since the time-up notification takes the same id 2.
        if (lockCheck) {
            SpaceService.checkTimeUp(this);
        }
    }
}
