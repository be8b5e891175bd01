/*
 * Draws the home screen widget from SpaceEngine's totals and the two allowances stored in
 * SPPrevSetting. onUpdate builds a single RemoteViews and applies it to every id it is handed.
 * updateAll looks up the ids of all placed widgets and calls onUpdate on a new provider instance,
 * so the counting code can redraw without sending a broadcast.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import static android.content.Context.MODE_PRIVATE;

/**
 * Home screen widget with today's time and unlocks against the allowances. The app's goal, focus
 * and pause broadcasts (widget_goal, widget_focus_clicked_in_app, widget_pause_clicked_in_app)
 * are APPWIDGET_UPDATE with the widget ids, so they redraw it through onUpdate.
 */
public class SpaceWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SpaceEngine spaceEngine = new SpaceEngine(context);
        SharedPreferences spObj = context.getSharedPreferences(context.getString(R.string.SPPrevSetting), MODE_PRIVATE);
        // The defaults of 150 minutes and 50 unlocks apply until the user sets an allowance; 150
        // is also the default SpaceService.checkTimeUp compares against.
        int timeAllowance = spObj.getInt(context.getString(R.string.SPCTimeAllowanceVal), 150);
        int unlockAllowance = spObj.getInt(context.getString(R.string.SPCUnlockAllowanceVal), 50);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.space_widget);
        // Dividing the total in ms by 60000 truncates to whole minutes, so 5,399,999 ms becomes 89
        // before convertToHM.
        rv.setTextViewText(R.id.tvWidgetMins, spaceEngine.convertToHM((int) (spaceEngine.getTotalUsageTime() / 60000)));
        rv.setTextViewText(R.id.tvWidgetOutOfMins, context.getString(R.string.out_of) + " " + spaceEngine.convertToHM(timeAllowance));
        rv.setTextViewText(R.id.tvWidgetUnlocks, String.valueOf(spaceEngine.getUnlocks()));
        rv.setTextViewText(R.id.tvWidgetOutOfUnlocks, context.getString(R.string.out_of) + " " + unlockAllowance + " " + context.getString(R.string.times));

        // Request code 0 with FLAG_UPDATE_CURRENT means each redraw reuses the same PendingIntent
        // to MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.layoutWidget, pendingIntent);
        // One set of views goes to all ids, so every placed widget shows the same figures; an
        // empty id array updates nothing.
        appWidgetManager.updateAppWidget(appWidgetIds, rv);
    }

    /**
     * Redraws every placed widget, for the counting code's changes.
     */
    static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SpaceWidget.class));
        // onUpdate reads no instance state, so a throwaway SpaceWidget can run it.
        new SpaceWidget().onUpdate(context, appWidgetManager, ids);
    }
}
