/*
 * Handles scan-result broadcasts by finding the strongest access point that shares the connected
 * SSID. When that access point differs from the connected BSSID, the saved network configuration
 * is pinned to it and the device reassociates. Relies on the service's manager and on
 * updateConnectedConfig filling connectedConfig and connectedNetId.
 */
package com.belravia.wifistrongestsignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiReceive extends BroadcastReceiver
{
	WifiStrongestService wifiScanner;

	public WifiReceive(WifiStrongestService service)
	{
		wifiScanner = service;
	}

	// handle scan results
	@Override
	public void onReceive(Context c, Intent intent)
	{
		List<ScanResult> results = wifiScanner.manager.getScanResults();

		ScanResult strongest = null;

		WifiInfo info = wifiScanner.manager.getConnectionInfo();

		for (ScanResult result : results)
		{
			try
			{
				// Any exception while checking one result, such as a null SSID, lands in the empty
				// catch and skips only that result.
				if (result.SSID.equals(WssServiceMain.unquotedSSID(info.getSSID())))
				{
					if (strongest == null)
					{
						// the first candidate must beat the current signal by a margin
						if (WifiManager.compareSignalLevel(info.getRssi() + 5, result.level) < 0)
						{
							strongest = result;
						}
					}
					else
					{
						// Later candidates only need to beat the best so far, with no margin. With
						// RSSI -70, the first candidate must exceed -65: -66 is skipped, while -60
						// is taken, and then -58 replaces it.
						if (WifiManager.compareSignalLevel(strongest.level, result.level) < 0)
						{
							strongest = result;
						}
					}
				}

			}
			catch (Exception e)
			{

			}

		}

		if (strongest != null)
		{
			// check current connected station
			if (!strongest.BSSID.equals(info.getBSSID()))
			{
				wifiScanner.updateConnectedConfig(WssServiceMain.unquotedSSID(info.getSSID()));

				if (wifiScanner.connectedConfig != null)
				{

					// The config is updated and saved before enableNetwork and reassociate, so the
					// reconnection targets the new BSSID.
					wifiScanner.connectedConfig.BSSID = strongest.BSSID;

					wifiScanner.manager.updateNetwork(wifiScanner.connectedConfig);
					wifiScanner.manager.saveConfiguration();
					wifiScanner.manager.enableNetwork(wifiScanner.connectedNetId, true);
					wifiScanner.manager.reassociate();

					info = wifiScanner.manager.getConnectionInfo();

					wifiScanner
							.showNotification("\nConnecting "+strongest.SSID, strongest.BSSID +" "+strongest.level+"dBm, ch="+WssServiceMain.channelOf(strongest.frequency));
				}

			}
		}

	}

	

	

}
