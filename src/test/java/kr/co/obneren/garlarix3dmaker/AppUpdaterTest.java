package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The update check against the stand-in's update server. */
public class AppUpdaterTest extends HostedTest {
    /**
     * Published as the update file and compared byte for byte with what the install intent's
     * content URI returns.
     */
    private static final byte[] APK = "PK new version 31".getBytes();

    @Test public void newerVersionIsVerifiedAndInstalledOnceInstallsAreAllowed() throws Exception {
        // Version code 31 is published as newer than the running build, so the check offers it.
        standIn().publish(31, "2.0.7", APK);
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        click(activity, "업데이트 확인");
        waitUntil(() -> dialogShows("새 버전 v2.0.7"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Not yet allowed: the verified file waits while the setting opens.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The install goes ahead only on a resume that follows granting the permission, so the
        // pause and resume stand in for returning from the settings screen.
        app.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bytes behind the install URI must equal the published file exactly, which shows the
        // download was stored as it was announced.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, apk.readAllBytes());
        }
    }

    @Test public void downloadThatDiffersFromTheAnnouncedFileIsRefused() throws Exception {
        standIn().publish(31, "2.0.7", APK);
        MainActivity activity = launch().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // No click here, because the check that runs at start opens the offer by itself.
        waitUntil(() -> dialogShows("새 버전 v2.0.7"));
        // Republishing after the offer makes the download differ from what was announced, so the
        // test expects the failure dialog.
        standIn().publish(31, "2.0.7", "PK tampered version".getBytes());
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> dialogShows("업데이트 실패"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void sameVersionIsReportedOnlyWhenAskedByHand() throws Exception {
        standIn().publish(30, "2.0.6", APK);
        MainActivity activity = launch().get();
        // The check at start has run and ended, and said nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppUpdater updater = ReflectionHelpers.getField(activity, "appUpdater");
        // Waits on an empty task on the updater's worker, then idles so anything the worker posted
        // to the main thread has run before the absence of a dialog is asserted.
        ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(updater, "worker").submit(() -> { }).get();
        idle();
        assertNull(dialog());
        click(activity, "업데이트 확인");
        waitUntil(() -> dialogShows("최신 버전입니다"));
        assertFalse(dialogShows("새 버전 v2.0.6"));
    }
}
