package kr.co.obneren.garlarix3dmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.garlarix.suite.SuiteSession;
import org.junit.Test;

/**
 * The app's start here (README): MainActivity launched under Robolectric, its host, with the
 * server stand-in running and the https hosts pointed at it; prints what the home screen shows.
 * Not a test: surefire runs it only when asked by name.
 */
public class AppStart extends HostedTest {
    @Test public void start() throws Exception {
        // The update server offers this build itself, so the check at start finds nothing newer.
        standIn().publish(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME,
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/resources.ap_")));
        MainActivity activity = launch().get();
        waitUntil(() -> !"checking".equals(SuiteSession.status()));
        System.out.println("== PLAI 3D home screen (PLAI FOR session: " + SuiteSession.status() + ") ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
