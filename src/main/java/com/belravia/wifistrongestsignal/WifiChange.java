/*
 * Each supplicant state change broadcast registered by the service reads the current connection
 * from the service's Wi-Fi manager and reposts the service notification with its SSID, BSSID and
 * integer IP address.
 */
package com.belravia.wifistrongestsignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;

public class WifiChange extends BroadcastReceiver
{
	WifiStrongestService wifiScanner;

	public WifiChange(WifiStrongestService service)
	{
		wifiScanner = service;
	}


	@Override
	public void onReceive(Context c, Intent intent)
	{
		WifiInfo info = wifiScanner.manager.getConnectionInfo();

	

		if (info != null)
		{
			wifiScanner
					.showNotification(info.getSSID(), info.getBSSID()+" "+info.getIpAddress());

		}

		

	}

	


}
