/*
 * For each activity-transition event in a recognition broadcast, sends a "Driving" analytics event
 * through SpaceApplication.sendEvent, labelled "Enter" for an enter transition and "Exit" for any
 * other type.
 */
package ixdavel.andriod.breakfree.deux;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

/**
 * Receives the IN_VEHICLE enter and exit transitions SpaceEngine.startActivityRecognitionService
 * asks for, and logs each as an analytics event.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts carrying no transition result are ignored.
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            // A result with several events sends one analytics event for each.
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                ((SpaceApplication) context.getApplicationContext()).sendEvent("Driving",
                        event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER ? "Enter" : "Exit");
            }
        }
    }
}
