package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import kr.garlarix.suite.SuiteSession;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** The PLAI FOR session, the PLAIMALL connection and the upload. */
public class MallTest extends HostedTest {
    /**
     * The suite session must read "unavailable" before anything is clicked, so the upload button
     * has no session to reuse and has to open the connection screen instead.
     */
    @Test public void withoutPlaiForTheUploadOpensTheMallWhoseLinkIsCheckedAndStored() throws Exception {
        project("텀블러", CaptureTemplates.forQuality("서버 3D · 12장"), 12);
        ActivityController<MainActivity> app = launch();
        waitUntil(() -> "unavailable".equals(SuiteSession.status()));
        click(app.get(), "촬영·3D 결과");
        click(app.get(), "PLAIMALL 사진으로 올리기");
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(MallConnectionActivity.class.getName(), opened.getComponent().getClassName());

        // The intent MainActivity started is replayed into a real MallConnectionActivity, so the
        // screen sees exactly the extras the upload button put on it.
        MallConnectionActivity mall = Robolectric.buildActivity(MallConnectionActivity.class, opened).setup().get();
        WebView page = views(mall.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(MallConnectionActivity.SELLER_PAGE, shadowOf(page).getLastLoadedUrl());
        // The suite page is covered while the session is unavailable.
        waitUntil(() -> find(mall, "PLAI FOR 계정 연결을 확인할 수 없습니다.\n잠시 후 다시 시도해 주세요.") != null);

        // The mall's own seller page stays inside the WebView (false), while the hub's sign-in
        // address is taken over by the client (true).
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://mall.suite.example/seller/products")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://hub.suite.example/auth/login")));
        // The token lives in the "garlarix3d_mall_upload" preferences; an empty string here means
        // nothing was accepted.
        SharedPreferences stored = context().getSharedPreferences("garlarix3d_mall_upload", Context.MODE_PRIVATE);
        StandInServer.Seller seller = standIn().openSellerSession();
        String link = link(seller);
        // Two forged links, one with a shortened token and one whose encoded upload address points
        // at another host, are sent straight to MainActivity; neither may leave a token behind.
        for (String refused : new String[]{link.replace(seller.token, "short"), link.replace("shop.vendor.example%2Fapi", "evil.example%2Fapi")}) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)));
            assertEquals("", stored.getString("token", ""));
        }

        // The real link arrives through the WebView instead; the client consumes it, closes the
        // mall screen and starts MainActivity with it.
        assertTrue(client.shouldOverrideUrlLoading(page, request(link)));
        assertTrue(mall.isFinishing());
        Intent handed = shadowOf(mall).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        // Only when that handed-over intent reaches MainActivity are the toast shown and the token
        // stored.
        app.newIntent(handed);
        assertEquals("PLAIMALL 업로드 연결을 확인하고 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(seller.token, stored.getString("token", ""));
    }

    /**
     * With a connected seller, one upload must carry every shot of the project in order, named by
     * index. After the session is closed on the server, a second attempt must not reach it and
     * must clear the stored token.
     */
    @Test public void uploadSendsEveryFrameAndA401DropsTheConnection() throws Exception {
        ProjectStore.Project project = project("텀블러", CaptureTemplates.forQuality("서버 3D · 12장"), 12);
        ActivityController<MainActivity> app = launch();
        StandInServer.Seller seller = connect(app);
        click(app.get(), "촬영·3D 결과");
        click(app.get(), "PLAIMALL 사진으로 올리기");
        waitUntil(() -> dialogShows("3D 이미지 업로드 완료"));
        // Uploads are recorded per seller session id; the first one is the one just made.
        StandInServer.Upload upload = standIn().uploads.get(seller.sessionId).get(0);
        assertEquals("텀블러", upload.projectName);
        assertEquals(project.shotIds, upload.shotIds);
        assertEquals(12, upload.frames.size());
        // Frame 11 is the last of the 12 shots, and its bytes must match the stored shot file
        // exactly.
        assertArrayEquals(Files.readAllBytes(project.shotFile(11).toPath()), upload.frames.get(11));
        assertEquals("frame_11.jpg", upload.frameNames.get(11));
        press(android.content.DialogInterface.BUTTON_NEGATIVE);

        standIn().close(seller);
        click(app.get(), "PLAIMALL 사진으로 올리기");
        waitUntil(() -> dialogShows("업로드 확인"));
        assertEquals(1, standIn().uploads.get(seller.sessionId).size());
        assertEquals("", context().getSharedPreferences("garlarix3d_mall_upload", Context.MODE_PRIVATE).getString("token", ""));
    }

    /**
     * A minimal main-frame GET with a user gesture, no redirect and no headers, so only the URL
     * differs between the calls the tests make.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
