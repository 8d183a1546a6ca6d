/*
 * Robolectric tests for the launcher, guest-order capture on page loads, the polling job and the
 * notifications it posts. Before each test a JDK HttpServer answers /api/notifications on
 * BASE_URL's port with the current values of status and answer. It also records every request, so
 * a test can set those fields, call runJob and then check both what the job sent and what it
 * stored or posted.
 */
package id.web.hasnata.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String BASE = NotificationHelper.BASE_URL;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the raw query, a space and the Cookie header, e.g. "since=7&orders=...
     * sid=cached"; a request without a Cookie header adds the text "null".
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer shop;
    /**
     * status and answer are read on every request, so a test may change them between runJob calls.
     */
    private int status = 200;
    private String answer = "{}";

    /** The shop's endpoint on the loopback address that BASE_URL names; records query and Cookie. */
    @Before
    public void startShop() throws Exception {
        // URI.getPort returns -1 when BASE_URL has no explicit port, so the binding depends on
        // BASE_URL carrying one.
        shop = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BASE).getPort()), 0);
        shop.createContext("/api/notifications", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shop.start();
    }

    @After
    public void stopShop() {
        shop.stop(0);
    }

    /**
     * setContentView(webView) makes the WebView the first child of the content frame; the method
     * is static and package-visible because AppStart uses it too.
     */
    static WebView webView(LauncherActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(NotificationHelper.PREFS, Context.MODE_PRIVATE);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Runs the job as JobScheduler would and tells whether it reported jobFinished. */
    static boolean runJob() throws InterruptedException {
        // onStartJob gets null parameters and must return true, meaning the work goes on off the
        // calling thread. The loop then polls every 50 ms, 300 times (about 15 seconds), and
        // returns false on timeout instead of failing.
        NotificationJobService job = Robolectric.setupService(NotificationJobService.class);
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        return shadowOf(job).getIsJobFinished();
    }

    @Test
    public void launchShowsShopSchedulesPollOnceAndAsksPermission() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);

        assertEquals(BASE + "/", shadowOf(webView(activity)).getLastLoadedUrl());
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(202611);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A second launch must leave the very same JobInfo pending, and only one job, so
        // scheduling does not replace a job with id 202611 that already exists.
        Robolectric.setupActivity(LauncherActivity.class);
        assertSame(job, scheduler.getPendingJob(202611));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void pageLoadsKeepGuestOrderTokensAndSessionCookie() {
        WebView web = webView(Robolectric.setupActivity(LauncherActivity.class));
        WebViewClient client = shadowOf(web).getWebViewClient();
        CookieManager.getInstance().setCookie(BASE, "sid=abc");

        // Worked example: code "ab12-x" becomes upper case and the phone "+62 812-3456-7890" is
        // kept as its last six digits, giving "AB12-X:567890".
        client.onPageFinished(web, "https://tokoku.example/pesanan/ab12-x?phone=%2B62%20812-3456-7890");
        assertEquals("AB12-X:567890", prefs().getString(NotificationHelper.KEY_GUEST_ORDERS, ""));
        assertEquals("sid=abc", prefs().getString(NotificationHelper.KEY_SESSION_COOKIE, null));

        // Revisiting AB12-X with a new phone replaces its entry rather than adding one. The host
        // and the "pesanan" path match regardless of case, and the newest token comes first.
        client.onPageFinished(web, "https://tokoku.example/pesanan/AB12-X?phone=0811-999000");
        client.onPageFinished(web, "https://TOKOKU.example/Pesanan/cd34?phone=081234111111");
        assertEquals("CD34:111111,AB12-X:999000", prefs().getString(NotificationHelper.KEY_GUEST_ORDERS, ""));

        // These URLs are rejected in turn: another host, another path, an extra path segment, an
        // underscore in the code, a phone with fewer than six digits, and no phone at all.
        for (String ignored : new String[] {
                "https://evil.example/pesanan/ZZ99?phone=081234567890",
                "https://tokoku.example/order/ZZ99?phone=081234567890",
                "https://tokoku.example/pesanan/ZZ99/x?phone=081234567890",
                "https://tokoku.example/pesanan/ZZ_9?phone=081234567890",
                "https://tokoku.example/pesanan/ZZ99?phone=12345",
                "https://tokoku.example/pesanan/ZZ99"}) {
            client.onPageFinished(web, ignored);
        }
        assertEquals("CD34:111111,AB12-X:999000", prefs().getString(NotificationHelper.KEY_GUEST_ORDERS, ""));

        // 25 more tokens pass the cap of 20. Newest first, C124 leads and C105 ends the list, so
        // C100 to C104 and both earlier tokens are dropped.
        for (int i = 100; i < 125; i++) {
            client.onPageFinished(web, "https://tokoku.example/pesanan/C" + i + "?phone=081234123456");
        }
        String[] tokens = prefs().getString(NotificationHelper.KEY_GUEST_ORDERS, "").split(",");
        assertEquals(20, tokens.length);
        assertEquals("C124:123456", tokens[0]);
        assertEquals("C105:123456", tokens[19]);
    }

    @Test
    public void jobSendsTokensCookieAndLastId() throws Exception {
        prefs().edit().putString(NotificationHelper.KEY_GUEST_ORDERS, "AB12-X:567890,CD34:111111").commit();
        // The first poll sends since=-1, as nothing is stored yet, and the cookie the WebView
        // holds.
        CookieManager.getInstance().setCookie(BASE, "sid=web");
        answer = "{\"latestId\":7,\"items\":[]}";
        assertTrue(runJob());

        // With no WebView cookie the job falls back to the cached one. It sends since=7, the
        // latestId from the previous answer, and ':' and ',' in orders are URL-encoded as %3A and
        // %2C.
        CookieManager.getInstance().removeAllCookies(null);
        NotificationHelper.saveSessionCookie(app, "sid=cached");
        assertTrue(runJob());

        assertEquals(Arrays.asList(
                "since=-1&orders=AB12-X%3A567890%2CCD34%3A111111 sid=web",
                "since=7&orders=AB12-X%3A567890%2CCD34%3A111111 sid=cached"), requests);
    }

    @Test
    public void postedNotificationsPickChannelAndOpenTargetOnTap() throws Exception {
        ActivityController<LauncherActivity> running = Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 4294967301 is 2^32 + 5, and the notification is looked up as id 5, so only the low 32
        // bits of the id are used. Target "admin" and a URL under /admin both pick the admin
        // channel, and an order token as target picks the orders channel.
        answer = "{\"latestId\":8,\"items\":["
                + "{\"id\":4294967301,\"target\":\"all\",\"title\":\"Flash Sale\",\"body\":\"Diskon 50%\",\"url\":\"/promo\"},"
                + "{\"id\":6,\"target\":\"admin\",\"url\":\"https://evil.example/x\"},"
                + "{\"id\":7,\"target\":\"all\",\"url\":\"/admin/orders\"},"
                + "{\"id\":8,\"target\":\"AB12-X:567890\",\"url\":\"/pesanan/AB12-X\"}]}";
        assertTrue(runJob());

        Notification promo = shadowOf(notifications()).getNotification(5);
        assertEquals(NotificationHelper.CHANNEL_PROMO, promo.getChannelId());
        assertEquals("Flash Sale", promo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Diskon 50%", promo.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("id.web.hasnata.app:mipmap/ic_launcher",
                app.getResources().getResourceName(promo.getSmallIcon().getResId()));
        assertEquals(NotificationHelper.CHANNEL_ADMIN, shadowOf(notifications()).getNotification(6).getChannelId());
        assertEquals(NotificationHelper.CHANNEL_ADMIN, shadowOf(notifications()).getNotification(7).getChannelId());
        assertEquals(NotificationHelper.CHANNEL_ORDERS, shadowOf(notifications()).getNotification(8).getChannelId());

        Intent tap = shadowOf(promo.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        // A relative url is prefixed with BASE, while a URL on another host opens BASE + "/"
        // instead.
        assertEquals(BASE + "/promo", tap.getStringExtra("target_url"));
        assertEquals(BASE + "/", shadowOf(shadowOf(notifications()).getNotification(6).contentIntent)
                .getSavedIntent().getStringExtra("target_url"));

        // Delivers the tap to the activity already running, through onNewIntent.
        running.newIntent(tap);
        assertEquals(BASE + "/promo", shadowOf(webView(running.get())).getLastLoadedUrl());
    }

    @Test
    public void failedPollsPostNothing() throws Exception {
        answer = "{\"latestId\":3,\"items\":[{\"id\":3,\"title\":\"Pesanan dikirim\"}]}";
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With an HTTP 500 reply the stored last id keeps its default of -1 and nothing is posted.
        status = 500;
        assertTrue(runJob());
        assertEquals(-1, prefs().getLong(NotificationHelper.KEY_LAST_ID, -1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // With the permission denied, the last id still advances to 3, but no notification is
        // posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        status = 200;
        assertTrue(runJob());
        assertEquals(3, prefs().getLong(NotificationHelper.KEY_LAST_ID, -1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Without an active network the job finishes without any request, so the count stays at
        // the two earlier polls.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(runJob());
        assertEquals(2, requests.size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the shop unreachable, the job must still report jobFinished.
        shop.stop(0);
        assertTrue(runJob());
    }
}
