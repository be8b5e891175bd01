package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists the notifications held back during focus (SPBlockedNotis), oldest first, and clears them.
 */
public class MissedNoti extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.missed_noti);
        ListView lvMissedNotis = findViewById(R.id.lvMissedNotis);

        SharedPreferences spObj = getSharedPreferences(getString(R.string.SPBlockedNotis), MODE_PRIVATE);
        // Keys start with the post time, so their sorted order is the order the notifications came.
        ArrayList<String> notis = new ArrayList<>();
        for (Object noti : new TreeMap<>(spObj.getAll()).values())
            notis.add(String.valueOf(noti));
        lvMissedNotis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, notis));
        spObj.edit().clear().apply();
    }
}
