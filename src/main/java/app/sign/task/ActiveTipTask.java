/*
 * Shows the activation response's error message as a tip dialog, using the owning
 * CertRequestTask's context and handler; CertRequestTask posts it to the UI thread.
 */
package app.sign.task;

import cn.org.bjca.signet.component.core.util.DialogUtil;

import app.sign.sdk.mssp.client.core.bean.message.UserActiveResponse;

class ActiveTipTask implements Runnable {

    final UserActiveResponse response;
    final CertRequestTask owner;

    ActiveTipTask(CertRequestTask owner, UserActiveResponse response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {
        DialogUtil.showDialog(owner.context, response.getErrMsg(), owner.handler, DialogUtil.DialogType.TYPE_TIP);
    }
}
