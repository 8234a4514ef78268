/*
 * Plain unit checks of the rules the capture and reconstruction jobs depend on, with each test
 * covering one helper. The helpers are capture templates, the project store, product tracking, the
 * spin gesture, status text and timing, GLB reading, product masks and the mall deep link. Most
 * tests call static helpers directly; the store, tracking, gesture and uploader tests drive one
 * instance through a sequence of calls, because each later step depends on the state the earlier
 * ones left. Two private builders make detection observations and minimal GLB files.
 */
package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on, related cases together. */
public class RulesTest extends HostedTest {
    /**
     * The quality label sets the template, and an unknown or null label falls back to
     * auto-quick-6.
     */
    @Test public void templatesFollowQualityCountAndStoredId() {
        assertEquals("reconstruction-16", CaptureTemplates.forQuality("서버 3D · 16장").id);
        assertEquals(16, CaptureTemplates.forQuality("서버 3D · 16장").shots.size());
        assertEquals("scan_bottom_1", CaptureTemplates.forQuality("서버 3D · 12장").shots.get(11).id);
        assertEquals("auto-quick-6", CaptureTemplates.forQuality("직접 설정").id);
        assertEquals("auto-quick-6", CaptureTemplates.forQuality(null).id);
        // A count of 3 still yields 6 shots, and 50 is held to the auto-multi-36 template.
        assertEquals(6, CaptureTemplates.forCount(3).shots.size());
        assertEquals("auto-multi-36", CaptureTemplates.forCount(50).id);
        assertEquals("around_16", CaptureTemplates.forCount(24).shots.get(1).id);
        // A stored auto-quick id keeps its own count, here 7 shots, and a known reconstruction id
        // is kept as it is.
        assertEquals(7, CaptureTemplates.forStoredProject("auto-quick-7", "기타", "").shots.size());
        assertEquals("reconstruction-12", CaptureTemplates.forStoredProject("reconstruction-12", "기타", "").id);
        // Unknown ids are rebuilt from the shape first, then the category: round food has no bottom.
        assertEquals(9, CaptureTemplates.forStoredProject("round", "음식", "원통형").shots.size());
        assertEquals("irregular", CaptureTemplates.forStoredProject(null, "의류", "육면체").id);
        assertEquals(7, CaptureTemplates.forStoredProject("six-face", "가전", "육면체").shots.size());
    }

    /**
     * A save followed by loadAll must round-trip name, material, template, completed count, titles
     * and creation time. Delete must only remove folders inside the store's projects folder.
     */
    @Test public void projectStoreSavesLoadsAndDeletesOnlyItsOwnFolders() throws Exception {
        ProjectStore store = new ProjectStore(context());
        ProjectStore.Project project = project("컵", CaptureTemplates.forQuality("기본 6장"), 2);
        project.material = "유광";
        store.save(project);
        ProjectStore.Project loaded = store.loadAll().get(0);
        assertEquals(Arrays.asList("컵", "유광", "auto-quick-6", 2), Arrays.asList(loaded.name, loaded.material, loaded.templateId, loaded.completedShots));
        assertEquals(project.shotTitles, loaded.shotTitles);
        assertEquals(project.createdAt, loaded.createdAt);

        ProjectStore.Project outside = new ProjectStore.Project();
        // "projects2" starts with the same letters as "projects" but is a sibling, so a bare
        // prefix match on the path would wrongly accept it.
        outside.directory = new File(context().getFilesDir(), "projects2");
        assertTrue(outside.directory.mkdirs());
        assertEquals("안전하지 않은 프로젝트 경로입니다.", assertThrows(IOException.class, () -> store.delete(outside)).getMessage());
        // "projects/x/.." resolves to the projects folder itself; it is refused, and the folder
        // must still exist afterwards.
        outside.directory = new File(context().getFilesDir(), "projects/x/..");
        assertThrows(IOException.class, () -> store.delete(outside));
        assertTrue(new File(context().getFilesDir(), "projects").isDirectory());
        store.delete(loaded);
        assertFalse(project.directory.exists());
    }

