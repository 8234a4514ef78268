/*
 * Tests the home, notice, setup, review, edit and share flows through MainActivity by clicking
 * what a user sees. Projects are made either with HostedTest's helper or through the setup screen,
 * and the checks read the stored projects back or inspect the screen and its intents. The tests
 * cover ordering and progress labels on home, the licence page intent, validation on setup and the
 * camera permission request, and deleting and retaking a photo. They also cover renaming and
 * deleting a project, and the contents of the shared zip.
 */
package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The home, notice, setup, review, edit and share jobs, through MainActivity as a user reaches them. */
public class MainActivityTest extends HostedTest {
    @Test public void homeListsProjectsNewestFirstWithTheVersion() throws Exception {
        // With no saved projects, the home screen shows the empty message and the version label.
        MainActivity empty = launch().get();
        assertNotNull(find(empty, "아직 촬영한 상품이 없습니다."));
        assertNotNull(find(empty, "v2.0.6"));

        project("먼저 만든 컵", CaptureTemplates.forQuality("기본 6장"), 1);
        // The pause makes the second project's creation time later than the first, so newest-first
        // ordering can be checked.
        Thread.sleep(5);
        project("나중에 만든 병", CaptureTemplates.forQuality("기본 6장"), 6);
        MainActivity home = launch().get();
        View older = find(home, "먼저 만든 컵"), newer = find(home, "나중에 만든 병");
        int[] olderAt = new int[2], newerAt = new int[2];
        older.getLocationOnScreen(olderAt);
        newer.getLocationOnScreen(newerAt);
        // Newest first means the later project sits higher, with a smaller screen y.
        assertTrue(newerAt[1] < olderAt[1]);
        // One of six shots shows as a capture in progress with 1/6; six of six shows as complete.
        assertNotNull(find(home, "촬영 중 · 1/6"));
        assertNotNull(find(home, "촬영 완료 · 6장"));
        assertEquals(null, find(home, "아직 촬영한 상품이 없습니다."));
    }

    @Test public void noticeButtonOpensTheLicencePage() throws Exception {
        MainActivity activity = launch().get();
        click(activity, "오픈소스 안내");
        assertTrue(dialogShows("3D 엔진과 오픈소스"));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://vendor-mall.example/downloads/app-licenses.html", page.getDataString());
    }

    @Test public void setupRefusesBadFieldsThenMakesTheProjectAndAsksForTheCamera() throws Exception {
        MainActivity activity = launch().get();
        click(activity, "새 상품 촬영 시작  →");
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        click(activity, "촬영 순서 만들기  →");
        // The first click with an empty name sets the error on the name field and creates nothing.
        assertEquals("상품명을 입력해주세요.", String.valueOf(fields.get(0).getError()));
        fields.get(0).setText("가방");
        Spinner quality = views(activity.getWindow().getDecorView(), Spinner.class).get(1);
        quality.setSelection(CaptureTemplates.CAPTURE_QUALITIES.indexOf("직접 설정"));
        idle();
        // Custom quality shows a default of 18 shots until a count is typed in.
        assertNotNull(find(activity, "18장 정밀 자동 촬영 · 18장"));
        fields.get(1).setText("5");
        click(activity, "촬영 순서 만들기  →");
        // A count of 5 falls outside the range of 6 to 36, so it is refused and no project is
        // saved.
        assertEquals("6장 이상 36장 이하로 입력해주세요.", String.valueOf(fields.get(1).getError()));
        assertTrue(new ProjectStore(context()).loadAll().isEmpty());

        fields.get(1).setText("8");
        assertNotNull(find(activity, "8장 정밀 자동 촬영 · 8장"));
        click(activity, "촬영 순서 만들기  →");
        ProjectStore.Project made = new ProjectStore(context()).loadAll().get(0);
        assertEquals("가방", made.name);
        assertEquals(8, made.shotIds.size());
        assertTrue(file(made, "manifest.json").isFile());
        // After creation, the camera permission is requested. Denying it, with the request code
        // 4101 that the activity checks, brings up the explanation dialog.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(4101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogShows("카메라 권한이 필요합니다"));
    }

    @Test public void reviewDeletesAPhotoAndStartsARetake() throws Exception {
        ProjectStore.Project project = project("운동화", CaptureTemplates.forQuality("기본 6장"), 2);
        addCamera();
        MainActivity activity = launch().get();
        ((View) find(activity, "운동화").getParent().getParent()).performClick();
        assertNotNull(find(activity, "2 / 6장 촬영 · 배경 제거 0장"));
        click(activity, "사진 삭제");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(project.shotFile(0).exists());
        // Deleting shot 0 leaves 1 of 6 taken, and the review count updates in place.
        assertNotNull(find(activity, "1 / 6장 촬영 · 배경 제거 0장"));

        click(activity, "다시 촬영");
        assertNotNull(find(activity, "2 / 6"));
        click(activity, "‹ 나가기");
        click(activity, "남은 사진 계속 촬영  →");
        // Continuing from the exit screen starts at shot 1, the one that was deleted.
        assertNotNull(find(activity, "1 / 6"));
    }

    @Test public void editRefusesAnEmptyNameThenSavesAndDeleteRemovesTheProject() throws Exception {
        ProjectStore.Project project = project("시계", CaptureTemplates.forQuality("기본 6장"), 1);
        MainActivity activity = launch().get();
        ((View) find(activity, "시계").getParent().getParent()).performClick();
        click(activity, "상품 정보 수정");
        EditText name = views(dialog().getWindow().getDecorView(), EditText.class).get(0);
        name.setText(" ");
        press(DialogInterface.BUTTON_POSITIVE);
        // A name of blanks only is refused while the dialog stays open, so the user can correct
        // it.
        assertTrue(dialog().isShowing());
        assertEquals("상품명을 입력해주세요.", String.valueOf(name.getError()));
        name.setText("손목시계");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("손목시계", new ProjectStore(context()).loadAll().get(0).name);
        assertNotNull(find(activity, "손목시계"));

        click(activity, "‹ 뒤로");
        click(activity, "수정 · 삭제");
        // The second entry in the edit and delete menu, followed by confirmation, removes the
        // project's whole directory.
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(project.directory.exists());
        assertNotNull(find(activity, "아직 촬영한 상품이 없습니다."));
    }

    @Test public void sharedPackageHoldsManifestPhotosCutoutsAndModel() throws Exception {
        ProjectStore.Project project = project("향수", CaptureTemplates.forQuality("기본 6장"), 6);
        Files.write(project.cutoutFile(0).toPath(), new byte[]{1});
        Files.write(file(project, "model.glb").toPath(), new byte[]{2});
        Files.write(file(project, "model-info.json").toPath(), "{}".getBytes());
        MainActivity activity = launch().get();
        ((View) find(activity, "향수").getParent().getParent()).performClick();
        click(activity, "촬영 패키지 공유·내보내기");
        // The started activity is a chooser, and the zip share intent is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        Set<String> entries = new HashSet<>();
        try (InputStream stream = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM));
             ZipInputStream zip = new ZipInputStream(stream)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The zip must hold exactly the manifest, all six shots, the one cutout that exists, and
        // the model files, with no missing or extra entries.
        assertEquals(new HashSet<>(Arrays.asList("manifest.json", "shot_00.jpg", "shot_01.jpg", "shot_02.jpg",
                "shot_03.jpg", "shot_04.jpg", "shot_05.jpg", "cutout_00.png", "model.glb", "model-info.json")), entries);
    }
}
