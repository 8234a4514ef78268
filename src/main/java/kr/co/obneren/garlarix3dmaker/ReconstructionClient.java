/*
 * Runs a server-side 3D reconstruction job for one project at a time. It uploads the source
 * photos, polls the job's status, downloads and verifies the resulting GLB model, and can cancel
 * or locally reset the job. Every network operation goes through task, which lets only one
 * operation run at once through the busy flag. The work runs on the single worker thread, its JSON
 * result goes to reconstruction-status.json, and completion is posted to the main looper.
 * Per-project job identity is kept in reconstruction.json: a random id and key plus a signature of
 * the source photos. A statically cached quality check on the last examined model file backs the
 * saved-model classification.
 */
package kr.co.obneren.garlarix3dmaker;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ReconstructionClient {
    /**
     * Job URLs are built by appending the job id, optionally followed by "/model" or "/cancel".
     */
    private static final String BASE = "https://store.example/api/garlarix3d/reconstruction/jobs/";
    /**
     * One worker thread, so queued work runs strictly in submission order; busy also keeps a
     * second operation from being queued at all.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet in task and cleared on the main thread just before the listener's
     * complete callback.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * The examinedModel fields are a static cache shared by all instances, describing the last
     * model file inspected; they are written only inside the synchronized qualityChecked.
     */
    private static String examinedModelPath = "";
    private static long examinedModelSize = -1L;
    private static long examinedModelModified = -1L;
    private static boolean examinedModelQuality;
    private static boolean examinedModelEstimated;
    /**
     * The connection most recently opened by open, cleared when a task ends, so release can
     * disconnect whatever request is blocking the worker.
     */
    private volatile HttpURLConnection active;
    /**
     * The activity fields are volatile because the caller's thread and the worker write them while
     * the UI reads them.
     */
    private volatile String activeProjectId = "";
    private volatile String activityText = "";
    private volatile long activityStartedAt;

    /**
     * Runs the quality check first so the estimated flag reflects the current file, then also
     * requires that the file still exists.
     */
    static boolean savedModelEstimated(ProjectStore.Project project) {
        qualityChecked(model(project));
        return model(project).isFile() && examinedModelEstimated;
    }

    /**
     * Compares the model hash recorded when the model was received (model-info.json) with the hash
     * the latest cached status names, and passes both, with state, the sourceChanged flag and the
     * quality result, to ModelDisplay.classify.
     */
    static ModelDisplay.Kind savedModelKind(ProjectStore.Project project, JSONObject cachedState) {
        File modelFile = model(project);
        String receivedId = "";
        String activeId = "";
        try {
            // model-info.json is the whole status object saved by refresh after a verified
            // download, so its model.sha256 identifies the file on disk.
            receivedId = read(new File(project.directory, "model-info.json")).getJSONObject("model").optString("sha256");
        } catch (Exception ignored) {
            // A missing or unreadable receipt leaves the saved hash empty.
        }
        // Before completion the status may carry no model object, leaving activeId empty.
        if (cachedState != null && cachedState.optJSONObject("model") != null) {
            activeId = cachedState.optJSONObject("model").optString("sha256");
        }
        return ModelDisplay.classify(
                modelFile.isFile(),
                cachedState == null ? "" : cachedState.optString("state"),
                cachedState != null && cachedState.optBoolean("sourceChanged"),
                receivedId,
                activeId,
                qualityChecked(modelFile));
    }

    /**
     * Synchronized because the cache is static and may be reached from the UI and worker threads
     * alike.
     */
    private static synchronized boolean qualityChecked(File modelFile) {
        if (!modelFile.isFile()) {
            return false;
        }
        // The file is re-read only when its absolute path, length or modification time differs
        // from the cache; the initial empty path never matches a real absolute path, so the first
        // call always examines.
        if (!modelFile.getAbsolutePath().equals(examinedModelPath)
                || modelFile.length() != examinedModelSize
                || modelFile.lastModified() != examinedModelModified) {
            examinedModelPath = modelFile.getAbsolutePath();
            examinedModelSize = modelFile.length();
            examinedModelModified = modelFile.lastModified();
            // Both flags are cleared before parsing, so a file that fails to parse reports false
            // instead of the previous file's values.
            examinedModelQuality = false;
            examinedModelEstimated = false;
            try {
                JSONObject gltf = new JSONObject(ModelDisplay.readGlbJson(modelFile));
                JSONObject extras = gltf.optJSONObject("extras");
                // Counts as estimated only when the boolean flag is set and the method string
                // matches exactly.
                examinedModelEstimated = extras != null
                        && extras.optBoolean("garlarixEstimatedOuterSurface")
                        && "ai-assisted-round-shape-estimation".equals(
                                extras.optString("garlarixReconstructionMethod"));
                // A "product-quality-" revision always passes, while an "estimated-shape-"
                // revision passes only for an estimated model; e.g. revision "estimated-shape-2"
                // with the estimated flag false gives false.
                examinedModelQuality = extras != null
                        && (extras.optString("garlarixQualityRevision")
                                .startsWith("product-quality-")
                                || (examinedModelEstimated && extras
                                        .optString("garlarixQualityRevision")
                                        .startsWith("estimated-shape-")));
            } catch (Exception ignored) {
                // An unreadable model stays unchecked.
            }
        }
        return examinedModelQuality;
    }

    /**
     * progress may fire many times per operation and complete once; a rejected task calls complete
     * at once on the caller's thread with a null state.
     */
    public interface Listener {
        void progress(String message);
        void complete(JSONObject state, String error);
    }

    public boolean isBusy() { return busy.get(); }

    /**
     * True only while the running operation belongs to this project's id.
     */
    public boolean isBusy(ProjectStore.Project project) {
        return busy.get() && project.id.equals(activeProjectId);
    }

    public String activityText() { return activityText; }

    public long activityStartedAt() { return activityStartedAt; }

    /**
     * Returns null when the status file is missing or not valid JSON.
     */
    static JSONObject cachedState(ProjectStore.Project project) {
        try { return read(new File(project.directory, "reconstruction-status.json")); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Falls back to the job file's modification time when requestedAt is absent, and to 0 when the
     * file cannot be read.
     */
    static long requestedAt(ProjectStore.Project project) {
        try { return read(metadata(project)).optLong("requestedAt", metadata(project).lastModified()); }
        catch (Exception ignored) { return 0L; }
    }

    static File model(ProjectStore.Project project) {
        return new File(project.directory, "model.glb");
    }

    private static File metadata(ProjectStore.Project project) {
        return new File(project.directory, "reconstruction.json");
    }

    /**
     * True as soon as a job file exists locally, even before the server has accepted it.
     */
    static boolean hasRequest(ProjectStore.Project project) {
        return metadata(project).isFile();
    }

    /**
     * submitted is written only after the server has answered for this job, so this means the
     * server knows the job.
     */
    static boolean hasJob(ProjectStore.Project project) {
        try {
            return metadata(project).isFile() && read(metadata(project)).optBoolean("submitted");
        } catch (Exception ignored) { return false; }
    }

    private interface Work { JSONObject run() throws Exception; }

    /**
     * Common wrapper for submit, refresh and cancel: rejects overlap, runs work on the worker,
     * persists its result and reports back on the main thread.
     */
    private void task(ProjectStore.Project project, Listener listener, String startText, Work work) {
        // Rejected calls never touch activeProjectId or activityText, so the running operation's
        // display is kept.
        if (!busy.compareAndSet(false, true)) {
            listener.complete(null, "현재 업로드·조회가 끝난 뒤 다시 눌러주세요.");
            return;
        }
        // Activity fields are set before the work is queued so the UI sees them immediately.
        activeProjectId = project.id;
        activityStartedAt = System.currentTimeMillis();
        activityText = startText;
        listener.progress(startText);
        worker.execute(() -> {
            JSONObject result = null;
            String error = "";
            // A successful result is stamped with checkedAt and saved as the status file; when
            // work throws, nothing is saved here, so any status the work stored itself remains.
            try { result = work.run(); result.put("checkedAt", System.currentTimeMillis());
                save(new File(project.directory, "reconstruction-status.json"), result); }
            catch (Exception e) {
                // Uses the exception's message as the user-facing error, or a generic connection
                // message when it has none.
                error = e.getMessage() == null ? "서버 연결을 확인해 주세요." : e.getMessage(); }
            finally { active = null; }
            JSONObject finalResult = result;
            String finalError = error;
            // busy is cleared before complete, so the listener may start another operation from
            // inside complete.
            main.post(() -> { busy.set(false); listener.complete(finalResult, finalError); });
        });
    }

    /**
     * activityText changes immediately on the worker, while the listener call is posted to the
     * main thread.
     */
    private void progress(Listener listener, String text) {
        activityText = text;
        main.post(() -> listener.progress(text));
    }

    /**
     * Defaults to full photogrammetry with the first photo as representative.
     */
    public void submit(ProjectStore.Project project, String uploadSession, String mallToken, Listener listener) {
        submit(project, uploadSession, mallToken, "photogrammetry", 0, listener);
    }

    public void submit(ProjectStore.Project project, String uploadSession, String mallToken,
                       String mode, int representativeIndex, Listener listener) {
        task(project, listener, "원본 사진을 검사하고 있습니다…", () -> {
            // Both the upload session and the store token are required before any file or network
            // work.
            if (uploadSession.isEmpty() || mallToken.isEmpty())
                throw new IOException("PLAIMALL에서 앱을 먼저 연결해 주세요.");
            if (!"photogrammetry".equals(mode) && !"round-estimate".equals(mode))
                throw new IOException("지원하지 않는 생성 방식입니다.");
            boolean estimate = "round-estimate".equals(mode);
            // Round estimation needs a representative index inside the shot list whose file
            // exists.
            if (estimate && (representativeIndex < 0
                    || representativeIndex >= project.shotIds.size()
                    || !project.shotFile(representativeIndex).isFile()))
                throw new IOException("대표 사진을 확인해 주세요.");
            String currentSource = requestSignature(project, mode, representativeIndex);
            // An existing job file is reused; otherwise a new id and key are written before any
            // request, so a retry after a network failure targets the same job.
            JSONObject job = metadata(project).isFile()
                    ? read(metadata(project))
                    : newInfo(currentSource, mode, representativeIndex);
            if (!metadata(project).isFile()) save(metadata(project), job);
            // True when the photos, mode or representative differ from those the job was created
            // with.
            boolean changedSource = !job.getString("source").equals(currentSource);
            progress(listener, "서버 접수 여부를 확인하고 있습니다…");
            // The GET is authorised with the job key to learn whether the server already has this
            // job.
            HttpURLConnection existing = open(BASE + job.getString("id"), "GET", job.getString("key"));
            int existingCode;
            try {
                existingCode = existing.getResponseCode();
                // A known job is marked submitted; with unchanged photos its state is returned
                // without re-uploading, while changed photos save that state and stop with an
                // error so the user decides.
                if (existingCode == 200) {
                    JSONObject state = response(existing);
                    job.put("submitted", true);
                    save(metadata(project), job);
                    if (changedSource) {
                        state.put("checkedAt", System.currentTimeMillis());
                        save(new File(project.directory, "reconstruction-status.json"), state);
                        throw new IOException("이전 사진으로 접수된 작업이 있습니다. 처리 중이면 먼저 취소하고, 아래 '현재 사진으로 새로 생성'을 눌러주세요.");
                    }
                    return state;
                }
                // Only 401 continues past this point; it is taken as the server not knowing the
                // job yet.
                if (existingCode != 401) throw new IOException("서버 접수 여부를 확인하지 못했습니다 ("
                        + existingCode + "). 잠시 후 다시 요청해 주세요.");
            } finally { existing.disconnect(); }
            // When ReconstructionStatus.renewDraft accepts this combination, the old job file
            // moves to reconstruction-previous.json and a fresh id, key and signature replace it,
            // and the stale status is dropped.
            if (ReconstructionStatus.renewDraft(changedSource, existingCode)) {
                progress(listener, "변경된 원본 사진으로 새 요청을 준비하고 있습니다…");
                Files.move(metadata(project).toPath(),
                        new File(project.directory, "reconstruction-previous.json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                job = newInfo(currentSource, mode, representativeIndex);
                save(metadata(project), job);
                Files.deleteIfExists(new File(project.directory, "reconstruction-status.json").toPath());
            }
            progress(listener, "PLAIMALL 앱 연결을 확인하고 있습니다…");
            // Checks the upload session with the store token; 401 and 403 become an
            // expired-connection error, and other failures surface through response.
            HttpURLConnection verify = open("https://store.example/api/garlarix3d/status/" + uploadSession, "GET", mallToken);
            try {
                int code = verify.getResponseCode();
                if (code == 401 || code == 403) throw new IOException("PLAIMALL 앱 연결이 만료되었습니다. 앱 연결을 다시 한 뒤 생성 요청을 눌러주세요.");
                response(verify);
            } finally { verify.disconnect(); }
            // The upload uses the store token as bearer and carries the job key in a header
            // instead.
            HttpURLConnection connection = open(BASE + job.getString("id"), "POST", mallToken);
            // 8 random bytes give a 16-character hex suffix for the multipart boundary.
            String boundary = "----GARLARIX3D" + random(8);
            connection.setRequestProperty("X-Upload-Session", uploadSession);
            connection.setRequestProperty("X-Job-Key", job.getString("key"));
            connection.setRequestProperty("X-Reconstruction-Mode", mode);
            // Sent one-based: index 2 goes out as "3".
            connection.setRequestProperty("X-Representative-Photo", Integer.toString(representativeIndex + 1));
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked streaming avoids buffering all photos in memory; the read timeout is raised
            // to 180 s for the server's reply after the upload.
            connection.setDoOutput(true); connection.setChunkedStreamingMode(65536); connection.setReadTimeout(180000);
            try {
                try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                    byte[] buffer = new byte[65536];
                    // Estimation uploads only the representative photo; otherwise every shot is
                    // sent in list order.
                    int uploadCount = estimate ? 1 : project.shotIds.size();
                    for (int index = 0; index < uploadCount; index++) {
                        File photo = project.shotFile(estimate ? representativeIndex : index);
                        if (!photo.isFile())
                            throw new IOException((index + 1) + "번째 원본 사진이 없습니다.");
                        progress(listener, estimate
                                ? "대표 사진 " + (representativeIndex + 1) + "번 업로드 중…"
                                : "원본 사진 업로드 " + (index + 1)
                                + "/" + project.shotIds.size());
                        // The part filename uses the loop index, so in estimation mode the single
                        // part is always photo_0.jpg.
                        output.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photos\"; filename=\"photo_" + index + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
                        try (FileInputStream input = new FileInputStream(photo)) {
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                // Checked between buffers so shutdownNow in release can stop a
                                // long upload.
                                if (Thread.currentThread().isInterrupted()) throw new IOException("업로드를 중단했습니다.");
                                output.write(buffer, 0, read);
                            }
                        }
                        output.writeBytes("\r\n");
                    }
                    // The closing boundary ends the multipart body before the stream is closed.
                    output.writeBytes("--" + boundary + "--\r\n");
                }
                progress(listener, "사진 전송 완료 · 서버 접수 응답을 기다리고 있습니다…");
                JSONObject state = response(connection);
                // submitted is recorded only after the server accepted the upload.
                job.put("submitted", true);
                save(metadata(project), job);
                return state;
            } finally { connection.disconnect(); }
        });
    }

    public void refresh(ProjectStore.Project project, Listener listener) {
        task(project, listener, "서버 진행 상태를 확인하고 있습니다…", () -> {
            // Requires an existing job file; without one the read throws and the task reports that
            // error.
            JSONObject job = read(metadata(project));
            HttpURLConnection connection = open(BASE + job.getString("id"), "GET", job.getString("key"));
            JSONObject state; try { state = response(connection); } finally { connection.disconnect(); }
            // The server answered for this job, so it is marked submitted.
            job.put("submitted", true); save(metadata(project), job);
            // The status is saved before completion handling, so it survives even if a later step
            // throws and the task skips its own save.
            state.put("checkedAt", System.currentTimeMillis());
            save(new File(project.directory, "reconstruction-status.json"), state);
            if ("COMPLETE".equals(state.optString("state"))) {
                // Recomputes the signature with the stored mode and representative, defaulting to
                // photogrammetry and 0 when they are absent.
                if (!job.getString("source").equals(requestSignature(project,
                        job.optString("mode", "photogrammetry"),
                        job.optInt("representative", 0)))) {
                    // The flag is persisted before throwing so savedModelKind can see that the
                    // finished model no longer matches the photos.
                    state.put("sourceChanged", true);
                    save(new File(project.directory, "reconstruction-status.json"), state);
                    throw new IOException("생성 요청 후 원본이 바뀌었습니다. '현재 사진으로 새로 생성'을 눌러 다시 생성해 주세요.");
                }
                JSONObject expected = state.getJSONObject("model");
                File target = model(project);
                // Downloads only when there is no local model or its hash differs from the
                // server's.
                if (!target.isFile() || !digest(target).equals(expected.getString("sha256"))) {
                    progress(listener, "3D 모델 내려받는 중…");
                    HttpURLConnection modelRequest = open(BASE + job.getString("id") + "/model", "GET", job.getString("key"));
                    File temp = new File(project.directory, "model.glb.tmp");
                    try {
                        if (modelRequest.getResponseCode() != 200) throw new IOException("3D 모델 다운로드를 시작하지 못했습니다.");
                        long size = 0;
                        try (InputStream input = modelRequest.getInputStream();
                             FileOutputStream output = new FileOutputStream(temp)) {
                            byte[] buffer = new byte[65536];
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                // 100L << 20 is 104,857,600 bytes; a larger download aborts.
                                size += read; if (size > 100L << 20) throw new IOException("3D 모델이 너무 큽니다.");
                                output.write(buffer, 0, read);
                            }
                            output.getFD().sync();
                        }
                        // Both the byte count and the SHA-256 must match the server's model record
                        // before the file replaces anything.
                        if (size != expected.getLong("size") || !digest(temp).equals(expected.getString("sha256")))
                            throw new IOException("3D 모델 파일 검증에 실패했습니다. 다시 내려받아 주세요.");
                        // The current model is kept as model-history/<its sha256>.glb, with no
                        // copy made when that hash is already archived.
                        if (target.isFile()) {
                            File history = new File(project.directory, "model-history");
                            if (!history.isDirectory() && !history.mkdirs())
                                throw new IOException("이전 3D 보관 공간을 만들지 못했습니다.");
                            File archived = new File(history, digest(target) + ".glb");
                            if (!archived.isFile()) Files.copy(target.toPath(), archived.toPath());
                        }
                        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally { modelRequest.disconnect(); if (temp.exists()) temp.delete(); }
                }
                // The receipt is written only after the model on disk is known to match the
                // status.
                save(new File(project.directory, "model-info.json"), state);
            }
            return state;
        });
    }

    public void cancel(ProjectStore.Project project, Listener listener) {
        // Uses the job key; the server's reply is stored as the status by task.
        task(project, listener, "서버에 취소를 요청하고 있습니다…", () -> {
            JSONObject job = read(metadata(project));
            HttpURLConnection connection = open(BASE + job.getString("id") + "/cancel", "POST", job.getString("key"));
            try { return response(connection); } finally { connection.disconnect(); }
        });
    }

    public void reset(ProjectStore.Project project) throws IOException {
        // Runs on the caller's thread, so it only checks busy instead of taking it.
        if (busy.get())
            throw new IOException("현재 요청이 끝난 뒤 다시 시도해 주세요.");
        JSONObject cached = cachedState(project);
        // A submitted job blocks reset unless a cached status exists and ReconstructionStatus
        // allows a new request in that state.
        if (hasJob(project) && (cached == null
                || !ReconstructionStatus.canStartNewRequest(cached.optString("state"))))
            throw new IOException("현재 작업의 서버 상태를 먼저 확인해 주세요. 처리 중인 작업은 취소한 뒤 새로 요청할 수 있습니다.");
        // Keep the previous request aside so it is no longer the current one.
        if (metadata(project).exists())
            Files.move(metadata(project).toPath(),
                    new File(project.directory, "reconstruction-previous.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        // Removing the status keeps the next classification from reading the old job's state.
        Files.deleteIfExists(new File(project.directory, "reconstruction-status.json").toPath());
    }

    /**
     * Moves the current local 3D file aside as model-previous.glb.
     */
    static void invalidateModel(ProjectStore.Project project) throws IOException {
        // Any earlier model-previous.glb is overwritten.
        if (model(project).exists())
            Files.move(model(project).toPath(),
                    new File(project.directory, "model-previous.glb").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Every request goes through here so active always points at the latest connection.
     */
    private HttpURLConnection open(String url, String method, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        active = connection;
        // Redirects are not followed; connect times out after 20 s and reads after 120 s unless a
        // caller overrides them.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setConnectTimeout(20000); connection.setReadTimeout(120000);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
        // The token is either a job key or the store token, depending on the caller.
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Accepts only a 2xx JSON body with ok set to true; anything else becomes an IOException with
     * a user-facing message.
     */
    private static JSONObject response(HttpURLConnection connection) throws Exception {
        // Error bodies are read from the error stream, which may be null, giving an empty body.
        int code = connection.getResponseCode(); InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (stream != null) try (InputStream input = stream) { byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The body is capped at 64 KiB: 65,000 bytes read plus a 4,096-byte chunk exceeds
                // 65,536 and throws.
                if (output.size() + read > 65536) throw new IOException("서버 응답을 확인하지 못했습니다."); output.write(buffer, 0, read); } }
        // A body that is not JSON, including an empty one, becomes a generic error carrying the
        // HTTP code.
        JSONObject json; try { json = new JSONObject(output.toString(StandardCharsets.UTF_8.name())); }
        catch (Exception error) { throw new IOException("서버 응답 오류 (" + code + "). 잠시 후 다시 확인해 주세요."); }
        // The message prefers the server's error field, then its stage field, then a default.
        if (code < 200 || code >= 300 || !json.optBoolean("ok"))
            throw new IOException(json.optString("error", json.optString("stage", "서버 요청에 실패했습니다.")));
        return json;
    }

    /**
     * Hex-encodes the random bytes, so 16 bytes give 32 characters and 32 give 64.
     */
    private static String random(int bytes) { byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value); return hex(value); }
    /**
     * The id and key come from separate random draws; requestedAt feeds requestedAt above.
     */
    private static JSONObject newInfo(String source, String mode, int representative) throws Exception {
        return new JSONObject().put("id", random(16)).put("key", random(32)).put("source", source)
                .put("mode", mode).put("representative", representative).put("requestedAt", System.currentTimeMillis()); }
    /**
     * Masking with 255 keeps negative bytes as two lowercase hex digits, e.g. -1 becomes "ff".
     */
    private static String hex(byte[] bytes) { StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.US, "%02x", value & 255)); return text.toString(); }
    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so large models are hashed without
     * loading them whole.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read); }
        return hex(digest.digest()); }
    /**
     * Estimation depends only on the chosen index and that one photo's hash, so changes to other
     * photos leave it unchanged.
     */
    private static String requestSignature(ProjectStore.Project project, String mode,
                                           int representativeIndex) throws Exception {
        if ("round-estimate".equals(mode))
            return "round-estimate:" + representativeIndex + ":"
                    + digest(project.shotFile(representativeIndex));
        return signature(project);
    }
    /**
     * Hashes one "index:hash" line per shot, so replacing, adding, removing or reordering any
     * photo changes the result.
     */
    private static String signature(ProjectStore.Project project) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int index = 0; index < project.shotIds.size(); index++) {
            digest.update((index + ":" + digest(project.shotFile(index)) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return hex(digest.digest());
    }
    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
    /**
     * Content goes to a .tmp sibling and is synced before it replaces the target, so an
     * interrupted write never leaves a partial target.
     */
    private static void save(File file, JSONObject info) throws Exception { File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(info.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    /**
     * shutdownNow interrupts the worker and disconnecting the active connection unblocks any
     * network read it is waiting on.
     */
    public void release() { worker.shutdownNow(); HttpURLConnection connection = active; if (connection != null) connection.disconnect(); }
}
