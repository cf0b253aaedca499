/*
 * Opens WebviewActivity the way the H5+ plug-in does and checks how its toolbar moves back and
 * closes it. openThroughPlugin grants the activity's permissions first, lets
 * PGPlugintest.openWebview start an activity from a bare host, and then builds WebviewActivity
 * from that same intent. page() unwraps the com.tencent.smtt WebView to the platform WebView, so
 * that ShadowWebView can report loaded URLs and back navigation.
 */
package cn.talbevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.talbevia.portal.R;

import com.example.H5PlusPlugin.PGPlugintest;
import com.tencent.smtt.sdk.WebView;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    static final String PAGE = "https://portal.test/index.html";

    /** The H5+ host's part: a page that records the scripts run in it, then the plug-in call with [callbackId, url]. */
    static WebviewActivity openThroughPlugin(final List<String> hostScripts) throws Exception {
        // A throwaway WebviewActivity supplies the permission list; granting it before setup means
        // the activity starts with every permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new WebviewActivity().getPermissions());
        final Activity host = Robolectric.setupActivity(Activity.class);
        // The JSON arguments are the callback id and then the URL to open.
        new PGPlugintest().openWebview(new IWebview() {
            @Override
            public Activity getActivity() {
                return host;
            }

            @Override
            public void evalJS(String script) {
                hostScripts.add(script);
            }
        }, new JSONArray().put("cb-open").put(PAGE));
        // The intent the plug-in started is consumed from the host's shadow and reused unchanged
        // to build the activity.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
    }

    static android.webkit.WebView page(Activity activity) {
        // getView() returns the view inside the wrapper; the cast expects that to be a platform
        // WebView under Robolectric.
        return (android.webkit.WebView) ((WebView) activity.findViewById(R.id.web_view_id)).getView();
    }

    @Test
    public void pluginOpensThePageUnderTheToolbar() throws Exception {
        WebviewActivity activity = openThroughPlugin(new ArrayList<String>());
        ShadowWebView page = shadowOf(page(activity));
        assertEquals(PAGE, page.getLastLoadedUrl());

        Toolbar toolbar = activity.findViewById(R.id.m_toolbar);
        ActionBar bar = activity.getSupportActionBar();
        // Home-as-up must be set, or the toolbar would show no navigation button to click.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        View back = null;
        // The navigation button is taken as the toolbar's ImageButton child, and the last one
        // wins; with none, back stays null and the click fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                back = toolbar.getChildAt(i);
            }
        }

        // While the page has history, the back button goes back inside the page and leaves the
        // activity running.
        page.setCanGoBack(true);
        back.performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Once there is no history, the same button finishes the activity.
        page.setCanGoBack(false);
        back.performClick();
        assertTrue(activity.isFinishing());

        // A second open goes through the plug-in again; its close button finishes it as well, and
        // it must be a new instance, not the first one.
        WebviewActivity second = openThroughPlugin(new ArrayList<String>());
        second.findViewById(R.id.close).performClick();
        assertTrue(second.isFinishing());
        assertNotEquals(activity, second);
    }
}
