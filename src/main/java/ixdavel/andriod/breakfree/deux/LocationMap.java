package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The places where the phone was used on one day (TableLocation, written by
 * checkLatLongAndUpdIns): a plain list of place, time and unlocks, no map drawn. Shows today.
 */
public class LocationMap extends Fragment {
    private Activity mainActivity;
    private DatabaseInterface dbInter;
    private SpaceEngine spaceEng;
    private TextView tv_map_date, tv_no_places;
    private ListView lv_places;
    private Typeface tf_regular;

    public LocationMap(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        dbInter = new DatabaseInterface(mainActivity);
        spaceEng = new SpaceEngine(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_map, container, false);
        TextView tvLocationMap = (TextView) view.findViewById(R.id.tvLocationMap);
        tv_map_date = (TextView) view.findViewById(R.id.tvMapDate);
        tv_no_places = (TextView) view.findViewById(R.id.tvNoPlaces);
        lv_places = (ListView) view.findViewById(R.id.lvPlaces);

        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tvLocationMap.setTypeface(tf_bold);
        tv_map_date.setTypeface(tf_regular);
        tv_no_places.setTypeface(tf_regular);

        showDay();
        return view;
    }

    private void showDay() {
        // Rows are keyed by the local midnight of their day, as checkLatLongAndUpdIns stores them.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        tv_map_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
        ArrayList<String> rows = new ArrayList<>();
        // Columns of TableLocation: 0 date, 1 lat, 2 longi, 3 timeSpent (ms), 4 unlocks.
        Cursor cr = dbInter.getMapData(cal.getTimeInMillis());
        while (cr.moveToNext()) {
            String time = spaceEng.convertToHM((int) (cr.getLong(3) / 60000));
            rows.add(getString(R.string.map_place_row, cr.getDouble(1), cr.getDouble(2), time, cr.getInt(4)));
        }
        cr.close();
        tv_no_places.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        lv_places.setAdapter(new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTypeface(tf_regular);
                return tv;
            }
        });
    }
}
