/*
 * Checks WelcomeActivity's start-up paths under Robolectric: the welcome screen with the login
 * form hidden, the show-login toggle and where it puts focus, prefilling a saved email, the
 * register button that opens MainActivity on the register page, and the skip straight to
 * MainActivity when a shop slug is saved. Preferences are written through the application's
 * "bravemex_prefs" before the activity is built, since the activity reads them when it is created.
 */
package com.bravemex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static final String REGISTER_URL = "https://www.shopvendor.example/register";

    /**
     * The same preferences file LoginTest reads; writing it here sets up what the next activity
     * built in this test will find.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("bravemex_prefs", Context.MODE_PRIVATE);

    private static WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @Test
    public void startShowsWelcomeScreenUnderAppTheme() {
        WelcomeActivity activity = start();
        // Only the app theme, handed over from the splash theme, has an action bar.
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_show_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_register).getVisibility());
        // The login form stays hidden until the show-login button is clicked.
        assertEquals(View.GONE, activity.findViewById(R.id.login_form_container).getVisibility());
    }

    @Test
    public void showLoginTogglesFormWithFocusOnEmptyEmail() {
        WelcomeActivity activity = start();
        View form = activity.findViewById(R.id.login_form_container);
        activity.findViewById(R.id.btn_show_login).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        // With no saved email the focus goes to the email field.
        assertTrue(activity.findViewById(R.id.input_email).isFocused());
        // A second click hides the form again, so the button toggles rather than only shows.
        activity.findViewById(R.id.btn_show_login).performClick();
        assertEquals(View.GONE, form.getVisibility());
    }

    @Test
    public void savedEmailIsFilledAndFocusGoesToPassword() {
        // commit writes synchronously, so the value is stored before the activity is created
        // below.
        prefs.edit().putString("saved_email", "owner@shop.example").commit();
        WelcomeActivity activity = start();
        EditText email = activity.findViewById(R.id.input_email);
        assertEquals("owner@shop.example", email.getText().toString());
        activity.findViewById(R.id.btn_show_login).performClick();
        assertTrue(activity.findViewById(R.id.input_password).isFocused());
    }

    @Test
    public void registerOpensRegisterPageInMainActivity() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(REGISTER_URL, intent.getStringExtra("url"));

        // Building MainActivity from the same intent checks the other side: its WebView loads the
        // extra's URL, with JavaScript enabled and a WebViewClient set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        assertEquals(REGISTER_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void savedSlugSkipsToSavedOrBuiltHomeUrl() {
        prefs.edit().putString("shop_slug", "shop1").putString("home_url", "https://www.shopvendor.example/shop1/home").commit();
        // A saved non-empty home_url wins over any URL built from the slug.
        assertEquals("https://www.shopvendor.example/shop1/home", skippedTo());
        // An empty home_url counts as missing, so the URL is built from the slug and is_mobile;
        // shop_slug stays "shop1" from the first edit.
        prefs.edit().putString("home_url", "").putBoolean("is_mobile", true).commit();
        assertEquals(MainActivity.mobileUrlFor("shop1"), skippedTo());
        prefs.edit().putBoolean("is_mobile", false).commit();
        assertEquals(MainActivity.posUrlFor("shop1"), skippedTo());
    }

    /** The URL of MainActivity that a launch with a saved session goes to, without the welcome screen. */
    private static String skippedTo() {
        // On a device, finish() in onCreate ends the activity before onStart, so only create runs.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        // Finishing in onCreate keeps the welcome screen from showing.
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }
}
