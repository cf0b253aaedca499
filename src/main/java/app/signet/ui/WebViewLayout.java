/*
 * Creates a LinearLayout filling its parent, with one WebView that fills it in turn; in the
 * transparent case both backgrounds are cleared so content behind the layout shows through the
 * page.
 */
package app.signet.ui;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.constants.ResultCodes;

/**
 * A full-size layout holding one WebView. Its background depends on whether reqCode is in
 * ResultCodes.transparentCodes.
 */
public class WebViewLayout extends LinearLayout {

    public WebViewLayout(Context context, int reqCode) {
        super(context);
        setupView(context, reqCode);
    }

    /**
     * Public and also called by the constructor; each call adds another WebView and sets the
     * background again.
     */
    public void setupView(Context context, int reqCode) {
        LayoutParams rootPar = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.setLayoutParams(rootPar);
        if (ResultCodes.transparentCodes.contains(reqCode)) {
            this.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setBackgroundColor(16777216);
        }


        WebView contentWebView = new WebView(context);
        LayoutParams par = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentWebView.setLayoutParams(par);
        // Outside the transparent codes the WebView keeps its default background.
        if (ResultCodes.transparentCodes.contains(reqCode)) {
            contentWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        this.addView(contentWebView);
    }

}