    /**
     * A reconstruction project only grows by one extra slot at a time, and only after every slot
     * is filled. A save that fails must roll the new slot back, and the total is capped at 48.
     */
    @Test public void extraReconstructionShotsStopAt48AndAFailedSaveUndoesTheSlot() throws Exception {
        ProjectStore store = new ProjectStore(context());
        ProjectStore.Project project = project("병", CaptureTemplates.forQuality("서버 3D · 12장"), 11);
        // With 11 of 12 shots taken, appending is refused.
        assertThrows(IOException.class, () -> store.appendReconstructionShot(project));
        Files.write(project.shotFile(11).toPath(), photo(0, 0xFFFFFF));
        Files.write(ReconstructionClient.model(project).toPath(), new byte[]{7});
        // The returned value is the new slot's index, 12; its id uses that index and its title
        // counts from 1, giving 13.
        assertEquals(12, store.appendReconstructionShot(project));
        assertEquals("scan_extra_12", project.shotIds.get(12));
        assertEquals("보완 사진 13", project.shotTitles.get(12));
        // Adding a photo makes the existing model stale, so it is moved aside to
        // model-previous.glb.
        assertTrue(file(project, "model-previous.glb").isFile() && !ReconstructionClient.model(project).exists());

        // The new slot is empty, so the project must be completed again before the next one.
        Files.write(project.shotFile(12).toPath(), photo(0, 0xFFFFFF));
        // A directory sitting where the manifest's temporary file goes makes the save fail; the
        // lists must then still hold 13 entries, not 14.
        assertTrue(file(project, "manifest.json.tmp").mkdir());
        assertThrows(IOException.class, () -> store.appendReconstructionShot(project));
        assertEquals(13, project.shotIds.size());
        assertEquals(13, project.shotTitles.size());
        assertTrue(file(project, "manifest.json.tmp").delete());

        // Each new slot is filled straight away, since an empty slot would block the next append.
        while (project.shotIds.size() < 48) {
            Files.write(project.shotFile(store.appendReconstructionShot(project)).toPath(), new byte[]{1});
        }
        assertEquals("한 프로젝트는 최대 48장까지 지원합니다.",
                assertThrows(IOException.class, () -> store.appendReconstructionShot(project)).getMessage());
    }

    /**
     * Tracking picks the box nearest the centre and counts a hold over stable frames. A box chosen
     * by tapping becomes a lock that survives missing frames until reset.
     */
    @Test public void trackingChoosesTheCentredBoxKeepsALockAndFillsTheHold() {
        ProductTracking tracking = new ProductTracking();
        ProductTracking.Observation centred = observation(0.40f, 0.40f, 0.60f, 0.60f, 1);
        ProductTracking.Observation large = observation(0.10f, 0.20f, 0.45f, 0.70f, 2);
        List<ProductTracking.Observation> both = Arrays.asList(large, centred);
        // The larger box is listed first, yet the centred one with left 0.40 is chosen.
        ProductTracking.State state = tracking.update(both, 1000);
        assertEquals(0.40f, state.box.left, 0.0001f);
        assertTrue(state.aligned && !state.locked && state.progress == 0f);

        // Four stable frames start the hold; it is full once HOLD_MS has passed since it began.
        long now = 1000;
        for (int frame = 0; frame < 3; frame++) state = tracking.update(both, now += 100);
        assertEquals(0f, state.progress, 0f);
        state = tracking.update(both, now += 100);
        assertTrue(state.progress > 0f && !state.ready());
        while (now < 1100 + ProductTracking.HOLD_MS) state = tracking.update(both, now += 100);
        assertTrue(state.ready());
        // A gap longer than MAX_GAP_MS starts the hold again.
        assertEquals(0f, tracking.update(both, now + ProductTracking.MAX_GAP_MS + 1).progress, 0f);

        // A tap outside both boxes selects nothing. The point (0.42, 0.5) lies inside both boxes,
        // and the later updates show the lock went to the centred one.
        assertFalse(tracking.selectAt(both, 0.95f, 0.95f));
        assertTrue(tracking.selectAt(both, 0.42f, 0.5f));
        tracking.interrupt();
        // With the locked product absent, the state stays locked and reports no box rather than
        // switching to the large one.
        ProductTracking.State missing = tracking.update(Collections.singletonList(large), 9000);
        assertTrue(missing.locked && missing.box == null);
        // The lock never falls back to another product, even long after.
        assertNull(tracking.update(Collections.singletonList(large), 20000).box);
        assertEquals(0.40f, tracking.update(both, 20100).box.left, 0.0001f);
        tracking.reset();
        assertFalse(tracking.update(Collections.singletonList(large), 20200).locked);
        // A box covering the full width is not valid, and one starting 0.04 from the edge is not
        // aligned.
        assertFalse(ProductTracking.valid(new ProductTracking.Box(0f, 0f, 1f, 0.9f)));
        assertFalse(ProductTracking.aligned(new ProductTracking.Box(0.04f, 0.3f, 0.5f, 0.6f)));
    }

