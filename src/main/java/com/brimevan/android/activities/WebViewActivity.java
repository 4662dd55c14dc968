/*
 * Shows the page named by the intent's URI in a JavaScript-enabled WebView, with a title from the
 * intent above it. Links load inside the same view, except mailto links, which are turned into a
 * text send intent. While resumed, the activity listens on the shared bus and shows a notification
 * dialog for each enabled UploadState event.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimevan.android.R;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.views.ABView;
import com.squareup.otto.Subscribe;

public class WebViewActivity extends FragmentActivity {

    private ABView actionBar = null;
    private WebView webView = null;

    /**
     * Must run after setContentView, because it looks up the action bar and the web view in that
     * layout.
     */
    public void initWebView() {
        actionBar = (ABView) findViewById(R.id.ab_view);
        actionBar.setTitle(getIntent().getStringExtra(IntentConstants.extraTitle));
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    startActivity(i);
                    view.reload();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webView.loadUrl(getIntent().getStringExtra(IntentConstants.extraUri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        initWebView();
    }

    @Subscribe
    public void onNewMessages(UploadState uploadState) {
        if(uploadState.isEnabled()) {
            UiUtils.showNotificationDialog(this, uploadState.priority, uploadState.title,
                    uploadState.defaultId, uploadState.timestamp, getSupportFragmentManager());
        }        
    }

    @Override
    protected void onPause() {
        // Unregistering here and registering in onResume keeps bus events from reaching the
        // activity while it is not in the foreground.
        BusHolder.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusHolder.getBus().register(this);
    }
}
