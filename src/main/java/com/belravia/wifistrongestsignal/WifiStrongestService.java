package com.belravia.wifistrongestsignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiStrongestService extends Service
{
	List<WifiConfiguration> configs;
	
	WifiReceive vWifiReceive;
	WifiChange vWifiChange;
	
	
	WifiManager manager;
	Timer scanTimer;
	
	public PendingIntent contentIntent;
	public Notification notification;
	
	WifiConfiguration connectedConfig;
	public int connectedNetId;
	
	/**
	 * Finds the saved config whose SSID, minus its first and last characters, equals con; the last
	 * match wins, and with no match the previous values stay.
	 */
	public void updateConnectedConfig(String con)
	{
		
			configs = manager.getConfiguredNetworks();
			
			for(WifiConfiguration conf : configs)
			{
				if(conf.SSID.substring(1, conf.SSID.length()-1).equals(con))
				{
					connectedConfig = conf;
					connectedNetId = conf.networkId;
				}
			}
		
	}
	
	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder
	{
		WifiStrongestService getService()
		{
			return WifiStrongestService.this;
		}
	}
	
	@Override
	public void onCreate()
	{
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		manager = (WifiManager) getSystemService(WIFI_SERVICE);
		
		if(vWifiReceive ==null)
			vWifiReceive =new WifiReceive(this);

		if(vWifiChange ==null)
			vWifiChange =new WifiChange(this);
		
		// Scan results drive the switching logic; supplicant state changes only refresh the
		// notification.
		registerReceiver(vWifiReceive, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		registerReceiver(vWifiChange, new IntentFilter(
				WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		
		// manager is set by now, so the notification shows the current SSID and BSSID.
		showNotification();

	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
				
			showNotification();
	
		if (scanTimer != null) scanTimer.cancel();
		scanTimer = new Timer();
		// Polls every 3 s after a 100 ms delay, on the timer's own thread; each start call replaces
		// the previous timer.
		scanTimer.schedule(new ScanTimeTask(), 100, 3000);
		
		// The system may recreate the service after killing it, calling this again with a null
		// intent.
		return START_STICKY;
	}
	
	class ScanTimeTask extends TimerTask
	{

		@Override
		public void run()
		{

			if(manager!=null)
			{
				WifiInfo info = manager.getConnectionInfo();
				// Buckets RSSI into levels 0 to 4; a scan is requested only at levels 0 to 2, and
				// its results reach WifiReceive.
				int n=WifiManager.calculateSignalLevel(info.getRssi(), 5);
			
				if(n<3)
				manager.startScan();
			}
			
		}

	
	};
	
	@Override
	public void onDestroy()
	{

		
		if (scanTimer != null) scanTimer.cancel();
		unregisterReceiver(vWifiReceive);
		unregisterReceiver(vWifiChange);
		mNM.cancel(300);
		// Tell the user we stopped.
		Toast.makeText(this, "Wifi Strongest Stopped", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * When binding to the service, we return the local binder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	/**
	 * Show a notification while this service is running.
	 */
	void showNotification()
	{
		if (manager != null)
		{
			WifiInfo info = manager.getConnectionInfo();
			
			// Set the info for the views that show in the notification panel.
			showNotification("Wifi Strongest", info.getSSID() + " " + info.getBSSID());
			
		}
		else
		{
			showNotification("Wifi Strongest", "Stared,Scanning...");
		}
	}
	
	void showNotification(String title)
	{
		if (manager != null)
		{
			WifiInfo info = manager.getConnectionInfo();
			
			// Set the info for the views that show in the notification panel.
			showNotification(title, info.getSSID() + " " + info.getBSSID());
			
		}
		else
		{
			showNotification("Wifi Strongest", "Stared,Scanning...");
		}
	}
	
	
	public void showNotification(String title, String mText)
	{
		
		
		notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());

		
		// The PendingIntent to launch our activity if the user selects this notification
		 contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, StrongestActivity.class), 0);
	
		
	     notification.setLatestEventInfo(this, title,
	               mText, contentIntent);
		
		// Id 300 replaces the previous notification and must match the cancel in onDestroy.
		mNM.notify(300, notification);
		
		
		
	}

	private NotificationManager mNM;
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();
	
	
	
	
}
