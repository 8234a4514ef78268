/*
 * Stores a short-lived upload link handed over by a deep link, ties it to the signed-in suite
 * account, and sends a finished capture project to the server as a multipart POST. acceptDeepLink
 * saves the token, upload URL and return URL to private preferences with a timestamp. isConnected
 * then expires or drops that link, or starts a background status check that records the verified
 * account. It returns true only once that check has stored a matching account, so upload and the
 * reconstruction getters depend on it. Network work runs on one worker thread, and results reach
 * the listener through the main-thread handler.
 */
package kr.co.obneren.garlarix3dmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.garlarix.suite.SuiteSession;

import org.json.JSONArray;
import org.json.JSONObject;

/** PLAIMALL 판매자 전용 업로드 브리지. */
public final class PlaimallUploader {
    private static final String PREFS = "garlarix3d_mall_upload";
    /**
     * Lifetime of an accepted link: 35 × 60 × 1000 = 2,100,000 ms, measured from connectedAt.
     */
    private static final long CONNECTION_LIFETIME_MS = 35L * 60L * 1000L;
    private final SharedPreferences preferences;
    private final Handler mainHandler=new Handler(Looper.getMainLooper());
    /**
     * A single thread runs status checks and uploads one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Set while a status check is queued or running, so repeated isConnected calls schedule only
     * one; the task resets it in its finally block.
     */
    private volatile boolean validating;

    /**
     * Results from the worker thread are posted to the main thread, but upload reports its early
     * rejections directly on the calling thread.
     */
    public interface Listener {
        void onProgress(String message);
        void onComplete(boolean uploaded, String message, String returnUrl);
    }

    public PlaimallUploader(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean acceptDeepLink(Uri uri) {
        if (uri == null || !"garlarix3dmaker".equalsIgnoreCase(uri.getScheme()) || !"upload".equalsIgnoreCase(uri.getHost())) return false;
        String sessionId = clean(uri.getQueryParameter("sessionId"));
        String token = clean(uri.getQueryParameter("token"));
        String uploadUrl = clean(uri.getQueryParameter("uploadUrl"));
        String returnUrl = clean(uri.getQueryParameter("returnUrl"));
        // The link is kept only when the session id is non-empty, the token has at least 32
        // characters, and the upload URL is https on the expected host under /api/garlarix3d/upload/.
        // The upload URL must also end in "/" plus the session id, and the return URL must be
        // empty or point to /seller/dashboard.
        if (sessionId.isEmpty() || token.length() < 32 || !trustedUrl(uploadUrl, "/api/garlarix3d/upload/")) return false;
        // Example: sessionId "abc" with an upload URL ending in "/upload/abc" passes, while one
        // ending in "/upload/abcd" fails.
        if (!uploadUrl.endsWith("/" + sessionId) || !(returnUrl.isEmpty() || trustedUrl(returnUrl, "/seller/dashboard"))) return false;
        // The verified account is reset to empty, so a new token must pass the status check before
        // isConnected reports true; connectedAt starts the expiry window.
        preferences.edit()
            .putString("token", token)
            .putString("uploadUrl", uploadUrl)
            .putString("returnUrl", returnUrl)
            .putString("verifiedAccount", "")
            .putLong("connectedAt", System.currentTimeMillis())
            .apply();
        return true;
    }

    public boolean isConnected() {
        if (!SuiteSession.connected()) {
            // Only an explicit "signed-out" status wipes the stored link; other disconnected
            // states keep it for later.
            if ("signed-out".equals(SuiteSession.status())) clear();
            return false;
        }
        String verified = preferences.getString("verifiedAccount", "");
        // A link already verified for a different account than the current session's is discarded.
        if (!verified.isEmpty() && !verified.equals(SuiteSession.accountKey())) {
            clear();
            return false;
        }
        long connectedAt = preferences.getLong("connectedAt", 0L);
        // connectedAt of 0 means nothing was ever stored; an expired time, an empty token or an
        // upload URL that fails trustedUrl also counts as inactive.
        boolean active = connectedAt > 0L && System.currentTimeMillis() - connectedAt < CONNECTION_LIFETIME_MS
            && !preferences.getString("token", "").isEmpty()
            && trustedUrl(preferences.getString("uploadUrl", ""), "/api/garlarix3d/upload/");
        if (!active) clear();
        // Right after a link is accepted this returns false and starts verification, so callers
        // see true only on a later call after the check succeeds.
        if (active && verified.isEmpty()) validateConnection();
        return active && !verified.isEmpty();
    }

    /**
     * Captures the account, token and URL at scheduling time, so the background check judges the
     * link as it was when it was scheduled.
     */
    private synchronized void validateConnection() {
        if (validating) return;
        validating = true;
        String expectedAccount = SuiteSession.accountKey();
        String token = preferences.getString("token", "");
        String uploadUrl = preferences.getString("uploadUrl", "");
        worker.execute(() -> {
            HttpURLConnection connection=null;
            try {
                // The session id is the upload URL's last path segment, the same value
                // acceptDeepLink required as its suffix.
                String sessionId = Uri.parse(uploadUrl).getLastPathSegment();
                connection = (HttpURLConnection) new URL("https://shop.vendor.example/api/garlarix3d/status/" + sessionId).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                // With redirects off, a 3xx reply is returned as its own code and matches neither
                // branch, leaving stored state unchanged.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                if (code == 401 || code == 403) {
                    // Clears only if the token is still the one checked, so a newer link accepted
                    // meanwhile is not wiped.
                    if (token.equals(preferences.getString("token", ""))) clear();
                } else if (code == 200) {
                    JSONObject status = new JSONObject(readAll(connection.getInputStream()));
                    String verifiedAccount = status.optString("accountKey");
                    // The server's account, the account at scheduling time and the current session
                    // account must all match, and the token must be unchanged, before verification
                    // is recorded.
                    if (!expectedAccount.isEmpty() && expectedAccount.equals(verifiedAccount)
                            && expectedAccount.equals(SuiteSession.accountKey())
                            && token.equals(preferences.getString("token", ""))) {
                        preferences.edit().putString("verifiedAccount", expectedAccount).apply();
                    } else if (token.equals(preferences.getString("token", ""))) {
                        clear();
                    }
                }
            } catch (Exception ignored) {
                // 오프라인은 확정 실패로 보지 않는다. 다음 연결 확인 때 다시 검증한다.
            } finally {
                if (connection != null) connection.disconnect();
                // Runs after every outcome, including exceptions, so the next isConnected call can
                // schedule a new check.
                validating = false;
            }
        });
    }

