/*
 * Tests the camera screen. The shots are not taken by real hardware: a JPEG is handed to the
 * camera controller right after the shutter is clicked. The first test builds a 12-shot project
 * through the setup screen and checks that each shot lands in its own file. It also checks that a
 * retake from review overwrites the first shot. The second test swaps in a preview shadow that
 * draws one red product on white. It then follows the product guide through automatic detection, a
 * tap that locks onto the product, and a reset that ends in automatic capture.
 */
package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Capturing shots on the camera screen and the product guide. */
public class CameraTest extends HostedTest {
    @Test public void shutterWritesEachShotAndRetakeReturnsToReview() throws Exception {
        addCamera();
        MainActivity activity = launch().get();
        click(activity, "새 상품 촬영 시작  →");
        views(activity.getWindow().getDecorView(), EditText.class).get(0).setText("보온병");
        // The second Spinner on the setup screen is the capture-quality choice, and its position
        // is looked up from the quality list so the order of the list does not matter.
        Spinner quality = views(activity.getWindow().getDecorView(), Spinner.class).get(1);
        quality.setSelection(CaptureTemplates.CAPTURE_QUALITIES.indexOf("서버 3D · 12장"));
        idle();
        click(activity, "촬영 순서 만들기  →");
        assertNotNull(find(activity, "1 / 12"));
        // The project is read back from storage so that its shot files can be compared with the
        // JPEGs that were fed in.
        ProjectStore.Project project = new ProjectStore(context()).loadAll().get(0);

        byte[] first = photo(0xFFFFFF, 0x3050E0), second = photo(0xFFFFFF, 0x30E050);
        shoot(activity, first);
        waitUntil(() -> find(activity, "2 / 12") != null);
        assertArrayEquals(first, Files.readAllBytes(project.shotFile(0).toPath()));

        shoot(activity, second);
        waitUntil(() -> find(activity, "3 / 12") != null);
        assertTrue(project.shotFile(1).isFile());

        click(activity, "‹ 나가기");
        // After leaving, retaking starts again at shot 1. The next JPEG must replace shot_00 and
        // go straight to the result screen, because the other shots remain.
        click(activity, "다시 촬영");
        assertNotNull(find(activity, "1 / 12"));
        shoot(activity, second);
        waitUntil(() -> find(activity, "촬영 결과") != null);
        assertArrayEquals(second, Files.readAllBytes(project.shotFile(0).toPath()));
        // Checks that no temporary file is left beside the shot after it is written.
        assertTrue(!new File(project.directory, "shot_00.jpg.tmp").exists());
    }

    /** The host's part: the preview shows a red product on a white table. */
    @Implements(TextureView.class)
    public static class ShadowPreviewFrame extends org.robolectric.shadows.ShadowView {
        /**
         * Paints a red box over the middle of any requested size, from 30% to 70% of the width and
         * 35% to 65% of the height, on white. For a width of 100, that covers x from 31 to 69.
         */
        @Implementation protected Bitmap getBitmap(int width, int height) {
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                pixels[y * width + x] = x > width * 0.3 && x < width * 0.7 && y > height * 0.35 && y < height * 0.65 ? 0xFFD02020 : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Config(shadows = ShadowPreviewFrame.class)
    @Test public void guideFindsTheProductLocksOnATapAndCapturesWhenReady() throws Exception {
        addCamera();
        project("머그컵", CaptureTemplates.forQuality("기본 6장"), 0);
        MainActivity activity = launch().get();
        click(activity, "계속 촬영");
        camera(activity);
        GuideOverlayView overlay = ReflectionHelpers.getField(activity, "guideOverlay");
        // The guide runs detection asynchronously, so the test waits until the overlay holds a
        // result that has a target.
        waitUntil(() -> detection(overlay) != null && detection(overlay).target != null);
        ProductDetector.Result found = detection(overlay);
        // The single red box must produce exactly one candidate, aligned and not yet locked by
        // hand.
        assertTrue(found.aligned && !found.manuallyLocked && found.candidates.size() == 1);

        long now = SystemClock.uptimeMillis();
        float x = found.target.centerX(), y = found.target.centerY();
        // A down and an up at the same point, 50 ms apart, count as a tap on the detected target,
        // which locks the guide onto it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertNotNull(find(activity, "선택한 제품을 추적합니다. 프레임이 제품에 맞는지 확인하세요."));
        waitUntil(() -> detection(overlay) != null && detection(overlay).manuallyLocked);

        click(activity, "제품 다시 찾기");
        // Resetting clears both the manual lock and the target at once, before detection runs
        // again.
        assertTrue(!detection(overlay).manuallyLocked && detection(overlay).target == null);
        // Found again and held still, the product is shot by itself.
        waitUntil(() -> find(activity, "자동 촬영 중…") != null);
    }

    private static ProductDetector.Result detection(GuideOverlayView overlay) {
        return ReflectionHelpers.getField(overlay, "detection");
    }

    /**
     * The shutter is clicked first, and the JPEG is then delivered through onJpeg as the camera
     * would deliver it. The controller must already be ready, which camera() waits for.
     */
    private static void shoot(MainActivity activity, byte[] jpeg) {
        CameraController controller = camera(activity);
        click(activity, "●  촬영");
        controller.onJpeg(jpeg);
    }
}
