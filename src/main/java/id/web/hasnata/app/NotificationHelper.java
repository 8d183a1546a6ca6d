/*
 * Polls a server endpoint for new notification items and posts each one as a system notification.
 * It stores the highest id the server reports in shared preferences, so each poll asks only for
 * newer items. Guest order links opened in the app are reduced to "CODE:last six phone digits"
 * tokens and kept in the same preferences. checkAndNotify sends those tokens together with a
 * session cookie, taken from the WebView cookie store or, failing that, from the copy cached by
 * saveSessionCookie. Channels are created on every poll before posting, and tapping a notification
 * reopens LauncherActivity with the target page in an extra.
 */
package id.web.hasnata.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polling notifikasi dari server dan menampilkannya sebagai notifikasi sistem.
 */
public final class NotificationHelper {

    /**
     * One private preferences file holds every key below and is shared by the save methods and the
     * poller.
     */
    public static final String PREFS = "hasnata_app_prefs";
    /**
     * Holds the latestId returned by the server; the poller reads -1 when nothing has been stored
     * yet.
     */
    public static final String KEY_LAST_ID = "last_notif_id";
    /**
     * Value is a comma-separated list of "CODE:digits" tokens, newest first, capped at 20 entries
     * by saveGuestOrderUrl.
     */
    public static final String KEY_GUEST_ORDERS = "guest_orders";
    public static final String KEY_SESSION_COOKIE = "session_cookie";
    public static final String BASE_URL = System.getProperty("tokoku.baseUrl", "https://tokoku.example");

    public static final String CHANNEL_ORDERS = "hasnata_orders";
    public static final String CHANNEL_PROMO  = "hasnata_promo";
    public static final String CHANNEL_ADMIN  = "hasnata_admin";

    private NotificationHelper() {}

