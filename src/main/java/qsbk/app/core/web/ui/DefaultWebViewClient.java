/*
 * Decides where links followed inside a WebView go. URLs ending in .apk and any non-http scheme
 * are handed to other apps through ACTION_VIEW intents, while http and https links load in the
 * same view. The remaining overrides only call the superclass, so subclasses such as the one in
 * WebActivity can extend them.
 */
package qsbk.app.core.web.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.utils.Logger;

public class DefaultWebViewClient extends WebViewClient {
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    /**
     * Opens the URL through whatever activity handles ACTION_VIEW for it, with no task flags
     * added, unlike the scheme branch below.
     */
    private void downloadAPK(Context context, String url) {
        Logger.d("download url:" + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the URL was handled here; false lets the WebView load
        // it itself.
        boolean ret = true;
        Logger.d("url:" + url);
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".apk")) {
            downloadAPK(view.getContext(), url);
        } else if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            view.loadUrl(url);
        } else {
            // Any other scheme, such as tel: or a custom app scheme, is opened outside; if
            // starting the activity throws, false is returned and the WebView tries the URL
            // itself.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }
}
