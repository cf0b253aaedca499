/*
 * Stand-in for the DCloud H5+ host (not served): the page a plug-in is called from, as the host hands it in.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
    Activity getActivity();

    void evalJS(String script);
}
