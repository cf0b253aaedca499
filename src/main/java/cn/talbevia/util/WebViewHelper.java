/*
 * Sets up an X5 WebView: scripts are on, every followed link loads in the same view, and each page
 * title goes into the given TextView. The method then loads url.
 */
package cn.talbevia.util;

import android.app.Activity;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 WebView 的设置：开启脚本，页面在本 WebView 内跳转，页面标题写入标题栏
 */
public class WebViewHelper {

    public static void initWebView(Activity activity, WebView webView, String url, final TextView title) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Loading the link here and returning true keeps navigation inside this view.
                view.loadUrl(link);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Called for every page loaded, so the title follows navigation.
                title.setText(pageTitle);
            }
        });
        webView.loadUrl(url);
    }
}
