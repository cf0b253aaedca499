/*
 * Reacts to the popup closing by any route other than the cancel button, which clears
 * dismissEnabled beforehand; it cancels pending fingerprint authentication and sends message 2115.
 */
package app.signet.ui;

import android.os.Message;
import android.widget.PopupWindow;

import cn.org.bjca.signet.component.core.util.FingerprintAuth;

class DismissListener implements PopupWindow.OnDismissListener {
    final SignetPopup.Builder builder;

    DismissListener(SignetPopup.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onDismiss() {
        if (SignetPopup.dismissEnabled) {
            if (FingerprintAuth.cancellationSignal != null) {
                FingerprintAuth.cancellationSignal.cancel();
            }
            // Cleared so a later dismissal does not cancel the same signal again.
            FingerprintAuth.cancellationSignal = null;
            Message msg = Message.obtain();
            msg.what = 2115;
            builder.handler.sendMessage(msg);
        }
    }
}
