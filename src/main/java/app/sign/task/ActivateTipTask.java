/*
 * Runnable that shows the activation response's error message as a tip dialog, using its owning
 * ActivateDeviceTask's context and handler, and is posted to the UI thread.
 */
package app.sign.task;

import app.model.message.ActiveDeviceResponse;
import cn.org.bjca.signet.component.core.util.DialogUtil;

class ActivateTipTask implements Runnable {
	final ActiveDeviceResponse result;
	final ActivateDeviceTask owner;

	ActivateTipTask(ActivateDeviceTask owner, ActiveDeviceResponse activateDeviceResult) {
		this.owner = owner;
		result = activateDeviceResult;
	}

	@Override
	public void run() {
		DialogUtil.showDialog(owner.context, result.getErrMsg(), owner.handler, DialogUtil.DialogType.TYPE_TIP);
	}
}
