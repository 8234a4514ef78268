package kr.co.obneren.garlarix3dmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows a GLB model with three.js from the packed assets. The page and the model are served from
 * one local https origin, so the page's modules and the model load without file access.
 */
@SuppressLint("ViewConstructor")
public final class MeshViewer extends WebView {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String PAGE = ORIGIN + "/assets/viewer.html?model=/model.glb";

    @SuppressLint("SetJavaScriptEnabled")
    public MeshViewer(Context context, File model) {
        super(context);
        setBackgroundColor(context.getColor(R.color.plai_background));
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(context, model, request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The viewer never leaves its page.
                return true;
            }
        });
        loadUrl(PAGE);
    }

    /** The model at /model.glb and the packed assets under /assets/; nothing else is served. */
    static WebResourceResponse serve(Context context, File model, Uri url) {
        String path = url.getPath();
        if (!ORIGIN.equals(url.getScheme() + "://" + url.getHost()) || path == null) return null;
        try {
            if ("/model.glb".equals(path))
                return new WebResourceResponse("model/gltf-binary", null, new FileInputStream(model));
            if (path.startsWith("/assets/") && !path.contains("..")) {
                String asset = path.substring("/assets/".length());
                String type = asset.endsWith(".js") ? "text/javascript" : asset.endsWith(".html") ? "text/html" : "application/octet-stream";
                return new WebResourceResponse(type, "UTF-8", context.getAssets().open(asset));
            }
        } catch (IOException ignored) {
            // A missing file is answered as not found below.
        }
        WebResourceResponse missing = new WebResourceResponse("text/plain", "UTF-8", null);
        missing.setStatusCodeAndReasonPhrase(404, "Not Found");
        return missing;
    }

    /** Destroys the WebView; it is not used again. */
    public void release() {
        stopLoading();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        destroy();
    }
}
