/*
 * On every broadcast delivered to it, whatever its action, logs the call and asks the system to
 * start WssServiceMain from the given context.
 */
package com.belravia.wifistrongestsignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot receiver: starts WssServiceMain when the phone has booted. WssActSettings enables or
 * disables this component with the autostart setting.
 */
public class WssRxStartup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FLog.i();
		context.startService(new Intent(context, WssServiceMain.class));
	}
}