    /**
     * The gesture turns pixel motion into whole steps of the given size. It follows only the axis
     * it first locks to, and keeps the leftover for the next move until it is reset.
     */
    @Test public void spinGestureLocksOneAxisAndCarriesTheRemainder() {
        SpinGesture gesture = new SpinGesture();
        // 30 px is under one 40 px step, so no step is taken and the 30 is kept.
        assertEquals(0, gesture.move(30, 10, 40));
        // 95 gives two steps and carries 15, so -100 more gives -85: two steps back.
        assertEquals(2, gesture.move(65, 0, 40));
        // The horizontal axis is locked, so vertical motion gives nothing, and the 200 px vertical
        // part of the next move is ignored as well.
        assertEquals(0, gesture.vertical(10));
        assertEquals(-2, gesture.move(-100, 200, 40));
        gesture.reset();
        // After a reset, a mostly vertical start locks the vertical axis, so move reports no
        // horizontal steps and vertical then gives the steps.
        assertEquals(0, gesture.move(5, -50, 40));
        assertEquals(-1, gesture.vertical(40));
        assertEquals(0, gesture.vertical(40));
        gesture.reset();
        // While suppressed, even 100 px, which would be two and a half steps, gives nothing.
        gesture.suppress();
        assertEquals(0, gesture.move(100, 0, 40));
    }

    /**
     * Status helpers: which states count as working, when a new request may start, and that a
     * draft is renewed only for a 401 when renewal is asked for.
     */
    @Test public void reconstructionStatusTextAndTiming() {
        assertTrue(ReconstructionStatus.working("UPLOADING") && !ReconstructionStatus.working("COMPLETE"));
        assertTrue(ReconstructionStatus.canStartNewRequest("CANCELLED") && !ReconstructionStatus.canStartNewRequest("RUNNING"));
        assertTrue(ReconstructionStatus.renewDraft(true, 401));
        assertFalse(ReconstructionStatus.renewDraft(true, 403) || ReconstructionStatus.renewDraft(false, 401));
        assertEquals("서버 3D 생성 준비", ReconstructionStatus.title(""));
        // RUNNING counts from the start time to now, (40000 - 10000) / 1000 = 30 s; QUEUED reports
        // the given 12 unchanged.
        assertEquals(30, ReconstructionStatus.elapsed("RUNNING", 12, 10_000, 40_000));
        assertEquals(12, ReconstructionStatus.elapsed("QUEUED", 12, 10_000, 40_000));
        // A start time after now gives 0 rather than a negative time.
        assertEquals(0, ReconstructionStatus.elapsed("RUNNING", -5, 50_000, 40_000));
        // 3725 s is 1 h, 2 min and 5 s; a negative value shows as zero.
        assertEquals("1시간 2분 5초", ReconstructionStatus.duration(3725));
        assertEquals("0분 0초", ReconstructionStatus.duration(-3));
        // 8 of 10 taken reports the 2 missing shots; 10 of 10 still asks for 2 more; 12 of 12
        // reports no problem.
        assertTrue(ReconstructionStatus.photoProblem(8, 10).startsWith("아직 촬영하지 않은 사진이 2장"));
        assertTrue(ReconstructionStatus.photoProblem(10, 10).contains("2장을 추가로"));
        assertEquals("", ReconstructionStatus.photoProblem(12, 12));
    }

    /**
     * classify picks which model to show from six inputs. readGlbJson must return the JSON chunk
     * only when the header and chunk lengths agree with the file.
     */
    @Test public void modelDisplayClassifiesAndReadsOnlyWellFormedGlb() throws Exception {
        // No model file gives NONE. A job that is not COMPLETE, empty digests or the third flag
        // set gives PREVIOUS. A false last flag gives LEGACY, and only the remaining case gives
        // CURRENT.
        assertEquals(ModelDisplay.Kind.NONE, ModelDisplay.classify(false, "COMPLETE", false, "a", "a", true));
        assertEquals(ModelDisplay.Kind.PREVIOUS, ModelDisplay.classify(true, "RUNNING", false, "a", "a", true));
        assertEquals(ModelDisplay.Kind.PREVIOUS, ModelDisplay.classify(true, "COMPLETE", false, "", "", true));
        assertEquals(ModelDisplay.Kind.PREVIOUS, ModelDisplay.classify(true, "COMPLETE", true, "a", "a", true));
        assertEquals(ModelDisplay.Kind.LEGACY, ModelDisplay.classify(true, "COMPLETE", false, "a", "a", false));
        assertEquals(ModelDisplay.Kind.CURRENT, ModelDisplay.classify(true, "COMPLETE", false, "a", "a", true));

        File model = new File(context().getCacheDir(), "model.glb");
        Files.write(model.toPath(), glb("{\"a\":1}  "));
        // The trailing spaces are part of the chunk and are returned unchanged.
        assertEquals("{\"a\":1}  ", ModelDisplay.readGlbJson(model));
        // Four extra bytes make the file longer than the total length in its header, and the read
        // fails.
        try (RandomAccessFile file = new RandomAccessFile(model, "rw")) { file.setLength(file.length() + 4); }
        assertThrows(IOException.class, () -> ModelDisplay.readGlbJson(model));
        byte[] overlong = glb("{}");
        // Byte 12 is the low byte of the little-endian chunk length; 100 claims far more than the
        // 2 bytes that follow.
        overlong[12] = 100;
        Files.write(model.toPath(), overlong);
        assertEquals("Invalid GLB metadata", assertThrows(IOException.class, () -> ModelDisplay.readGlbJson(model)).getMessage());
        // 19 bytes is shorter than the 20-byte header and chunk header.
        Files.write(model.toPath(), Arrays.copyOf(glb("{}"), 19));
        assertThrows(IOException.class, () -> ModelDisplay.readGlbJson(model));
    }

