/*
 * The app's start: shows the shop in a WebView, registers the notification poll and asks for the
 * notification permission. A tapped notification opens its "target_url" here. Every page that
 * finishes loading is offered to saveGuestOrderUrl, and the shop's cookie is cached for the poller.
 */
package id.web.hasnata.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LauncherActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                NotificationHelper.saveGuestOrderUrl(LauncherActivity.this, url);
                NotificationHelper.saveSessionCookie(LauncherActivity.this,
                        CookieManager.getInstance().getCookie(NotificationHelper.BASE_URL));
            }
        });
        setContentView(webView);
        String target = getIntent().getStringExtra("target_url");
        webView.loadUrl(target != null ? target : NotificationHelper.BASE_URL + "/");

        NotificationJobService.schedule(this);
        if (!NotificationHelper.hasNotificationPermission(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifikasi yang diketuk saat activity sudah tampil (SINGLE_TOP)
        String target = intent.getStringExtra("target_url");
        if (target != null) webView.loadUrl(target);
    }
}
