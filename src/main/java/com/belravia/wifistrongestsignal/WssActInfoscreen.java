/*
 * Displays live details of the current Wifi connection and refreshes them every two seconds while
 * the screen is visible. onResume creates a Handler and posts mUpdate, which rebuilds the text
 * from the service's static state and the connection info, repaints it through printMainscreen and
 * posts itself again. onPause removes those callbacks, so the loop runs only between resume and
 * pause. onCreate must run first so the text view is found.
 */
package com.belravia.wifistrongestsignal;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Timer;

public class WssActInfoscreen extends Activity {
    private Handler mHandler;
    TextView textView;
    Timer vRefreshTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FLog.i();
		setContentView(R.layout.activity_infoscreen);

		textView = findViewById(R.id.infoscreen);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
		//Repaint screen
	    printMainscreen("Getting info ..."); //This could be helpful for debug
	}

	  /** Called when the activity is about to become visible. */
	@Override
	public void onResume() {
	    super.onResume();
	    FLog.i();

        printMainscreen("");

        //Now we start the timer
        mHandler = new Handler();
        mHandler.post(mUpdate);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    FLog.i();
	    
	    // mHandler is created in onResume, which always runs before onPause, so it is non-null
	    // here; removing mUpdate breaks the self-reposting chain.
	    mHandler.removeMessages(0);
	    mHandler.removeCallbacks(mUpdate);
	}
	
	private void printMainscreen(String pTextStr)
	{
		//Add launch instruction
		CharSequence vTextChars = TextUtils.concat(getText(R.string.info_hello),
				"\n\n",
				pTextStr
				);
		
	    // Guards against repainting before onCreate has found the view; in that case the text is
	    // dropped.
	    if (textView == null)
	    {
	    	FLog.i("Error - textView=null");
 	    	
	    }
	    else
	    {
		    FLog.i("updating screen");
		    textView.setText(vTextChars); //Repaint
	    }

	}
	
	private void refreshText()
	{
		//Get Wifi Info
		String vWifiInfostr = "Connect to your network using Android Wifi settings"; //by default
		// Details are built only when the service reports a connected AP; otherwise the default
		// hint is shown.
		if (WssServiceMain.sMainState != WssServiceMain.WssState.STATE_AP_CONNECTED)
		{
			FLog.i("Not connected, state="+WssServiceMain.sMainState);
		}
		else
		{
			
			if ((WssServiceMain.WSS.sCurrSSID != null) && (WssServiceMain.mWifiManager != null))
			{
				WifiInfo tmpwifiInfo = WssServiceMain.mWifiManager.getConnectionInfo();

				if (tmpwifiInfo != null) {
					int ipAddress = tmpwifiInfo.getIpAddress();
					// getIpAddress packs the first octet into the lowest byte, so octets are read
					// from bit 0 upward, e.g. 0x0101A8C0 gives 192.168.1.1.
					String strIPAddess = (ipAddress >> 0 & 0xff)+"."+

							(ipAddress >> 8 & 0xff)+"."+
							(ipAddress >> 16 & 0xff)+"."+
							(ipAddress >> 24 & 0xff) ;

					String strScanListMy = "No scan";
					if (WssServiceMain.mNewestScanListMy != null)
					{
						strScanListMy = WssServiceMain.mNewestScanListMy.toString();
					}

					vWifiInfostr = "SSID: "+tmpwifiInfo.getSSID()+
							"\nBSSID: "+tmpwifiInfo.getBSSID()+
							"\nState: "+tmpwifiInfo.getSupplicantState()+
							"\nDetailed: "+WifiInfo.getDetailedStateOf(tmpwifiInfo.getSupplicantState())+
							"\nIP Address: "+strIPAddess+
							"\nLevel RSSI: "+tmpwifiInfo.getRssi()+" dBm"+
							"\nSpeed: "+tmpwifiInfo.getLinkSpeed()+" Mbit/s"+
							"\nChannel:"+WssServiceMain.sCurrAPChan+
							"\nWss State:"+WssServiceMain.sMainState+
							"\nReset:"+WssServiceMain.mWifiRebootCounter+
							"\nPropState:"+WssServiceMain.mWifiPropStateCounter+
							"\n\n"+strScanListMy

							;
				}
			}
		}
		
		//Repaint screen
		printMainscreen(vWifiInfostr);
	}

    private Runnable mUpdate = new Runnable() {
        public void run() {
        	refreshText(); //Repaint info
            // Reposting after the refresh keeps a 2000 ms gap between the end of one repaint and
            // the start of the next, not a fixed rate.
            mHandler.postDelayed(this, 2000); //Every 2 sec
        };
    };
 
   
}
