/*
 * Sign-up screen that colors itself from the stored profile name, then offers five actions: create
 * an account, sign in with email and password, sign in with Google, request a password-reset
 * email, or continue as a guest. Account actions go through FirebaseAuth; the Google path turns
 * the Google Sign-In result into a Firebase credential. Each successful account path saves the
 * sign-up flag, starts registerGCM to fetch and store a Firebase instance token, and opens
 * SignUpScreen2 with the uid, the email and, if set, a display name. The guest path stores a guest
 * email and opens SignUpScreen3. The sign-up, sign-in and Google buttons share the
 * pd_google_connect dialog, and their completion callbacks dismiss it.
 */
package ixdavel.andriod.breakfree.deux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Turns off the lint warning about an editor that is never committed; the one editor taken in
 * onCreate is kept and applied later in callbacks.
 */
@SuppressLint("CommitPrefEdits")
public class SignUpScreen1 extends Activity implements GoogleApiClient.OnConnectionFailedListener {
    private SharedPreferences spSettings;
    /**
     * This single editor does every preference write in the class, and each write is followed by
     * its own apply().
     */
    private SharedPreferences.Editor spSettingsEdit;
    /**
     * Points to this same activity, so the anonymous listeners can use it as a Context where
     * 'this' would mean the listener.
     */
    private Activity mainActivity;
    private Button btn_sign_in, btn_sign_up;
    private EditText ed_email, ed_password;
    /**
     * Supplies the profile name that picks the color theme in onCreate.
     */
    private DatabaseInterface dbInter;
    /**
     * Built in onCreate with the Google Sign-In API; the Google button starts its sign-in intent.
     */
    public GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mAuth;
    /**
     * Created in onCreate, added in onStart and removed in onStop, so it only fires while the
     * screen is visible.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Progress dialog shared by the sign-up, sign-in and Google flows; it stays null until one of
     * those buttons passes all of its checks.
     */
    private ProgressDialog pd_google_connect;
    /**
     * Display name recorded by the auth-state listener; it stays null unless the listener has seen
     * a signed-in user with both an email and a display name.
     */
    private String personName;
    /**
     * Sets up views, fonts and theme, wires the click handlers, then creates the Google client,
     * FirebaseAuth and the auth-state listener; the handlers use mGoogleApiClient and mAuth, which
     * are assigned later in this method but before any click can be delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up_screen_1);
        mainActivity = this;
        // SDK level read once here; it picks between Resources.getColor and ContextCompat.getColor
        // and gates status bar coloring.
        int sdk_chg = Build.VERSION.SDK_INT;
        dbInter = new DatabaseInterface(mainActivity);
        // The preference file name comes from a string resource, so every screen that reads these
        // settings must use the same resource.
        spSettings = getSharedPreferences(getString(R.string.SPSettings), MODE_PRIVATE);
        spSettingsEdit = spSettings.edit();

        RelativeLayout layout_main = (RelativeLayout) findViewById(R.id.layoutMain);
        TextView tv_hello = (TextView) findViewById(R.id.textViewHello);
        TextView tv_welcome_msg = (TextView) findViewById(R.id.textViewWelcomeMsg);
        btn_sign_in = (Button) findViewById(R.id.buttonSignIn);
        btn_sign_up = (Button) findViewById(R.id.buttonSignUp);
        ed_email = (EditText) findViewById(R.id.editTextEmail);
        ed_password = (EditText) findViewById(R.id.editTextPassword);
        TextView tv_forgot_pwd = (TextView) findViewById(R.id.textViewForgotPwd);
        Button btn_google_sign_in = (Button) findViewById(R.id.btnSignInWithGoogle);
        TextView tv_later = (TextView) findViewById(R.id.textViewLater);


        // Both fonts load from the app assets at every creation; createFromAsset fails if either
        // path is missing.
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");

        tv_hello.setTypeface(tf_bold);
        tv_welcome_msg.setTypeface(tf_regular);
        btn_sign_in.setTypeface(tf_bold);
        btn_sign_up.setTypeface(tf_bold);
        ed_email.setTypeface(tf_regular);
        ed_password.setTypeface(tf_regular);
        tv_forgot_pwd.setTypeface(tf_regular);
        btn_google_sign_in.setTypeface(tf_bold);
        tv_later.setTypeface(tf_bold);

        // The profile string is matched against three string resources in turn, and any other
        // value gets the purple theme; getProfileName must not return null, because equals is
        // called on the result.
        String profile = dbInter.getProfileName();
        if(profile.equals(getString(R.string.black_hole_wanderer))) {
            layout_main.setBackgroundResource(R.drawable.orange_gradient);
            // Below API 23 the older Resources.getColor(int) is used; from 23 on, ContextCompat
            // resolves the color.
            if (sdk_chg < Build.VERSION_CODES.M) {
                btn_sign_up.setTextColor(getResources().getColor(R.color.orange_end));
                tv_forgot_pwd.setTextColor(getResources().getColor(R.color.orange_end));
                btn_google_sign_in.setTextColor(getResources().getColor(R.color.orange_end));
                tv_later.setTextColor(getResources().getColor(R.color.orange_end));
            }
            else {
                btn_sign_up.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_forgot_pwd.setTextColor(ContextCompat.getColor(mainActivity,R.color.orange_end));
                btn_google_sign_in.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_later.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if (sdk_chg >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.orange_end));
            }
        }
        else if(profile.equals(getString(R.string.social_sticky_mitt))) {
            layout_main.setBackgroundResource(R.drawable.blue_gradient);
            if (sdk_chg < Build.VERSION_CODES.M) {
                btn_sign_up.setTextColor(getResources().getColor(R.color.blue_end));
                tv_forgot_pwd.setTextColor(getResources().getColor(R.color.blue_end));
                btn_google_sign_in.setTextColor(getResources().getColor(R.color.blue_end));
                tv_later.setTextColor(getResources().getColor(R.color.blue_end));
            }
            else {
                btn_sign_up.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_forgot_pwd.setTextColor(ContextCompat.getColor(mainActivity,R.color.blue_end));
                btn_google_sign_in.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_later.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
            if (sdk_chg >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.blue_end));
            }
        }
        else if(profile.equals(getString(R.string.boredom_battler))) {
            layout_main.setBackgroundResource(R.drawable.green_gradient);
            if (sdk_chg < Build.VERSION_CODES.M) {
                btn_sign_up.setTextColor(getResources().getColor(R.color.green_end));
                tv_forgot_pwd.setTextColor(getResources().getColor(R.color.green_end));
                btn_google_sign_in.setTextColor(getResources().getColor(R.color.green_end));
                tv_later.setTextColor(getResources().getColor(R.color.green_end));
            }
            else {
                btn_sign_up.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_forgot_pwd.setTextColor(ContextCompat.getColor(mainActivity,R.color.green_end));
                btn_google_sign_in.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_later.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
            if (sdk_chg >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.green_end));
            }
        }
        else {
            layout_main.setBackgroundResource(R.drawable.purple_gradient);
            if (sdk_chg < Build.VERSION_CODES.M) {
                btn_sign_up.setTextColor(getResources().getColor(R.color.purple_end));
                tv_forgot_pwd.setTextColor(getResources().getColor(R.color.purple_end));
                btn_google_sign_in.setTextColor(getResources().getColor(R.color.purple_end));
                tv_later.setTextColor(getResources().getColor(R.color.purple_end));
            }
            else {
                btn_sign_up.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_forgot_pwd.setTextColor(ContextCompat.getColor(mainActivity,R.color.purple_end));
                btn_google_sign_in.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_later.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
            if (sdk_chg >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.purple_end));
            }
        }

        // Checks run in order: connectivity, Play Services, email format, then non-empty password.
        // Each failed check shows a toast or dialog and returns before the progress dialog exists.
        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnectingToInternet()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_internet), Toast.LENGTH_LONG).show();
                    return;
                }

                // When this returns false, checkPlayServices has already shown an error dialog or
                // finished the activity, so nothing more happens here.
                if(checkPlayServices()) {
                    String email = ed_email.getText().toString();
                    String password = ed_password.getText().toString();
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((password == null) || password.isEmpty()) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The dialog is shown before the asynchronous call; the completion callback in
                    // createNewUser dismisses it on success and on failure.
                    pd_google_connect = new ProgressDialog(mainActivity);
                    pd_google_connect.setMessage(mainActivity.getString(R.string.pb_connecting));
                    pd_google_connect.show();
                    createNewUser(email ,password);
                }
            }
        });

        // Same validation order as sign-up; only the dialog text, set from a literal here, and the
        // Firebase call differ.
        btn_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnectingToInternet()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_internet), Toast.LENGTH_LONG).show();
                    return;
                }
                if(checkPlayServices()) {
                    String email = ed_email.getText().toString();
                    String password = ed_password.getText().toString();
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((password == null) || password.isEmpty()) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
                        return;
                    }
                    pd_google_connect = new ProgressDialog(mainActivity);
                    pd_google_connect.setMessage("Signing In");
                    pd_google_connect.show();
                    signInUser(email, password);
                }
            }
        });

        // Password reset checks only connectivity and email format, not Play Services, and uses
        // its own local dialog instead of the shared one.
        tv_forgot_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnectingToInternet()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_internet), Toast.LENGTH_LONG).show();
                    return;
                }
                final String email = ed_email.getText().toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    return;
                }
                final ProgressDialog pd = new ProgressDialog(mainActivity);
                pd.setMessage(mainActivity.getString(R.string.pb_resestting_pwd));
                pd.show();
                // This listener is not tied to the activity, so it can still run after the screen
                // has stopped.
                mAuth.sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    pd.cancel();
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.verification_email_sent), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    pd.cancel();
                                    // Failures are sorted by a substring of the exception message:
                                    // for example, a message containing "no user record" gives the
                                    // no-such-email toast, and any other message gives the generic
                                    // sync error.
                                    if (task.getException().getMessage().contains("no user record")) {
                                        Toast.makeText(mainActivity, mainActivity.getString(R.string.pwd_reset_no_email_err), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_sync), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });

        // Google sign-in runs in stages: this click shows the shared dialog and starts the picker,
        // onActivityResult passes the result to handleSignInResult, and firebaseAuthWithGoogle
        // finishes the Firebase sign-in.
        btn_google_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnectingToInternet()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_internet), Toast.LENGTH_LONG).show();
                    return;
                }
                if(checkPlayServices()) {
                    pd_google_connect = new ProgressDialog(mainActivity);
                    pd_google_connect.setMessage(mainActivity.getString(R.string.pb_connecting));
                    pd_google_connect.show();
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // Request code 1 must match the check in onActivityResult, or the result is
                    // ignored.
                    startActivityForResult(signInIntent, 1);
                }
            }
        });

        // The guest path needs no network. It saves the sign-up flag and a guest email, then opens
        // SignUpScreen3 with from_signup set to true. This activity is not finished, so it stays
        // on the back stack.
        tv_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each apply() writes the in-memory change right away and saves to disk in the
                // background, so later reads in this process see both values.
                spSettingsEdit.putBoolean(getString(R.string.SPCSignUpDone), true);
                spSettingsEdit.apply();
                spSettingsEdit.putString(mainActivity.getString(R.string.SPCEmail),mainActivity.getString(R.string.guest_email));
                spSettingsEdit.apply();
                Intent intent = new Intent(mainActivity, SignUpScreen3.class);
                intent.putExtra(mainActivity.getString(R.string.from_signup),true);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
            } // End of onClick(View v)
        });


        // The ID token requested with the web client id is what firebaseAuthWithGoogle turns into
        // a Firebase credential; without requestIdToken, getIdToken would return no token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Only the sign-in API is added; onStop disconnects the client only when isConnected
        // reports true.
        mGoogleApiClient = new GoogleApiClient.Builder(mainActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mAuth = FirebaseAuth.getInstance();

        //Initializing Authentication State Listener.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            // Fires on each Firebase auth change while registered, including once when it is
            // added. A user with an email and a display name fills personName; a user without an
            // email gets a sync error toast; no user means no action.
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                    if (user.getEmail() != null) {
                        if(user.getDisplayName() != null) {
                            personName = user.getDisplayName();
                        }
                    }
                    else {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.err_sync), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }; // end of new FirebaseAuth.AuthStateListener()

    } // End of onCreate(Bundle savedInstanceState)

    /**
     * Dismisses the shared dialog and reports a sync error when the Google client cannot connect.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        pd_google_connect.dismiss();
        Toast.makeText(mainActivity, mainActivity.getString(R.string.err_sync), Toast.LENGTH_LONG).show();
    }

    /**
     * Only request code 1 is handled; other results go to the superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // A cancelled picker still arrives here, and the result then reports failure, which
            // handleSignInResult handles.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On success the account goes on to Firebase, and the dialog stays open until that call
     * finishes; on failure the dialog is dismissed if it exists and a sync error is shown.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            firebaseAuthWithGoogle(acct);
        }
        else {
            if (pd_google_connect != null) {
                pd_google_connect.dismiss();
            }
            Toast.makeText(mainActivity, mainActivity.getString(R.string.err_sync), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the Google ID token into a Firebase credential; because the listener is bound to the
     * activity, Firebase drops it if the activity stops before the task finishes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(mainActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Dismissing before the branch clears the dialog on success and on failure
                        // alike.
                        pd_google_connect.dismiss();
                        if (!task.isSuccessful()) {
                            // On failure the Firebase exception's localized message is shown as it
                            // is, and the user stays on this screen.
                            Toast.makeText(mainActivity, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The order is: save the sign-up flag, start the token task, then
                            // launch the next screen; the task's own dialog belongs to this
                            // activity.
                            spSettingsEdit.putBoolean(getString(R.string.SPCSignUpDone), true);
                            spSettingsEdit.apply();
                            new registerGCM().execute();
                            Intent intent = new Intent(mainActivity, SignUpScreen2.class);
                            // After a successful task getCurrentUser returns the signed-in user,
                            // so the uid and email sent on come from Firebase, not from the text
                            // fields.
                            intent.putExtra(mainActivity.getString(R.string.user_uid),mAuth.getCurrentUser().getUid());
                            intent.putExtra(mainActivity.getString(R.string.user_email),mAuth.getCurrentUser().getEmail());
                            // The display name is added only if the auth-state listener has
                            // already stored a non-empty one; otherwise the extra is left out.
                            if(personName != null && !personName.isEmpty()) {
                                intent.putExtra(mainActivity.getString(R.string.disp_name),personName);
                            }
                            mainActivity.startActivity(intent);
                            mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                        }
                    }
                });
    }

    /**
     * Registers a new email account; Firebase signs the new user in on success, which the shared
     * success path relies on when it reads getCurrentUser.
     */
    private void createNewUser(String email, String pwd) {
        mAuth.createUserWithEmailAndPassword(email, pwd)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Same handling as the Google path: dismiss, then toast the Firebase
                        // message or save the flag, start registerGCM and open SignUpScreen2.
                        pd_google_connect.dismiss();
                        if (!task.isSuccessful()) {
                            Toast.makeText(mainActivity, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                        else {
                            spSettingsEdit.putBoolean(getString(R.string.SPCSignUpDone), true);
                            spSettingsEdit.apply();
                            new registerGCM().execute();
                            Intent intent = new Intent(mainActivity, SignUpScreen2.class);
                            intent.putExtra(mainActivity.getString(R.string.user_uid),mAuth.getCurrentUser().getUid());
                            intent.putExtra(mainActivity.getString(R.string.user_email),mAuth.getCurrentUser().getEmail());
                            if(personName != null && !personName.isEmpty()) {
                                intent.putExtra(mainActivity.getString(R.string.disp_name),personName);
                            }
                            mainActivity.startActivity(intent);
                            mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                        }
                    }
                });
    }

    /**
     * Signs in an existing email account; the success path matches createNewUser, and the outcome
     * is also written to the debug log under the tag "space".
     */
    private void signInUser(String email, String pwd) {
        mAuth.signInWithEmailAndPassword(email, pwd)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        pd_google_connect.dismiss();
                        Log.d("space", "signInWithEmail:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Toast.makeText(mainActivity, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                        else {
                            spSettingsEdit.putBoolean(getString(R.string.SPCSignUpDone), true);
                            spSettingsEdit.apply();
                            new registerGCM().execute();
                            Intent intent = new Intent(mainActivity, SignUpScreen2.class);
                            intent.putExtra(mainActivity.getString(R.string.user_uid),mAuth.getCurrentUser().getUid());
                            intent.putExtra(mainActivity.getString(R.string.user_email),mAuth.getCurrentUser().getEmail());
                            if(personName != null && !personName.isEmpty()) {
                                intent.putExtra(mainActivity.getString(R.string.disp_name),personName);
                            }
                            mainActivity.startActivity(intent);
                            mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                        }
                    }
                });
    }

    /**
     * Adding the listener here makes Firebase call it at once with the current state, so
     * personName can be filled before any button is used.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * The Google client is disconnected before super.onStop; the auth listener is then removed so
     * no callbacks reach a stopped screen.
     */
    @Override
    public void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; for example, Wi-Fi disconnected but
     * mobile connected gives true. A missing service or a null array gives false.
     */
    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * SUCCESS returns true. A user-fixable problem shows the Play Services dialog with request
     * code 9000; anything else shows a toast and finishes the activity. Both failure cases return
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gApiAvail = GoogleApiAvailability.getInstance();
        int resultCode = gApiAvail.isGooglePlayServicesAvailable(mainActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (gApiAvail.isUserResolvableError(resultCode)) {
                gApiAvail.getErrorDialog(mainActivity, resultCode, 9000).show();
            } else {
                Toast.makeText(mainActivity, getString(R.string.google_play_err), Toast.LENGTH_LONG).show();
                mainActivity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Fetches the Firebase instance token off the main thread and saves it; the dialog shown in
     * onPreExecute blocks touches outside it until onPostExecute dismisses it.
     */
    private class registerGCM extends AsyncTask<Void, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes in the
         * background step visible to onPostExecute.
         */
        String regId;
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mainActivity);
            dialog.setMessage(mainActivity.getString(R.string.pb_connecting));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // If the fetch throws, the stack trace is printed and regId stays null, which
                // onPostExecute turns into the placeholder value.
                regId = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result parameter is unused; the token travels through the regId field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing())
                dialog.dismiss();
            // After this step SPCRegID holds either the real token or the no_reg_id string, so it
            // never stays unset once the task finishes.
            if ((regId != null) && !regId.isEmpty()) {
                spSettingsEdit.putString(mainActivity.getString(R.string.SPCRegID), regId);
                spSettingsEdit.apply();
            } else {
                spSettingsEdit.putString(mainActivity.getString(R.string.SPCRegID), mainActivity.getString(R.string.no_reg_id));
                spSettingsEdit.apply();
            }
        }
    } // End of registerGCM extends AsyncTask<Void, Void, String>

}
