/*
 * Handles the popup's cancel button: it stops any pending fingerprint authentication and tells the
 * builder's handler with message 2115.
 */
package app.signet.ui;

import android.os.Message;
import android.view.View;

import cn.org.bjca.signet.component.core.util.FingerprintAuth;

class CancelClickListener implements View.OnClickListener {
    final SignetPopup.Builder builder;
    final SignetPopup popup;

    CancelClickListener(SignetPopup.Builder builder, SignetPopup popup) {
        this.builder = builder;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        // Clearing the static flag first stops DismissListener from sending 2115 a second time
        // when dismiss runs below.
        popup.dismissEnabled = false;
        if (FingerprintAuth.cancellationSignal != null) {
            FingerprintAuth.cancellationSignal.cancel();
        }
        FingerprintAuth.cancellationSignal = null;
        popup.dismiss();
        Message msg = Message.obtain();
        msg.what = 2115;
        builder.handler.sendMessage(msg);
    }
}
