/*
 * A fragment that reads the course start time from SPSettings and shows the day label and number
 * in tvCourseDay. The number counts calendar days from the start day to today, with the start day
 * itself as day 1.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The running seven-day course: shows which day of it today is, counted from SPCStartDateOfCourse
 * the way MainActivity counts the program's days (the start day is day 1).
 */
public class SevenDayChallengeContainer extends Fragment {

    private Activity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.seven_day_challenge_container, container, false);
        TextView tv_course_day = view.findViewById(R.id.tvCourseDay);

        // When the key is absent, 0 is returned, which the check below treats as "not started".
        long startDate = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE)
                .getLong(mainActivity.getString(R.string.SPCStartDateOfCourse), 0);
        // Opened from the course-day notification before any start, the day count stays hidden.
        if (startDate > 0) {
            // The locale only shapes the calendar's rules; the time zone is still the device
            // default, so midnight is local midnight.
            Calendar cal1 = Calendar.getInstance(Locale.FRANCE);
            cal1.setTimeInMillis(startDate);
            // Truncating to midnight ignores the hour of day, so a start at 23:00 yesterday and a
            // check at 01:00 today are one day apart, giving day 2.
            cal1.set(Calendar.HOUR_OF_DAY, 0); cal1.set(Calendar.MINUTE, 0); cal1.set(Calendar.SECOND, 0); cal1.set(Calendar.MILLISECOND, 0);
            Calendar cal2 = Calendar.getInstance(Locale.FRANCE);
            cal2.setTimeInMillis(System.currentTimeMillis());
            cal2.set(Calendar.HOUR_OF_DAY, 0); cal2.set(Calendar.MINUTE, 0); cal2.set(Calendar.SECOND, 0); cal2.set(Calendar.MILLISECOND, 0);
            // Integer division by 86,400,000 ms: midnights three days apart give 3, shown as day
            // 4.
            int day = (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
            tv_course_day.setText(getString(R.string.day) + " " + day);
        }
        return view;
    }
}
