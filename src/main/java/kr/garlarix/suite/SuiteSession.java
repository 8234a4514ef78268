/*
 * Keeps this app's WebView cookies signed in to the same account as a separate source app, using
 * that app's content provider and a central hub server. When an activity resumes, and then every
 * five seconds while any activity stays resumed, sync runs synchronize on a single background
 * worker. synchronize reads the source's status and rebinds a hub session cookie through a
 * one-time ticket exchange when the stored binding no longer matches. It runs the service handoff
 * when the service reports another account, then rechecks that the source did not change in the
 * meantime. The result returns to the main thread, which updates state, covers or uncovers
 * matching WebViews, and broadcasts the change to this package. CookieManager and WebView calls
 * are sent to the main thread through ui and setCookie, which wait up to eight seconds.
 */
package kr.garlarix.suite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps this app's WebViews signed in with the account currently signed in to PLAI FOR. */
public final class SuiteSession implements Application.ActivityLifecycleCallbacks {
    static final Uri PROVIDER = Uri.parse("content://kr.obneren.app.browser-session");
    static final String SOURCE = "kr.obneren.app";
    /**
     * SHA-256 hex digest of the one signing certificate the source package must carry, compared in
     * trustedSource.
     */
    static final String SOURCE_CERT = "5946455a9b8b06a93c44970c29474db2b2e8725a4f0490468a24931bfe1a1c03";
    /**
     * Hub origin; together with the service origin, it is one of the two bases that request will
     * contact.
     */
    static final String CENTRAL = "https://hub.suite.example";
    /**
     * Singleton set by install; once it is set, later install calls return without effect.
     */
    private static SuiteSession instance;
    private final Application app;
    private final String service;
    private final String origin;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so two synchronize runs can never overlap on the background side.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Overlay view currently attached per activity; weak keys let destroyed activities be
     * collected.
     */
    private final Map<Activity, View> covers = new WeakHashMap<>();
    /**
     * Activities between resume and pause; sync does nothing and polling stops while this set is
     * empty.
     */
    private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Volatile because status() and connected() may read it from any thread; it is written only in
     * the result posted to the main thread.
     */
    private volatile String state = "checking";
    private volatile String accountKey = "";
    /**
     * Guards against starting a second run before the previous result is posted; both read and
     * written on the main thread.
     */
    private boolean running;
    private long checkedAt;
    /**
     * One shared Runnable instance, so removeCallbacks(poll) can cancel the pending poll.
     */
    private final Runnable poll = this::sync;

    private SuiteSession(Application app, String service, String origin) {
        this.app = app; this.service = service; this.origin = origin;
        // This private file holds the last binding: account, revision and a hash of the hub
        // session cookie.
        this.prefs = app.getSharedPreferences("garlarix-suite-link-v1", Context.MODE_PRIVATE);
    }

    /**
     * Maps the service name to its origin, for example "mall" to the mall origin. An unknown name
     * throws before instance is set, so a later call with a valid name can still install.
     */
    public static synchronized void install(Application app, String service) {
        if (instance != null) return;
        String origin = "aistalk".equals(service) ? "https://talk.suite.example" :
            "plaigroup".equals(service) ? "https://group.suite.example" :
            "mall".equals(service) ? "https://mall.suite.example" :
            "plaisharing".equals(service) ? "https://sharing.suite.example" : null;
        if (origin == null) throw new IllegalArgumentException("Unknown suite service");
        instance = new SuiteSession(app, service, origin);
        app.registerActivityLifecycleCallbacks(instance);
    }

    public static boolean connected() { return instance != null && "connected".equals(instance.state); }
    public static String status() { return instance == null ? "checking" : instance.state; }
    /**
     * Returns an empty string unless the last run ended in "connected".
     */
    public static String accountKey() { return connected() ? instance.accountKey : ""; }
    /**
     * Posts to the main thread so running and resumed are only touched there; sync still returns
     * early if no activity is resumed.
     */
    public static void refresh() { if (instance != null) instance.main.post(instance::sync); }

