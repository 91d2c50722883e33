/*
 * Displays a web page whose URL comes from the EXTRA_LINK extra, under a toolbar showing the
 * optional title extra. The toolbar back image and the hardware back key both leave through
 * closeActivity, which finishes with a slide-out animation.
 */
package com.dalnonix.champions;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityDialogs;

public class ActivityAppWebpage extends AppCompatActivity  {

    WebView webView;
    String link;

    private void setupToolbar(String title) {
        try {
            ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

            tvTitle.setText(title);
            imgBack.setOnClickListener(v -> onBackClicked(v));
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    public void closeActivity() {
        finish();
        // The exit animation applies right after finish, with no enter animation for the screen
        // underneath.
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_webpage);
        link = getIntent().getStringExtra("EXTRA_LINK");
        String title = getIntent().hasExtra("title") ? getIntent().getExtras().getString("title") : "";
        webView = findViewById(R.id.webview);
        // Pages titled Services, in any case, render at full text size. All others are scaled to
        // 75 percent.
        webView.getSettings().setTextZoom(title.equalsIgnoreCase("Services")? 100 : 75);
        setupToolbar(title);
        // Setting a WebViewClient keeps link navigation inside this WebView. The empty
        // onReceivedError override adds no error handling of its own.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(link);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
