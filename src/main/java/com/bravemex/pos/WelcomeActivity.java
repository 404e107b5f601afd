/*
 * Gates entry to the POS web app: when a shop slug is saved, launch and resume go straight to
 * MainActivity with the stored or rebuilt home URL; otherwise a welcome screen with login and
 * register buttons appears. A login posts the email and password as JSON on a single background
 * thread. It copies any session cookies into the WebView cookie store and hands the parsed result
 * back to the main thread through a Handler. On success the slug, email, mode flag and target URL
 * are written to SharedPreferences, which is what lets the next launch skip this screen.
 */
package com.bravemex.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * WelcomeActivity — entry screen with login and register actions.
 *
 * Persistence:
 *  - After successful login, saves shop_slug, saved_email, is_mobile and home_url to SharedPreferences.
 *  - While a shop_slug is saved, the stored home URL is opened directly in MainActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    /** API endpoint for app authentication. */
    public static final String LOGIN_ENDPOINT = "https://www.shopvendor.example/app_login.php";

    // ── SharedPreferences keys ────────────────────────────────────────────────
    private static final String PREFS_NAME  = "bravemex_prefs";
    /**
     * These four keys are read in onCreate and onResume and written together in onLoginSuccess; a
     * non-empty value under the slug key alone decides whether the welcome screen is bypassed.
     */
    private static final String KEY_SHOP_SLUG  = "shop_slug";
    private static final String KEY_EMAIL      = "saved_email";
    private static final String KEY_IS_MOBILE  = "is_mobile";
    private static final String KEY_HOME_URL   = "home_url";

    // ── State ─────────────────────────────────────────────────────────────────
    private SharedPreferences prefs;

    // ── Views ─────────────────────────────────────────────────────────────────
    private Button btnDoLogin;

    /**
     * Hidden or shown only by toggleLoginForm; loginFormShown mirrors its visibility, so changing
     * visibility anywhere else would leave the flag out of step.
     */
    private LinearLayout loginFormContainer;
    private EditText emailInput;
    private EditText passwordInput;
    private ProgressBar loginProgress;
    private TextView errorText;

    // ── Executor for background HTTP ──────────────────────────────────────────
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so results from the executor thread can touch views; doLoginRequest
     * must not call view methods directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts false, so the first tap on the show-login button makes the container visible whatever
     * the layout sets.
     */
    private boolean loginFormShown = false;
    /**
     * Guards against double submission from both the button and the editor action; only
     * setLoadingState changes it.
     */
    private boolean isLoggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ── Splash screen — must be called BEFORE super.onCreate() ─────────
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // ── Auto-skip if we already have a saved session ──────────────────
        String savedSlug = prefs.getString(KEY_SHOP_SLUG, null);
        // An empty string counts as no session, so saving an empty slug is enough to bring back
        // the login screen.
        if (savedSlug != null && !savedSlug.isEmpty()) {
            // Use stored URL if available, otherwise build it from the slug
            String storedUrl = prefs.getString(KEY_HOME_URL, null);
            // When no home URL was saved, the mobile flag picks the builder: a slug saved with
            // is_mobile true gives mobileUrlFor(slug), and a missing flag defaults to false,
            // giving posUrlFor(slug).
            if (storedUrl == null || storedUrl.isEmpty()) {
                boolean isMobile = prefs.getBoolean(KEY_IS_MOBILE, false);
                storedUrl = isMobile
                        ? MainActivity.mobileUrlFor(savedSlug)
                        : MainActivity.posUrlFor(savedSlug);
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", storedUrl);
            startActivity(intent);
            // finish keeps this screen out of the back stack, and the return skips the layout
            // setup, so every view field stays null on this path.
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);

        Button btnShowLogin = findViewById(R.id.btn_show_login);
        Button btnRegister  = findViewById(R.id.btn_register);
        btnDoLogin = findViewById(R.id.btn_do_login);

        loginFormContainer = findViewById(R.id.login_form_container);
        emailInput    = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        loginProgress = findViewById(R.id.login_progress);
        errorText     = findViewById(R.id.error_text);

        // Pre-fill email if previously saved
        String savedEmail = prefs.getString(KEY_EMAIL, "");
        // The email is stored only by onLoginSuccess, so this is the last address that logged in.
        if (!savedEmail.isEmpty()) {
            emailInput.setText(savedEmail);
        }

        // ── Button listeners ────────────────────────────────────────────────
        btnShowLogin.setOnClickListener(v -> toggleLoginForm());
        // Unlike a successful login, this path does not finish the activity, so going back from
        // the register page returns here.
        btnRegister.setOnClickListener(v -> {
            // Open register page in-app via MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", "https://www.shopvendor.example/register");
            startActivity(intent);
        });
        btnDoLogin.setOnClickListener(v -> attemptLogin());

        // Any editor action on the password field submits the login form
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            // The action id is ignored, so any editor action on the password field tries to log
            // in; repeats while a request runs are dropped by the guard in attemptLogin.
            attemptLogin();
            // Returning true marks the action as handled.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-check for a saved session
        String savedSlug = prefs.getString(KEY_SHOP_SLUG, null);
        // Repeats the onCreate check each time the screen comes back to the foreground, so a slug
        // written while it was paused still routes to MainActivity, with the same fallback for a
        // missing URL.
        if (savedSlug != null && !savedSlug.isEmpty()) {
            String storedUrl = prefs.getString(KEY_HOME_URL, null);
            if (storedUrl == null || storedUrl.isEmpty()) {
                boolean isMobile = prefs.getBoolean(KEY_IS_MOBILE, false);
                storedUrl = isMobile
                        ? MainActivity.mobileUrlFor(savedSlug)
                        : MainActivity.posUrlFor(savedSlug);
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", storedUrl);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a running request finish without accepting new ones; its posted callback
        // then returns at once when the user has left this screen.
        executor.shutdown();
    }

    // ── Toggle login form visibility ──────────────────────────────────────────
    private void toggleLoginForm() {
        if (loginFormShown) {
            loginFormContainer.setVisibility(View.GONE);
            loginFormShown = false;
        } else {
            loginFormContainer.setVisibility(View.VISIBLE);
            // Focus email if empty, otherwise password
            if (emailInput.getText().toString().isEmpty()) {
                emailInput.requestFocus();
            } else {
                passwordInput.requestFocus();
            }
            loginFormShown = true;
        }
    }

    // ── Form validation & login request ──────────────────────────────────────
    private void attemptLogin() {
        // Returns silently while a request is pending; the flag is reset through
        // setLoadingState(false) on both the success and the failure path.
        if (isLoggingIn) return;

        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String email    = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        // Validate
        if (email.isEmpty()) {
            // Validation stops at the first empty field and moves focus to it; the email's format
            // is not checked.
            showError("กรุณากรอกอีเมล");
            emailInput.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            showError("กรุณากรอกรหัสผ่าน");
            passwordInput.requestFocus();
            return;
        }

        hideKeyboard();
        // The loading state is set before the task is queued, so the guard and the disabled inputs
        // are in force before any background work starts.
        setLoadingState(true);
        clearError();

        // The email and password passed here are fixed strings, so edits made after this point do
        // not reach the request; the single-thread executor runs requests one at a time.
        executor.execute(() -> doLoginRequest(email, password));
    }

    // ── HTTP login request (runs on background thread) ────────────────────────
    private void doLoginRequest(String email, String password) {
        // Declared outside the try so finally can disconnect it on every path, including
        // exceptions thrown before a response arrives.
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);

            URL url = new URL(LOGIN_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // A 600dp or wider smallest width counts as a tablet, e.g. 411dp sends mobile and
            // 800dp sends tablet; the same choice sets the User-Agent suffix.
            boolean isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
            conn.setRequestProperty("X-App-Mode", isTablet ? "tablet" : "mobile");
            conn.setRequestProperty("User-Agent",
                    "BravemexPOSApp/1.0 Android " + (isTablet ? "Tablet" : "Mobile"));
            // Enables a request body; both timeouts are 15 seconds, and hitting either raises
            // SocketTimeoutException, caught below with its own message.
            conn.setDoOutput(true);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);

            // Closing the stream completes the request body before getResponseCode waits for the
            // server's reply.
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }

            int responseCode = conn.getResponseCode();

            // Read response body
            InputStream is = (responseCode >= 200 && responseCode < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();

            // Status codes outside 200–299, e.g. 401, read the error stream, so a JSON error
            // message from the server still reaches the user; lines are joined without separators,
            // and a null stream leaves the body empty, which makes the JSON parse throw into the
            // generic catch.
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }

            // ── Cookie sync ───────────────────────────────────────────────────────
            // Copy the Set-Cookie headers of the login response into the WebView
            // CookieManager so MainActivity starts with the session cookies.
            java.util.Map<String, java.util.List<String>> headers = conn.getHeaderFields();
            if (headers != null) {
                java.util.List<String> cookieHeaders = headers.get("Set-Cookie");
                if (cookieHeaders == null) cookieHeaders = headers.get("set-cookie"); // case variant
                if (cookieHeaders != null) {
                    android.webkit.CookieManager cm =
                            android.webkit.CookieManager.getInstance();
                    cm.setAcceptCookie(true);
                    for (String cookie : cookieHeaders) {
                        // Each cookie is stored for both the www host and the bare host, so
                        // requests to either origin carry it.
                        cm.setCookie("https://www.shopvendor.example", cookie);
                        cm.setCookie("https://shopvendor.example",     cookie);
                    }
                    cm.flush();  // synchronous write to the cookie store on disk
                }
            }

            // ── JSON + redirect handling ──────────────────────────────────────────
            JSONObject json = new JSONObject(sb.toString());
            // A response without a success field counts as a failed login.
            boolean success = json.optBoolean("success", false);

            if (success) {
                String slug      = json.optString("slug", "");
                String redirect  = json.optString("redirect", "");
                boolean isMobile = json.optBoolean("is_mobile", false);

                // Posting returns control to the main thread; if the server omits slug, the empty
                // string is saved as is, so the next launch shows this screen again.
                mainHandler.post(() -> onLoginSuccess(email, slug, redirect, isMobile));
            } else {
                // The server's message is shown as sent when present, otherwise a fixed default.
                String msg = json.optString("message", "เข้าสู่ระบบไม่สำเร็จ");
                mainHandler.post(() -> onLoginFailure(msg));
            }

        } catch (java.net.UnknownHostException e) {
            // The specific network exceptions are caught before Exception so each gets its own
            // message; any other error, such as unparsable JSON, shows its exception message after
            // a fixed prefix.
            mainHandler.post(() -> onLoginFailure("ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้ กรุณาตรวจสอบอินเทอร์เน็ต"));
        } catch (java.net.SocketTimeoutException e) {
            mainHandler.post(() -> onLoginFailure("เซิร์ฟเวอร์ตอบช้าเกินไป กรุณาลองใหม่"));
        } catch (Exception e) {
            mainHandler.post(() -> onLoginFailure("เกิดข้อผิดพลาด: " + e.getMessage()));
        } finally {
            // Runs whether the request succeeded or threw, releasing the connection.
            if (conn != null) conn.disconnect();
        }
    }

    // ── Login success → save & redirect ──────────────────────────────────────
    private void onLoginSuccess(String email, String slug, String redirect, boolean isMobile) {
        if (isFinishing()) return;  // the user left while the request ran
        // Clears isLoggingIn and re-enables the form before navigating away.
        setLoadingState(false);

        // Prefer the redirect URL from the server; build one only if it is empty
        String targetUrl;
        // Example: an empty redirect with is_mobile false and slug shop1 gives posUrlFor("shop1");
        // a non-empty redirect is used unchanged, with no check on its host.
        if (redirect != null && !redirect.isEmpty()) {
            targetUrl = redirect;
        } else {
            // Fallback: build the URL from the slug with the mobile or POS helper
            targetUrl = isMobile
                    ? MainActivity.mobileUrlFor(slug)
                    : MainActivity.posUrlFor(slug);
        }

        // Persist: slug (for next-launch auto-login) + email + the home URL
        prefs.edit()
                .putString(KEY_SHOP_SLUG, slug)
                .putString(KEY_EMAIL, email)
                .putBoolean(KEY_IS_MOBILE, isMobile)
                .putString(KEY_HOME_URL, targetUrl)
                .apply();

        // apply updates the in-memory preferences at once and writes to disk later, so the saved
        // values are readable as soon as MainActivity starts.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", targetUrl);
        startActivity(intent);
        // Finishing keeps the welcome screen out of the back stack after a successful login.
        finish();
    }

    private void onLoginFailure(String message) {
        // Skips all view updates once the activity is finishing.
        if (isFinishing()) return;
        setLoadingState(false);
        showError(message);
    }

    // ── UI helpers ────────────────────────────────────────────────────────────
    private void setLoadingState(boolean loading) {
        // The only place isLoggingIn changes; the inputs are disabled along with the button so the
        // fields cannot be edited mid-request.
        isLoggingIn = loading;
        btnDoLogin.setEnabled(!loading);
        btnDoLogin.setText(loading ? "กำลังเข้าสู่ระบบ..." : "เข้าสู่ระบบ →");
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        emailInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    /**
     * getCurrentFocus returns null when no view has focus, and the keyboard is then left as it is.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
