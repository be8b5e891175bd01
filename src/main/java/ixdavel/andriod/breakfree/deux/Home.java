package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The main section, shown in main_frame under the "home" tag: today's time and unlocks against
 * the goals, and the share of the time allowance still left. Values are read again on each resume.
 */
public class Home extends Fragment {

    private Activity mainActivity;
    private SpaceEngine spaceEng;
    private SharedPreferences spObjPrevSettings;
    private TextView tv_time_val, tv_time_out_of, tv_unlocks_val, tv_unlocks_out_of;
    private ProgressBar pb_time_left;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        spaceEng = new SpaceEngine(mainActivity);
        spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        tv_time_val = view.findViewById(R.id.tvTimeVal);
        tv_time_out_of = view.findViewById(R.id.tvTimeOutOf);
        tv_unlocks_val = view.findViewById(R.id.tvUnlocksVal);
        tv_unlocks_out_of = view.findViewById(R.id.tvUnlocksOutOf);
        pb_time_left = view.findViewById(R.id.pbTimeLeft);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same figures and defaults as the foreground notification: milliseconds to whole
        // minutes, allowances 150 minutes and 50 unlocks when none is saved.
        tv_time_val.setText(spaceEng.convertToHM((int) (spaceEng.getTotalUsageTime() / (60 * 1000))));
        int timeAllowance = spObjPrevSettings.getInt(getString(R.string.SPCTimeAllowanceVal), 150);
        tv_time_out_of.setText(getString(R.string.out_of) + " " + spaceEng.convertToHM(timeAllowance));
        tv_unlocks_val.setText(String.valueOf(spaceEng.getUnlocks()));
        int unlockAllowance = spObjPrevSettings.getInt(getString(R.string.SPCUnlockAllowanceVal), 50);
        tv_unlocks_out_of.setText(getString(R.string.out_of) + " " + unlockAllowance + " " + getString(R.string.times));
        // getCircleScale is the share of the allowance left, 0 once it is used up.
        pb_time_left.setProgress(Math.round(spaceEng.getCircleScale() * 100));
    }
}