    String reconstructionSession() {
        if (!isConnected()) return "";
        return Uri.parse(preferences.getString("uploadUrl", "")).getLastPathSegment();
    }

    String reconstructionToken() {
        return isConnected() ? preferences.getString("token", "") : "";
    }

    /**
     * Values are read here on the caller's thread; the worker later compares them against current
     * preferences through requireAccount.
     */
    public void upload(ProjectStore.Project project, Listener listener) {
        if (project == null || !project.isComplete()) {
            listener.onComplete(false, "촬영 순서의 사진을 먼저 모두 완료해 주세요.", "");
            return;
        }
        if (!isConnected()) {
            listener.onComplete(false, "PLAIMALL 판매자 계정 연결이 필요합니다.", "");
            return;
        }
        String uploadUrl = preferences.getString("uploadUrl", "");
        String token = preferences.getString("token", "");
        String returnUrl = preferences.getString("returnUrl", "");
        String expectedAccount = SuiteSession.accountKey();
        worker.execute(() -> performUpload(project, uploadUrl, token, returnUrl, expectedAccount, listener));
    }

    private void performUpload(ProjectStore.Project project, String uploadUrl, String token,
                               String returnUrl, String expectedAccount, Listener listener) {
        HttpURLConnection connection = null;
        // A per-call boundary built from the hex form of System.nanoTime().
        String boundary = "----GARLARIX3D" + Long.toHexString(System.nanoTime());
        try {
            requireAccount(expectedAccount, token);
            postProgress(listener, "PLAIMALL에 투명 3D 이미지를 올리는 중…");
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked streaming in 64 KiB pieces keeps large image bodies from being buffered
            // whole before sending.
            connection.setChunkedStreamingMode(64 * 1024);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                writeTextPart(output, boundary, "projectName", project.name);
                writeTextPart(output, boundary, "captureMode", project.captureMode);
                // The frame parts below follow the same index order as this JSON array.
                writeTextPart(output, boundary, "shotIds", new JSONArray(project.shotIds).toString());
                byte[] buffer = new byte[64 * 1024];
                for (int index = 0; index < project.shotIds.size(); index++) {
                    File source = project.displayFile(index);
                    if (!source.exists()) throw new IllegalStateException((index + 1) + "번째 촬영 이미지가 없습니다.");
                    // Example: index 3 with source "shot.PNG" gives "frame_03.png"; any other
                    // extension gives "frame_03.jpg" and an image/jpeg part.
                    String fileName = "frame_" + String.format(Locale.US, "%02d", index) + (source.getName().toLowerCase(Locale.US).endsWith(".png") ? ".png" : ".jpg");
                    boolean png = fileName.endsWith(".png");
                    output.writeBytes("--" + boundary + "\r\n");
                    output.writeBytes("Content-Disposition: form-data; name=\"frames\"; filename=\"" + fileName + "\"\r\n");
                    output.writeBytes("Content-Type: " + (png ? "image/png" : "image/jpeg") + "\r\n\r\n");
                    try (InputStream input = new BufferedInputStream(new FileInputStream(source))) {
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Rechecked before every buffer write, so a sign-out, account change
                            // or new link stops the stream with an IOException handled by the
                            // catch below.
                            requireAccount(expectedAccount, token);
                            output.write(buffer, 0, read);
                        }
                    }
                    output.writeBytes("\r\n");
                    postProgress(listener, (index + 1) + " / " + project.shotIds.size() + "장 업로드 완료");
                }
                // The closing boundary ends the multipart body; it must follow the last frame's
                // trailing CRLF.
                output.writeBytes("--" + boundary + "--\r\n");
                output.flush();
            }
            requireAccount(expectedAccount, token);
            int code = connection.getResponseCode();
            // A non-2xx reply is read from the error stream, which may be null; readAll returns ""
            // in that case.
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String response = readAll(stream);
            boolean success = code >= 200 && code < 300;
            if (success) {
                // A 2xx reply counts as success only when its JSON has "ok": true; for example,
                // 200 with {"ok":false} or a non-JSON body is reported as a failure that includes
                // the body.
                try { success = new JSONObject(response).optBoolean("ok", false); } catch (Exception ignored) { success = false; }
            }
            // A 401 drops the stored link so the next isConnected call reports disconnected; other
            // failure codes keep it.
            if (code == 401) clear();
            postComplete(listener, success, success
                ? "PLAIMALL 업로드가 완료되었습니다."
                : "업로드 실패: " + response, success ? returnUrl : "");
        } catch (Exception error) {
            // Uses the exception's message, such as the account-change text from requireAccount,
            // or a network hint when it has none.
            postComplete(listener, false, "업로드 실패: " + (error.getMessage() == null ? "네트워크를 확인해 주세요." : error.getMessage()), "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Throws unless the captured account is non-empty and still equals both the session account
     * and the stored verified account, and the captured token is still the stored one.
     */
    private void requireAccount(String expectedAccount, String token) throws IOException {
        if (expectedAccount.isEmpty()
                || !expectedAccount.equals(SuiteSession.accountKey())
                || !expectedAccount.equals(preferences.getString("verifiedAccount", ""))
                || !token.equals(preferences.getString("token", ""))) {
            throw new IOException("PLAI FOR 계정이 변경되었습니다. 업로드 연결을 다시 확인해 주세요.");
        }
    }

    /**
     * Header lines go through writeBytes, which writes only the low byte of each char; the value
     * itself is encoded as UTF-8, and a null value becomes an empty part.
     */
    private static void writeTextPart(DataOutputStream output, String boundary, String name, String value) throws Exception {
        output.writeBytes("--" + boundary + "\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        output.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        output.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        output.writeBytes("\r\n");
    }

    /**
     * Lines are joined with no separator, so newlines in the body are dropped; a null stream
     * yields "".
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    private void postProgress(Listener listener, String message) {
        mainHandler.post(() -> listener.onProgress(message));
    }

    private void postComplete(Listener listener, boolean success, String message, String returnUrl) {
        mainHandler.post(() -> listener.onComplete(success, message, returnUrl));
    }

    /**
     * Removes every key in this preferences file, including the token and the verified account.
     */
    public void clear() { preferences.edit().clear().apply(); }
    /**
     * Interrupts any running task; after this the executor rejects new work, so later upload or
     * validation calls throw RejectedExecutionException.
     */
    public void release() { worker.shutdownNow(); }
    /**
     * Requires https, the expected host and a path starting with the given prefix; any parse
     * failure counts as untrusted.
     */
    private static boolean trustedUrl(String value, String requiredPathPrefix) {
        try {
            Uri uri = Uri.parse(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && "shop.vendor.example".equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith(requiredPathPrefix);
        } catch (Exception ignored) { return false; }
    }
    /**
     * Turns null into an empty string and trims whitespace, so later checks can use isEmpty.
     */
    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