    /**
     * Creates the three high-importance channels used by checkAndNotify and returns at once below
     * Android O, which has no channels; the poller calls this on every run with the same ids.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel orders = new NotificationChannel(
                CHANNEL_ORDERS, "Status Pesanan & Resi",
                NotificationManager.IMPORTANCE_HIGH);
        orders.setDescription("Pemberitahuan pembayaran, pengemasan, nomor resi, dan pengiriman.");
        orders.enableVibration(true);
        orders.enableLights(true);
        orders.setLightColor(0xFF127C74);

        NotificationChannel promo = new NotificationChannel(
                CHANNEL_PROMO, "Promo & Flash Sale",
                NotificationManager.IMPORTANCE_HIGH);
        promo.setDescription("Informasi Flash Sale, stok baru, dan voucher belanja TOKOKU.");
        promo.enableVibration(true);
        promo.enableLights(true);
        promo.setLightColor(0xFFFFD23F);

        NotificationChannel admin = new NotificationChannel(
                CHANNEL_ADMIN, "Pesanan Masuk Admin",
                NotificationManager.IMPORTANCE_HIGH);
        admin.setDescription("Notifikasi real-time pesanan baru dan pembayaran masuk untuk Admin.");
        admin.enableVibration(true);
        admin.enableLights(true);
        admin.setLightColor(0xFFB8401F);

        manager.createNotificationChannel(orders);
        manager.createNotificationChannel(promo);
        manager.createNotificationChannel(admin);
    }

    /**
     * Below Android 13 posting needs no runtime permission, so true is returned without a check.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accepts only URLs on the shop host whose path is exactly "pesanan/<code>" and that carry a
     * phone parameter. For example, code "ab12-x" with phone "+62 812-3456-7890" becomes code
     * "AB12-X", digits "6281234567890" and token "AB12-X:567890".
     */
    public static void saveGuestOrderUrl(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        // Any exception while parsing or saving leaves the stored list as it was.
        try {
            Uri uri = Uri.parse(url);
            if (!"tokoku.example".equalsIgnoreCase(uri.getHost())) return;
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !"pesanan".equalsIgnoreCase(segments.get(0))) return;
            String orderCode = segments.get(1).trim().toUpperCase(Locale.ROOT);
            // After uppercasing, the code must be 4 to 32 letters, digits or hyphens; anything
            // else is dropped without saving.
            if (!orderCode.matches("^[A-Z0-9-]{4,32}$")) return;
            String phone = uri.getQueryParameter("phone");
            if (phone == null) return;
            String digits = phone.replaceAll("\\D+", "");
            // With fewer than six digits the six-digit suffix below could not be taken.
            if (digits.length() < 6) return;
            String token = orderCode + ':' + digits.substring(digits.length() - 6);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Insertion order is kept, so the new token stays first and exact duplicates collapse.
            LinkedHashSet<String> orders = new LinkedHashSet<>();
            orders.add(token);
            String old = prefs.getString(KEY_GUEST_ORDERS, "");
            if (!old.isEmpty()) {
                for (String item : old.split(",")) {
                    String clean = item.trim();
                    // Any older token for the same order code is skipped, so a new phone number
                    // replaces it rather than adding a second entry.
                    if (clean.isEmpty() || clean.startsWith(orderCode + ':')) continue;
                    // The limit of 20 includes the new token; older entries past that point are
                    // discarded.
                    if (orders.size() >= 20) break;
                    orders.add(clean);
                }
            }
            StringBuilder merged = new StringBuilder();
            for (String item : orders) {
                if (merged.length() > 0) merged.append(',');
                merged.append(item);
            }
            prefs.edit().putString(KEY_GUEST_ORDERS, merged.toString()).apply();
        } catch (Throwable ignored) { }
    }

    /** Cek koneksi — return true jika ada jaringan aktif via Wi-Fi, seluler, atau ethernet. */
    private static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // A network that reports none of these three transports counts as offline.
            return caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Throwable t) { return true; } // fallback: asumsikan tersambung
    }

    /**
     * A null cookie is stored as an empty string, which checkAndNotify treats as having no cookie.
     */
    public static void saveSessionCookie(Context context, String cookie) {
        if (context == null) return;
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_SESSION_COOKIE, cookie == null ? "" : cookie)
                    .apply();
        } catch (Throwable ignored) { }
    }

    /**
     * Synchronized agar tidak ada dua poll bersamaan.
     */
    public static synchronized void checkAndNotify(Context context) {
        if (context == null) return;

        // Skip polling sepenuhnya kalau tidak ada koneksi internet
        if (!isNetworkAvailable(context)) return;

        // Channels are ensured here so the first poll can post even if nothing else created them.
        ensureChannels(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastId = prefs.getLong(KEY_LAST_ID, -1);
        String guestOrders = prefs.getString(KEY_GUEST_ORDERS, "");
        
        HttpURLConnection conn = null;
        try {
            String cookie = null;
            // If reading the WebView cookie store fails, the cached cookie below is used instead.
            try { cookie = CookieManager.getInstance().getCookie(BASE_URL); } catch (Throwable ignore) {}
            if (cookie == null || cookie.isEmpty()) {
                // Ambil dari cache jika session WebView kosong
                cookie = prefs.getString(KEY_SESSION_COOKIE, "");
            }

            // The whole token list is encoded as a single query value, so "AB12-X:567890" is sent
            // as "AB12-X%3A567890".
            String fetchUrl = BASE_URL + "/api/notifications?since=" + lastId + "&orders=" + URLEncoder.encode(guestOrders, "UTF-8");
            conn = (HttpURLConnection) new URL(fetchUrl).openConnection();
            conn.setRequestMethod("GET");
            // Each phase may take up to 12 seconds, and because the method is synchronized, other
            // callers wait that long too.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "TokokuAndroidApp/2.0");
            if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);

            // A non-200 response skips everything, including the lastId update; the finally block
            // still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            String body;
            try (InputStream is = conn.getInputStream()) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                body = sb.toString();
            }

            JSONObject json = new JSONObject(body);
            // When latestId is missing, lastId is kept and nothing is written.
            long latestId = json.optLong("latestId", lastId);
            JSONArray items = json.optJSONArray("items");

            // Selalu update latestId walau items kosong agar tidak kirim ulang notif lama
            if (latestId != lastId) {
                // The id is saved before anything is posted, so items that later fail to post are
                // not fetched again.
                prefs.edit().putLong(KEY_LAST_ID, latestId).apply();
            }

            // Without permission the items are still consumed, because the id has already
            // advanced, but none are shown.
            if (items == null || items.length() == 0
                    || !hasNotificationPermission(context)) return;

            NotificationManager mgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // The id is masked to a non-negative int, so 4294967301 becomes 5. A missing id
                // falls back to the current time plus the index. Reusing an id replaces the
                // earlier notification with that id.
                int notifId = (int) (item.optLong("id", System.currentTimeMillis() + i) & 0x7fffffffL);
                final String targetStr = item.optString("target", "all");
                final String titleStr = item.optString("title", "TOKOKU");
                final String bodyStr = item.optString("body", "");
                // A package name ending in ".admin" defaults taps to the admin area.
                final String defaultPath = context.getPackageName() != null && context.getPackageName().endsWith(".admin") ? "/admin" : "/";
                final String urlStr = item.optString("url", defaultPath);
                // Hanya path relatif yang dipakai; selain itu kembali ke path default
                final String targetUrl = urlStr.startsWith("/") ? urlStr : defaultPath;
                // Pilih channel berdasarkan url/target
                String channelId = CHANNEL_ORDERS;
                // The admin target or an /admin path is checked first, so "all" with an /admin URL
                // still goes to admin; "all" otherwise goes to promo, and any other target goes to
                // orders.
                if ("admin".equals(targetStr) || targetUrl.startsWith("/admin")) {
                    channelId = CHANNEL_ADMIN;
                } else if ("all".equals(targetStr)) {
                    channelId = CHANNEL_PROMO;
                }
                // Intent LauncherActivity dengan targetUrl agar membuka halaman yang benar
                Intent notifyIntent = new Intent(context, LauncherActivity.class);
                // targetUrl always starts with "/", so the result stays on BASE_URL.
                notifyIntent.putExtra("target_url", BASE_URL + targetUrl);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using notifId as the request code keeps each item's PendingIntent separate; a
                // repeated id updates the existing extra.
                PendingIntent pi = PendingIntent.getActivity(context, notifId, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, channelId)
                        : new Notification.Builder(context);
                b.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(titleStr)
                        .setContentText(bodyStr)
                        .setStyle(new Notification.BigTextStyle().bigText(bodyStr))
                        .setContentIntent(pi)
                        .setAutoCancel(true);
                // Before O there are no channels, so priority and defaults on the builder give the
                // alerting that channels provide later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    b.setPriority(Notification.PRIORITY_HIGH);
                    b.setDefaults(Notification.DEFAULT_ALL);
                }
                b.setColor(0xFF127C74);

                mgr.notify(notifId, b.build());
            }
        } catch (Throwable ignored) {
            // Abaikan — jangan crash karena network error/timeout.
        } finally {
            // Runs on every exit after the connection is opened, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }

}
