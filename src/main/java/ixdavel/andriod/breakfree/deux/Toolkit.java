/*
 * Shows three tools and writes their choices to SPPrevSetting. onCreate reads the settings and the
 * pro type once. onCreateView restores the switches and pickers first and only then attaches
 * listeners, so restoring triggers nothing. The listeners then save changes through one shared
 * editor and call SpaceEngine to set or cancel alarms. The space-time switch and both hour pickers
 * all end in scheduleSpaceTime, which saves the hours before alarms are set.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The tools: leaving call time out of the total (permission results come back to MainActivity
 * under request code 7), space time (a daily start and end hour) and the session interrupt (a
 * reminder after a chosen number of minutes).
 */
public class Toolkit extends Fragment {

    private Activity mainActivity;
    private SpaceEngine spaceEng;
    private SharedPreferences spObjPrevSettings;
    private SharedPreferences.Editor spObjPrevSettingsEdit;
    /**
     * Holds the value from getProType; only 1 counts as pro below.
     */
    private int pro = 0;
    /**
     * The field is static, so code outside this instance can reach it; each onCreateView replaces
     * it with the newly inflated switch.
     */
    static SwitchCompat sw_exclude_calls;
    private SwitchCompat sw_space_time;
    private NumberPicker np_space_start, np_space_end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        spaceEng = new SpaceEngine(mainActivity);
        spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), Context.MODE_PRIVATE);
        // One editor lasts for the fragment's life; every listener calls apply after its puts.
        spObjPrevSettingsEdit = spObjPrevSettings.edit();
        // Read only here, so a later change of pro type shows only when the fragment is created
        // again.
        pro = new DatabaseInterface(mainActivity).getProType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolkit, container, false);
        sw_exclude_calls = view.findViewById(R.id.swExcludeCalls);
        sw_space_time = view.findViewById(R.id.swSpaceTime);
        np_space_start = view.findViewById(R.id.npSpaceTimeStart);
        np_space_end = view.findViewById(R.id.npSpaceTimeEnd);
        final NumberPicker np_session_int = view.findViewById(R.id.npSessionInt);
        Button btn_session_int_set = view.findViewById(R.id.btnSessionIntSet);
        Button btn_session_int_cancel = view.findViewById(R.id.btnSessionIntCancel);

        // Restored before the listeners are attached, as in MyProfile.
        if (spObjPrevSettings.getBoolean(mainActivity.getString(R.string.SPCExcludeCalls), false))
            sw_exclude_calls.setChecked(true);
        sw_exclude_calls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same rule as MyProfile's switch, with request code 7.
                if (isChecked) {
                    // Non-pro users never reach the permission checks.
                    if (pro == 1) {
                        // The permissions are asked one per toggle, READ_PHONE_STATE first. A user
                        // with neither permission must turn the switch on again after granting it
                        // to be asked for PROCESS_OUTGOING_CALLS.
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                                spObjPrevSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCExcludeCalls), true);
                                spObjPrevSettingsEdit.apply();
                                ((SpaceApplication) mainActivity.getApplication()).sendEvent("Toolkit", "Exclude calls");
                            } else {
                                // Unchecking re-enters this listener with isChecked false, which
                                // stores false, so the setting stays off until a later toggle
                                // finds both permissions granted.
                                buttonView.setChecked(false);
                                ActivityCompat.requestPermissions(mainActivity,
                                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                                        7);
                            }
                        } else {
                            buttonView.setChecked(false);
                            ActivityCompat.requestPermissions(mainActivity,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    7);
                        }
                    } else {
                        // Turning the switch back off here also re-enters the listener and stores
                        // false before GoPro opens.
                        buttonView.setChecked(false);
                        Intent intent = new Intent(mainActivity, GoPro.class);
                        mainActivity.startActivity(intent);
                        mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else {
                    // Turning the switch off needs no permission or pro check.
                    spObjPrevSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCExcludeCalls), false);
                    spObjPrevSettingsEdit.apply();
                }
            }
        });

        // Space time: whole hours, with the same defaults SpaceEngine reads (22 and 6).
        np_space_start.setMinValue(0);
        np_space_start.setMaxValue(23);
        // Each picker shows the saved hour, or the default when none is saved yet.
        np_space_start.setValue(spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCSpaceTimeStartHr), 22));
        np_space_end.setMinValue(0);
        np_space_end.setMaxValue(23);
        np_space_end.setValue(spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCSpaceTimeEndHr), 6));
        // Restoring the checked state before the listener is attached keeps the alarms from being
        // set again on every view creation.
        if (spObjPrevSettings.getBoolean(mainActivity.getString(R.string.SPCSpaceScheduled), false))
            sw_space_time.setChecked(true);
        sw_space_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning space time on saves the pickers' current hours, even if they were
                    // never turned.
                    scheduleSpaceTime();
                } else {
                    // Cancels both alarms and clears SPCSpaceScheduled.
                    spaceEng.cancelSpaceTime();
                }
            }
        });
        // Both pickers share one listener, because either hour changes both stored times.
        NumberPicker.OnValueChangeListener hourChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A new hour replaces the alarms only while space time is on.
                if (sw_space_time.isChecked()) {
                    scheduleSpaceTime();
                }
            }
        };
        // Values set earlier with setValue came before these listeners, so they do not fire them.
        np_space_start.setOnValueChangedListener(hourChanged);
        np_space_end.setOnValueChangedListener(hourChanged);

        // Session interrupt: a one-shot reminder this many minutes from now.
        np_session_int.setMinValue(1);
        // The range is 1 to 120 minutes. The picker starts at 30 on each view creation, since the
        // chosen value is not saved.
        np_session_int.setMaxValue(120);
        np_session_int.setValue(30);
        btn_session_int_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked value is passed as minutes, e.g. 30 for a reminder half an hour from
                // the tap.
                spaceEng.setAlarmForSessionInterrupt(np_session_int.getValue());
                Toast.makeText(mainActivity, getString(R.string.toolkit_session_int_done), Toast.LENGTH_SHORT).show();
            }
        });
        btn_session_int_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows whether or not a reminder was pending.
                spaceEng.cancelSessionInterrupt();
                Toast.makeText(mainActivity, getString(R.string.toolkit_session_int_cancelled), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Stores the picked hours on the hour and sets the daily start and end alarms.
     */
    private void scheduleSpaceTime() {
        spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCSpaceTimeStartHr), np_space_start.getValue());
        // Only whole hours are offered, so both minute fields are stored as 0; picking 22 and 6
        // stores 22:00 and 06:00.
        spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCSpaceTimeStartMin), 0);
        spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCSpaceTimeEndHr), np_space_end.getValue());
        spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCSpaceTimeEndMin), 0);
        // SPCSpaceScheduled is set before the alarm call, together with the hours.
        spObjPrevSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCSpaceScheduled), true);
        spObjPrevSettingsEdit.apply();
        // apply updates the in-memory preferences at once, so SpaceEngine sees the new hours when
        // it reads them here.
        spaceEng.spaceTimeStartAlarmSet();
    }
}
