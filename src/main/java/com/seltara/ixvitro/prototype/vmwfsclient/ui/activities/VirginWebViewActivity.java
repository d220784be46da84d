/*
 * Generic web page screen driven by two extras: an optional title that replaces the activity
 * label, and an optional URL to load. termsIntent fills both from string resources, so callers
 * need not know the extra keys.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.virginmedia.simplewifi.R;

/**
 * Shows one web page (extra "url") under the toolbar, titled by the extra "title".
 */
public class VirginWebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    /**
     * The terms and conditions page (setting terms_url).
     */
    public static Intent termsIntent(Context context) {
        Intent intent = new Intent(context, VirginWebViewActivity.class);
        intent.putExtra(EXTRA_URL, context.getString(R.string.terms_url));
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.title_activity_terms));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virgin_web_view);
        setupToolbar();

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without the extra, the screen keeps the label it was declared with.
        if (title != null) {
            setTitle(title);
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        EventLogger.logScreenView(this, "Web View Screen");

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this screen.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            // With no URL extra nothing is loaded and the WebView stays blank.
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled the same way as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
