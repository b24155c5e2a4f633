package com.belravia.wifistrongestsignal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen. It keeps WssServiceMain running and reports how many access points share the
 * current network, refreshed on a timer.
 */
public class StrongestActivity extends Activity {
	String mWifiInfostr2 = "no detailed info yet";
	WssServiceMain mService;
    boolean mBound = false;
	Timer vRefreshTimer;
	
	public void printMainscreen(String pTextStr)
	{
		// FLog.i has an empty body, so these calls do nothing.
		FLog.i();
		TextView intro_text = findViewById(R.id.intro_text);
		intro_text.setText(getText(R.string.main_first)+"\n\n"+
				getText(R.string.main_body)+"\n\n"+pTextStr);
	}

	/**
	 * The service is started before the duplicate check, so a launcher tap that only finishes
	 * still makes sure the service is up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		FLog.i();
		//Start service
		if (!WssServiceMain.running)
		{
			Intent service = new Intent(this, WssServiceMain.class);
			startService(service);
		}

		// Skip this activity onCreate() if duplicate!
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
		}

        //Launch GUI
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strongest);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		FLog.i();
	}

	@Override
	public void onStop() {
		super.onStop();
		FLog.i();
	    // mBound is true only between onServiceConnected and its own unbind, so this rarely fires.
	    if (mBound) {
	        unbindService(mConnection);
	        mBound = false;
	    }
	}
	
	  /** Called when the activity is about to become visible. */
	@Override
	public void onResume() {
	    super.onResume();
	    FLog.i();

        // Resets the text to intro plus empty info until the first timer tick.
        printMainscreen("");

		//Start timer
        vRefreshTimer = new Timer();
        // First refresh after 1.5 s, then every 8 s. A cancelled Timer cannot be rescheduled, so a
        // new one is made on each resume.
        vRefreshTimer.schedule(new RefreshTimerTask(), 1500, 8000); //8 sec
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    FLog.i();
	    // Stops the refresh ticks while the screen is not in the foreground.
	    if (vRefreshTimer !=null)
	    {
	    	vRefreshTimer.cancel();
	    	vRefreshTimer.purge();
	    }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		FLog.i();
		getMenuInflater().inflate(R.menu.activity_strongest, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		FLog.i();
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_exit:
		    // Request the service to stop
		    stopService(new Intent(this, WssServiceMain.class));
      		finish();
		    break;

		case R.id.menu_settings:
		    Intent settingsActivity = new Intent(StrongestActivity.this,
		            WssActSettings.class);
		    startActivity(settingsActivity);
		    break;

		case R.id.menu_info:
		    Intent intentInfo = new Intent(StrongestActivity.this,
		            WssActInfoscreen.class);
		    // Passes the latest detailed info string under the same extra key the about screen
		    // reads.
		    intentInfo.putExtra("STRING_WIFIINFO", mWifiInfostr2);
		    startActivity(intentInfo);
		    break;
		case R.id.menu_about:
		    Intent aboutInfo = new Intent(StrongestActivity.this,
		            WssActAboutscreen.class);
		    aboutInfo.putExtra("STRING_WIFIINFO", "Version");
		    startActivity(aboutInfo);
		    break;
		default:
		    ret = super.onOptionsItemSelected(item);
		    break;
		}
		return ret;
	}
	
	public void updatePreferences()
	{
		FLog.i();
	    final Intent settingsActivity = new Intent(getBaseContext(), WssActSettings.class);
	    startActivity(settingsActivity);
	}
	
    /** Called when the user clicks the button: opens the system Wifi settings */
	public void buttonClick(View v) {
		if (WssServiceMain.mNewestScanListMy != null)
		FLog.i(WssServiceMain.mNewestScanListMy.toString()+" "+WssServiceMain.sMainState+" "+WssServiceMain.mNewestScanListMy.size());
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public void refreshText()
	{
		String vWifiInfostr = "Connect to your network using Android Wifi settings"; //by default
		// Each early branch leaves the default "connect" hint in place.
		if (WssServiceMain.running == false) 
		{
			FLog.i("State not initialized"+WssServiceMain.sMainState);
		}
		else
		if (WssServiceMain.sMainState != WssServiceMain.WssState.STATE_AP_CONNECTED)
		{
			FLog.i("Not connected, state="+WssServiceMain.sMainState);
		}
		else
		{
			
			if ((WssServiceMain.WSS.sCurrSSID != null) && (WssServiceMain.mNewestScanListMy != null))
			{
				String strSSID; //Network name
				strSSID = WssServiceMain.WSS.sCurrSSID;
				
				int vNumAP = WssServiceMain.mNewestScanListMy.size(); //Number of APs in this network
				
				// A count of zero keeps the default hint.
				if (vNumAP == 1)//Check the number of APs
				{
					vWifiInfostr = "Attention! Only one AP found in your network: \""+strSSID+"\"\n\n";
				}
				else
				if (vNumAP > 1)//Several APs found
				{
					vWifiInfostr = "Found "+
					WssServiceMain.mNewestScanListMy.size()+
					" APs in your network: \""+strSSID+"\"\n\n";
				}
			}
		}
		
		printMainscreen(vWifiInfostr);
	}
	
	public void refreshInfo()
	{
	    // Bind to the service and update info
	        if (!mBound){
	        Intent infoServiceConnection = new Intent(this, WssServiceMain.class);
	        bindService(infoServiceConnection, mConnection,Context.BIND_AUTO_CREATE);
	        //Connects asynchronously; the text is updated in onServiceConnected()
	        }
	}

	//---------------------Non-static stuff in order to bind main service
	  /** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
    		FLog.i();
            // We've bound to the service, cast the IBinder and get the service instance
            WssServiceMain.LocalBinder binder = (WssServiceMain.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
    	    refreshText();
    	    // The bind is only held long enough to refresh the text once. The next tick binds
    	    // again.
    	    unbindService(mConnection);
    	    mBound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
    		FLog.i();
            mBound = false;
    		Toast.makeText(StrongestActivity.this.getApplicationContext(), "onServDis", Toast.LENGTH_LONG).show();
        }
    };
    
    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    class RefreshTimerTask extends TimerTask {
        public void run() { 
        	FLog.i();
        	refreshInfo(); //Bind the service to refresh the text
     }
    }
   
}