    /**
     * Returns false when the source app has no launch intent or starting it throws; NEW_TASK lets
     * a non-activity context start it.
     */
    public static boolean openPlaifor(Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(SOURCE);
            if (launch == null) return false;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * True means the URL was a hub login page on https under /auth/login and the source app was
     * opened instead; malformed URLs yield false.
     */
    public static boolean handleNavigation(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme()) && "hub.suite.example".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/auth/login")) {
                openPlaifor(context);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Exactly 64 lowercase hex characters, the shape of a SHA-256 hex digest; null gives false.
     */
    static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

    static String hash(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        // Masking with 255 makes negative bytes print as two digits, e.g. -1 becomes "ff"; the
        // result is 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Given "a=1; connect.sid=xyz" it returns "connect.sid=xyz". It returns null when the cookie
     * is absent or has an empty value (the prefix alone is 12 characters), is over 4108
     * characters, or appears twice with different values; identical repeats are accepted.
     */
    static String sessionCookie(String header) {
        if (header == null) return null;
        String found = null;
        for (String raw : header.split(";")) {
            String cookie = raw.trim();
            if (!cookie.startsWith("connect.sid=")) continue;
            if (cookie.length() <= 12 || cookie.length() > 4108 || (found != null && !found.equals(cookie))) return null;
            found = cookie;
        }
        return found;
    }

    /**
     * status is the HTTP code, body is the text capped at 64 KiB, and cookies holds the raw
     * Set-Cookie values.
     */
    static final class Response { int status; String body; List<String> cookies = new ArrayList<>(); }

    /**
     * Requires exactly one signer. It uses signingInfo when the platform provides it and falls
     * back to the legacy signatures field. Any exception, such as the package not being installed,
     * gives false.
     */
    boolean trustedSource() {
        try {
            PackageInfo package_ = app.getPackageManager().getPackageInfo(SOURCE, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
            Signature[] signatures = package_.signingInfo == null ? package_.signatures : package_.signingInfo.getApkContentsSigners();
            return signatures != null && signatures.length == 1 && SOURCE_CERT.equals(hash(signatures[0].toByteArray()));
        } catch (Exception ignored) { return false; }
    }

    private Bundle source(String call, String arg, Bundle extras) throws Exception {
        // The signer, and that the provider answering the authority belongs to it, are checked
        // before every provider call, not just once.
        ProviderInfo owner = app.getPackageManager().resolveContentProvider(PROVIDER.getAuthority(), 0);
        if (!trustedSource() || owner == null || !SOURCE.equals(owner.packageName)) throw new IOException("PLAIFOR_UNAVAILABLE");
        Bundle result = app.getContentResolver().call(PROVIDER, call, arg, extras);
        // A null bundle counts as unavailable, so callers can read fields from the result without
        // null checks.
        if (result == null) throw new IOException("PLAIFOR_UNAVAILABLE");
        return result;
    }

    /**
     * On the main thread the work runs inline, since posting and then waiting would block the
     * thread the task needs. Elsewhere it waits up to eight seconds, and a timeout or a failure
     * inside work surfaces as an exception.
     */
    private <T> T ui(Callable<T> work) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
        FutureTask<T> task = new FutureTask<>(work);
        main.post(task);
        return task.get(8, TimeUnit.SECONDS);
    }

    private String cookies(String target) throws Exception {
        return ui(() -> CookieManager.getInstance().getCookie(target));
    }

    /**
     * The completion callback runs on the main thread; ok carries its result out of the lambda. A
     * timeout or a false result throws. Calling this on the main thread would stall until the
     * timeout, because the posted task cannot run while the thread waits.
     */
    private void setCookie(String target, String value) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
        main.post(() -> CookieManager.getInstance().setCookie(target, value, result -> { ok[0] = Boolean.TRUE.equals(result); latch.countDown(); }));
        if (!latch.await(8, TimeUnit.SECONDS) || !ok[0]) throw new IOException("COOKIE_UNAVAILABLE");
    }

    /**
     * Expires four cookie names on both origins, once host-only and once for the shared parent
     * domain, because a cookie set with a Domain attribute is a separate entry. The flush then
     * writes the removals to storage.
     */
    private void clearOwned() throws Exception {
        for (String host : new String[] { CENTRAL, origin }) {
            for (String name : new String[] { "connect.sid", "aistalk.sid", "plaisharing_user", "garlarix_sso_checked" }) {
                setCookie(host, name + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
                setCookie(host, name + "=; Domain=.suite.example; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
            }
        }
        ui(() -> { CookieManager.getInstance().flush(); return null; });
    }

    private Response request(String target, JSONObject json, boolean storeCookies) throws Exception {
        URL url = new URL(target);
        String base = url.getProtocol() + "://" + url.getHost();
        // Rejects anything but https on the default port, without user info, to the hub or service
        // origin.
        if (!"https".equals(url.getProtocol()) || url.getPort() != -1 || (!CENTRAL.equals(base) && !origin.equals(base)) || url.getUserInfo() != null) throw new IOException("INVALID_ORIGIN");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 302 and its Set-Cookie headers reach the caller
        // unchanged.
        connection.setConnectTimeout(8_000); connection.setReadTimeout(10_000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json,text/html"); connection.setRequestProperty("User-Agent", "GARLARIX-Suite-Android/1");
        // Sends the cookies CookieManager holds for the origin, so these requests share the
        // WebViews' session.
        String cookie = cookies(base); if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (json != null) {
            // A JSON body turns the request into a POST, carrying the hub as Origin plus the link
            // marker header.
            connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Origin", CENTRAL); connection.setRequestProperty("X-GARLARIX-Browser-Link", "1"); connection.setDoOutput(true);
            byte[] body = json.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        try {
            Response response = new Response(); response.status = connection.getResponseCode();
            // Header keys are matched case-insensitively; the status line's null key simply fails
            // the comparison.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) response.cookies.addAll(entry.getValue());
            // Error responses are read from the error stream, which may be null; in that case the
            // body becomes empty.
            try (InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                if (in != null) {
                    byte[] buffer = new byte[2048]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Reading stops with an exception once the total would pass 65,536 bytes.
                        if (out.size() + count > 65_536) throw new IOException("RESPONSE_TOO_LARGE");
                        out.write(buffer, 0, count);
                    }
                }
                response.body = out.toString("UTF-8");
            }
            // Cookies are stored only when asked and the status is below 400, e.g. the 302 from
            // the handoff.
            if (storeCookies && response.status < 400) for (String value : response.cookies) setCookie(base, value);
            return response;
        } finally { connection.disconnect(); }
    }

    /**
     * Plain GET. If the first attempt throws an IOException or returns 502, 503 or 504, it waits
     * 500 ms and tries once more, and a second failure propagates. The body must be JSON whose
     * "authenticated" field is a boolean.
     */
    private JSONObject status(String base, String path) throws Exception {
        Response response = null;
        try { response = request(base + path, null, false); } catch (IOException ignored) {}
        if (response == null || response.status == 502 || response.status == 503 || response.status == 504) { Thread.sleep(500); response = request(base + path, null, false); }
        if (response.status != 200) throw new IOException("STATUS_UNAVAILABLE");
        JSONObject data = new JSONObject(response.body);
        if (!(data.opt("authenticated") instanceof Boolean)) throw new IOException("INVALID_STATUS");
        return data;
    }

    static boolean sameAccount(JSONObject status, String expected) {
        // True only if expected is 64 hex characters, the status is authenticated, and its
        // accountKey equals expected.
        return hex(expected) && status.optBoolean("authenticated") && expected.equals(status.optString("accountKey"));
    }

    /**
     * Treats the binding as current only if the hub cookie exists, the stored revision and account
     * match, and the stored hash equals the hash of the current cookie; the hub must also confirm
     * the account. Any mismatch returns false so synchronize rebinds.
     */
    private boolean currentBinding(String account, String revision) throws Exception {
        String accepted = sessionCookie(cookies(CENTRAL)); if (accepted == null || !revision.equals(prefs.getString("revision", "")) || !account.equals(prefs.getString("account", "")) || !hash(accepted.getBytes("UTF-8")).equals(prefs.getString("cookieHash", ""))) return false;
        return sameAccount(status(CENTRAL, "/api/desktop/session"), account);
    }

    private void bind(String account, String revision) throws Exception {
        // The verifier is the hex SHA-256 of 32 random bytes, and the challenge is the hash of
        // that verifier. Only the challenge goes to the source; the hub consume call then presents
        // the verifier itself.
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        String verifier = hash(random); String challenge = hash(verifier.getBytes("UTF-8"));
        Bundle extras = new Bundle(); extras.putString("accountKey", account); extras.putString("revision", revision);
        Bundle issued = source("issue", challenge, extras);
        if (!"issued".equals(issued.getString("status")) || !hex(issued.getString("ticket"))) throw new IOException("GRANT_UNAVAILABLE");
        Response response = request(CENTRAL + "/api/browser/login/consume", new JSONObject().put("ticket", issued.getString("ticket")).put("verifier", verifier), false);
        JSONObject json = new JSONObject(response.body);
        if (response.status != 200 || !sameAccount(json, account)) throw new IOException("GRANT_REJECTED");
        String candidate = null;
        // Exactly one connect.sid Set-Cookie is accepted; a second one aborts the binding.
        for (String value : response.cookies) if (value.startsWith("connect.sid=")) { if (candidate != null) throw new IOException("AMBIGUOUS_COOKIE"); candidate = value; }
        if (candidate == null) throw new IOException("GRANT_COOKIE_MISSING");
        // For "connect.sid=abc; Path=/; HttpOnly", wanted becomes "connect.sid=abc"; comparing it
        // with what CookieManager returns confirms the cookie was stored.
        setCookie(CENTRAL, candidate); String accepted = sessionCookie(cookies(CENTRAL)); String wanted = candidate.split(";", 2)[0];
        if (!wanted.equals(accepted) || !sameAccount(status(CENTRAL, "/api/desktop/session"), account)) throw new IOException("ACCOUNT_CHANGED");
        // Only a hash of the cookie is kept, which is enough for currentBinding to notice the
        // cookie was replaced.
        prefs.edit().putString("account", account).putString("revision", revision).putString("cookieHash", hash(accepted.getBytes("UTF-8"))).apply();
    }

    static String handoff(String html, String origin) throws Exception {
        Matcher matcher = Pattern.compile("location\\.replace\\((\"(?:[^\"\\\\]|\\\\.)*\")\\);").matcher(html);
        if (!matcher.find()) throw new IOException("HANDOFF_MISSING");
        // Wrapping the matched literal in brackets lets JSONArray resolve its escapes, e.g. "\/"
        // becomes "/".
        String value = new JSONArray("[" + matcher.group(1) + "]").getString(0);
        URL url = new URL(value); Uri uri = Uri.parse(value);
        // The handoff must go to this service's origin on the default port, at /obneren/consume,
        // with no user info or fragment. Its token must be two base64url segments joined by a dot.
        if (!origin.equals(url.getProtocol() + "://" + url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null || url.getRef() != null || !"/obneren/consume".equals(url.getPath()) || !String.valueOf(uri.getQueryParameter("token")).matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) throw new IOException("INVALID_HANDOFF");
        return value;
    }

    /**
     * Fetches the hub's start page for this service, then follows the handoff URL with cookie
     * storage on, so the service's session cookie lands in CookieManager. A 302 is accepted
     * because redirects are not followed. Finally the service itself must report the expected
     * account.
     */
    private void authenticate(String account) throws Exception {
        Response start = request(CENTRAL + "/sso/" + service + "/start", null, false);
        if (start.status != 200) throw new IOException("LOGIN_REQUIRED");
        Response response = request(handoff(start.body, origin), null, true);
        if (response.status != 200 && response.status != 302) throw new IOException("HANDOFF_REJECTED");
        if (!sameAccount(status(origin, "/api/suite-auth/status"), account)) throw new IOException("TARGET_ACCOUNT_CHANGED");
    }

    /**
     * Returns "signed-out" or "connected" and throws in every other case. Signing out clears the
     * owned cookies, the stored binding and accountKey.
     */
    private String synchronize() throws Exception {
        Bundle observed = source("status", null, null); String mode = observed.getString("status");
        if ("signed-out".equals(mode)) {
            clearOwned(); prefs.edit().clear().apply(); accountKey = ""; return "signed-out";
        }
        String account = observed.getString("accountKey"); String revision = observed.getString("revision");
        if (!"authenticated".equals(mode) || !hex(account) || !hex(revision)) throw new IOException("SOURCE_UNAVAILABLE");
        // accountChanged is taken before bind overwrites the stored account.
        boolean bound = currentBinding(account, revision); boolean accountChanged = !account.equals(prefs.getString("account", ""));
        if (!bound) {
            // Before cookies are cleared and replaced, matching WebViews in resumed activities are
            // covered and stopped.
            ui(() -> {
                for (Activity activity : resumed) {
                    cover(activity, "checking");
                    for (WebView web : webViews(activity)) web.stopLoading();
                }
                return null;
            });
            clearOwned();
            bind(account, revision);
        }
        boolean targetPending = !sameAccount(status(origin, "/api/suite-auth/status"), account);
        if (targetPending) authenticate(account);
        // A second source read catches changes made during the run. Signed-out or a different
        // account or revision clears the cookies and fails, while any other status fails without
        // clearing.
        Bundle confirm = source("status", null, null);
        if (!"authenticated".equals(confirm.getString("status")) && !"signed-out".equals(confirm.getString("status"))) throw new IOException("SOURCE_UNAVAILABLE");
        if (!"authenticated".equals(confirm.getString("status")) || !account.equals(confirm.getString("accountKey")) || !revision.equals(confirm.getString("revision"))) {
            clearOwned(); throw new IOException("SOURCE_CHANGED");
        }
        accountKey = account;
        // Reloads matching WebViews whenever cookies or the account may have changed. Loading
        // about:blank with history cleared, then the old URL, makes the page load fresh with the
        // new cookies.
        if (!bound || accountChanged || targetPending) ui(() -> {
            for (Activity activity : resumed) for (WebView web : webViews(activity)) {
                String url = web.getUrl(); web.stopLoading(); web.clearHistory(); web.loadUrl("about:blank"); web.loadUrl(url);
            } return null;
        });
        return "connected";
    }

    /**
     * Runs on the main thread and skips while a run is pending or no activity is resumed; any
     * exception becomes "unavailable". The posted result updates state, re-covers each resumed
     * activity, broadcasts only to this package, and schedules the next poll five seconds later.
     * The removeCallbacks call first leaves at most one poll pending.
     */
    private void sync() {
        if (running || resumed.isEmpty()) return; running = true;
        worker.execute(() -> {
            String result; try { result = synchronize(); } catch (Exception ignored) { result = "unavailable"; }
            String finalResult = result;
            main.post(() -> {
                state = finalResult; checkedAt = SystemClock.elapsedRealtime(); running = false;
                for (Activity activity : resumed) cover(activity, finalResult);
                app.sendBroadcast(new Intent(app.getPackageName() + ".SUITE_SESSION_CHANGED").setPackage(app.getPackageName()).putExtra("connected", connected()).putExtra("accountKey", accountKey()));
                main.removeCallbacks(poll); if (!resumed.isEmpty()) main.postDelayed(poll, 5_000);
            });
        });
    }

    private List<WebView> webViews(Activity activity) {
        List<WebView> out = new ArrayList<>(); collect(activity.getWindow().getDecorView(), out); return out;
    }

    /**
     * Depth-first walk of the view tree that keeps WebViews whose URL starts with the service or
     * hub origin plus "/"; the slash keeps a host that merely begins with the same text from
     * matching. Children inside a WebView are not searched.
     */
    private void collect(View view, List<WebView> out) {
        if (view instanceof WebView) {
            String current = ((WebView) view).getUrl();
            if (current != null && (current.startsWith(origin + "/") || current.startsWith(CENTRAL + "/"))) out.add((WebView) view);
        }
        else if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i += 1) collect(group.getChildAt(i), out); }
    }

    /**
     * Removes any previous overlay first. No new one is added when connected, finishing, or
     * showing no matching WebView. The overlay fills the content area and is clickable and
     * focusable so it absorbs input, and any status other than checking adds buttons to open the
     * source app and to retry.
     */
    private void cover(Activity activity, String status) {
        View old = covers.remove(activity); if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
        if ("connected".equals(status) || activity.isFinishing() || webViews(activity).isEmpty()) return;
        LinearLayout overlay = new LinearLayout(activity); overlay.setOrientation(LinearLayout.VERTICAL); overlay.setGravity(Gravity.CENTER); overlay.setBackgroundColor(Color.rgb(17, 24, 39)); overlay.setPadding(32, 32, 32, 32); overlay.setClickable(true); overlay.setFocusable(true);
        TextView label = new TextView(activity); label.setTextColor(Color.WHITE); label.setGravity(Gravity.CENTER); label.setTextSize(17);
        label.setText("checking".equals(status) ? "PLAI FOR 계정을 확인하고 있습니다." : "signed-out".equals(status) ? "PLAI FOR에서 로그인하면 자동으로 연결됩니다." : "PLAI FOR 계정 연결을 확인할 수 없습니다.\n잠시 후 다시 시도해 주세요.");
        overlay.addView(label);
        if (!"checking".equals(status)) {
            Button open = new Button(activity); open.setText("PLAI FOR 열기"); open.setOnClickListener(v -> openPlaifor(activity)); overlay.addView(open);
            // Retry shows the checking overlay at once, then starts a run if none is pending.
            Button retry = new Button(activity); retry.setText("다시 확인"); retry.setOnClickListener(v -> { cover(activity, "checking"); sync(); }); overlay.addView(retry);
        }
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        covers.put(activity, overlay);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) { cover(activity, "checking"); }
    @Override public void onActivityStarted(Activity activity) {}
    /**
     * Adding to resumed before sync matters, since sync returns early while the set is empty.
     */
    @Override public void onActivityResumed(Activity activity) { resumed.add(activity); cover(activity, "checking"); sync(); }
    /**
     * Polling stops once the last resumed activity pauses; the next resume starts it again.
     */
    @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); cover(activity, "checking"); if (resumed.isEmpty()) main.removeCallbacks(poll); }
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); covers.remove(activity); }
}
