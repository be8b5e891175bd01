package ixdavel.andriod.breakfree.deux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The drawer's Top Tips section, shown in MainActivity's main_frame: a title and the tips.
 */
public class TopTips extends Fragment {

    public TopTips(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_tips, container, false);
    }
}
