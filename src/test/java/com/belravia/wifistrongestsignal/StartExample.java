/*
 * Runs the whole app once in Robolectric as a demonstration: nothing is asserted, and the test
 * only prints and saves what a user would see. The first access point's fields feed both the
 * connection info and a configured network. The full list is then handed out as scan results
 * twice. The screen's start of the service is only recorded, so the test builds and binds the
 * service itself. Real sleeps let the timers fire before the main looper is idled.
 */
package com.belravia.wifistrongestsignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: plays the phone's part for the app. Robolectric's Wi-Fi gets the access points of a
 * text file (-Dwifi=FILE, default src/test/resources/start-wifi.txt; "SSID BSSID level-dBm
 * frequency-MHz" a line, the first the joined one), the launcher opens StrongestActivity, the
 * service it starts is created, the app's timers run, and the scan results are delivered.
 * Prints the main screen and the notification, and saves the screen to target/start.png.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<String[]> aps = new ArrayList<>();
		// Blank lines and lines starting with "#" are skipped. Every other line must split into at
		// least four whitespace-separated fields, or the parsing below throws. An empty list makes
		// aps.get(0) throw IndexOutOfBoundsException.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("wifi", "src/test/resources/start-wifi.txt"))))
			if (!line.trim().isEmpty() && !line.startsWith("#")) aps.add(line.trim().split("\\s+"));
		String[] joined = aps.get(0);
		shadowOf(wifi).setConnectionInfo(wifiInfo(joined[0], joined[1], Integer.parseInt(joined[2]), Integer.parseInt(joined[3])));
		WifiConfiguration config = new WifiConfiguration();
		// Android stores configured SSIDs inside double quotes, so the joined network is added in
		// that form to the configured list.
		config.SSID = "\"" + joined[0] + "\"";
		wifi.addNetwork(config);

		ActivityController<StrongestActivity> screen = Robolectric.buildActivity(StrongestActivity.class, launcherIntent(app)).setup();
		// Robolectric records the service start made during the screen's setup but creates
		// nothing. Reading the record consumes it, and its intent is then used to build the
		// service.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<WssServiceMain> service = Robolectric.buildService(WssServiceMain.class, started).create().startCommand(0, 1);
		// Registers the service's own binder, so a bindService call from the screen is answered
		// with it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WssServiceMain.class), service.get().onBind(started));
		Thread.sleep(500); // the service's first timer tick
		for (int i = 0; i < 2; i++) { // the first scan finds the joined AP's channel, the next shows it
			shadowOf(wifi).setScanResults(scanResults(aps));
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// Runs the scan-results receivers queued on the main looper, so each round is handled
			// before the next delivery.
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(1500); // the main screen's first refresh
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Main screen:\n" + ((TextView) screen.get().findViewById(R.id.intro_text)).getText());
		System.out.println("Notification: " + notificationText(app));
		View view = screen.get().getWindow().getDecorView();
		// Uses the decor view's laid-out size; Bitmap.createBitmap throws IllegalArgumentException
		// if either dimension is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist, as it does after a Maven build, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
		// Ends the screen's and the service's lifecycles before the test returns.
		screen.pause();
		service.destroy();
	}

	static Intent launcherIntent(Context context) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, StrongestActivity.class);
	}

	/** The service's notification as "title / text". */
	static String notificationText(Context context) {
		// If nothing was posted under that id, the shadow returns null and the extras lookup below
		// throws.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(300);
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Fills a Robolectric WifiInfo through its shadow. StrongestAppTest's info screen expects the
	 * link speed and supplicant state set here, as "Speed: 72 Mbit/s" and "State: COMPLETED".
	 */
	static WifiInfo wifiInfo(String ssid, String bssid, int rssi, int frequency) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSSID(ssid);
		shadow.setBSSID(bssid);
		shadow.setRssi(rssi);
		shadow.setFrequency(frequency);
		shadow.setLinkSpeed(72);
		shadow.setSupplicantState(SupplicantState.COMPLETED);
		shadow.setInetAddress(InetAddress.getByName("192.168.1.23"));
		return info;
	}

	/**
	 * Keeps the input order. Fields 2 and 3 go through Integer.parseInt, so a non-numeric level or
	 * frequency throws NumberFormatException.
	 */
	static List<ScanResult> scanResults(List<String[]> aps) {
		List<ScanResult> results = new ArrayList<>();
		for (String[] ap : aps) {
			ScanResult result = new ScanResult();
			result.SSID = ap[0];
			result.BSSID = ap[1];
			result.level = Integer.parseInt(ap[2]);
			result.frequency = Integer.parseInt(ap[3]);
			results.add(result);
		}
		return results;
	}
}
