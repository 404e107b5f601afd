/*
 * Runs WelcomeActivity's login form against a SignInStandIn that is started with two accounts
 * before each test and stopped after it. A test fills the email and password, submits, waits for
 * the form to come back, then checks the "bravemex_prefs" preferences, the shown error, the next
 * started activity's "url" extra and the CookieManager.
 */
package com.bravemex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import signin.SignInStandIn;

/** The login against the sign-in stand-in (stubs/), which the hosts file puts at LOGIN_ENDPOINT. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Redirect for shop2's account; a non-empty redirect is expected to become the home URL in
     * place of one built from the slug.
     */
    private static final String REDIRECT = "https://www.shopvendor.example/shop2/home";

    private SignInStandIn standIn;
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity activity;

    @Before
    public void startStandIn() throws Exception {
        standIn = new SignInStandIn();
        standIn.addAccount("owner@shop.example", "secret", "shop1", "");
        standIn.addAccount("chain@shop.example", " pass word ", "shop2", REDIRECT);
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private void fill(String email, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
    }

    private void logIn() throws InterruptedException {
        activity.findViewById(R.id.btn_do_login).performClick();
        awaitReply();
    }

    /** Waits until the reply has reached the main thread, which enables the form again. */
    private void awaitReply() throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds; if the button is still enabled, the loop
        // ends at once without idling.
        for (int i = 0; i < 400 && !activity.findViewById(R.id.btn_do_login).isEnabled(); i++) {
            Thread.sleep(50);
            // Runs the callbacks posted to the main thread, where the reply is handled; without it
            // the button would stay disabled until the loop runs out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("bravemex_prefs", Context.MODE_PRIVATE);
    }

    private String error() {
        TextView error = activity.findViewById(R.id.error_text);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void goodLoginOnPhoneSavesSessionAndOpensMobileHomeWithCookie() throws Exception {
        fill(" owner@shop.example ", "secret");
        logIn();
        String home = MainActivity.mobileUrlFor("shop1");
        assertEquals("shop1", prefs().getString("shop_slug", null));
        assertEquals("owner@shop.example", prefs().getString("saved_email", null));
        assertTrue(prefs().getBoolean("is_mobile", false));
        assertEquals(home, prefs().getString("home_url", null));
        assertEquals(home, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        assertTrue(activity.isFinishing());
        assertTrue(CookieManager.getInstance().getCookie("https://www.shopvendor.example").startsWith("session="));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void goodLoginOnTabletOpensAccountRedirect() throws Exception {
        fill("chain@shop.example", " pass word ");
        logIn();
        assertFalse(prefs().getBoolean("is_mobile", true));
        assertEquals(REDIRECT, prefs().getString("home_url", null));
        assertEquals(REDIRECT, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void emptyEmailOrPasswordShowsErrorAndSendsNothing() throws Exception {
        logIn();
        assertEquals("กรุณากรอกอีเมล", error());
        fill("owner@shop.example", "");
        logIn();
        assertEquals("กรุณากรอกรหัสผ่าน", error());
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordByEditorActionShowsServerMessageAndEnablesForm() throws Exception {
        fill("owner@shop.example", "wrong");
        EditText password = activity.findViewById(R.id.input_password);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitReply();
        assertEquals("อีเมลหรือรหัสผ่านไม่ถูกต้อง", error());
        assertTrue(password.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_do_login).isEnabled());
        assertNull(prefs().getString("shop_slug", null));
    }

    @Test
    public void leavingDuringLoginSavesNothingAndOpensNothing() throws Exception {
        fill("owner@shop.example", "secret");
        // Clicked without idling, so the reply cannot reach the main thread before the activity is
        // destroyed.
        activity.findViewById(R.id.btn_do_login).performClick();
        activity.finish();
        controller.pause().stop().destroy();
        Field executor = WelcomeActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // awaitTermination returns true only once the executor was shut down and its task ended,
        // so finishing and destroying the activity must have shut it down within 20 seconds.
        assertTrue(((ExecutorService) executor.get(activity)).awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString("shop_slug", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        standIn.stop();
        fill("owner@shop.example", "secret");
        logIn();
        assertTrue(error().startsWith("เกิดข้อผิดพลาด"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
