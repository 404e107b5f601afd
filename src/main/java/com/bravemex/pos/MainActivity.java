package com.bravemex.pos;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * MainActivity — shows the shop's web POS at the Intent extra "url" in a WebView.
 *
 * The WebView shares the CookieManager into which WelcomeActivity copies the login cookies.
 */
public class MainActivity extends AppCompatActivity {

    /** Host of the shop's web pages, the same as the register page's. */
    private static final String SITE_URL = "https://www.shopvendor.example/";

    /** POS home page of a shop, for tablets. */
    public static String posUrlFor(String slug) {
        return SITE_URL + slug + "/pos";
    }

    /** Mobile home page of a shop. */
    public static String mobileUrlFor(String slug) {
        return SITE_URL + slug + "/mobile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.web_view);
        // The shop's POS is a web application.
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps links inside the app instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // The caller chooses the page: the register page, or a shop's POS, mobile or redirect
        // home.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
