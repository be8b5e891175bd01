/*
 * Displays the names of the achievements just earned, one per line, from the integer ids in its
 * arguments, each id turned into a name by Achievements.getAchName. The OK button removes the
 * fragment from its own manager in a fade transaction.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Shown over Home by MainActivity with the ids of the achievements just earned (argument
 * ach_achieved); OK removes it.
 */
public class AchievementPopup extends Fragment {
    private Activity mainActivity;

    public AchievementPopup(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = getActivity();
        View view = inflater.inflate(R.layout.achievement_popup, container, false);
        TextView tvAchTitle = (TextView) view.findViewById(R.id.tvAchTitle);
        TextView tvAchNames = (TextView) view.findViewById(R.id.tvAchNames);
        Button btnOk = (Button) view.findViewById(R.id.btnOk);

        // Both faces are loaded from assets each time the view is created; the title and the
        // button use the bold one.
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tvAchTitle.setTypeface(tf_bold);
        tvAchNames.setTypeface(tf_regular);
        btnOk.setTypeface(tf_bold);

        // One line per achievement earned.
        ArrayList<String> names = new ArrayList<>();
        // Needs arguments holding an integer list under the ach_achieved key; a missing bundle or
        // list throws here. Each Integer is unboxed, and an id without a known name shows as its
        // number, so id 7 appears as "7".
        for (int achId : getArguments().getIntegerArrayList(getString(R.string.ach_achieved))) {
            names.add(Achievements.getAchName(mainActivity, achId));
        }
        // Ids {1, 3} give two lines, one name each; an empty list leaves the text empty.
        tvAchNames.setText(TextUtils.join("\n", names));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The animations are set before remove so that they apply to that removal.
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.remove(AchievementPopup.this);
                ft.commit();
            }
        });
        return view;
    }
}
