/*
 * Runs in the background and keeps the device on the strongest access point of the Wi-Fi network
 * it is already using. A repeating timer and a receiver for Wi-Fi broadcasts both feed messages
 * into wssMainLoop, a state machine that keeps its state in static fields shared across calls.
 * Each caller stores the returned state back into sMainState. Scan results are filtered to the
 * current SSID and sorted strongest first, then compared with the current AP's level using
 * hysteresis. When a stronger AP qualifies, the network's configured BSSID is pinned to it and the
 * supplicant is told to reassociate, and the pinned BSSID is cleared again once connected; a
 * persistent notification tracks scanning, connecting and connected status.
 */
package com.belravia.wifistrongestsignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WssServiceMain extends Service {
	
	/**
	 * Static so the static scan helpers can reach it; it is set in onCreate, so getAPscan and
	 * getStrongerAP must not run before the service is created.
	 */
	static WifiManager mWifiManager;
	/**
	 * Unfiltered scan list, refreshed by getAPscan on each scan pass; deleteBSSIDfromWifiConfig
	 * searches it for a replacement BSSID.
	 */
	static List<ScanResult> mNewestScanListAll;
	/**
	 * Scan entries whose SSID matches the current SSID, strongest first; STATE_AP_CONNECTED uses
	 * its size to choose between the fast and slow scan period.
	 */
	static List<ScanResult> mNewestScanListMy;
	public static List<WifiConfiguration> mListWifiConfigs;
	/**
	 * Set only by updateCurrWifiConfig; doReassociate edits and saves this object.
	 */
	private WifiConfiguration mCurrWifiConfig;
	/**
	 * Position of mCurrWifiConfig in the configured-networks list, passed to
	 * deleteBSSIDfromWifiConfig as its index.
	 */
	private int connectedNetIndex;
	private NotificationManager mNM;
	/**
	 * Null means no timer is scheduled; setScanPeriod replaces it whenever the period changes.
	 */
	Timer mScanTimer;

	WifiManager.WifiLock mWifiLock;
	static boolean running = false;
	/**
	 * Zero means the channel is not yet known; the connected notification is held back while it is
	 * zero.
	 */
	static int sCurrAPChan=0;
	/**
	 * Level of the current AP in dBm from the latest scan; -200 is below any real reading, so
	 * before a scan the AP counts as weak.
	 */
	static int sCurrAPlevel=-200;
	/**
	 * dBm thresholds used by getStrongerAP. For example, with the current AP at -72 and hysteresis
	 * 8, another AP must be stronger than -64 before a switch happens.
	 */
	static int sPrefGoodSignalLevel = -65;
	static int sPrefWeakSignalLevel = -80;
	static int sPrefHysteresis = 8;
	/**
	 * Arguments are passed in reverse order, so sorting puts the strongest level first.
	 */
	static final Comparator<ScanResult> BY_LEVEL = new Comparator<ScanResult>() {
	    public int compare(ScanResult lhs, ScanResult rhs) {
	      return WifiManager.compareSignalLevel(rhs.level, lhs.level);
	    }
	  };
	public static WssState sMainState = WssState.STATE_NULL;
	/**
	 * State of the previous completed pass; the handlers compare it with sMainState so that entry
	 * actions run only on the first pass in a state.
	 */
	public static WssState sLastState = WssState.STATE_NULL;
	/**
	 * One counter per WssState, indexed by ordinal().
	 */
	public static int[] sStateLoopCount = new int[WssState.values().length];
	/**
	 * Counters that are only incremented here, on each Wi-Fi reboot and each ProperState
	 * correction.
	 */
	public static int mWifiRebootCounter=0;
	public static int mWifiPropStateCounter =0;
	/**
	 * Period in ms of the running timer, or 0 when there is none, which forces setScanPeriod to
	 * schedule a timer.
	 */
	int mScanPeriod =0;	
	private static final int SCAN_PERIOD_FAST = 5000;
	private static final int SCAN_PERIOD_SLOW = 10000;
	private static final int SCAN_PERIOD_SLEEP = 30*1000;
	/**
	 * Last notification state shown; showWifiNotification does not post again while the requested
	 * state is the same.
	 */
	private NotificationState sNotificationState = NotificationState.NOTIFICATION_NULL;
	
	/**
	 * sScanDiscardCounter counts scan results still to be skipped, each one triggering a fresh
	 * scan; sCurrSSID holds the SSID without quotes.
	 */
	public static class WSS { 
		static int sScanDiscardCounter=0;
		static String sCurrSSID = ""; 
	}
	public enum WssState {
		STATE_NULL,
		STATE_WIFI_DISABLED,
		STATE_INITIAL,
		STATE_WIFI_REBOOT,
		STATE_AP_SELECTION,
		STATE_AP_RESELECTION,
		STATE_AP_CONNECTED_WAIT_SCAN,
		STATE_AP_CONNECTED,
		STATE_TEST
		};
	
	/**
	 * The string given to each constant is not stored; wssMainLoop switches on the constant
	 * itself.
	 */
	public enum WssMsg {
		MSG_SCAN_TIMER("wifistrongestsignal.MSG_SCAN_TIMER"),
		MSG_WIFI_DISABLED("wifistrongestsignal.MSG_WIFI_DISABLED"),
		MSG_WIFI_ENABLED("wifistrongestsignal.MSG_WIFI_ENABLED"),
		MSG_INITIAL("wifistrongestsignal.MSG_INITIAL"),
		MSG_SCAN_RESULTS("wifistrongestsignal.MSG_SCAN_RESULTS"),
		MSG_LOST_CONNECTION("wifistrongestsignal.MSG_LOST_CONNECTION"),
		MSG_TRYING_CONNECTION("wifistrongestsignal.MSG_TRYING_CONNECTION"),
		MSG_GOT_CONNECTION("wifistrongestsignal.MSG_GOT_CONNECTION");
	    private WssMsg(String value) {}		
	}
	public enum NotificationState {
		NOTIFICATION_NULL,
		NOTIFICATION_OFF,
		NOTIFICATION_SCANNING,
		NOTIFICATION_CONNECTING,
		NOTIFICATION_CONNECTED
	}
	/**
	 * Strongest same-SSID result from the last getStrongerAP call, or null when that scan had no
	 * match.
	 */
	private static ScanResult mLastStrongestAP;
	/**
	 * Channel from centre frequency. For example, 2412 MHz gives (2412-2407)/5 = 1, 2437 MHz gives
	 * 6, and 5180 MHz gives (5180-5000)/5 = 36.
	 */
	static int channelOf(int pFrequency) {
		return (pFrequency - (pFrequency > 5000 ? 5000 : 2407))/5;
	}
	/**
	 * getSSID gives the name in double quotes, which scan results and configs compare without.
	 */
	static String unquotedSSID(String pSSID) {
		// Removes one surrounding pair of quotes only; a name without quotes passes through
		// unchanged.
		return pSSID.replaceAll("^\"(.*)\"$", "$1");
	}
		

	@Override
	public void onCreate() {
		running = true;
		FLog.i();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		sLastState = WssState.STATE_NULL;
		// sLastState STATE_NULL together with STATE_INITIAL makes the first STATE_INITIAL pass run
		// its startup branch: a ProperState check, a scan and the slow period.
		sMainState = WssState.STATE_INITIAL;
		mWifiRebootCounter = 0 ;
		mWifiPropStateCounter =0;

		// sNotificationState starts at NOTIFICATION_NULL, so this OFF notification is posted.
		showWifiNotification(NotificationState.NOTIFICATION_OFF);
		IntentFilter intF = new IntentFilter();
		intF.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intF.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intF.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intF.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
	    intF.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    intF.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);

	    // Every callback of this receiver is routed into wssMainLoop; it is unregistered in
	    // onDestroy.
	    registerReceiver(rxWifiIntents, intF);			
	}

	@Override
	public void onDestroy() {
		FLog.i();
		// Cancel the persistent notification.
		mNM.cancel(300);
		// Tell the user we stopped.
		Toast.makeText(this, "Wifi Strongest Stopped", Toast.LENGTH_SHORT).show();
		// Cancels the timer so that no ScanTimerTask reaches wssMainLoop after the receiver is
		// gone.
		if (mScanTimer != null) { 
			mScanTimer.cancel();
			mScanTimer.purge();
			mScanTimer = null;
		}
		unregisterReceiver(rxWifiIntents);
		sMainState = WssState.STATE_NULL;
		running = false;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FLog.i();
		FLog.i("LocalService", "Received start id " + startId + ": " + intent);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 
 		// A repeated start command with the same period leaves the running timer untouched.
 		setScanPeriod(SCAN_PERIOD_SLOW);
		return START_STICKY;
	}
	/**
	 * Reschedules only when the period changes. For example, a call with 10000 while running at
	 * 10000 does nothing, while a call with 5000 cancels the old timer and starts one that fires
	 * after 100 ms and then every 5000 ms.
	 */
	private void setScanPeriod(int pScanPeriod){
		// With no timer running, resetting the period to 0 ensures that the comparison below
		// always schedules one.
		if (mScanTimer == null) mScanPeriod = 0; 
		if(pScanPeriod != mScanPeriod) {
			if (mScanTimer != null) mScanTimer.cancel();
			mScanTimer = new Timer();	  
			mScanTimer.schedule(new ScanTimerTask(), 100, pScanPeriod);
			mScanPeriod = pScanPeriod;
		}
	}

	/**
	 * Runs on the Timer's own thread while broadcasts arrive on the main thread, so passes can
	 * overlap; the loopRunning guard in wssMainLoop drops the overlapping one.
	 */
	class ScanTimerTask extends TimerTask {
		@Override
		public void run() {
			sMainState = wssMainLoop(WssMsg.MSG_SCAN_TIMER);
		}
	}
	
	public class LocalBinder extends Binder {
		WssServiceMain getService() {
			// Return this service instance so clients can call public methods
			return WssServiceMain.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		FLog.i();
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	private void showWifiNotification(NotificationState pNotifState) {
		showWifiNotification(pNotifState, "", "", 0);
	}
	void showWifiNotification(NotificationState pNotifState
			, String pSSID, String pBSSID, int pLevel) {
		String strTitle = "Wifi Strongest Signal", strBody = "Off";
		// A request for the state already shown posts nothing, so the connected details are
		// written once per change of notification state.
		if (sNotificationState != pNotifState) {
			if (mWifiManager != null) {
				WifiInfo info = mWifiManager.getConnectionInfo();
				switch(pNotifState) {
				case NOTIFICATION_CONNECTED: 
					// The address int holds the lowest byte first. For example, 0x0101A8C0 is
					// printed as 192.168.1.1.
					int ipAddress = info.getIpAddress();
					String strIPAddess =  "" 
							+ ((ipAddress >> 0) & 0xFF) 	+ "." 
							+ ((ipAddress >> 8) & 0xFF) 	+ "."
							+ ((ipAddress >> 16) & 0xFF) 	+ "."
							+ ((ipAddress >> 24) & 0xFF) 	;
					strBody = info.getBSSID() + " " + strIPAddess;
					strTitle = info.getSSID() + " " + sCurrAPChan;
					break;
				case NOTIFICATION_CONNECTING: 
					strTitle = "Connecting ";
					strBody = pSSID + " " + pBSSID + " " + pLevel + "dBm" + ", ch="+sCurrAPChan;
					break;
				case NOTIFICATION_SCANNING: 
					strBody = "Started,Scanning...";
					break;
				}
			showNotification(strTitle, strBody); 
			// Recorded only after a post, so a request made while mWifiManager is null is retried
			// on the next call.
			sNotificationState = pNotifState;
			} else FLog.i("mWifiManager Null!!"); 
		}
	}
	/**
	 * Fills the body with the SSID and BSSID of the current connection.
	 */
	void showNotification(String title) {
		if (mWifiManager != null) {
			WifiInfo info = mWifiManager.getConnectionInfo();
			showNotification(title, info.getSSID() + " " + info.getBSSID());
		} else
			showNotification("Wifi Strongest", "Started,Scanning...");
	}
	
	public PendingIntent contentIntent;
    public Notification notification;
	public void showNotification(String title, String body) {
		FLog.i(title, body);
		notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
		// An ongoing event cannot be cleared by the user; using id 300 each time replaces the
		// previous notification instead of adding one.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// The PendingIntent to launch our activity if the user selects this notification
		contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, StrongestActivity.class), 0);
		
		// Set the info for the views that show in the notification panel.  
		notification.setLatestEventInfo(this, title,
				body, contentIntent);

		// Send the notification.
		mNM.notify(300, notification);
	}
	/**
	 * pNetIndex is a position in the configured-networks list, not a networkId. -1 means every entry.
	 * Three attempts are made in order: a quoted empty BSSID, a plain empty BSSID, and then, only
	 * for -1, another BSSID of the same SSID from the latest full scan. The configuration is saved
	 * only if some update succeeded.
	 */
	public void deleteBSSIDfromWifiConfig(int pNetIndex) {
	    // Re-read on each call, so edits made by earlier calls are seen as the system now holds
	    // them.
	    mListWifiConfigs = mWifiManager.getConfiguredNetworks();
	    if (mListWifiConfigs != null) { 
	    	int netIndex = 0;
	    	boolean didDelete = false;
	    	for (WifiConfiguration cnf : mListWifiConfigs) { 
	    		// Entries with no pinned BSSID are skipped, so a network that was never pinned is
	    		// never updated.
	    		if ( (cnf.BSSID != null) && (!cnf.BSSID.trim().isEmpty()) && ((pNetIndex == -1) || (netIndex == pNetIndex)) ) {
		    		// Kept with a leading space for the log lines and trimmed before any
		    		// comparison.
		    		String oldBSSID = " " + cnf.BSSID;
		    		cnf.BSSID ="\"\"";
		    		// Try to get rid of the BSSID by updating with bssid="" so 
		    	    // supplicant will reassoc based on strongest signal
		    		if ((mWifiManager.updateNetwork(cnf)) == -1) {
		    			cnf.BSSID ="";
		    			if ((mWifiManager.updateNetwork(cnf)) == -1) {
		    				// Try to replace the BSSID with one from current scan
		    				if (mNewestScanListAll != null && pNetIndex == -1) {
		    					// find the SSID
		    					String theSSID = cnf.SSID.substring(1, cnf.SSID.length()-1);
		    					Iterator<ScanResult> i = mNewestScanListAll.iterator();		
		    					int scannum = 0;
		    					// Stops at the first scan entry with the same SSID; scannum counts
		    					// the entries before it. With 3 entries and no match, scannum ends
		    					// at 3, which reaches the size and logs that no AP was found.
		    					while( i.hasNext() ) {
		    						ScanResult thisScanAP = i.next();
		    						if (thisScanAP.SSID.equals(theSSID)) {
		    							if (!thisScanAP.BSSID.equals(oldBSSID.trim())) {
		    								cnf.BSSID = thisScanAP.BSSID;
		    								if ((mWifiManager.updateNetwork(cnf)) == -1) {
		    									FLog.i("can't change " + theSSID + oldBSSID + " Config= " + cnf);
		    								} else {
		    									FLog.i("replaced=" + theSSID + oldBSSID + " Config= " + cnf);
		    									didDelete = true;
		    								}
		    							} else { 
		    								FLog.i("same one found " + theSSID + oldBSSID + " Config= " + cnf);
		    								// Reset so the size check below does not also report
		    								// that no AP was found.
		    								scannum = 0;
		    							}
		    							break;
		    						}
		    						scannum++;
		    					}
		    					if(scannum >= mNewestScanListAll.size()) {
		    						FLog.i("no AP found in mNewestScanListAll, num APs =  " + scannum + theSSID + oldBSSID + " Config= " + cnf);
		    					}
		    				} else {
		    					FLog.i("no AP found, didn't replace " + oldBSSID + " Config= " + cnf);
		    				}
		    			} else {
		    				FLog.i("deleted ok 2nd time, " + oldBSSID + " Config= " + cnf);
		    				didDelete =true;
		    			}
		    		} else {
		    			FLog.i("deleted ok 1st time, " + oldBSSID);
		    			didDelete =true;
		    		}
	    		} 
	    		netIndex++;
	    	}
    		// The configuration is written only when at least one update was accepted.
    		if (didDelete) {
    			if (mWifiManager.saveConfiguration()) FLog.i("OK mWifiManager.saveConfiguration");
    			else FLog.i("Error mWifiManager.saveConfiguration");
    		} else FLog.i("Did nothing.");	    	
	    } else {FLog.i("No configured networks!!");}	
	}	
	/**
	 * The last matching entry wins. connectedNetIndex is its list position. If nothing matches,
	 * mCurrWifiConfig keeps its previous value.
	 */
	public void updateCurrWifiConfig(String ssid) {
		mListWifiConfigs = mWifiManager.getConfiguredNetworks();
	    if (mListWifiConfigs == null) FLog.i("No configured networks!!");
	    else{
	    	int netIndex = 0;
	    	for (WifiConfiguration cnf : mListWifiConfigs) {
	    		// Configured SSIDs carry quotes while sCurrSSID does not, so the quotes are cut
	    		// off before comparing.
	    		if (cnf.SSID.substring(1, cnf.SSID.length()-1).equals(ssid)) {
	    			mCurrWifiConfig =  cnf;
	    			connectedNetIndex = netIndex;
	    		}
	    		netIndex++;
	    	}
   		} 
	}
	/**
	 * Returns true whenever a configuration for the current SSID exists, even if the update, save
	 * or enable step fails. closeError ends true only if all three succeed, and it is used only
	 * for logging.
	 */
	private boolean doReassociate(WifiInfo pInfo, ScanResult pNewAPscan){
		boolean closeError, retVal;
		updateCurrWifiConfig(WSS.sCurrSSID);
		if (mCurrWifiConfig == null) {
			retVal = false;
			FLog.i("Why is mCurrWifiConfig null??");
		} else {
			retVal = true;
			// Pinning the BSSID makes the supplicant associate with that AP when it reassociates.
			mCurrWifiConfig.BSSID =  pNewAPscan.BSSID;
			mCurrWifiConfig.status = WifiConfiguration.Status.ENABLED;
			if (mWifiManager.updateNetwork(mCurrWifiConfig) == -1)
				closeError = false ; else 
				closeError = true;
			closeError &= mWifiManager.saveConfiguration();
			// Passing true disables the other configured networks, so the reassociation targets
			// this one.
			closeError &= mWifiManager.enableNetwork(mCurrWifiConfig.networkId, true);
			if (!closeError) FLog.i("!!ERROR updating mWifiManager!!");
			FLog.i(mCurrWifiConfig.toString() + "Reassociating from: "+ pInfo.getBSSID()+" to "+ pNewAPscan.BSSID);
       		mWifiManager.reassociate(); 
       		// Set before the connection completes so the connecting notification, and later the
       		// connected one, show the new AP's channel.
       		sCurrAPChan = channelOf(pNewAPscan.frequency); 
			showWifiNotification(NotificationState.NOTIFICATION_CONNECTING
					, pNewAPscan.SSID, pNewAPscan.BSSID, pNewAPscan.level);	
		}
		return retVal;
	}
	private static List<ScanResult> getAPscan(String pSSID) {
	    // results is sorted and filtered in place below, while mNewestScanListAll is taken from
	    // its own call.
	    List<ScanResult> results = mWifiManager.getScanResults();
	    mNewestScanListAll = mWifiManager.getScanResults();
	    String strResults = "";
	    if (results != null) {
	      Collections.sort(results, BY_LEVEL);
	      Iterator<ScanResult> i = results.iterator();
    		while( i.hasNext() )
    		{
    			ScanResult s = i.next();
    			// Matches against the unquoted SSID, the form in which scan results carry it.
    			if (!s.SSID.equals(pSSID)) {
    				// Not our network.  Go to the next ScanResult.
    				i.remove();
    				continue;
    			} else strResults += s.BSSID + 
    						" level =  <" + String.valueOf(s.level) + ">  ";
    		}
    		FLog.i("MyAPs for "+pSSID+" = " + strResults);
	    }
	    // Null when no scan results are available; callers check for null before reading it.
	    return results;
	}
	/**
	 * Returns the AP to switch to, or null. For example, with the current AP at -75 and the
	 * strongest at -60: -75 is not below -80, so hysteresis stays 8, and -60 beats -67 while -75
	 * is below -65, so the strongest is chosen. At -82, hysteresis drops to 5 and -76 beats -77.
	 */
	private static ScanResult getStrongerAP(String pCurrSSID, String pCurrBSSID) {
		mNewestScanListMy = getAPscan(pCurrSSID) ;
		ScanResult newStrongest = null;
		ScanResult newChoice = null;
    	if ( (mNewestScanListMy != null) && (mNewestScanListMy.size() > 0) ){
	        newStrongest = mNewestScanListMy.get(0);
		    // An empty or null current BSSID means there is nothing to compare, so the strongest
		    // match is returned without hysteresis.
		    if ( (pCurrBSSID != null) && (pCurrBSSID != "") ) {
		    	if (! newStrongest.BSSID.equals(pCurrBSSID)) {
		    		FLog.i("curr="+pCurrBSSID + " stron= "+newStrongest.BSSID);
		    		// need to find the current AP's level in the list
		    		//   since it may not be first
		    		int ii;
		    		for (ii = 0; ii < mNewestScanListMy.size(); ii++) { 
		    			ScanResult scanAP = mNewestScanListMy.get(ii);
		    			if (scanAP == null) continue;
		    			else if ( (scanAP.BSSID.equals(pCurrBSSID)) ) break;
		    		}
		    		// The current AP is missing from the scan, so the strongest match is chosen
		    		// outright.
		    		if ( ii >= mNewestScanListMy.size() ) {
		    			newChoice = newStrongest;
		    		} else {
		    			sCurrAPChan = channelOf(mNewestScanListMy.get(ii).frequency);
		    			sCurrAPlevel = mNewestScanListMy.get(ii).level;
		    			int hyster = sPrefHysteresis;
		    			// if signal is very weak, need to reduce 
		    			//     hysteresis to get it to change.
		    			if (sCurrAPlevel < sPrefWeakSignalLevel) hyster = 5; 
		    			// AND condition:  strongest AP is > hysteresis offset higher
		    			//                AND current is < good signal level
		    			if ( (WifiManager.compareSignalLevel(newStrongest.level
		    					, (sCurrAPlevel + hyster)) > 0) 
		    					&& (sCurrAPlevel < sPrefGoodSignalLevel) ) {
		    				newChoice = newStrongest;
		    			} else newChoice = null;
		    		}
		    	} else {
		    		// Already on the strongest AP: no switch, only its channel and level are
		    		// recorded.
		    		newChoice = null;
					sCurrAPChan = channelOf(newStrongest.frequency);
		    		sCurrAPlevel = newStrongest.level;
		    	}
		    } else { // current AP is "" or null so ...
		    	newChoice = mNewestScanListMy.get(0);
		    } 
    	}
		mLastStrongestAP = newStrongest;
    	return newChoice;
	}

	/**
	 * Checks only when the count is a multiple of 4 (0, 4, 8...); other counts return sMainState
	 * unchanged. It returns the state that matches the Wi-Fi enabled flag and the supplicant
	 * state, and counts each correction in mWifiPropStateCounter.
	 */
	WssState ProperState(WifiInfo pInfo, int pStateLoopCount) {
		WssState properState = sMainState;
		if ( (pStateLoopCount % 4) == 0 ){
			if (mWifiManager.isWifiEnabled()) {
				switch (sMainState) {
				case STATE_NULL:
				case STATE_WIFI_DISABLED:
					properState = WssState.STATE_INITIAL;
					FLog.i("Warning!!! isWifiEnabled true. State changed from " 
							+ sMainState + " to " + properState);
					// fall through: if already connected, go straight to STATE_AP_CONNECTED
				case STATE_INITIAL:
					if (pInfo.getSupplicantState() == SupplicantState.COMPLETED) {
						properState = WssState.STATE_AP_CONNECTED;
						FLog.i("Attention, we're connected so change state from " + sMainState + " to " + properState);					
					}
					break;
				case STATE_AP_SELECTION:
				case STATE_AP_RESELECTION:
				case STATE_AP_CONNECTED_WAIT_SCAN:
				case STATE_AP_CONNECTED:
					if ( (WSS.sCurrSSID == null) || (WSS.sCurrSSID.length() == 0) ) {
						properState = WssState.STATE_INITIAL;
						FLog.i("Warning!!! Lost SSID, State changed from " + sMainState + " to " + properState);
					}
				// A completed supplicant overrides the lost-SSID correction, so a connected device
				// lands in STATE_AP_CONNECTED.
				if (pInfo.getSupplicantState() == SupplicantState.COMPLETED) {
					properState = WssState.STATE_AP_CONNECTED;
				}
					break;
				// The reboot and test states are left alone so that their own step sequence is not
				// cut short.
				default: // STATE_WIFI_REBOOT, STATE_TEST
					break;
				}
			} else { // isWifiEnabled FALSE
				switch (sMainState) {
				case STATE_NULL:
				case STATE_WIFI_DISABLED:
					break; // ok
				case STATE_INITIAL:
				case STATE_AP_SELECTION:
				case STATE_AP_RESELECTION:
				case STATE_AP_CONNECTED_WAIT_SCAN:
				case STATE_AP_CONNECTED:
					properState = WssState.STATE_WIFI_DISABLED;
					FLog.i("Warning!!! isWifiEnabled false. State changed from " + sMainState + " to " + properState);
					break;
				default: // STATE_WIFI_REBOOT, STATE_TEST
					break;
				}
			}
			if (properState != sMainState) {
				FLog.i("Warning!!! State changed from " + sMainState + " to " + properState);
				mWifiPropStateCounter++;
			} else FLog.i("Proper state ok " + sMainState);
		}
		return properState;
	}
	/**
	 * Static and compared-and-set atomically, so the timer thread and the main thread cannot both
	 * run a pass at the same time.
	 */
	private static final AtomicBoolean loopRunning = new AtomicBoolean(false);
	/**
	 * A call that arrives while another pass is still running is logged and dropped, and the
	 * current state is returned unchanged. The per-state switch reads sMainState, so a state
	 * returned by ProperState can still be overridden by the message handling below.
	 */
	public WssState wssMainLoop(WssMsg pMsg) {
		// Returned unchanged when the pass is skipped.
		WssState nextMainState = sMainState;
		if (!loopRunning.compareAndSet(false, true)) {
			FLog.i(sMainState + " skipped!!: " + pMsg + " chan=" + sCurrAPChan 
					+ " LoopCount=" + ( sStateLoopCount[sMainState.ordinal()] + 1));
		} else {
		FLog.i(sMainState + " received: " + pMsg + " chan=" + sCurrAPChan 
				+ " LoopCount=" + ( sStateLoopCount[sMainState.ordinal()] + 1));
		WifiInfo info = mWifiManager.getConnectionInfo(); 
		int vGotRssi = info.getRssi();
		// Keeps the last known SSID when the connection info reports none (UNKNOWN_SSID).
		String vSSID = info.getSSID();
		if ( (vSSID != null) && (vSSID.length() > 0) && !vSSID.equals(WifiManager.UNKNOWN_SSID) ) 
			WSS.sCurrSSID = unquotedSSID(vSSID);	
		
		switch (pMsg) {
		case MSG_SCAN_TIMER:
			// Only timer ticks are counted, so a state's count measures ticks spent in it. For
			// example, at the 10 s slow period, STATE_INITIAL reaches 4 after about 40 s and 6
			// after about 60 s.
			sStateLoopCount[sMainState.ordinal()] += 1;
			// check properState only once in a while because it's sketchy.
			nextMainState = ProperState(info, sStateLoopCount[sMainState.ordinal()]);
			break;
		}
		
		// Entry actions below use sLastState != sMainState, which holds only on the first pass
		// after a transition.
		switch (sMainState){
		case STATE_NULL:
			FLog.i("Startup Null State");
			break;
		case STATE_WIFI_DISABLED:
			if (sLastState != sMainState) {
				setScanPeriod(SCAN_PERIOD_SLEEP);
				showWifiNotification( NotificationState.NOTIFICATION_OFF);
			} 
			switch(pMsg) {
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_WIFI_ENABLED:
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_INITIAL:
				setScanPeriod(SCAN_PERIOD_SLOW);
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_SCAN_RESULTS:
				// The result is discarded; the call only refreshes the stored channel, level and
				// scan lists.
				getStrongerAP(WSS.sCurrSSID, info.getBSSID());
				break;
			case MSG_GOT_CONNECTION:
				setScanPeriod(SCAN_PERIOD_SLOW);
				nextMainState = WssState.STATE_AP_CONNECTED;
				break;
			}
			break;
		case STATE_INITIAL:
			// True only on the first pass after onCreate, since sLastState is set to a real state
			// at the end of every pass.
			if  (sLastState == WssState.STATE_NULL) {
				nextMainState = ProperState(info, 0);
				mWifiManager.startScan();
				setScanPeriod(SCAN_PERIOD_SLOW);
			}
			switch(pMsg) {
			case MSG_SCAN_TIMER:
				// At tick 4 all pinned BSSIDs are cleared; from tick 6 on, a stuck start-up falls
				// back to toggling Wi-Fi.
				if ( sStateLoopCount[sMainState.ordinal()] == 4 )
				deleteBSSIDfromWifiConfig(-1);
				if ( sStateLoopCount[sMainState.ordinal()] >= 6)
					nextMainState = WssState.STATE_WIFI_REBOOT;
				if (sLastState != sMainState)
					showWifiNotification(NotificationState.NOTIFICATION_OFF);
				break;
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_SCAN_RESULTS:
				getStrongerAP(WSS.sCurrSSID, info.getBSSID());	
				break;
			case MSG_GOT_CONNECTION:
				nextMainState = WssState.STATE_AP_CONNECTED;
				break;
			}
			break;
		case STATE_WIFI_REBOOT:
			// The first pass turns Wi-Fi off. The WIFI_DISABLED broadcast this causes is not
			// matched here, so the next pass, whatever its message, turns Wi-Fi back on and
			// returns to STATE_INITIAL.
			if (sLastState != sMainState) {
				mWifiRebootCounter++;
				deleteBSSIDfromWifiConfig(-1);
				mWifiManager.setWifiEnabled(false);	
			} else {
				nextMainState = WssState.STATE_INITIAL;
				mWifiManager.setWifiEnabled(true);	
			}
			switch(pMsg) {
			case MSG_SCAN_TIMER:
				break;
			}
			break;
		case STATE_AP_SELECTION:
			switch(pMsg) {
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_INITIAL:
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_SCAN_RESULTS:
				// Passing an empty BSSID makes getStrongerAP return the strongest same-SSID AP
				// without hysteresis.
				ScanResult n = getStrongerAP(WSS.sCurrSSID, "");
				// After a lost connection this counter is 2, so the first two scan results each
				// start a new scan and only the third is used to choose an AP.
				if ( WSS.sScanDiscardCounter > 0 ) {
					WSS.sScanDiscardCounter--;
					mWifiManager.startScan();
				} else if ( (n != null) && doReassociate(info, n) )
					nextMainState = WssState.STATE_AP_RESELECTION;	
				else nextMainState = WssState.STATE_INITIAL;	
				break;
			case MSG_GOT_CONNECTION:
				nextMainState = WssState.STATE_AP_CONNECTED;
				break;
			}
			break;
		case STATE_AP_RESELECTION:
			// More than 8 ticks without a connection forces a Wi-Fi reboot, unless a message
			// handled below sets another state on the same pass.
			if ( sStateLoopCount[sMainState.ordinal()] > 8 )
				nextMainState = WssState.STATE_WIFI_REBOOT;
			switch(pMsg) {
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_INITIAL:
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_SCAN_RESULTS:
				getStrongerAP(WSS.sCurrSSID, info.getBSSID());	
				break;
			case MSG_GOT_CONNECTION:
				nextMainState = WssState.STATE_AP_CONNECTED;
				break;
			case MSG_LOST_CONNECTION:
				nextMainState = WssState.STATE_INITIAL;
				break;
			}
			break;
		case STATE_AP_CONNECTED:
			// On entry, only the connected network's pinned BSSID is cleared, so the supplicant is
			// not held to one AP afterwards.
			if (sLastState != sMainState) {
				updateCurrWifiConfig(WSS.sCurrSSID);			
				deleteBSSIDfromWifiConfig(connectedNetIndex);
				if (sCurrAPChan != 0)
					showWifiNotification(NotificationState.NOTIFICATION_CONNECTED);
			}
			if ( (info == null) || (! SupplicantState.COMPLETED.equals(info.getSupplicantState())) ) {
				FLog.i("STATE_AP_CONNECTED ERROR!!" + info.getSupplicantState().toString());
			} 
			switch(pMsg) {
			case MSG_SCAN_TIMER:
				// Even if screen is off, 
				// we should try to go to a better connection 
				int useRssi;
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = pm.isScreenOn();
				// With the screen on, the live RSSI is used; otherwise the level from the last
				// scan is used. A scan starts whenever the value is below the good level, or on
				// every fourth tick. For example, at -70 every tick scans; at -55 only ticks 4, 8
				// and so on scan.
				if (isScreenOn) {
					useRssi = vGotRssi;
					FLog.i("use Rssi=" + vGotRssi + " level=" + sCurrAPlevel);
				} else { 
					useRssi = sCurrAPlevel;
					FLog.i("Rssi=" + vGotRssi + " use level=" + sCurrAPlevel);
				}
				if ((useRssi < sPrefGoodSignalLevel ) 
				|| ( (sStateLoopCount[sMainState.ordinal()] % 4) == 0 ) ) {
					mWifiManager.startScan();
				}
				break ;
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_INITIAL:
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_SCAN_RESULTS:
				if (sCurrAPChan != 0)
					showWifiNotification(NotificationState.NOTIFICATION_CONNECTED);
				ScanResult n = getStrongerAP(WSS.sCurrSSID, info.getBSSID());	

				// With fewer than two APs for this SSID there is nothing to switch to, so scanning
				// slows down.
				if ( mNewestScanListMy.size() < 2 ) {
					setScanPeriod(SCAN_PERIOD_SLOW);
				} else {
					setScanPeriod(SCAN_PERIOD_FAST);

					if ( WSS.sScanDiscardCounter > 0 ) {
						WSS.sScanDiscardCounter--;
						mWifiManager.startScan();
					} else if ( (n != null)  
							&& (doReassociate(info, n)) )
					{
						nextMainState = WssState.STATE_AP_RESELECTION;
					} 
				}
				break;
			case MSG_LOST_CONNECTION:
				// The next two scan results are discarded, each starting a fresh scan before
				// STATE_AP_SELECTION picks an AP.
				WSS.sScanDiscardCounter = 2;
				mWifiManager.startScan();
				setScanPeriod(SCAN_PERIOD_SLOW);
				nextMainState = WssState.STATE_AP_SELECTION;
				break;
			}
			break;
		case STATE_AP_CONNECTED_WAIT_SCAN:
			switch(pMsg) {
			case MSG_WIFI_DISABLED:
				nextMainState = WssState.STATE_WIFI_DISABLED;
				break;
			case MSG_INITIAL:
				nextMainState = WssState.STATE_INITIAL;
				break;
			case MSG_SCAN_RESULTS:
				ScanResult n = getStrongerAP(WSS.sCurrSSID, info.getBSSID());
				if ( WSS.sScanDiscardCounter > 0 ) {
					WSS.sScanDiscardCounter--;
					mWifiManager.startScan();
				} else if ( (n != null) 
						&& (doReassociate(info, n)) ) {
						nextMainState = WssState.STATE_AP_RESELECTION;
                 	} else nextMainState = WssState.STATE_AP_CONNECTED;
				break;
			}
			break;
		case STATE_TEST:
			switch (pMsg) {
				case MSG_SCAN_TIMER:
					mWifiManager.startScan();
					break;
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_INITIAL:
					nextMainState = WssState.STATE_INITIAL;
					break;
			}
			break;
		default: 
			FLog.i("!!!Unknown State="+sMainState);
			break;
		}
		// The target state's tick count restarts at 0, so tick thresholds count from entry into
		// that state.
		if (nextMainState != sMainState) sStateLoopCount[nextMainState.ordinal()] = 0;
		sLastState = sMainState;
		// Released only after sLastState is updated, so the next pass sees this pass's state as
		// the last one.
		loopRunning.set(false);
		}
		return nextMainState;
	}
		
	/**
	 * Runs on the main thread; each branch stores the state returned by wssMainLoop back into
	 * sMainState.
	 */
	private final BroadcastReceiver rxWifiIntents = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent pIntent) {

			String action = pIntent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				sMainState = wssMainLoop(WssMsg.MSG_SCAN_RESULTS);
			} else if (action.equals(WifiManager.ACTION_PICK_WIFI_NETWORK)) {
				FLog.i(action.toString() + " Pick wifi network" );
			} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				SupplicantState wifiSupplicanState = 
					pIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(wifiSupplicanState);
				// Detailed states that match none of the branches below keep this default.
				// MSG_TRYING_CONNECTION matches no case in wssMainLoop, so such a pass only
				// refreshes sCurrSSID and runs entry actions.
				WssMsg vMsg = WssMsg.MSG_LOST_CONNECTION;
				FLog.i(action.toString() + " wifiSupplicanState=" + dstate.toString());
		        
		        if (dstate == NetworkInfo.DetailedState.SCANNING) vMsg = WssMsg.MSG_LOST_CONNECTION ; 
		        else if (dstate == NetworkInfo.DetailedState.CONNECTING) vMsg = 
		        			WssMsg.MSG_TRYING_CONNECTION ; 
		        else if ( 	(dstate == NetworkInfo.DetailedState.DISCONNECTING)
			            	|| (dstate == NetworkInfo.DetailedState.DISCONNECTED)
			            	|| (dstate == NetworkInfo.DetailedState.FAILED) 
		            ) vMsg = WssMsg.MSG_LOST_CONNECTION ; 
		        else if (dstate == NetworkInfo.DetailedState.AUTHENTICATING) vMsg = 
		        			WssMsg.MSG_TRYING_CONNECTION ; 
		        else if ( 	(dstate == NetworkInfo.DetailedState.FAILED) 
		            	|| (dstate == NetworkInfo.DetailedState.IDLE) 
		            	|| (dstate == NetworkInfo.DetailedState.SUSPENDED) 
		            ) vMsg = WssMsg.MSG_LOST_CONNECTION ; 
		        else if (dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR) vMsg = 
						WssMsg.MSG_GOT_CONNECTION ; 
		        else if (dstate == NetworkInfo.DetailedState.CONNECTED) vMsg = 
		        	WssMsg.MSG_GOT_CONNECTION ; 
		        sMainState = wssMainLoop(vMsg);
			} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				boolean connected = pIntent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				FLog.i(action.toString() + " connected= " + connected);
				// Only a disconnect is forwarded; a reconnect reaches the machine through the
				// supplicant state broadcast instead.
				if (!connected) sMainState = wssMainLoop(WssMsg.MSG_LOST_CONNECTION);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = pIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				FLog.i(action.toString() + " " + info.toString());
				if (info.getState().equals(NetworkInfo.State.CONNECTED)){
				}
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int extraWifiState = pIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
						WifiManager.WIFI_STATE_UNKNOWN);
				FLog.i(action.toString() + " extrawifistate=" + extraWifiState);
				switch(extraWifiState) {
				case WifiManager.WIFI_STATE_DISABLING:
					FLog.i("WIFI STATE DISABLING");
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					FLog.i("WIFI STATE DISABLED");
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					FLog.i("WIFI STATE ENABLING");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					FLog.i("WIFI STATE ENABLED");
	                break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					FLog.i("WIFI STATE UNKNOWN");
					break;
				default:
					FLog.i("WIFI STATE UNDEFINED " + extraWifiState);
				}
				// The first switch only logs; this one maps the state to a message, treating
				// DISABLING as disabled and ENABLING as enabled.
				switch (extraWifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
				case WifiManager.WIFI_STATE_DISABLING:
					sMainState = wssMainLoop(WssMsg.MSG_WIFI_DISABLED);
					break;
				case WifiManager.WIFI_STATE_ENABLED:
				case WifiManager.WIFI_STATE_ENABLING:
					sMainState = wssMainLoop(WssMsg.MSG_WIFI_ENABLED);
					break;
				}
			}
		}
	};
}
