package kr.co.obneren.garlarix3dmaker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import kr.garlarix.suite.SuiteSession;

/**
 * The mall's seller page, where the seller picks the upload target. The page ends with a
 * garlarix3dmaker: link, which is handed to MainActivity, and this screen closes.
 */
public final class MallConnectionActivity extends AppCompatActivity {
    static final String SELLER_PAGE = "https://mall.suite.example/seller/garlarix3d/connect";
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.plai_background));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handle(request.getUrl());
            }
        });
        setContentView(webView);
        webView.loadUrl(SELLER_PAGE);
    }

    /** True when the link is taken here; false keeps the page in the WebView. */
    private boolean handle(Uri url) {
        if ("garlarix3dmaker".equalsIgnoreCase(url.getScheme())) {
            // MainActivity is singleTask, so the link reaches the running one in onNewIntent.
            startActivity(new Intent(Intent.ACTION_VIEW, url, this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        // The hub's login pages open PLAI FOR instead.
        return SuiteSession.handleNavigation(this, url.toString());
    }

    @Override public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
