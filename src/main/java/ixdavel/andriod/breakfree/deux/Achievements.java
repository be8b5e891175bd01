/*
 * Shows every TableAch row as a checked list item with the achievement's name, count and maximum,
 * ticking and fully showing the unlocked ones and dimming the rest. onCreate opens a
 * DatabaseInterface; onCreateView first collects the unlocked ids, then walks the achievements,
 * building two lists kept in step by position that the adapter reads. getAchName maps ids to
 * string resources and is also used by the achievement popup.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Lists every achievement of TableAch with its count; the unlocked ones (getUnlockedAchs) are
 * ticked, the others dimmed.
 */
public class Achievements extends Fragment {
    private Activity mainActivity;
    private DatabaseInterface dbInter;

    public Achievements(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because onCreateView reads the assets and the database through it.
        mainActivity = getActivity();
        dbInter = new DatabaseInterface(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.achievements, container, false);
        TextView tvAchievements = (TextView) view.findViewById(R.id.tvAchievements);
        ListView lvAchievements = (ListView) view.findViewById(R.id.lvAchievements);

        final Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        final Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tvAchievements.setTypeface(tf_bold);

        // Read before the achievement rows so that each row can be checked against them with
        // contains.
        ArrayList<Integer> unlockedIds = new ArrayList<>();
        Cursor cr = dbInter.getUnlockedAchs();
        while (cr.moveToNext()) {
            unlockedIds.add(cr.getInt(0));
        }
        cr.close();

        ArrayList<String> rows = new ArrayList<>();
        // Entry i is the unlocked flag of rows entry i; the adapter's position indexes both, so
        // the two lists must grow together.
        final ArrayList<Boolean> unlocked = new ArrayList<>();
        // Columns of TableAch: 0 achId, 1 achCount, 2 achMaxCount.
        cr = dbInter.fetchAchievements();
        while (cr.moveToNext()) {
            int achId = cr.getInt(0);
            // For example id 6 with count 3 and maximum 60 fills ach_row with the ach_goal_for_5
            // string, 3 and 60.
            rows.add(getString(R.string.ach_row, getAchName(mainActivity, achId), cr.getInt(1), cr.getInt(2)));
            unlocked.add(unlockedIds.contains(achId));
        }
        cr.close();

        lvAchievements.setAdapter(new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_checked, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView tv = (CheckedTextView) super.getView(position, convertView, parent);
                tv.setTypeface(tf_regular);
                // Both the check state and the alpha are set on every call because list rows are
                // recycled; a reused view would otherwise keep the previous row's state.
                tv.setChecked(unlocked.get(position));
                tv.setAlpha(unlocked.get(position) ? 1f : 0.4f);
                return tv;
            }
        });
        return view;
    }

    /**
     * The name of an achievement id, as the nightly checks and sign-up award them.
     */
    static String getAchName(Context ctx, int achId) {
        switch (achId) {
            case 1: return ctx.getString(R.string.ach_first_sign_in);
            case 3: return ctx.getString(R.string.ach_daily);
            case 6: return ctx.getString(R.string.ach_goal_for_5);
            case 10: return ctx.getString(R.string.ach_one_hour_club);
            case 12: return ctx.getString(R.string.ach_unlock_goal);
        }
        return String.valueOf(achId);
    }
}
