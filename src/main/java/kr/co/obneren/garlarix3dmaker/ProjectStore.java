/*
 * Stores capture projects as one folder per project under the app's private files directory. Each
 * folder holds a manifest.json plus shot JPEGs and cutout PNGs numbered by slot. create builds a
 * Project from a template's shot list and writes its manifest through save, and loadAll reads
 * every folder back with defaults for missing keys. Slot ids and titles live in memory on Project,
 * while captured and cutout state comes from which files exist, so each save recomputes them.
 * appendReconstructionShot and deleteShot also call ReconstructionClient.invalidateModel, and
 * exportZip bundles the project into a timestamped zip in the cache directory.
 */
package kr.co.obneren.garlarix3dmaker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectStore {
    /**
     * Parent of every project folder, each named by its project id; the mkdirs result is ignored,
     * so a failure here only shows up when create cannot make a project folder.
     */
    private final File projectsDir;

    public ProjectStore(Context context) {
        projectsDir = new File(context.getFilesDir(), "projects");
        if (!projectsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            projectsDir.mkdirs();
        }
    }

    /**
     * The random UUID is both the project id and its folder name. Template shots are copied in
     * order, so list position i names slot i and its files shot_ii.jpg and cutout_ii.png.
     */
    public Project create(String name, String category, String captureMode, String material,
        CaptureTemplates.Template template) throws IOException {
        Project project = new Project();
        project.id = UUID.randomUUID().toString();
        project.name = name;
        project.category = category;
        project.shape = "";
        project.captureMode = captureMode;
        project.material = material;
        project.templateId = template.id;
        project.templateTitle = template.title;
        project.createdAt = System.currentTimeMillis();
        project.directory = new File(projectsDir, project.id);
        // mkdirs returns false both on failure and when the folder already exists, so the exists
        // check throws only in the first case.
        if (!project.directory.mkdirs() && !project.directory.exists()) {
            throw new IOException("프로젝트 폴더를 만들 수 없습니다.");
        }
        for (CaptureTemplates.Shot shot : template.shots) {
            project.shotIds.add(shot.id);
            project.shotTitles.add(shot.title);
        }
        save(project);
        return project;
    }

    /**
     * Rewrites the whole manifest. completedShots and the per-shot captured and backgroundRemoved
     * flags are computed from files at save time, not taken from Project fields. JSONException is
     * wrapped so callers handle only IOException.
     */
    public void save(Project project) throws IOException {
        try {
            JSONObject root = new JSONObject();
            root.put("format", "GARLARIX-3DMAKER-OBJECT-SPIN-1");
            root.put("id", project.id);
            root.put("name", project.name);
            root.put("category", project.category);
            root.put("shape", project.shape);
            root.put("captureMode", project.captureMode);
            root.put("material", project.material);
            root.put("templateId", project.templateId);
            root.put("templateTitle", project.templateTitle);
            root.put("createdAt", project.createdAt);
            root.put("completedShots", project.existingShotCount());
            JSONArray shots = new JSONArray();
            // Pairs the two lists by position, so shotTitles must have at least as many entries as
            // shotIds.
            for (int i = 0; i < project.shotIds.size(); i++) {
                JSONObject shot = new JSONObject();
                shot.put("id", project.shotIds.get(i));
                shot.put("title", project.shotTitles.get(i));
                shot.put("file", project.shotFile(i).getName());
                shot.put("captured", project.shotFile(i).exists());
                shot.put("cutout", project.cutoutFile(i).getName());
                shot.put("backgroundRemoved", project.cutoutFile(i).exists());
                shots.put(shot);
            }
            root.put("shots", shots);
            // Writing to a temp file first keeps a failed or partial write from touching the
            // existing manifest until the rename.
            File temp = new File(project.directory, "manifest.json.tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            File target = new File(project.directory, "manifest.json");
            // The old manifest is removed so the rename can take its name; the delete result is
            // ignored, and a rename that still fails raises the error below.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("프로젝트 정보를 저장할 수 없습니다.");
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * Lists only subdirectories; folders whose manifest is missing or unreadable are dropped
     * because load returns null. A failed listing yields the immutable empty list.
     */
    public List<Project> loadAll() {
        File[] folders = projectsDir.listFiles(File::isDirectory);
        if (folders == null) {
            return Collections.emptyList();
        }
        List<Project> projects = new ArrayList<>();
        for (File folder : folders) {
            Project project = load(folder);
            if (project != null) {
                projects.add(project);
            }
        }
        // Newest first: projects created at 2000 and 1000 come back in that order.
        projects.sort(Comparator.comparingLong((Project project) -> project.createdAt).reversed());
        return projects;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, so a directory outside
     * projectsDir, or projectsDir itself, is refused before anything is deleted.
     */
    public void delete(Project project) throws IOException {
        if (project == null || project.directory == null) {
            throw new IOException("삭제할 프로젝트가 없습니다.");
        }
        // The trailing separator keeps a sibling such as "projects2" from passing the prefix test
        // against "projects".
        String root = projectsDir.getCanonicalPath() + File.separator;
        String target = project.directory.getCanonicalPath();
        if (!target.startsWith(root) || target.equals(projectsDir.getCanonicalPath())) {
            throw new IOException("안전하지 않은 프로젝트 경로입니다.");
        }
        deleteRecursively(project.directory);
    }

    // 최대 48장 한도 안에서 보완 사진 슬롯을 하나 추가하고, 저장에 실패하면 되돌린다.
    public int appendReconstructionShot(Project project) throws IOException {
        // Every existing slot must already have its shot file. The new index equals the current
        // size: with 12 slots it is 12, giving id "scan_extra_12", title "보완 사진 13" and file
        // shot_12.jpg.
        if (project == null || !project.isComplete()) {
            throw new IOException("먼저 남은 촬영을 완료해 주세요.");
        }
        int index = project.shotIds.size();
        if (index >= 48) {
            throw new IOException("한 프로젝트는 최대 48장까지 지원합니다.");
        }
        project.shotIds.add("scan_extra_" + index);
        project.shotTitles.add("보완 사진 " + (index + 1));
        try {
            save(project);
        } catch (IOException error) {
            // remove(int) drops by position, restoring both lists to their size before the append.
            project.shotIds.remove(index);
            project.shotTitles.remove(index);
            throw error;
        }
        // Runs only after a successful save, so a rolled-back append leaves the model untouched.
        ReconstructionClient.invalidateModel(project);
        return index;
    }

    // 사진을 지우기 전에 기존 모델을 무효화한다.
    public void deleteShot(Project project, int index) throws IOException {
        if (project == null || index < 0 || index >= project.shotIds.size()) {
            throw new IOException("삭제할 사진이 없습니다.");
        }
        ReconstructionClient.invalidateModel(project);
        File original = project.shotFile(index);
        if (original.exists() && !original.delete()) {
            throw new IOException("사진을 삭제하지 못했습니다.");
        }
        File cutout = project.cutoutFile(index);
        if (cutout.exists() && !cutout.delete()) {
            throw new IOException("배경 제거 사진을 삭제하지 못했습니다.");
        }
        save(project);
    }

    /**
     * Any failure, whether a missing manifest, an I/O error or bad JSON, returns null so loadAll
     * skips the folder.
     */
    private Project load(File folder) {
        File manifest = new File(folder, "manifest.json");
        if (!manifest.exists()) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(manifest)) {
            // Sized from the file length; the loop handles short reads and stops early if the file
            // shrank, decoding only the offset bytes actually read.
            byte[] bytes = new byte[(int) manifest.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            JSONObject root = new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
            Project project = new Project();
            project.id = root.optString("id", folder.getName());
            project.name = root.optString("name", "이름 없는 상품");
            project.category = root.optString("category", "기타");
            project.shape = root.optString("shape", "비정형");
            project.captureMode = root.optString("captureMode", "");
            // An empty or absent captureMode falls back to the template title.
            if (project.captureMode.isEmpty()) {
                project.captureMode = root.optString("templateTitle", "촬영 프로젝트");
            }
            project.material = root.optString("material", "무광");
            project.templateId = root.optString("templateId", "unknown");
            project.templateTitle = root.optString("templateTitle", "촬영 프로젝트");
            // Without a stored time, the folder's modification time stands in as the sort key.
            project.createdAt = root.optLong("createdAt", folder.lastModified());
            // Read as stored; existingShotCount recounts from files instead.
            project.completedShots = root.optInt("completedShots", 0);
            project.directory = folder;
            JSONArray shots = root.optJSONArray("shots");
            if (shots != null) {
                for (int i = 0; i < shots.length(); i++) {
                    // Non-object entries are skipped, so later ones shift down: if entry 2 is
                    // skipped, entry 3 becomes slot 2 and maps to shot_02.jpg, while its fallback
                    // id still uses 3.
                    JSONObject shot = shots.optJSONObject(i);
                    if (shot != null) {
                        project.shotIds.add(shot.optString("id", "shot_" + i));
                        project.shotTitles.add(shot.optString("title", (i + 1) + "번"));
                    }
                }
            }
            return project;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Depth-first, so children are deleted before their directory, which must be empty to delete.
     * It stops at the first failure, leaving whatever was not yet removed.
     */
    private static void deleteRecursively(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) {
                throw new IOException("프로젝트 파일을 읽을 수 없습니다.");
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("프로젝트 파일을 삭제하지 못했습니다: " + target.getName());
        }
    }

    /**
     * The stamp has second precision, so two exports of the same project name within one second
     * write to the same zip path. model-info.json is included only alongside model.glb.
     */
    public File exportZip(Context context, Project project) throws IOException {
        File exportDir = new File(context.getCacheDir(), "exports");
        if (!exportDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            exportDir.mkdirs();
        }
        // Locale.US keeps the stamp in ASCII digits whatever the device locale.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File zip = new File(exportDir, "GARLARIX3D-" + safeName(project.name) + "-" + stamp + ".zip");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(output, new File(project.directory, "manifest.json"));
            for (int i = 0; i < project.shotIds.size(); i++) {
                if (project.shotFile(i).exists()) {
                    addToZip(output, project.shotFile(i));
                }
                if (project.cutoutFile(i).exists()) {
                    addToZip(output, project.cutoutFile(i));
                }
            }

            File model = new File(project.directory, "model.glb");
            if (model.isFile()) {
                addToZip(output, model);
            }
            File modelInfo = new File(project.directory, "model-info.json");
            if (model.isFile() && modelInfo.isFile()) {
                addToZip(output, modelInfo);
            }
        }
        return zip;
    }

    private static void addToZip(ZipOutputStream output, File file) throws IOException {
        // Entries use the bare file name, so the archive is flat.
        ZipEntry entry = new ZipEntry(file.getName());
        output.putNextEntry(entry);
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        output.closeEntry();
    }

    /**
     * Each character outside ASCII letters, digits, Hangul syllables 가 to 힣, underscore and hyphen
     * becomes a hyphen: "My Cup!" gives "My-Cup-". Only an empty name yields "product".
     */
    private static String safeName(String value) {
        String safe = value.replaceAll("[^a-zA-Z0-9가-힣_-]", "-");
        return safe.isEmpty() ? "product" : safe;
    }

    /**
     * Mutable record for one project. shotIds and shotTitles are parallel lists, and every file is
     * derived from a slot index padded to two digits: 5 gives shot_05.jpg, 12 gives shot_12.jpg.
     */
    public static final class Project {
        public String id;
        public String name;
        public String category;
        public String shape;
        public String captureMode;
        public String material;
        public String templateId;
        public String templateTitle;
        public long createdAt;
        /**
         * Filled only by load; create leaves it 0.
         */
        public int completedShots;
        public File directory;
        public final List<String> shotIds = new ArrayList<>();
        public final List<String> shotTitles = new ArrayList<>();

        public File shotFile(int index) {
            return new File(directory, String.format(Locale.US, "shot_%02d.jpg", index));
        }

        public File cutoutFile(int index) {
            return new File(directory, String.format(Locale.US, "cutout_%02d.png", index));
        }

        /**
         * Prefers the background-removed image and falls back to the original photo.
         */
        public File displayFile(int index) {
            File cutout = cutoutFile(index);
            return cutout.exists() ? cutout : shotFile(index);
        }

        /**
         * A project with no slots counts as incomplete rather than trivially complete.
         */
        public boolean isComplete() {
            if (shotIds.isEmpty()) {
                return false;
            }
            for (int i = 0; i < shotIds.size(); i++) {
                if (!shotFile(i).exists()) {
                    return false;
                }
            }
            return true;
        }

        public int existingShotCount() {
            int count = 0;
            for (int i = 0; i < shotIds.size(); i++) {
                if (shotFile(i).exists()) {
                    count += 1;
                }
            }
            return count;
        }

        /**
         * Counts cutouts whether or not the matching original photo still exists.
         */
        public int backgroundRemovedCount() {
            int count = 0;
            for (int i = 0; i < shotIds.size(); i++) {
                if (cutoutFile(i).exists()) {
                    count += 1;
                }
            }
            return count;
        }
    }
}