    /**
     * The model input scales each pixel by its brightest channel, then applies a per-channel mean
     * and deviation. The alpha mask scales against its largest value and refuses masks that are
     * invalid or unclear.
     */
    @Test public void productMaskNormalisesByTheBrightestChannelAndRefusesUnclearMasks() {
        float[] input = ProductMask.input(new int[]{0xFF800000, 0xFF000000});
        // 0x80 red with no green or blue scales to red 1; the output is planar, so index 3 is the
        // second pixel's green, not its red.
        assertEquals((1f - 0.485f) / 0.229f, input[0], 0.0001f);
        assertEquals((0f - 0.456f) / 0.224f, input[3], 0.0001f);
        assertEquals(6, input.length);

        float[][] mask = new float[20][20];
        for (int y = 5; y < 15; y++) for (int x = 5; x < 15; x++) mask[y][x] = 4f;
        mask[0][0] = 2f;
        // Values scale against the largest value, 4: 4 gives opaque 0xFF, 2 gives half alpha 0x80,
        // and 0 gives 0x00, while the colour stays white.
        int[] alpha = ProductMask.alphaPixels(mask);
        assertEquals(0xFFFFFFFF, alpha[5 * 20 + 5]);
        assertEquals(0x80FFFFFF, alpha[0]);
        assertEquals(0x00FFFFFF, alpha[1]);
        mask[3][3] = Float.NaN;
        // One NaN anywhere rejects the whole mask.
        assertThrows(IllegalArgumentException.class, () -> ProductMask.alphaPixels(mask));
        assertEquals("제품과 배경을 구분하지 못했습니다.",
                assertThrows(IllegalArgumentException.class, () -> ProductMask.alphaPixels(new float[4][4])).getMessage());
        float[][] almostAll = new float[20][20];
        for (float[] row : almostAll) Arrays.fill(row, 1f);
        almostAll[0][0] = 0f;
        assertThrows(IllegalArgumentException.class, () -> ProductMask.alphaPixels(almostAll));
    }

    /**
     * The deep link is accepted only when scheme, token length, HTTPS, session id and return
     * address all match the mall's upload address; only an accepted link stores the token.
     */
    @Test public void deepLinkIsKeptOnlyForTheMallsUploadAddress() {
        PlaimallUploader uploader = new PlaimallUploader(context());
        String token = "t".repeat(32), upload = "https://shop.vendor.example/api/garlarix3d/upload/s1";
        String good = "garlarix3dmaker://upload?sessionId=s1&token=" + token + "&uploadUrl=" + Uri.encode(upload);
        // Refused in turn: another scheme, a 31-character token, plain http, a session id
        // differing from the upload path's s1, and a return address outside the seller area.
        for (String refused : new String[]{
                good.replace("garlarix3dmaker:", "other:"),
                good.replace(token, "t".repeat(31)),
                good.replace(Uri.encode("https:"), Uri.encode("http:")),
                good.replace("sessionId=s1", "sessionId=s2"),
                good + "&returnUrl=" + Uri.encode("https://shop.vendor.example/elsewhere")}) {
            assertFalse(refused, uploader.acceptDeepLink(Uri.parse(refused)));
        }
        // A null link is refused outright.
        assertFalse(uploader.acceptDeepLink(null));
        assertTrue(uploader.acceptDeepLink(Uri.parse(good + "&returnUrl=" + Uri.encode("https://shop.vendor.example/seller/dashboard"))));
        assertEquals(token, context().getSharedPreferences("garlarix3d_mall_upload", Context.MODE_PRIVATE).getString("token", ""));
    }

    /**
     * Wraps a box and a tracking id into an observation.
     */
    private static ProductTracking.Observation observation(float left, float top, float right, float bottom, int id) {
        return new ProductTracking.Observation(new ProductTracking.Box(left, top, right, bottom), id);
    }

    /**
     * Builds the smallest GLB file: a 12-byte header with magic, version 2 and total length, then
     * an 8-byte chunk header with length and type, then the text.
     */
    private static byte[] glb(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(20 + text.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The magic is written big-endian so its bytes land in file order; every other field is
        // little-endian, as GLB requires.
        buffer.order(java.nio.ByteOrder.BIG_ENDIAN).putInt(0x676C5446).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(2).putInt(20 + text.length).putInt(text.length).putInt(0x4E4F534A).put(text);
        return buffer.array();
    }
}
