/*
 * Lets the user choose launchable apps to exclude, storing the choice as the key set of a
 * preferences file. onCreate loads those keys into two working lists, and onResume starts
 * popListView. Its background step checks usage-access permission, then builds three parallel
 * lists (icons, labels, packages) with saved apps first, and hands them to AppListAdapter on the
 * UI thread. Checkbox toggles in the adapter edit both working lists, capped at 5 apps, or 10 for
 * pro. onBackPressed, also reached from the cross icon, rewrites the preferences from appsChecked2
 * and appends a timestamped entry to a usage log; onDestroy restarts SpaceService.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ExcludeApps extends FragmentActivity {

    /**
     * Supplies the theme colour, the program start date and the pro type that the adapter's limit
     * check reads.
     */
    private DatabaseInterface dbInter;
    private Activity mainActivity;
    private SharedPreferences spSettings;
    private Typeface tf_regular;

    /**
     * Exclude list: each key is a package name, and the int value written in onBackPressed is
     * always 0; only the key set is ever read here.
     */
    private SharedPreferences spAppList;
    private SharedPreferences.Editor spAppListEdit;
    /**
     * Decides which rows are drawn checked. getView consults it on every redraw, so ticks survive
     * scrolling, and the checkbox listener keeps it in step with appsChecked2.
     */
    private ArrayList<String> appsChecked1;
    /**
     * The only list saved by onBackPressed. It starts as the saved packages and follows every
     * toggle.
     */
    private ArrayList<String> appsChecked2;

    private ListView lvApps;
    private ProgressBar pb_spinner;

    // Maximum number of apps that can be excluded on the free and pro versions
    private static int freeAppLimit = 5;
    private static int proAppLimit = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainActivity = this;
        dbInter = new DatabaseInterface(this);

        // Mode 0 is Context.MODE_PRIVATE.
        spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppExcludeList), 0);
        spAppListEdit = spAppList.edit();
        spSettings = mainActivity.getSharedPreferences(getString(R.string.SPSettings), 0);

        // Both lists are separate copies of the same saved keys, so changing one never changes the
        // other.
        appsChecked1 = new ArrayList<String>(spAppList.getAll().keySet());
        appsChecked2 = new ArrayList<String>(spAppList.getAll().keySet());

        setContentView(R.layout.exclude_apps);

        RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        ImageView ivCross = findViewById(R.id.ivCross);
        lvApps = findViewById(R.id.appList);
        pb_spinner = findViewById(R.id.progressBarSpinner);

        TextView tvExcludeApps = findViewById(R.id.tvExcludeApps);

        tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        tvExcludeApps.setTypeface(tf_bold);

        // Adapt design to the colour
        String colour = dbInter.getColour();
        // A colour matching no branch leaves the layout's own background and the default status
        // bar.
        if (colour.equals(getString(R.string.const_orange))) {
            layoutMain.setBackgroundResource(R.drawable.orange_gradient);
            // setStatusBarColor exists only from API 21, hence the version guard in each branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.orange_end));
            }
        } else if (colour.equals(getString(R.string.const_blue))) {
            layoutMain.setBackgroundResource(R.drawable.blue_gradient);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.blue_end));
            }
        } else if (colour.equals(getString(R.string.const_green))) {
            layoutMain.setBackgroundResource(R.drawable.green_gradient);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.green_end));
            }
        } else if (colour.equals(getString(R.string.const_purple))) {
            layoutMain.setBackgroundResource(R.drawable.purple_gradient);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.purple_end));
            }
        }


        ivCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing through the cross runs the same save path as the back key.
                onBackPressed();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the usage-access settings re-checks the
        // permission and rebuilds the list with a new adapter; the thread pool executor keeps it
        // from queuing behind other AsyncTasks.
        new popListView().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from popListView.doInBackground, so it runs off the UI thread; only the adapter
     * assignment is posted back through runOnUiThread.
     */
    private void populateListView() {
        // Check if usage access permission has been granted; if not, prompt the user to grant it.
        AppOpsManager appOpsManager = (AppOpsManager) mainActivity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), mainActivity.getPackageName());
        boolean granted = false;
        // MODE_DEFAULT means the app op defers to the ordinary permission grant, so the
        // PACKAGE_USAGE_STATS check decides; any other mode counts as granted only when it is
        // MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (mainActivity.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }

        if (!granted) {
            // The list is left unbuilt in this case; the next onResume tries again.
            AppUsageAcessFragment perm = new AppUsageAcessFragment();
            perm.show(getSupportFragmentManager(), "app usage permission");
        } else {
            // Check if the warning message needs to be shown
            if (!spSettings.getBoolean(getString(R.string.SPCExcludeAppWarningShown), false)) {
                long startDate = dbInter.getProgramStartDate();
                // A start date of 0 or less skips this block and leaves the flag unset, so the
                // check is repeated on a later visit.
                if (startDate > 0) {
                    Calendar startCal = Calendar.getInstance(Locale.FRANCE);
                    startCal.setTimeInMillis(startDate);
                    startCal.set(Calendar.HOUR_OF_DAY, 0); // to get the date and not consider the time part
                    startCal.set(Calendar.MINUTE, 0);
                    startCal.set(Calendar.SECOND, 0);
                    startCal.set(Calendar.MILLISECOND, 0);

                    Calendar currCal = Calendar.getInstance(Locale.FRANCE);
                    currCal.setTimeInMillis(System.currentTimeMillis());
                    currCal.set(Calendar.HOUR_OF_DAY, 0); // to get the date and not consider the time part
                    currCal.set(Calendar.MINUTE, 0);
                    currCal.set(Calendar.SECOND, 0);
                    currCal.set(Calendar.MILLISECOND, 0);

                    // Both calendars are cut to midnight, so the difference is in whole days.
                    // Starting at 23:00 yesterday and opening at 01:00 today gives 86,400,000 /
                    // 86,400,000 = 1, plus 1 = 2, so no warning; the same calendar day gives 0 + 1
                    // = 1.
                    int daysSinceInstall = (int) ((currCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;

                    // Show warning message only for the first day
                    if (daysSinceInstall <= 1) {
                        Intent gpPopup = new Intent(mainActivity, GenericPopup.class);
                        gpPopup.putExtra(mainActivity.getString(R.string.generic_popup_type), 1);
                        gpPopup.putExtra(mainActivity.getString(R.string.generic_popup_msg), getString(R.string.exclude_apps_warning));
                        mainActivity.startActivity(gpPopup);
                    }
                    // Set the pref to true - to prevent another popup from showing again
                    SharedPreferences.Editor spSettingsEdit = spSettings.edit();
                    // Written whether or not the popup appeared, so once a start date exists this
                    // check passes only once.
                    spSettingsEdit.putBoolean(getString(R.string.SPCExcludeAppWarningShown), true);
                    spSettingsEdit.apply();
                }
            }


            // Parallel lists: index i in icon, app_name and pack_name describes one row, so every
            // path below adds to all three.
            ArrayList<Drawable> icon = new ArrayList<Drawable>();
            ArrayList<String> app_name = new ArrayList<String>();
            ArrayList<String> pack_name = new ArrayList<String>();

            PackageManager packageManager = mainActivity.getPackageManager();

            // Sort the saved package list - to show the saved items on top of the list
            ArrayList<String> savedAppListPackages = new ArrayList<String>(spAppList.getAll().keySet());
            // Keyed by label, so iteration yields saved apps in case-sensitive String order, e.g.
            // "Zoom" before "chrome". If two packages share a label, only the later one is kept.
            TreeMap<String, String> tm1 = new TreeMap<String, String>();

            for (int i = 0; i < savedAppListPackages.size(); i++) {
                try {
                    String pack = savedAppListPackages.get(i);
                    ApplicationInfo ai = packageManager.getApplicationInfo(pack, 0);
                    String appName = packageManager.getApplicationLabel(ai).toString();
                    tm1.put(appName, pack);
                } catch (PackageManager.NameNotFoundException e) {
                    // A saved package that is no longer installed is skipped here, but it stays in
                    // appsChecked2 and is saved again on exit.
                    e.printStackTrace();
                }
            }

            Set tmSet1 = tm1.entrySet();
            Iterator it1 = tmSet1.iterator();

            while (it1.hasNext()) {
                Map.Entry me = (Map.Entry) it1.next();
                try {
                    app_name.add((String) me.getKey());
                    pack_name.add((String) me.getValue());
                    icon.add(packageManager.getApplicationIcon((String) me.getValue()));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // Keeps icon the same length as the other two lists; the row is then drawn
                    // without an icon.
                    icon.add(null);
                }
            }


            // Lists every installed app; the loop below keeps only those with a launch intent.
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            TreeMap<String, String> tm = new TreeMap<String, String>();

            for (ApplicationInfo appInfo : packages) {
                try {
                    String packageName = appInfo.packageName;

                    // Only apps with a launch intent are offered. Saved ones are skipped because
                    // the loop above already placed them on top.
                    if ((packageManager.getLaunchIntentForPackage(packageName) != null) && (!savedAppListPackages.contains(packageName))) {
                        ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                        String appName = packageManager.getApplicationLabel(ai).toString();
                        tm.put(appName, packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Set tmSet = tm.entrySet();
            Iterator it = tmSet.iterator();

            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                try {
                    app_name.add((String) me.getKey());
                    pack_name.add((String) me.getValue());
                    icon.add(packageManager.getApplicationIcon((String) me.getValue()));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // The name and package are already added: the row is listed once, without
                    // an icon (getView skips a null one).
                    icon.add(null);
                } catch (OutOfMemoryError e) {
                    // An icon that exhausts memory is handled like a missing one, so the scan
                    // carries on with the remaining apps.
                    e.printStackTrace();
                    icon.add(null);
                }
            }


            // Built here in the background, but attached on the UI thread, because the ListView
            // may only be touched from that thread.
            final AppListAdapter ala = new AppListAdapter(mainActivity,
                    R.layout.exclude_apps_item, icon, app_name, pack_name);

            runOnUiThread(new Runnable() {

                public void run() {
                    lvApps.setAdapter(ala);

                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        // Restart Space Service
        Intent spaceService = new Intent(this, SpaceService.class);
        // Stopped and started again so the service starts anew once this screen is destroyed; from
        // API 26 the foreground start call is used.
        stopService(spaceService);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(spaceService);
        } else {
            this.startService(spaceService);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {


        // The file is cleared and rewritten rather than patched, so unticked packages disappear.
        // commit writes synchronously, so the file is current before the activity closes.
        spAppListEdit.clear();

        for (int i = 0; i < appsChecked2.size(); i++) {
            spAppListEdit.putInt(appsChecked2.get(i), 0);
        }
        spAppListEdit.commit();

        // Write the app exclusion to interslice stats
        SharedPreferences spUseTime = getApplicationContext().getSharedPreferences(getString(R.string.SPUseTime), 0);
        SharedPreferences.Editor spUseTimeEdit = spUseTime.edit();

        // Log of past selections; each exit appends one "~"-prefixed entry, so a log that starts
        // empty begins with "~".
        String interslice_stats = spUseTime.getString(getString(R.string.SPCAppExclude), "");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Example: 5 March at 14:07:09 in the default time zone gives "5-March, 14:07:09". The
        // hour is unpadded, minutes and seconds are zero-padded, and the month name is always
        // English.
        String dateStamp = cal.get(Calendar.DATE) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + ", " + cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.SECOND));

        StringBuilder sb = new StringBuilder();

        PackageManager packageManager = mainActivity.getPackageManager();

        for (int i = 0; i < appsChecked2.size(); i++) {
            try {
                // A package that cannot be resolved is left out of the log, although it was still
                // saved above.
                String appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(appsChecked2.get(i), 0)).toString();
                sb.append(appName);
                sb.append(",");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // Also used when none of the saved packages resolves, not only when nothing was ticked.
        String applistStr = "No apps selected";
        if (sb.length() > 0) {
            // Drops the trailing comma: "Chrome,Maps," becomes "Chrome,Maps".
            applistStr = sb.substring(0, sb.length() - 1);
        }

        // Resulting entry shape: "~5-March, 14:07:09:::Chrome,Maps".
        interslice_stats = interslice_stats + "~" + dateStamp + ":::" + applistStr;
        spUseTimeEdit.putString(getString(R.string.SPCAppExclude), interslice_stats);

        spUseTimeEdit.apply();

        // Called last, so the preferences and the log are written before the activity finishes.
        super.onBackPressed();
    }


    /**
     * Explains why usage access is needed and offers to open the system usage-access settings.
     */
    public static class AppUsageAcessFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context ctx = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(getString(R.string.grant_app_usage_access_title));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.grant_app_usage_access_msg));

            SharedPreferences sp = ctx.getSharedPreferences(getString(R.string.SPPrevSetting), 0);
            SharedPreferences.Editor spEditor = sp.edit();

            builder.setPositiveButton(ctx.getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        // If starting the settings screen throws, a toast is shown instead.
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(ctx, ctx.getString(R.string.apps_with_usage_access_err), Toast.LENGTH_LONG).show();
                    }

                    // Dismissed after either outcome.
                    dismiss();
                }
            });

            builder.setNegativeButton(ctx.getString(R.string.do_it_myself), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });


            return builder.create();
        }
    }


    /**
     * Wraps populateListView so the spinner appears on the UI thread before the package scan and
     * hides after it; the String result is always null and unused.
     */
    private class popListView extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            pb_spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            populateListView();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            pb_spinner.setVisibility(View.GONE);
        }
    }


    /**
     * Adapter over the three parallel lists. The base ArrayAdapter receives app_name, so the row
     * count equals the number of labels.
     */
    private class AppListAdapter extends ArrayAdapter<String> {
        ArrayList<Drawable> icon = new ArrayList<Drawable>();
        ArrayList<String> app_name = new ArrayList<String>();
        ArrayList<String> pack_name = new ArrayList<String>();
        private LayoutInflater myInflator;

        public AppListAdapter(Context context, int textViewResourceId,
                              ArrayList<Drawable> icon, ArrayList<String> app_name, ArrayList<String> pack_name) {
            super(context, textViewResourceId, app_name);
            this.icon = icon;
            this.app_name = app_name;
            this.pack_name = pack_name;
            this.myInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, ignoring convertView, so each checkbox gets
            // exactly one listener.
            View row = myInflator.inflate(R.layout.exclude_apps_item, parent, false);

            ImageView imageViewIcon = row.findViewById(R.id.imageViewIcon);
            TextView textViewApp = row.findViewById(R.id.textViewApp);
            CheckBox checkBoxApp = row.findViewById(R.id.checkBoxApp);

            textViewApp.setTypeface(tf_regular);
            checkBoxApp.setEnabled(true);

            textViewApp.setText(app_name.get(position));
            // The package name rides on the checkbox tag; the listener reads it back to know which
            // app was toggled.
            checkBoxApp.setTag(pack_name.get(position));

            try {
                // The icon list holds null for an app whose icon did not load, so that row is
                // shown without an icon.
                if ((icon.size() > position) && (icon.get(position) != null)) {
                    // setBackground exists from API 16; older versions use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        imageViewIcon.setBackgroundDrawable(icon.get(position));
                    } else {
                        imageViewIcon.setBackground(icon.get(position));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (appsChecked1.contains(pack_name.get(position))) {
                checkBoxApp.setChecked(true);

                // Ensures that every row drawn checked is in the saved list, without adding a
                // second copy.
                if (!appsChecked2.contains(pack_name.get(position))) {
                    appsChecked2.add(pack_name.get(position));
                }
            }

            // Attached only after setChecked above, so restoring a saved tick never runs the limit
            // logic.
            checkBoxApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Caps: 5 apps for a non-pro user, 10 for pro. With 5 already chosen, a
                        // free user's sixth tick is undone and GoPro opens; with 10 chosen, a pro
                        // user's eleventh tick is undone with a toast.
                        if (appsChecked2.size() >= freeAppLimit) {
                            if (dbInter.getProType() != 1) {
                                // setChecked(false) fires this listener again with isChecked
                                // false; its remove calls leave both lists unchanged, because this
                                // package was never added.
                                buttonView.setChecked(false);
                                Intent goPro = new Intent(mainActivity, GoPro.class);
                                mainActivity.startActivity(goPro);
                                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else if (appsChecked2.size() >= proAppLimit) {
                                buttonView.setChecked(false);
                                Toast.makeText(mainActivity, mainActivity.getString(R.string.exclude_apps_pro_limit_warning), Toast.LENGTH_LONG).show();
                            } else {
                                // Both lists change together, so the saved set and the drawn ticks
                                // stay in agreement.
                                appsChecked2.add(buttonView.getTag().toString());
                                appsChecked1.add(buttonView.getTag().toString());
                            }
                        } else {
                            appsChecked2.add(buttonView.getTag().toString());
                            appsChecked1.add(buttonView.getTag().toString());
                        }
                    } else {
                        // remove(Object) drops the first matching package name, if present.
                        appsChecked2.remove(buttonView.getTag().toString());
                        appsChecked1.remove(buttonView.getTag().toString());
                    }
                }
            });

            return row;
        }
    }
}
