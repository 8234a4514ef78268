// Stand-in for the servers the app talks to and that can't be had here: the mall's seller session,
// status and upload API (shop.vendor.example), the 3D reconstruction server (store.example) and the
// update server (vendor-mall.example). It runs in-process on 127.0.0.1, checks tokens and job keys,
// keeps what it receives, moves each job one step on every check and builds the GLB it serves at run
// time. HttpsRedirect points the code's https hosts at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    /** A seller session the mall opened for this app. */
    public static final class Seller {
        public final String sessionId = random(16);
        public final String token = random(24);
        public final String accountKey = random(32);
    }

    /** One upload as the mall received it. */
    public static final class Upload {
        public String projectName, captureMode;
        public final List<String> shotIds = new ArrayList<>();
        public final List<String> frameNames = new ArrayList<>();
        public final List<byte[]> frames = new ArrayList<>();
    }

    /** A reconstruction job. */
    public static final class Job {
        public String id, key, mode, state = "QUEUED";
        public int representative;
        public final List<byte[]> photos = new ArrayList<>();
        long startedAt;
        byte[] model;
    }

    private static final String JOBS = "/api/garlarix3d/reconstruction/jobs/";
    private static final String DOWNLOADS = "/downloads/garlarix3dmaker/";
    private final HttpServer server;
    private final Map<String, Seller> sellers = new ConcurrentHashMap<>();
    public final Map<String, List<Upload>> uploads = new ConcurrentHashMap<>();
    public final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private volatile int versionCode;
    private volatile String versionName = "";
    private volatile byte[] apk;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                reply(exchange, 500, failure(String.valueOf(error.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a stand-in and points the https hosts at it. */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        HttpsRedirect.install(standIn.server.getAddress().getPort());
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens a seller session, as the mall does when the seller picks an upload target. */
    public Seller openSellerSession() {
        Seller seller = new Seller();
        sellers.put(seller.sessionId, seller);
        return seller;
    }

    /** Ends a seller session, as the mall does when it expires. */
    public void close(Seller seller) {
        sellers.remove(seller.sessionId);
    }

    /** Serves this APK as the newest version. */
    public void publish(int code, String name, byte[] file) {
        versionCode = code;
        versionName = name;
        apk = file;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.equals(DOWNLOADS + "latest.json")) {
            byte[] file = apk;
            if (file == null) { reply(exchange, 404, failure("No release")); return; }
            reply(exchange, 200, new JSONObject().put("ok", true).put("versionCode", versionCode)
                    .put("versionName", versionName).put("url", "https://vendor-mall.example" + DOWNLOADS + apkName())
                    .put("sha256", sha256(file)).put("size", file.length).toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && apk != null && path.equals(DOWNLOADS + apkName())) {
            reply(exchange, 200, apk);
        } else if ("GET".equals(method) && path.startsWith("/api/garlarix3d/status/")) {
            Seller seller = seller(path.substring("/api/garlarix3d/status/".length()), bearer(exchange));
            if (seller == null) { reply(exchange, 401, failure("Unknown session")); return; }
            reply(exchange, 200, ok().put("accountKey", seller.accountKey).toString().getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && path.startsWith("/api/garlarix3d/upload/")) {
            upload(exchange, path.substring("/api/garlarix3d/upload/".length()));
        } else if (path.startsWith(JOBS)) {
            job(exchange, method, path.substring(JOBS.length()).split("/"));
        } else {
            reply(exchange, 404, failure("Not found"));
        }
    }

    private void upload(HttpExchange exchange, String sessionId) throws Exception {
        if (seller(sessionId, bearer(exchange)) == null) { reply(exchange, 401, failure("Unknown session")); return; }
        Upload upload = new Upload();
        for (Part part : multipart(exchange)) {
            if ("projectName".equals(part.name)) upload.projectName = part.text();
            else if ("captureMode".equals(part.name)) upload.captureMode = part.text();
            else if ("shotIds".equals(part.name)) {
                JSONArray ids = new JSONArray(part.text());
                for (int i = 0; i < ids.length(); i++) upload.shotIds.add(ids.getString(i));
            } else if ("frames".equals(part.name)) {
                upload.frameNames.add(part.fileName);
                upload.frames.add(part.data);
            }
        }
        if (upload.shotIds.isEmpty() || upload.frames.size() != upload.shotIds.size()) {
            reply(exchange, 400, failure("Frames do not match the shots"));
            return;
        }
        uploads.computeIfAbsent(sessionId, ignored -> new CopyOnWriteArrayList<>()).add(upload);
        reply(exchange, 200, ok().put("frames", upload.frames.size()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void job(HttpExchange exchange, String method, String[] parts) throws Exception {
        String id = parts[0];
        Job job = jobs.get(id);
        if ("POST".equals(method) && parts.length == 1) {
            Seller seller = seller(header(exchange, "X-Upload-Session"), bearer(exchange));
            String key = header(exchange, "X-Job-Key");
            String mode = header(exchange, "X-Reconstruction-Mode");
            if (seller == null) { reply(exchange, 401, failure("Unknown session")); return; }
            if (job != null || key.length() < 32) { reply(exchange, 409, failure("Job exists")); return; }
            Job created = new Job();
            created.id = id;
            created.key = key;
            created.mode = mode;
            created.representative = Integer.parseInt(header(exchange, "X-Representative-Photo"));
            for (Part part : multipart(exchange)) if ("photos".equals(part.name)) created.photos.add(part.data);
            boolean estimate = "round-estimate".equals(mode);
            if (!estimate && !"photogrammetry".equals(mode)) { reply(exchange, 400, failure("Unknown mode")); return; }
            if (estimate ? created.photos.size() != 1 : created.photos.size() < 12) {
                reply(exchange, 400, failure(estimate ? "A round estimate takes one photo" : "At least 12 photos are needed"));
                return;
            }
            jobs.put(id, created);
            reply(exchange, 200, view(created));
            return;
        }
        if (job == null || !job.key.equals(bearer(exchange))) { reply(exchange, 401, failure("Unknown job")); return; }
        if ("GET".equals(method) && parts.length == 1) {
            // Each check moves the job one step on.
            if ("QUEUED".equals(job.state)) { job.state = "RUNNING"; job.startedAt = System.currentTimeMillis(); }
            else if ("RUNNING".equals(job.state)) { job.state = "COMPLETE"; job.model = glb(job); }
            reply(exchange, 200, view(job));
        } else if ("GET".equals(method) && parts.length == 2 && "model".equals(parts[1]) && job.model != null) {
            reply(exchange, 200, job.model);
        } else if ("POST".equals(method) && parts.length == 2 && "cancel".equals(parts[1])) {
            if ("QUEUED".equals(job.state) || "RUNNING".equals(job.state)) job.state = "CANCELLED";
            reply(exchange, 200, view(job));
        } else {
            reply(exchange, 404, failure("Not found"));
        }
    }

    private byte[] view(Job job) throws Exception {
        JSONObject view = ok().put("id", job.id).put("state", job.state).put("mode", job.mode)
                .put("startedAt", job.startedAt)
                .put("elapsedSeconds", job.startedAt > 0 ? (System.currentTimeMillis() - job.startedAt) / 1000 : 0)
                .put("progress", "RUNNING".equals(job.state) ? 50 : "COMPLETE".equals(job.state) ? 100 : 0)
                .put("stage", "QUEUED".equals(job.state) ? "서버 접수 완료 · 순서를 기다리는 중"
                        : "RUNNING".equals(job.state) ? "사진 정렬과 형상 재구성 중"
                        : "COMPLETE".equals(job.state) ? "3D 모델 생성 완료" : "요청에 따라 취소됨");
        if (job.model != null) view.put("model", new JSONObject().put("sha256", sha256(job.model)).put("size", job.model.length));
        return view.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A glTF 2.0 binary of one box, sized by the photos it was made from, with the job in its extras. */
    static byte[] glb(Job job) throws Exception {
        boolean estimate = "round-estimate".equals(job.mode);
        float width = 0.5f, height = 0.5f + job.photos.size() / 100f;
        ByteBuffer bin = ByteBuffer.allocate(8 * 12 + 36 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int corner = 0; corner < 8; corner++)
            bin.putFloat((corner & 1) == 0 ? -width : width).putFloat((corner & 2) == 0 ? -height : height)
                    .putFloat((corner & 4) == 0 ? -width : width);
        int[] faces = {0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4, 2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5};
        for (int index : faces) bin.putShort((short) index);
        JSONObject extras = new JSONObject().put("garlarixJob", job.id);
        if (estimate) extras.put("garlarixEstimatedOuterSurface", true)
                .put("garlarixReconstructionMethod", "ai-assisted-round-shape-estimation")
                .put("garlarixQualityRevision", "estimated-shape-1");
        else extras.put("garlarixQualityRevision", "product-quality-1");
        JSONObject gltf = new JSONObject()
                .put("asset", new JSONObject().put("version", "2.0"))
                .put("scene", 0).put("scenes", new JSONArray().put(new JSONObject().put("nodes", new JSONArray().put(0))))
                .put("nodes", new JSONArray().put(new JSONObject().put("mesh", 0)))
                .put("meshes", new JSONArray().put(new JSONObject().put("primitives", new JSONArray().put(new JSONObject()
                        .put("attributes", new JSONObject().put("POSITION", 0)).put("indices", 1)))))
                .put("buffers", new JSONArray().put(new JSONObject().put("byteLength", bin.capacity())))
                .put("bufferViews", new JSONArray()
                        .put(new JSONObject().put("buffer", 0).put("byteOffset", 0).put("byteLength", 96).put("target", 34962))
                        .put(new JSONObject().put("buffer", 0).put("byteOffset", 96).put("byteLength", 72).put("target", 34963)))
                .put("accessors", new JSONArray()
                        .put(new JSONObject().put("bufferView", 0).put("componentType", 5126).put("count", 8).put("type", "VEC3")
                                .put("min", new JSONArray().put(-width).put(-height).put(-width))
                                .put("max", new JSONArray().put(width).put(height).put(width)))
                        .put(new JSONObject().put("bufferView", 1).put("componentType", 5123).put("count", 36).put("type", "SCALAR")))
                .put("extras", extras);
        byte[] json = gltf.toString().getBytes(StandardCharsets.UTF_8);
        int jsonLength = (json.length + 3) / 4 * 4;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + bin.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jsonLength).putInt(0x4E4F534A).put(json);
        for (int pad = json.length; pad < jsonLength; pad++) out.put((byte) ' ');
        out.putInt(bin.capacity()).putInt(0x004E4942).put(bin.array());
        return out.array();
    }

    private Seller seller(String sessionId, String token) {
        Seller seller = sellers.get(sessionId);
        return seller != null && seller.token.equals(token) ? seller : null;
    }

    private String apkName() {
        return "garlarix3dmaker-" + versionCode + ".apk";
    }

    private static final class Part {
        String name = "", fileName = "";
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static List<Part> multipart(HttpExchange exchange) throws IOException {
        String type = header(exchange, "Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] delimiter = ("\r\n" + new String(boundary, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        List<Part> parts = new ArrayList<>();
        int position = indexOf(body, boundary, 0);
        if (position < 0) return parts;
        position += boundary.length;
        Pattern name = Pattern.compile(" name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
        while (position + 2 <= body.length && !(body[position] == '-' && body[position + 1] == '-')) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), position);
            int dataEnd = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || dataEnd < 0) throw new IOException("Broken multipart body");
            String headers = new String(body, position, headerEnd - position, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher matcher = name.matcher(headers);
            if (matcher.find()) part.name = matcher.group(1);
            matcher = file.matcher(headers);
            if (matcher.find()) part.fileName = matcher.group(1);
            part.data = Arrays.copyOfRange(body, headerEnd + 4, dataEnd);
            parts.add(part);
            position = dataEnd + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String bearer(HttpExchange exchange) {
        String value = header(exchange, "Authorization");
        return value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static byte[] failure(String error) {
        try {
            return new JSONObject().put("ok", false).put("error", error).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception impossible) {
            return new byte[0];
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** A random value of that many bytes, as hex. */
    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.US, "%02x", item & 255));
        return text.toString();
    }
}
