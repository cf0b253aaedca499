/*
 * Consumes popup touches falling outside the content view's bounds, for example y = -5, so the
 * popup does not handle them; touches inside return false and proceed normally.
 */
package app.signet.ui;

import android.view.MotionEvent;
import android.view.View;

class OutsideTouchListener implements View.OnTouchListener {
    final View anchorView;

    OutsideTouchListener(SignetPopup.Builder builder, View anchorView) {
        this.anchorView = anchorView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getY() < 0 || event.getY() > anchorView.getHeight()
                || event.getX() < 0 || event.getX() > anchorView.getWidth()) {
            return true;
        }

        return false;
    }
}
