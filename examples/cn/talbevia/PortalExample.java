/*
 * Drives the H5+ plug-in's openWebview from a host page and opens the native web page it starts. A
 * fake IWebview supplies the host Activity and prints any script the plug-in sends back.
 * Robolectric grants WebviewActivity's permissions, takes the Intent the plug-in started, and
 * builds that activity. The page title is then fed in by hand, and the loaded URL and toolbar
 * state are printed.
 */
package cn.talbevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.talbevia.activity.WebviewActivity;
import cn.talbevia.portal.R;

import com.example.H5PlusPlugin.PGPlugintest;
import com.tencent.smtt.sdk.WebView;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The H5+ host's part only: a page calls the plug-in's openWebview with [callbackId, url]; the user grants
 * the permissions; the native page opens. Start: mvn -q test -Dtest=PortalExample
 */
@RunWith(RobolectricTestRunner.class)
public class PortalExample {

    @Test
    public void openPortalPage() throws Exception {
        final Activity host = Robolectric.setupActivity(Activity.class);
        // Only getActivity and evalJS are overridden; evalJS is where the plug-in's callback
        // script to the page becomes visible.
        IWebview hostPage = new IWebview() {
            @Override
            public Activity getActivity() {
                return host;
            }

            @Override
            public void evalJS(String script) {
                System.out.println("host page runs: " + script);
            }
        };
        // The argument array is positional: index 0 is the callback id and index 1 is the URL to
        // open.
        new PGPlugintest().openWebview(hostPage, new JSONArray().put("cb1").put("https://portal.test/index.html"));

        // Permissions are granted before the activity is built, so its setup already finds them
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new WebviewActivity().getPermissions());
        // Returns the Intent the plug-in started from host, or null if openWebview started none.
        Intent intent = shadowOf(host).getNextStartedActivity();
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        // findViewById gives the library WebView, and getView unwraps the android.webkit.WebView
        // that Robolectric can shadow.
        android.webkit.WebView page = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.web_view_id)).getView();
        // No page really loads under Robolectric, so the title callback is fired directly with a
        // made-up title.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "统一门户");
        TextView title = activity.findViewById(R.id.tvTitle);
        System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
        // The suffix is printed only when the action bar is showing.
        System.out.println("toolbar shows: " + title.getText() + (activity.getSupportActionBar().isShowing() ? " (with back arrow and close button)" : ""));
    }
}
