/*
 * Shows the focus-mode screen in the theme colour and ends focus mode when its button is pressed.
 * The button clears SpaceService.focus, opens MissedNoti if blocked notifications are stored,
 * refreshes the foreground notification and every SpaceWidget, appends the stop time to a usage
 * log, and then finishes. The back key does not end focus mode; it finishes this screen and moves
 * the task to the background.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Focus extends Activity {
    private Activity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the pause layout; the title, message and button texts are replaced with focus
        // wording below.
        setContentView(R.layout.pause);
        mainActivity = Focus.this;

        int currentapiVersion = Build.VERSION.SDK_INT;

        RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        ImageView ivZzz = findViewById(R.id.ivZzz);
        TextView tvPause = findViewById(R.id.tvPause);
        TextView tvPauseMsg = findViewById(R.id.tvPauseMsg);
        Button btnResume = findViewById(R.id.btnResume);

        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");

        tvPause.setTypeface(tf_bold);
        tvPauseMsg.setTypeface(tf_regular);
        btnResume.setTypeface(tf_bold);

        // Adapt design to the colour
        String colour = (new DatabaseInterface(mainActivity)).getColour();
        // A colour matching no branch keeps the layout's own background and button text colour.
        if (colour.equals(getString(R.string.const_orange))) {
            layoutMain.setBackgroundResource(R.color.orange_end_translucent);
            // From API 23 ContextCompat is used; older versions call Resources.getColor without a
            // theme.
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            } else {
                btnResume.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
            }
        } else if (colour.equals(getString(R.string.const_blue))) {
            layoutMain.setBackgroundResource(R.color.blue_end_translucent);
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            } else {
                btnResume.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
            }
        } else if (colour.equals(getString(R.string.const_green))) {
            layoutMain.setBackgroundResource(R.color.green_end_translucent);
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            } else {
                btnResume.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
            }
        } else if (colour.equals(getString(R.string.const_purple))) {
            layoutMain.setBackgroundResource(R.color.purple_end_translucent);
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                btnResume.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            } else {
                btnResume.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
            }
        }

        ivZzz.setBackgroundResource(R.drawable.reading);

        tvPause.setText(getString(R.string.focus_title));
        tvPauseMsg.setText(getString(R.string.focus_msg));
        btnResume.setText(getString(R.string.stop_focus));

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns focus mode off through the static flag on SpaceService.
                SpaceService.focus = false;

                /* Show notifications, if there are any */
                if (mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPBlockedNotis), 0).getAll().size() > 0) {
                    Intent notiIntent = new Intent(mainActivity, MissedNoti.class);
                    mainActivity.startActivity(notiIntent);
                }

                // Update notification parameters immediately
                SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
                // The total is divided by 1000 and then 60, turning milliseconds into whole
                // minutes: 5,430,000 becomes 90 before convertToHM formats it.
                String usageTime = spaceEngine.convertToHM((int) (spaceEngine.getTotalUsageTime() / 1000 / 60));
                int unlocks = spaceEngine.getUnlocks();
                spaceEngine.updateForegroundNoti(usageTime, String.valueOf(unlocks));


                // Also update the Widget
                ComponentName space_widget = new ComponentName(mainActivity, SpaceWidget.class);
                // Collects the ids of every placed SpaceWidget so that one broadcast updates them
                // all; the extra marks that focus was stopped from this screen.
                int[] allWidgetIds = AppWidgetManager.getInstance(Focus.this.getApplicationContext()).getAppWidgetIds(space_widget);
                Intent wIntent = new Intent(mainActivity, SpaceWidget.class);
                wIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                wIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                wIntent.putExtra(getString(R.string.widget_focus_clicked_in_app), true);
                sendBroadcast(wIntent);


                // Interslice stats
                SharedPreferences spUseTime = getApplicationContext().getSharedPreferences(getString(R.string.SPUseTime), 0);
                SharedPreferences.Editor spUseTimeEdit = spUseTime.edit();
                String interslice_stats = spUseTime.getString(getString(R.string.SPCFinishFocusTimes), "");

                long ts = System.currentTimeMillis();
                // Each stop appends a comma and the epoch time in milliseconds, so a log that
                // starts empty begins with a comma.
                interslice_stats = interslice_stats + "," + ts;

                spUseTimeEdit.putString(getString(R.string.SPCFinishFocusTimes), interslice_stats);
                spUseTimeEdit.apply();

                // Finishes only after the flag, notification, widget and log have been updated.
                finish();
            }
        });

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished this activity; passing true moves the whole
        // task to the background, whatever activity it is at the root.
        moveTaskToBack(true);
    }
}
