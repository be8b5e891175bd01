/*
 * A full-screen activity that colours itself from the stored theme and offers a single resume
 * button. A click clears the pause both in memory and in SPUseTime, logs the resume time and opens
 * a session again. It then cancels the one-hour reminder alarm and the pause notification, pushes
 * an update to every placed widget, and closes the screen. Back instead leaves the app with the
 * pause still in force.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Full-screen pause screen, on the layout Focus borrows. Its button undoes what MainActivity's
 * pause item did: flags cleared, a session opened again, the one-hour alarm and the pause
 * notification cancelled, the widget told, and the resume time logged.
 */
public class Pause extends Activity {
    /**
     * The activity itself, kept so the click listener below can pass it wherever a Context or
     * Activity is needed.
     */
    private Activity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pause);
        mainActivity = Pause.this;

        RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        TextView tvPause = findViewById(R.id.tvPause);
        TextView tvPauseMsg = findViewById(R.id.tvPauseMsg);
        Button btnResume = findViewById(R.id.btnResume);

        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tvPause.setTypeface(tf_bold);
        tvPauseMsg.setTypeface(tf_regular);
        btnResume.setTypeface(tf_bold);

        // Adapt design to the colour, as Focus does
        String colour = (new DatabaseInterface(mainActivity)).getColour();
        // Each branch sets a translucent background and a solid button text colour of the same
        // hue; a colour that matches none of the four constants keeps the layout's own colours.
        if (colour.equals(getString(R.string.const_orange))) {
            layoutMain.setBackgroundResource(R.color.orange_end_translucent);
            btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
        } else if (colour.equals(getString(R.string.const_blue))) {
            layoutMain.setBackgroundResource(R.color.blue_end_translucent);
            btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
        } else if (colour.equals(getString(R.string.const_green))) {
            layoutMain.setBackgroundResource(R.color.green_end_translucent);
            btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
        } else if (colour.equals(getString(R.string.const_purple))) {
            layoutMain.setBackgroundResource(R.color.purple_end_translucent);
            btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
        }

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the static flag and the persisted SPCPause are cleared. SpaceApplication
                // reloads the flag from SPCPause when the process starts, so the two must agree or
                // the pause would return after a restart.
                SpaceService.pause = false;
                SharedPreferences spUseTime = getSharedPreferences(getString(R.string.SPUseTime), MODE_PRIVATE);
                SharedPreferences.Editor spUseTimeEdit = spUseTime.edit();
                spUseTimeEdit.putBoolean(getString(R.string.SPCPause), false);
                // ",<epoch ms>" appended, as the pause times are logged.
                String times = spUseTime.getString(getString(R.string.SPCResumeTimes), "");
                // With a stored ",100" and a click at 250 ms, the log becomes ",100,250". An empty
                // log gives ",250", so the value always starts with a comma.
                spUseTimeEdit.putString(getString(R.string.SPCResumeTimes), times + "," + System.currentTimeMillis());
                spUseTimeEdit.apply();

                // The phone is in use, so the session that pause closed opens again.
                SpaceService.openSession(mainActivity);
                // Cancels the pending alarm for the one-hour pause reminder, then removes the
                // pause notification in case it is already shown.
                new SpaceEngine(mainActivity).cancelAlarmForPauseOneHrNoti();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(MainActivity.pause_noti);

                ComponentName widgetPause = new ComponentName(mainActivity, SpaceWidget.class);
                // Holds the ids of all placed widgets; with none placed the array is empty. The
                // extra added below marks this update as coming from the app.
                int[] idsPause = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetPause);
                Intent pause_clicked = new Intent(mainActivity, SpaceWidget.class);
                pause_clicked.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pause_clicked.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsPause);
                pause_clicked.putExtra(getString(R.string.widget_pause_clicked_in_app), true);
                sendBroadcast(pause_clicked);

                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this screen first, then the whole task goes to the background, so Back
        // leaves the app without resuming.
        moveTaskToBack(true);
    }
}
