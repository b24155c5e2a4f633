/*
 * Shows the about screen. onCreate first takes a string passed by the caller or kept in saved
 * state, then replaces it with the app's version name. It places that between the about texts and
 * an HTML home link, all in one clickable text view.
 */
package com.belravia.wifistrongestsignal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class WssActAboutscreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FLog.i();
		setContentView(R.layout.activity_aboutscreen);
		
		CharSequence vTextChars = "none";
		
		//Get Extras from the previous caller activity
		if (savedInstanceState == null) {
		    Bundle extras = getIntent().getExtras();
		    if(extras != null) {
		    	// Whatever is read here is overwritten at the version step, so it is shown only if
		    	// the package lookup throws.
		    	vTextChars= extras.getString("STRING_WIFIINFO");
		    }
		} else {
			vTextChars = (String) savedInstanceState.getSerializable("STRING_WIFIINFO");
		}

		//Replace with the version info
	    try {
			vTextChars= TextUtils.concat("\n\nVersion = ", getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
					"\n\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
	    //Add onClick to link
	    TextView view = findViewById(R.id.aboutscreen);
        // Without this movement method, the link built from HTML below would show but would not
        // respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
	    //Now place the text itself
	    vTextChars = TextUtils.concat(getText(R.string.about_hello), vTextChars,
	    		getText(R.string.about_text), "\n\n",
				Html.fromHtml(String.format(getString(R.string.web_link_home))),
				"\n\n", getText(R.string.about_text2));
	    view.setText(vTextChars);

	}

}
