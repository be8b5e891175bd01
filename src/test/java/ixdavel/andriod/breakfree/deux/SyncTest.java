/*
 * Runs the app's server sync end to end against a live local server. Each test sets up state with
 * signIn, the database and shared preferences, queues rows in TableSync with addRowToSync, calls
 * SpaceEngine.sendDataToCloud, and polls with waitFor until the queue drains or an expected result
 * appears. post sends requests as another phone would, through the app's own JSONParser, to
 * prepare the server side before the phone under test syncs. queued counts the TableSync rows and
 * friend renders a TableFriends row as one string. The assertions therefore read what each server
 * reply did: a row kept or dropped, or a change to the profile, friends, invites or pro status.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the name step to the main screen, token refresh, the sync, survey usage and pro status:
 * TableSync rows posted by SpaceEngine to the server replacement (stubs/server.py, started by mvn
 * test) and the replies handled.
 */
public class SyncTest extends AppTestBase {
    /**
     * Built once per test instance from ctx; the tests and helpers read the app's database through
     * it, except friend and the raw SQL, which go through DatabaseHelper directly.
     */
    private final DatabaseInterface db = new DatabaseInterface(ctx);

    @Test
    public void firstTimeProfileStoresTheServersProfileAndFriends() throws Exception {
        // Fay went pro on an earlier phone and has 3 invites left; Eve has since asked to be friends.
        // A new account starts non-pro whatever its phone posts: only go_pro's posts make it pro.
        post(R.string.php_script_profile_first_time, R.string.php_email, "fay@example.com", R.string.php_name, "Fay");
        // go_pro's post gives Fay pro status 1 and 3 invites on the server, the values the new
        // phone should get back.
        post(R.string.php_script_go_pro, R.string.php_email, "fay@example.com", R.string.php_pro_user, 1,
                R.string.php_invites_remaining, 3);
        JSONObject eve = post(R.string.php_script_profile_first_time, R.string.php_email, "eve@example.com",
                R.string.php_name, "Eve", R.string.php_profile_id, "2", R.string.php_pro_user, 1, R.string.php_invites_remaining, 4);
        assertEquals(0, eve.getJSONObject(ctx.getString(R.string.php_user_profile)).getInt(ctx.getString(R.string.php_pro_user)));
        // Eve's invite to Fay leaves a pending request on the server, which the first-time reply
        // returns to Fay's phone.
        post(R.string.php_script_user_profile_invite, R.string.php_from_email, "eve@example.com",
                R.string.php_to_email, "fay@example.com");

        // The local phone is left as sign-up leaves it: a Firebase account, a stored registration
        // id, and sign-up marked done, so the name step goes on to the server instead of stopping.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fay@example.com", "secret12");
        prefs(R.string.SPSettings).edit().putString(ctx.getString(R.string.SPCRegID), "reg-fay")
                .putBoolean(ctx.getString(R.string.SPCSignUpDone), true).commit();
        Intent i = new Intent(ctx, SignUpScreen2.class)
                .putExtra(ctx.getString(R.string.user_uid), FirebaseAuth.getInstance().getCurrentUser().getUid())
                .putExtra(ctx.getString(R.string.user_email), "fay@example.com");
        SignUpScreen2 screen = Robolectric.buildActivity(SignUpScreen2.class, i).setup().get();
        ((EditText) screen.findViewById(R.id.editTextTypeName)).setText("Fay");
        // MainActivity is started only after the server reply, so the test polls with peek, which
        // leaves the intent in place, and only then takes it.
        screen.findViewById(R.id.btnNext).performClick();

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task with the sign-up screens
        // removed, so Back cannot return to them.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
        // After the reply, the shared static dialog is closed and the first-time row has left
        // TableSync.
        assertFalse(SignUpScreen2.dialog.isShowing());
        assertEquals(0, queued());
        // The server's values replace the local ones: 3 invites and pro type 1 from go_pro. Eve's
        // request is stored as received, with profile 2.
        assertEquals(3, db.getRemainingInvites());
        assertEquals(1, db.getProType());
        assertEquals("Eve/received/2", friend("eve@example.com"));
        assertEquals("fay@example.com", prefs(R.string.SPSettings).getString(ctx.getString(R.string.SPCEmail), null));
        // Achievement 1 is marked for display under the key "1" and recorded once.
        assertTrue(prefs(R.string.SPAchsToBeShown).getBoolean("1", false));
        assertEquals(1, db.achievementCount(1));

        // Built from the same intent, MainActivity shows day 1 in its title and the stored name in
        // its name view.
        AppCompatActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(ctx.getString(R.string.day) + " 1", home.getSupportActionBar().getTitle().toString());
        assertEquals("Fay", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void usageRowIsPostedAndLeavesTableSync() throws Exception {
        signIn("gil@example.com");
        // The usage row is keyed by yesterday's local midnight and holds 600000 ms with 12
        // unlocks.
        long day = localMidnight(-1);
        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL("INSERT INTO TableUsage VALUES (?,?,?,?)",
                new Object[]{db.getUserID(), day, 600000L, 12});
        // The sync row names the table and gives the day as the row's key.
        db.addRowToSync("TableUsage", String.valueOf(day));
        new SpaceEngine(ctx).sendDataToCloud();
        waitFor(() -> queued() == 0);

        // What a friend's phone reads back: the day in epoch seconds, seconds spent, unlocks.
        JSONObject usage = post(R.string.php_script_friend_phone_usage, R.string.php_email, "gil@example.com",
                R.string.php_from_date, 0, R.string.php_to_date, Integer.MAX_VALUE)
                .getJSONArray(ctx.getString(R.string.php_phone_usage)).getJSONObject(0);
        // The server holds the date as epoch seconds of UTC midnight on the same calendar date,
        // and the time in seconds: 600000 ms reads back as 600.
        assertEquals(serverDay(day), usage.getLong(ctx.getString(R.string.php_date)));
        assertEquals(600, usage.getInt(ctx.getString(R.string.php_time_spent)));
        assertEquals(12, usage.getInt(ctx.getString(R.string.php_unlocks)));
    }

    @Test
    public void inviteToAKnownAndToAnUnknownAddress() throws Exception {
        // Ida exists on the server with profile 3; Hal exists only on the local phone.
        post(R.string.php_script_profile_first_time, R.string.php_email, "ida@example.com", R.string.php_name, "Ida",
                R.string.php_profile_id, "3");
        signIn("hal@example.com");
        // Invites trace: 2 to start, 1 after inviting Ida, 0 after inviting nobody, then 1 once
        // the failed invite is returned.
        db.updateInvitesRemaining(2);
        SpaceEngine engine = new SpaceEngine(ctx);

        // The invite stored Ida's email as her name, and the reply replaces it with "Ida" and
        // fills in profile 3 while the status stays requested.
        invite("ida@example.com");
        engine.sendDataToCloud();
        waitFor(() -> "Ida/requested/3".equals(friend("ida@example.com")));
        assertEquals(0, queued());

        // For an address the server does not know, the friend row is deleted, the invite is
        // returned, and a GenericPopup of type 2 names the address.
        invite("nobody@example.com");
        engine.sendDataToCloud();
        waitFor(() -> friend("nobody@example.com") == null && db.getRemainingInvites() == 1);
        assertEquals(0, queued());
        // The popup is started from the application, not an activity, so its intent is read from
        // the application's shadow.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GenericPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(2, popup.getIntExtra(ctx.getString(R.string.generic_popup_type), 0));
        assertEquals("nobody@example.com", popup.getStringExtra(ctx.getString(R.string.php_to_email)));
    }

    @Test
    public void acceptThenDeleteFriends() throws Exception {
        for (String who : new String[]{"jo", "kay", "lee"})
            post(R.string.php_script_profile_first_time, R.string.php_email, who + "@example.com", R.string.php_name, who);
        // Kay asks Jo and Jo asks Lee, so the server holds both requests before Jo's phone acts on
        // them.
        post(R.string.php_script_user_profile_invite, R.string.php_from_email, "kay@example.com", R.string.php_to_email, "jo@example.com");
        post(R.string.php_script_user_profile_invite, R.string.php_from_email, "jo@example.com", R.string.php_to_email, "lee@example.com");
        signIn("jo@example.com");
        // As the first-time profile's reply stored them: a request from Kay, Jo's own to Lee.
        db.insertIntoFriends("kay@example.com", "kay", "received", "");
        db.insertIntoFriends("lee@example.com", "lee", ctx.getString(R.string.friend_status_requested), "");
        // One invite is left after the one spent on Lee; deleting that request should bring it
        // back to 2.
        db.updateInvitesRemaining(1);
        SpaceEngine engine = new SpaceEngine(ctx);

        // The sync row is keyed by the accept script's name and Kay's email, and the reply marks
        // her confirmed.
        db.addRowToSync(ctx.getString(R.string.php_script_accept_friend_request), "kay@example.com");
        engine.sendDataToCloud();
        waitFor(() -> "kay/confirmed/".equals(friend("kay@example.com")));

        // Jo had invited Lee: the invite comes back.
        db.addRowToSync(ctx.getString(R.string.php_script_delete_friend_request), "lee@example.com");
        engine.sendDataToCloud();
        waitFor(() -> friend("lee@example.com") == null && db.getRemainingInvites() == 2);

        // A pro type 2 user who loses the last friend turns non-pro, and the server is told.
        db.updateProUserStatus(2);
        // Kay is now the only friend left. After the delete, the invites are 0, not the 2 they
        // were before.
        db.addRowToSync(ctx.getString(R.string.php_script_delete_friend_request), "kay@example.com");
        engine.sendDataToCloud();
        // makeNonPro queues the go-pro row from within the running task: done once no task is left.
        waitFor(() -> tasksDone() && queued() == 0);
        assertEquals(0, db.getFriendCount());
        assertEquals(0, db.getProType());
        assertEquals(0, db.getRemainingInvites());
    }

    @Test
    public void offlineRowsGoOnceTheNetworkIsBack() throws Exception {
        signIn("oli@example.com");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the row stays queued: the send-later flag is set, and
        // InternetStateChangeReceiver is enabled so that it can wait for connectivity.
        shadowOf(cm).setDefaultNetworkActive(false);
        db.addRowToSync("TableGoal", "dummy");
        new SpaceEngine(ctx).sendDataToCloud();
        ComponentName receiver = new ComponentName(ctx, InternetStateChangeReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(receiver));
        assertTrue(prefs(R.string.SPSync).getBoolean(ctx.getString(R.string.SPCSendSyncLater), false));
        assertEquals(1, queued());

        shadowOf(cm).setDefaultNetworkActive(true);
        // Once the network is back, the broadcast reaches the enabled receiver. The test expects
        // it to send the queued row, clear the flag and disable itself again.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> queued() == 0);
        assertFalse(prefs(R.string.SPSync).getBoolean(ctx.getString(R.string.SPCSendSyncLater), true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void tokenRefreshSendsTheOldRegIdWithTheNewOne() throws Exception {
        signIn("pam@example.com");
        post(R.string.php_script_profile_first_time, R.string.php_email, "pam@example.com", R.string.php_reg_id, "reg-pam@example.com");
        // Starting the service stores the current token as the new registration id and keeps the
        // previous id as the old one; the sync row sending both is then expected to drain.
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs(R.string.SPSettings).getString(ctx.getString(R.string.SPCRegID), ""));
        assertEquals("reg-pam@example.com", prefs(R.string.SPSettings).getString(ctx.getString(R.string.SPCOldRegID), ""));
        waitFor(() -> queued() == 0);
        // The server now knows the phone by the new id only.
        assertEquals(1, post(R.string.php_script_reg_id, R.string.php_reg_id, token, R.string.php_new_reg_id, token).getInt("status"));
    }

    @Test
    public void surveyUsagePostedAndClearedOnStatusOne() throws Exception {
        signIn("quin@example.com");
        // Day 25 of the program: a posted survey row also brings the survey notification.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL("UPDATE TableProfile SET programStartDate=?",
                new Object[]{localMidnight(-24)});
        // One pause time and an app-open count of 4 are stored so that both can be seen cleared
        // after a status-1 reply.
        prefs(R.string.SPUseTime).edit().putString(ctx.getString(R.string.SPCPauseTimes), "," + System.currentTimeMillis())
                .putInt(ctx.getString(R.string.SPCAppOpen), 4).commit();
        // An app uninstalled while on the exclude list is sent by its package name.
        prefs(R.string.SPAppExcludeList).edit().putInt("com.example.gone", 0).commit();
        db.addRowToSync("Albany Usage", "true");
        new SpaceEngine(ctx).sendDataToCloud();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting on the notification instead of the queue ensures the reply handler has run
        // before the cleared preferences are checked.
        waitFor(() -> shadowOf(nm).getNotification(789) != null);
        assertEquals(0, queued());
        assertEquals("", prefs(R.string.SPUseTime).getString(ctx.getString(R.string.SPCPauseTimes), null));
        assertEquals(0, prefs(R.string.SPUseTime).getInt(ctx.getString(R.string.SPCAppOpen), -1));
    }

    @Test
    public void replyWithStatusZeroDropsTheRow() throws Exception {
        // Nobody asked Rex to be friends with Sam: the server refuses the accept.
        post(R.string.php_script_profile_first_time, R.string.php_email, "sam@example.com", R.string.php_name, "Sam");
        signIn("rex@example.com");
        db.insertIntoFriends("sam@example.com", "Sam", "received", "");
        db.addRowToSync(ctx.getString(R.string.php_script_accept_friend_request), "sam@example.com");
        new SpaceEngine(ctx).sendDataToCloud();
        // A status-0 reply still removes the row, while the friend row keeps its received status
        // and gets no profile.
        waitFor(() -> queued() == 0);
        assertEquals("Sam/received/", friend("sam@example.com"));
    }

    @Test
    public void noServerDropsRowsButSignUpGoesOn() throws Exception {
        signIn("tom@example.com");
        // The default ProxySelector is kept and restored in finally, so later tests in the same
        // JVM reach the server directly.
        ProxySelector direct = ProxySelector.getDefault();
        // The way to the server fails: every call meets a gateway that answers 502.
        try (ServerSocket gateway = new ServerSocket(0)) {
            // Each connection gets a 502 with an empty body; once the server socket closes, accept
            // throws and the thread returns.
            new Thread(() -> {
                while (true) {
                    try (Socket s = gateway.accept(); OutputStream out = s.getOutputStream()) {
                        out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // Every URI is routed through the gateway as an HTTP proxy, so each call the app makes
            // fails the same way, whatever its address.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", gateway.getLocalPort())));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            SpaceEngine engine = new SpaceEngine(ctx);
            db.addRowToSync("TableGoal", "dummy");
            engine.sendDataToCloud();
            // An ordinary row is dropped after its failed call.
            waitFor(() -> queued() == 0);

            // The first-time profile alone stays queued, and MainActivity opens all the same.
            db.addRowToSync(ctx.getString(R.string.php_script_profile_first_time), "dummy");
            engine.sendDataToCloud();
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, queued());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    // ---- the state sign-up leaves, and what other phones post ----

    private void signIn(String email) {
        prefs(R.string.SPSettings).edit().putString(ctx.getString(R.string.SPCEmail), email)
                .putString(ctx.getString(R.string.SPCRegID), "reg-" + email).commit();
        db.updateProfileEmailName(email, email.substring(0, email.indexOf('@')));
    }

    /**
     * Mirrors an invite from the app: a friend row with status requested that uses the email as
     * its name, one invite deducted, and a sync row keyed by the invite script's name.
     */
    private void invite(String email) {
        db.insertIntoFriends(email, email, ctx.getString(R.string.friend_status_requested), "");
        db.deductInvite();
        db.addRowToSync(ctx.getString(R.string.php_script_user_profile_invite), email);
    }

    /** Another phone's post, through the app's own client; keys are the app's php_* names. */
    private JSONObject post(int script, Object... keysAndValues) throws Exception {
        // Even positions hold resource ids of key names and odd positions hold the values; an odd
        // count throws ArrayIndexOutOfBoundsException, and a key that is not an Integer throws
        // ClassCastException.
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put(ctx.getString((Integer) keysAndValues[i]), keysAndValues[i + 1]);
        // The object is sent as a one-element array to the script named by the resource, and the
        // reply comes back as a JSONObject.
        return new JSONParser().makeHttpPostCall(ctx.getString(script), new JSONArray().put(o));
    }

    private int queued() {
        // The cursor is closed before returning its count.
        Cursor c = db.getDataFromSyncTable();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A TableFriends row as name/status/profile, null when there is none. */
    private String friend(String email) {
        // Joins the three columns with '/', where a missing profile gives an empty last part, e.g.
        // kay/confirmed/; if several rows match, only the first is read.
        Cursor c = DatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "select friendName || '/' || status || '/' || ifnull(friendProfile, '') from TableFriends where friendEmail=?",
                new String[]{email});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /**
     * Gives 00:00 in the default time zone on a day offset from today. Calendar.add rolls over
     * months and years, so -1 on the 1st gives the previous month's last day.
     */
    private static long localMidnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A local day as the app sends it: epoch seconds of 00:00 UTC on the same date. */
    private static long serverDay(long localMidnight) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(localMidnight);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // Only the year, month and day carry over, so in UTC+2 a local midnight, which is 22:00
        // UTC the day before, still becomes 00:00 UTC on the local date.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 1000;
    }
}
