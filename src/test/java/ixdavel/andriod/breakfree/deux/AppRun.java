package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's run command: the host (Robolectric) starts the launcher activity as a user's tap would,
 * follows each activity the app starts, carries out the steps given in -Dapp.steps
 * ("click:viewId", "type:viewId=text", "back", separated by ';'), prints the texts on the screen
 * after each step (and the latest toast, if one was shown) and saves a screenshot of the last
 * screen to -Dapp.screenshot. The host has Play services, as a phone has (only GoogleApiAvailability
 * is instrumented: the whole gms.common package breaks its Logger, used by Google sign-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppRun {
    private Activity current;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        current = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        print("launch");
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("back")) {
                current.onBackPressed();
            } else if (parts[0].equals("type")) {
                String[] idText = parts[1].split("=", 2);
                ((EditText) view(idText[0])).setText(idText[1]);
            } else if (parts[0].equals("click")) {
                view(parts[1]).performClick();
            }
            settle();
            print(step.trim());
        }
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.screenshot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View v = current.findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + idName + " on " + current.getLocalClassName());
        return v;
    }

    /** Lets the app's posted work and background tasks finish, then moves to what it started. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Intent next;
        while ((next = shadowOf(current.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                continue;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + current.getLocalClassName());
        printTexts(current.getWindow().getDecorView());
        // A toast shown since the last step, as the user sees it over the screen.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
