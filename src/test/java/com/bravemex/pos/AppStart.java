package com.bravemex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signin.SignInStandIn;

/**
 * Starts the app here: its launcher activity under Robolectric, the Android host on this machine,
 * with the sign-in stand-in (stubs/) up and holding the account owner@shop.example / secret.
 * It prints the screen; with -Demail and -Dpassword it logs in first. The README's start command
 * runs it; the test suite leaves it out, as its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SignInStandIn standIn = new SignInStandIn();
        // An empty redirect makes the app build the home URL from the slug "shop1".
        standIn.addAccount("owner@shop.example", "secret", "shop1", "");
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            if (System.getProperty("email") != null) {
                activity.findViewById(R.id.btn_show_login).performClick();
                ((EditText) activity.findViewById(R.id.input_email)).setText(System.getProperty("email"));
                ((EditText) activity.findViewById(R.id.input_password)).setText(System.getProperty("password", ""));
                View button = activity.findViewById(R.id.btn_do_login);
                button.performClick();
                // The login button stays disabled until the reply reaches the main thread, so this
                // waits up to 400 × 50 ms = 20 s.
                for (int i = 0; i < 400 && !button.isEnabled(); i++) {
                    Thread.sleep(50);
                    // Runs the reply that the background thread posted to the main looper.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Robolectric only records the started activity, so MainActivity is built here
                // from the recorded intent.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // A failed login starts nothing, and the welcome screen with its error is printed
                // instead.
                if (next != null) {
                    activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                }
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.findViewById(android.R.id.content), "");
        } finally {
            // Frees port 443 even when the run throws.
            standIn.stop();
        }
    }

    /** Prints the shown views, with their ids and texts, and the page that a WebView loaded. */
    private static void print(View view, String indent) {
        // A hidden view's children are skipped with it.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\"");
        }
        // A Robolectric WebView draws nothing, so the URL it last loaded is printed.
        if (view instanceof WebView) line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
