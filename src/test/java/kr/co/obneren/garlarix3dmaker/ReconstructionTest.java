package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;

/** The server 3D model and its viewer, behind the PLAI FOR sign-in. */
public class ReconstructionTest extends HostedTest {
    /**
     * Way 1 is taken; the panel must keep polling the job until the model is downloaded and the
     * result button appears.
     */
    @Test public void preciseRequestEndsInAVerifiedModelThatIsShownSharedAndRemadeFromNewPhotos() throws Exception {
        ProjectStore.Project project = project("텀블러", CaptureTemplates.forQuality("서버 3D · 12장"), 12);
        MainActivity activity = request(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The panel polls until the job is complete and the model is received.
        waitUntil(() -> find(activity, "이번 생성 결과 · 3D 보기") != null);
        // The precise job is identified as the one carrying all 12 photos.
        StandInServer.Job job = standIn().jobs.values().stream().filter(j -> j.photos.size() == 12).findFirst().get();
        assertEquals("COMPLETE", job.state);
        byte[] model = Files.readAllBytes(ReconstructionClient.model(project).toPath());
        // The digest recorded in the cached state must equal the digest of the file on disk, so a
        // partial or replaced model is not treated as this job's result.
        assertTrue(ReconstructionClient.cachedState(project).getJSONObject("model").getString("sha256")
                .equals(ReconstructionClient.digest(ReconstructionClient.model(project))));

        click(activity, "이번 생성 결과 · 3D 보기");
        MeshViewer viewer = views(activity.getWindow().getDecorView(), MeshViewer.class).get(0);
        assertEquals(MeshViewer.PAGE, shadowOf(viewer).getLastLoadedUrl());
        // The viewer serves the model from its own origin at /model.glb; the served bytes must be
        // the cached file byte for byte.
        try (InputStream served = MeshViewer.serve(activity, ReconstructionClient.model(project),
                Uri.parse(MeshViewer.ORIGIN + "/model.glb")).getData()) {
            assertArrayEquals(model, served.readAllBytes());
        }
        click(activity, "GLB 파일 공유·저장");
        // The started activity is a chooser; the share intent itself is wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("model/gltf-binary", share.getType());
        try (InputStream shared = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(model, shared.readAllBytes());
        }

        // A photo changed after the finished job: a new request goes out with the new photos.
        activity.onBackPressed();
        // Rewriting shot 0 after the job finished makes the stored result stale, so the panel
        // offers a new request from the current photos.
        Files.write(project.shotFile(0).toPath(), photo(0x202020, 0x20A0F0));
        waitUntil(() -> find(activity, "현재 사진으로 새로 생성") != null);
        click(activity, "현재 사진으로 새로 생성");
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // A second 12-photo job must appear, and the earlier state is kept as
        // reconstruction-previous.json rather than overwritten.
        waitUntil(() -> standIn().jobs.values().stream().filter(j -> j.photos.size() == 12).count() == 2);
        assertTrue(file(project, "reconstruction-previous.json").isFile());
    }

    /**
     * Way 0, the round estimate, sends only the photo picked in the next dialog and lets the
     * running job be cancelled.
     */
    @Test public void roundEstimateSendsOnlyTheChosenPhotoAndCancelStopsTheJob() throws Exception {
        ProjectStore.Project project = project("냄비", CaptureTemplates.forQuality("서버 3D · 12장"), 12);
        MainActivity activity = request(0);
        // choose(2) picks the third shot; the job records it as representative 3, so the
        // representative number counts from 1.
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> find(activity, "서버 생성 취소") != null);
        StandInServer.Job job = standIn().jobs.values().stream().filter(j -> "round-estimate".equals(j.mode)
                && j.photos.size() == 1 && j.representative == 3).findFirst().get();
        // The single photo sent must be shot file 2 itself.
        assertArrayEquals(Files.readAllBytes(project.shotFile(2).toPath()), job.photos.get(0));

        click(activity, "서버 생성 취소");
        waitUntil(() -> find(activity, "3D 생성 취소됨") != null);
        // Cancelling must reach the server, which leaves the job in the CANCELLED state.
        assertEquals("CANCELLED", job.state);
    }

    /** Signed in and connected, the review panel's request offers the ways; this picks one. */
    private static MainActivity request(int way) throws Exception {
        // The helper leaves the app connected, with the review panel open and the chosen way
        // waiting for the caller's confirmation.
        ActivityController<MainActivity> app = launch();
        connect(app);
        click(app.get(), "촬영·3D 결과");
        click(app.get(), "3D 생성 방식 선택");
        choose(way);
        return app.get();
    }
}
