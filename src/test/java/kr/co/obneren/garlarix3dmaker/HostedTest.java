package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kr.garlarix.suite.SuiteSession;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

/**
 * Robolectric is the phone here. This holds the host's part (a camera, a texture, a fresh process,
 * the sign-in that PLAI FOR would give) and the small steps a user takes, for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    /**
     * Started lazily and kept for the whole JVM, so every test shares one server. The static,
     * synchronized accessor keeps two callers from starting two servers.
     */
    private static StandInServer standIn;

    static synchronized StandInServer standIn() {
        try {
            if (standIn == null) standIn = StandInServer.start();
        } catch (IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
        return standIn;
    }

    /**
     * Every activity started by launch(), kept so that newProcess() can reach its helpers' workers
     * and destroy it.
     */
    private static final java.util.List<ActivityController<MainActivity>> launched = new java.util.ArrayList<>();

    /**
     * Each test is a new process: its screens close, their workers and the session's end, and the
     * session object and the file provider's roots of the last one go.
     */
    @After public void newProcess() throws InterruptedException {
        // The workers are collected from each activity's helpers before it is destroyed, and then
        // shut down and awaited for up to 20 seconds each. Tasks from this test then cannot run
        // into the next one.
        java.util.List<java.util.concurrent.ExecutorService> workers = new java.util.ArrayList<>();
        for (ActivityController<MainActivity> app : launched) {
            for (String helper : new String[]{"reconstructionClient", "plaimallUploader", "appUpdater", "backgroundRemover"})
                workers.add(ReflectionHelpers.getField(ReflectionHelpers.getField(app.get(), helper), "worker"));
            // Skips activities that a test already destroyed, so a second destroy is not
            // attempted.
            if (!app.get().isDestroyed()) app.pause().stop().destroy();
        }
        launched.clear();
        Object session = ReflectionHelpers.getStaticField(SuiteSession.class, "instance");
        if (session != null) workers.add(ReflectionHelpers.getField(session, "worker"));
        for (java.util.concurrent.ExecutorService worker : workers) {
            worker.shutdown();
            worker.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Runs whatever the finished workers posted to the main thread before the static state is
        // cleared.
        idle();
        ReflectionHelpers.setStaticField(SuiteSession.class, "instance", null);
        // The cache is cleared so that paths built for the last test's files are not reused.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch() throws IOException {
        standIn();
        // setup() takes the activity through create, start and resume. The server is started first
        // so that checks made at startup can reach it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's workers run, a quarter second of clock per round. */
    static void waitUntil(BooleanSupplier condition) {
        // Up to 1200 rounds of 250 ms of looper time, about five minutes of clock. The 15 ms real
        // sleep gives the app's background threads time to make progress between rounds.
        for (int round = 0; round < 1200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        throw new AssertionError("Timed out");
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the argument
     * exactly. Hidden views and partial matches are skipped.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Collects every view of the type in pre-order, including the root itself, so a caller's
     * get(0) is the first one in layout order.
     */
    static <T extends View> java.util.List<T> views(View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static View find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Fails with the missing text as the message when no view matches, then idles so the effects
     * of the click have run.
     */
    static void click(android.app.Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /**
     * Returns only the latest dialog, and only if it is a showing AlertDialog; otherwise null.
     * press() and choose() therefore need such a dialog to be open.
     */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static boolean dialogShows(String text) {
        return dialog() != null && find(dialog().getWindow().getDecorView(), text) != null;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void choose(int position) {
        ListView list = dialog().getListView();
        // The row view is built from the adapter, because the list may not have laid out its
        // children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A JPEG of a square product of the given colour in the middle of a plain background. */
    static byte[] photo(int background, int product) throws IOException {
        // A 120×160 RGB image with a 48×56 box at (36,52), the middle of the frame. JPEG is lossy,
        // so the decoded colours come out only close to the ones given.
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(background));
        graphics.fillRect(0, 0, 120, 160);
        graphics.setColor(new Color(product));
        graphics.fillRect(36, 52, 48, 56);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }

    /** A saved project of the template whose first shots are taken. */
    static ProjectStore.Project project(String name, CaptureTemplates.Template template, int shots) throws IOException {
        ProjectStore store = new ProjectStore(context());
        ProjectStore.Project project = store.create(name, "기타", template.title, "무광", template);
        // Each shot adds 8 to the product colour, for example 0xE04058 for shot 5, so the files
        // differ from one another.
        for (int i = 0; i < shots; i++) Files.write(project.shotFile(i).toPath(), photo(0x101010, 0xE04030 + i * 8));
        store.save(project);
        return project;
    }

    /** The sign-in that PLAI FOR would give, set after the session's first check has ended. */
    static void signIn(String accountKey) {
        // Waits for the session's first check to end so it cannot overwrite the fields that are
        // set here. The session instance must exist by then.
        waitUntil(() -> !"checking".equals(SuiteSession.status()));
        Object session = ReflectionHelpers.getStaticField(SuiteSession.class, "instance");
        ReflectionHelpers.setField(session, "running", true);
        ReflectionHelpers.setField(session, "accountKey", accountKey);
        ReflectionHelpers.setField(session, "state", "connected");
    }

    static String link(StandInServer.Seller seller) {
        String upload = "https://shop.vendor.example/api/garlarix3d/upload/" + seller.sessionId;
        // The account key is not in the link; it reaches the app through signIn(). The URL
        // parameters are encoded because they contain their own separators.
        return "garlarix3dmaker://upload?sessionId=" + seller.sessionId + "&token=" + seller.token
                + "&uploadUrl=" + Uri.encode(upload) + "&returnUrl=" + Uri.encode("https://shop.vendor.example/seller/dashboard");
    }

    /** Signs in, opens a seller session and hands its link to the app, which checks it. */
    static StandInServer.Seller connect(ActivityController<MainActivity> app) throws IOException {
        StandInServer.Seller seller = standIn().openSellerSession();
        signIn(seller.accountKey);
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link(seller))));
        // Connection counts as done once the app has stored a non-empty verifiedAccount in its
        // upload preferences.
        waitUntil(() -> !context().getSharedPreferences("garlarix3d_mall_upload", Context.MODE_PRIVATE)
                .getString("verifiedAccount", "").isEmpty());
        return seller;
    }

    /** A back camera, granted, and the preview texture made available; returns the ready controller. */
    static CameraController camera(MainActivity activity) {
        AutoFitTextureView preview = ReflectionHelpers.getField(activity, "cameraPreview");
        // A texture is attached and the listener is called with 1080×1440 by hand, because nothing
        // draws in Robolectric. The controller then opens the camera that addCamera() registered.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
        CameraController controller = ReflectionHelpers.getField(activity, "cameraController");
        waitUntil(controller::isReady);
        return controller;
    }

    static void addCamera() {
        // Registers camera id "0" and grants the camera permission, so the screen opens the camera
        // without asking. Call this before launch().
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
    }

    static File file(ProjectStore.Project project, String name) {
        return new File(project.directory, name);
    }
}
