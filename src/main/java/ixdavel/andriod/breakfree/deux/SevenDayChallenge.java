/*
 * A fragment with one start button. A click records the current time under SPCStartDateOfCourse in
 * SPSettings, then fades this fragment out of main_frame in favour of the running-course fragment.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * The seven-day course before it has started. Starting it stores the start time, which makes
 * MainActivity's drawer open SevenDayChallengeContainer from then on, and shows that screen.
 */
public class SevenDayChallenge extends Fragment {

    private Activity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached in onCreate so the click listener has a Context for preferences and strings.
        mainActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.seven_day_challenge, container, false);
        Button btn_start = view.findViewById(R.id.btnStartCourse);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences spSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
                // apply() writes to disk later, but the in-memory value changes at once, so the
                // next fragment already reads this start time.
                spSettings.edit().putLong(mainActivity.getString(R.string.SPCStartDateOfCourse), System.currentTimeMillis()).apply();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                // Replace removes this fragment from main_frame, and with no back-stack entry,
                // Back does not return to it.
                ft.replace(R.id.main_frame, new SevenDayChallengeContainer());
                ft.commit();
            }
        });
        return view;
    }
}
