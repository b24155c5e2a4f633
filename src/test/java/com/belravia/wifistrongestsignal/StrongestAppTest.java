/*
 * Checks the app's screens and the service's outward behaviour through Robolectric's recorded
 * starts, broadcasts, toasts and notifications. Most tests call launch. It opens the main screen
 * with the launcher intent, builds the service from the start the screen recorded, and answers the
 * screen's binding with that service. setUp clears the service's static fields first. tearDown
 * pauses the screen and cancels the service's timer, so nothing from one test runs into the next.
 */
package com.belravia.wifistrongestsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 3-8 and 12: the screens, the menu, autostart and the notification's way back. */
@RunWith(RobolectricTestRunner.class)
public class StrongestAppTest {
	private Application app;
	/**
	 * screen and service are set by launch and read by tearDown; both stay null in tests that
	 * never launch.
	 */
	private ActivityController<StrongestActivity> screen;
	private ServiceController<WssServiceMain> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		WssServiceMainTest.reset();
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause();
		// A destroyed service has mScanTimer null, as exitStopsTheServiceAndClosesTheScreen
		// asserts, hence the null check before cancelling.
		if (service != null && service.get().mScanTimer != null) service.get().mScanTimer.cancel();
	}

	/** Opens the main screen as the launcher does, then creates the service it started. */
	private StrongestActivity launch() {
		screen = Robolectric.buildActivity(StrongestActivity.class, StartExample.launcherIntent(app)).setup();
		Intent started = shadowOf(app).getNextStartedService();
		// The service is only created, never given a start command, so onStartCommand runs only
		// where a test calls it.
		service = Robolectric.buildService(WssServiceMain.class, started).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WssServiceMain.class), service.get().onBind(started));
		return screen.get();
	}

	/**
	 * Launches anew on each call, so one menu item per test. The assertion fails if the screen did
	 * not handle the click. The result is the next recorded activity start, or null if there was
	 * none.
	 */
	private Intent menu(int item) {
		assertTrue(shadowOf(launch()).clickMenuItem(item));
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchStartsTheServiceAndShowsTheIntroAndStatus() {
		screen = Robolectric.buildActivity(StrongestActivity.class, StartExample.launcherIntent(app)).setup();
		// With the running flag cleared by setUp, the first launch records a start of
		// WssServiceMain.
		assertEquals(WssServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		screen.pause();

		StrongestActivity activity = launch(); // the service now runs: no second start
		assertNull(shadowOf(app).getNextStartedService());
		// No connection info was set, so the status ends with the hint to connect. Idling runs any
		// UI work that refreshInfo posts.
		activity.refreshInfo();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.main_first) + "\n\n" + app.getString(R.string.main_body)
				+ "\n\nConnect to your network using Android Wifi settings", text(activity, R.id.intro_text));

		// a launcher tap on a task that holds the screen already only closes the new one
		ActivityController<StrongestActivity> again = Robolectric.buildActivity(StrongestActivity.class, StartExample.launcherIntent(app));
		// Marks the new activity as not its task's root before create runs; in that case the
		// screen finishes itself.
		shadowOf(again.get()).setIsTaskRoot(false);
		assertTrue(again.create().get().isFinishing());
		// mCalled is read by reflection to show that the finishing onCreate still called through
		// to super.
		assertTrue("Android throws SuperNotCalledException", ReflectionHelpers.getField(again.get(), "mCalled"));
	}

	@Test
	public void buttonOpensTheSystemWifiSettings() {
		launch().findViewById(R.id.button1).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void exitStopsTheServiceAndClosesTheScreen() {
		assertTrue(shadowOf(launch()).clickMenuItem(R.id.menu_exit));
		// Exit must stop the service and finish the screen, yet the notification stays until the
		// service is actually destroyed.
		assertEquals(WssServiceMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		service.startCommand(0, 1).destroy(); // Android destroys the stopped service
		assertEquals(0, shadowOf(nm).size());
		assertEquals("Wifi Strongest Stopped", ShadowToast.getTextOfLatestToast());
		assertNull(service.get().mScanTimer);
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		assertFalse(WssServiceMain.running);
	}

	@Test
	public void settingsToggleTheBootReceiver() {
		Intent intent = menu(R.id.menu_settings);
		assertEquals(WssActSettings.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(WssActSettings.class, intent).setup().get();
		ListView list = settings.getListView();
		ComponentName boot = new ComponentName(app, WssRxStartup.class);

		// A click on the first preference toggles autostart. Autostart starts on, so the first
		// click disables the boot receiver and the second enables it again, each with a toast.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("Disabled autostart", ShadowToast.getTextOfLatestToast());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("Enabled autostart", ShadowToast.getTextOfLatestToast());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void bootStartsTheServiceUnlessAutostartIsOff() {
		// The manifest must list WssRxStartup as the first receiver for BOOT_COMPLETED.
		assertEquals(WssRxStartup.class.getName(), app.getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver runs once the main looper is idled, and its start of the service is
		// recorded.
		assertEquals(WssServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, WssRxStartup.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// Robolectric delivers to the manifest's receivers regardless; Android asks the package manager
		assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).isEmpty());
	}

	@Test
	public void infoScreenShowsTheConnectionAndRefreshes() throws Exception {
		Intent intent = menu(R.id.menu_info);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The info screen reads these static values and the connection info when it is built, so
		// they are set before setup.
		shadowOf(wifi).setConnectionInfo(StartExample.wifiInfo("Home", "02:00:00:00:00:01", -55, 2437));
		WssServiceMain.sMainState = WssServiceMain.WssState.STATE_AP_CONNECTED;
		WssServiceMain.WSS.sCurrSSID = "Home";
		WssServiceMain.sCurrAPChan = 6;
		ActivityController<WssActInfoscreen> info = Robolectric.buildActivity(WssActInfoscreen.class, intent).setup();
		String text = text(info.get(), R.id.infoscreen);
		// "No scan" at the end appears because reset cleared the newest scan list.
		assertTrue(text, text.startsWith(app.getString(R.string.info_hello) + "\n\nSSID: \"Home\"\nBSSID: 02:00:00:00:00:01"
				+ "\nState: COMPLETED\nDetailed: OBTAINING_IPADDR\nIP Address: 192.168.1.23\nLevel RSSI: -55 dBm"
				+ "\nSpeed: 72 Mbit/s\nChannel:6\nWss State:STATE_AP_CONNECTED\nReset:0\nPropState:0\n\nNo scan"));

		WssServiceMain.sMainState = WssServiceMain.WssState.STATE_INITIAL;
		// Advancing the main looper's clock by 2 s lets the screen's own periodic refresh pick up
		// the INITIAL state and end with the connect hint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(info.get(), R.id.infoscreen).endsWith("\n\nConnect to your network using Android Wifi settings"));
		info.pause();
	}

	@Test
	public void aboutScreenShowsVersionAndLink() {
		TextView about = Robolectric.buildActivity(WssActAboutscreen.class, menu(R.id.menu_about)).setup().get()
				.findViewById(R.id.aboutscreen);
		assertEquals(app.getString(R.string.about_hello) + "\n\nVersion = 1.0\n\n" + app.getString(R.string.about_text)
				+ "\n\nStore page\n\n" + app.getString(R.string.about_text2), about.getText().toString());
		// The store line is a link, and its first URLSpan must point at the app's own market page.
		URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
		assertEquals("market://details?id=com.belravia.wifistrongestsignal", links[0].getURL());
	}

	@Test
	public void notificationOpensTheMainScreen() throws Exception {
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts its notification when created, so it is present right after launch.
		// Sending its content intent records a start of StrongestActivity.
		shadowOf(nm).getNotification(300).contentIntent.send();
		assertEquals(StrongestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
