/*
 * Drives WssServiceMain's decision pass directly. Tests set Robolectric's connection info,
 * configured networks and scan results, call wssMainLoop through loop, and check the returned
 * state, pinned BSSIDs, scan requests and notification. The service keeps its state in static
 * fields, so every test starts from reset. Passes and broadcasts may start the service's timer, so
 * each helper cancels it at once; otherwise a timer thread would run passes alongside the test.
 * Scan requests are counted through the results broadcasts that Robolectric's WifiManager sends.
 */
package com.belravia.wifistrongestsignal;

import static com.belravia.wifistrongestsignal.WssServiceMain.WssMsg.MSG_SCAN_RESULTS;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssMsg.MSG_SCAN_TIMER;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssState.STATE_AP_CONNECTED;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssState.STATE_AP_RESELECTION;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssState.STATE_INITIAL;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssState.STATE_WIFI_DISABLED;
import static com.belravia.wifistrongestsignal.WssServiceMain.WssState.STATE_WIFI_REBOOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 9, 10 and 11: WssServiceMain's state machine on Robolectric's Wi-Fi, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class WssServiceMainTest {
	/**
	 * AP1 and AP2 are both access points of the network "Home" in the scans below.
	 */
	static final String AP1 = "02:00:00:00:00:01", AP2 = "02:00:00:00:00:02";
	private Application app;
	private WifiManager wifi;
	private WssServiceMain service;

	/** The service's state is static and outlives a test. */
	static void reset() {
		WssServiceMain.running = false;
		WssServiceMain.WSS.sCurrSSID = "";
		WssServiceMain.WSS.sScanDiscardCounter = 0;
		WssServiceMain.sCurrAPChan = 0;
		WssServiceMain.sCurrAPlevel = -200;
		WssServiceMain.mNewestScanListMy = null;
		Arrays.fill(WssServiceMain.sStateLoopCount, 0);
	}

	@Before
	public void setUp() throws Exception {
		reset();
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Joins AP1 and configures "Home" pinned to a BSSID that appears in no scan, so a test can
		// tell whether the service changed or cleared the pin.
		connect(AP1, -75);
		addConfig("Home", "02:00:00:00:00:09");
		service = Robolectric.buildService(WssServiceMain.class).create().get();
	}

	@After
	public void tearDown() {
		stopTimer();
	}

	private void stopTimer() {
		if (service.mScanTimer != null) service.mScanTimer.cancel();
	}

	/**
	 * Always "Home" at 2412 MHz, so only the BSSID and level vary between tests.
	 */
	private void connect(String bssid, int rssi) throws Exception {
		shadowOf(wifi).setConnectionInfo(StartExample.wifiInfo("Home", bssid, rssi, 2412));
	}

	private void addConfig(String ssid, String bssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.BSSID = bssid;
		wifi.addNetwork(config);
	}

	/**
	 * Indexes the configured list by position, not by network id. After removals the two differ,
	 * as roamsToTheStrongestAPOfTheJoinedNetwork sets up.
	 */
	private String pinned(int netId) {
		return wifi.getConfiguredNetworks().get(netId).BSSID;
	}

	/** Sets the scan results anew: "BSSID level" pairs of the network "Home", 2412 MHz each. */
	private void scan(Object... bssidAndLevel) {
		List<String[]> aps = new ArrayList<>();
		for (int i = 0; i < bssidAndLevel.length; i += 2)
			aps.add(new String[] {"Home", (String) bssidAndLevel[i], String.valueOf(bssidAndLevel[i + 1]), "2412"});
		// The neighbour at -30 dBm beats every "Home" level used, so a test that moves to AP2
		// shows the service ranks only the joined network's APs. scan() with no arguments leaves
		// just this entry.
		aps.add(new String[] {"Neighbour", "02:00:00:00:01:01", "-30", "2437"});
		shadowOf(wifi).setScanResults(StartExample.scanResults(aps));
	}

	private WssServiceMain.WssState loop(WssServiceMain.WssMsg msg) {
		// The pass returns the next state. It is stored as the current state before any timer the
		// pass started is cancelled.
		WssServiceMain.sMainState = service.wssMainLoop(msg);
		stopTimer();
		return WssServiceMain.sMainState;
	}

	private void state(WssServiceMain.WssState state) {
		WssServiceMain.sMainState = WssServiceMain.sLastState = state;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receivers on the main looper, and with them any passes the broadcast
		// triggers.
		shadowOf(Looper.getMainLooper()).idle();
		stopTimer();
	}

	private long scansAsked() {
		// The count is cumulative over the test, so callers compare it against a value taken
		// earlier.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())).count();
	}

	@Test
	public void roamsToTheStrongestAPOfTheJoinedNetwork() {
		// The checks below tell network id from list position: the pin is read at position 0,
		// while the enabled network must be id 1.
		wifi.removeNetwork(0); // "Home" gets id 1 at list position 0
		addConfig("Office", "02:00:00:00:00:05");
		addConfig("Home", "02:00:00:00:00:09");
		wifi.removeNetwork(0);
		scan(AP1, -75, AP2, -50);
		// The timer pass finds AP1 joined at -75 dBm and asks for a scan. Idling delivers the
		// results, and that pass moves to AP2 at -50 dBm, 25 dB stronger.
		assertEquals(STATE_AP_CONNECTED, loop(MSG_SCAN_TIMER)); // joined at start; asks for a scan
		shadowOf(Looper.getMainLooper()).idle(); // the scan's results arrive
		stopTimer();

		assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
		assertEquals(AP2, pinned(0));
		assertEquals(1, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertTrue(shadowOf(wifi).wasConfigurationSaved());
		assertEquals("Connecting  / Home " + AP2 + " -50dBm, ch=1", StartExample.notificationText(app));
	}

	@Test
	public void messagesDuringARunningPassAreDropped() {
		// loopRunning is the private static guard a pass sets while it runs. Setting it by
		// reflection makes the passes below meet a pass already in progress.
		AtomicBoolean passRunning = ReflectionHelpers.getStaticField(WssServiceMain.class, "loopRunning");
		passRunning.set(true); // a pass runs on the timer's thread
		scan(AP1, -75, AP2, -50);
		state(STATE_AP_CONNECTED);
		WssServiceMain.WssState first = loop(MSG_SCAN_RESULTS), second = loop(MSG_SCAN_RESULTS);
		passRunning.set(false); // the pass ends
		assertEquals(STATE_AP_CONNECTED, first);
		assertEquals(STATE_AP_CONNECTED, second); // the dropped one left the running pass's guard set
		// Once the guard is clear, the same scan (AP2 at -50 against AP1 at -75) reselects.
		assertEquals(STATE_AP_RESELECTION, loop(MSG_SCAN_RESULTS));
	}

	/**
	 * Pairs are (current, strongest) in dBm. At -65 the service stays; at -70 the gap must exceed
	 * 8 dB (8 stays, 9 moves); at -85 it must exceed 5 dB (5 stays, 6 moves).
	 */
	@Test
	public void strongerAPMustBeatTheCurrentByTheHysteresis() throws Exception {
		assertFalse(moves(-65, -40)); // the current AP is good enough
		assertFalse(moves(-70, -62)); // 8 dB is not more than the hysteresis
		assertTrue(moves(-70, -61));
		assertFalse(moves(-85, -80)); // below -80 dBm the hysteresis is 5 dB
		assertTrue(moves(-85, -79));
	}

	/**
	 * A pin left on AP2 by an earlier call that moved stays in place, so the state check is what
	 * makes a later call report false.
	 */
	private boolean moves(int current, int strongest) throws Exception {
		connect(AP1, current);
		scan(AP1, current, AP2, strongest);
		state(STATE_AP_CONNECTED);
		return loop(MSG_SCAN_RESULTS) == STATE_AP_RESELECTION && AP2.equals(pinned(0));
	}

	@Test
	public void fewerThanTwoAPsScanSlowlyAndStay() throws Exception {
		// With only one "Home" AP, the pass keeps the state, stores the one-entry list, sets a 10
		// s scan period and leaves the pin alone, even at -90 dBm.
		connect(AP1, -90);
		scan(AP1, -90);
		state(STATE_AP_CONNECTED);
		assertEquals(STATE_AP_CONNECTED, loop(MSG_SCAN_RESULTS));
		assertEquals(1, WssServiceMain.mNewestScanListMy.size());
		assertEquals(10000, service.mScanPeriod);
		assertEquals("02:00:00:00:00:09", pinned(0));
	}

	@Test
	public void connectionLifeCycle() throws Exception {
		connect(AP1, -55);
		scan(AP1, -55, AP2, -70);
		assertEquals(STATE_AP_CONNECTED, loop(MSG_SCAN_TIMER));
		shadowOf(Looper.getMainLooper()).idle(); // entry: the pinned BSSID is cleared
		stopTimer();
		assertEquals("\"\"", pinned(0));
		scan(AP1, -55, AP2, -70);
		assertEquals(STATE_AP_CONNECTED, loop(MSG_SCAN_RESULTS));
		assertEquals("\"Home\" 1 / " + AP1 + " 192.168.1.23", StartExample.notificationText(app));

		long scans = scansAsked();
		connect(AP1, -70); // weak: every tick asks for a scan
		loop(MSG_SCAN_TIMER);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(scans + 1, scansAsked());
		connect(AP1, -55); // good: only every 4th tick does
		// The weak tick was the first, so ticks 2 and 3 ask for nothing and the 4th does, giving
		// scans+1, +1, then +2.
		for (int tick = 2; tick <= 4; tick++) {
			scan(AP1, -55, AP2, -70);
			loop(MSG_SCAN_TIMER);
			shadowOf(Looper.getMainLooper()).idle();
			stopTimer();
			assertEquals(scans + (tick == 4 ? 2 : 1), scansAsked());
		}
		assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
	}

	@Test
	public void lostConnectionDiscardsTwoScansThenSelectsTheStrongest() {
		// The empty WifiInfo shows no joined network while sCurrSSID still names "Home", so the
		// strongest "Home" AP can be chosen after the loss.
		WssServiceMain.WSS.sCurrSSID = "Home";
		state(STATE_AP_CONNECTED);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance()); // no network: UNKNOWN_SSID
		scan(AP1, -80, AP2, -60);
		broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
		// the loss asks for a scan, each of the two discarded results asks for another, the third is used
		assertEquals(3, scansAsked());
		assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
		assertEquals(0, WssServiceMain.WSS.sScanDiscardCounter);
		// AP2 at -60 wins over AP1 at -80, and the neighbour at -30 is ignored.
		assertEquals(AP2, pinned(0));
	}

	@Test
	public void supplicantStatesMapToMessages() {
		assertEquals(STATE_AP_CONNECTED, afterSupplicant(SupplicantState.COMPLETED));
		assertEquals(STATE_AP_RESELECTION, afterSupplicant(SupplicantState.ASSOCIATING));
		assertEquals(STATE_AP_RESELECTION, afterSupplicant(SupplicantState.FOUR_WAY_HANDSHAKE));
		assertEquals(STATE_INITIAL, afterSupplicant(SupplicantState.DISCONNECTED));
		assertEquals(STATE_INITIAL, afterSupplicant(SupplicantState.SCANNING));
		state(STATE_AP_RESELECTION);
		broadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
		assertEquals(STATE_INITIAL, WssServiceMain.sMainState);
	}

	/** In reselection, a got-connection message leads to CONNECTED, a lost one to INITIAL. */
	private WssServiceMain.WssState afterSupplicant(SupplicantState supplicant) {
		state(STATE_AP_RESELECTION);
		broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) supplicant));
		return WssServiceMain.sMainState;
	}

	@Test
	public void stuckInInitialClearsPinsThenRestartsWifi() {
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		addConfig("Office", "02:00:00:00:00:05");
		// Ticks 1 to 3 in INITIAL change nothing. The 4th clears every configured pin and the 5th
		// passes. The 6th and 7th return WIFI_REBOOT with Wi-Fi turned off, and the 8th turns it
		// on again and counts one reboot.
		for (int tick = 1; tick <= 3; tick++) assertEquals(STATE_INITIAL, loop(MSG_SCAN_TIMER));
		assertEquals("02:00:00:00:00:09", pinned(0));
		loop(MSG_SCAN_TIMER);
		assertEquals("\"\"", pinned(0));
		assertEquals("\"\"", pinned(1));
		loop(MSG_SCAN_TIMER);
		assertEquals(STATE_WIFI_REBOOT, loop(MSG_SCAN_TIMER));
		assertEquals(STATE_WIFI_REBOOT, loop(MSG_SCAN_TIMER));
		assertFalse(wifi.isWifiEnabled());
		assertEquals(STATE_INITIAL, loop(MSG_SCAN_TIMER));
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, WssServiceMain.mWifiRebootCounter);

		WssServiceMain.WSS.sCurrSSID = "Home";
		state(STATE_AP_RESELECTION);
		// In reselection the limit is longer: 8 ticks stay, and the 9th restarts Wi-Fi.
		for (int tick = 1; tick <= 8; tick++) assertEquals(STATE_AP_RESELECTION, loop(MSG_SCAN_TIMER));
		assertEquals(STATE_WIFI_REBOOT, loop(MSG_SCAN_TIMER));
	}

	@Test
	public void wifiOffAndOnAndProperState() {
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertEquals(STATE_WIFI_DISABLED, WssServiceMain.sMainState);
		loop(MSG_SCAN_TIMER);
		assertEquals(30000, service.mScanPeriod);
		assertEquals("Wifi Strongest Signal / Off", StartExample.notificationText(app));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertEquals(STATE_INITIAL, WssServiceMain.sMainState);

		// Wi-Fi is on and joined, yet the state says off: the 4th tick corrects it
		state(STATE_WIFI_DISABLED);
		// The earlier timer pass in this state left its count above zero, so it is cleared and the
		// ticks below count from 1.
		WssServiceMain.sStateLoopCount[STATE_WIFI_DISABLED.ordinal()] = 0;
		// reset does not clear mWifiPropStateCounter, so the check is made relative to its value
		// here.
		int corrections = WssServiceMain.mWifiPropStateCounter;
		for (int tick = 1; tick <= 3; tick++) assertEquals(STATE_WIFI_DISABLED, loop(MSG_SCAN_TIMER));
		assertEquals(STATE_AP_CONNECTED, loop(MSG_SCAN_TIMER));
		assertEquals(corrections + 1, WssServiceMain.mWifiPropStateCounter);
	}

	@Test
	public void olderServiceMovesToAStrongerAPAndStopsPollingWhenDestroyed() throws Exception {
		// The signal level is static on the shadow, so it is set again at the end of the test.
		ShadowWifiManager.setSignalLevelInPercent(0); // weak: each poll asks for a scan
		scan(AP1, -75, AP2, -50);
		ServiceController<WifiStrongestService> older = Robolectric.buildService(WifiStrongestService.class).create();
		// Calling the older service's receiver directly, with a null intent, runs its move from
		// AP1 at -75 dBm to AP2 at -50 dBm.
		older.get().vWifiReceive.onReceive(app, null);
		assertEquals(AP2, pinned(0));
		// Two start commands, then destroy. The 100 ms sleep and the idle let already queued work
		// finish before the baseline count is taken.
		older.startCommand(0, 1).startCommand(0, 2).destroy();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		long scans = scansAsked();
		Thread.sleep(3400); // longer than the 3 s poll
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWifiManager.setSignalLevelInPercent(1);
		// No scan request in the 3.4 s after destroy shows the poll stopped.
		assertEquals(scans, scansAsked());
	}

	@Test
	public void mainScreenCountsTheAPsOfTheNetwork() throws Exception {
		// The service from setUp answers the screen's binding; it is registered after setup
		// because the screen binds only on its first refresh.
		ActivityController<StrongestActivity> screen = Robolectric.buildActivity(StrongestActivity.class).setup();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WssServiceMain.class), service.onBind(null));
		try {
			connect(AP1, -55);
			scan(AP1, -55, AP2, -70);
			loop(MSG_SCAN_TIMER);
			shadowOf(Looper.getMainLooper()).idle();
			TextView intro = screen.get().findViewById(R.id.intro_text);
			// Polls up to 50 times at 100 ms each, 5 s in all, for the refresh that shows the AP
			// count.
			for (int wait = 0; wait < 50 && !intro.getText().toString().contains("Found"); wait++) {
				Thread.sleep(100); // the screen's first refresh, after 1.5 s, binds the service
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(intro.getText().toString().endsWith("Found 2 APs in your network: \"Home\"\n\n"));

			// The status follows the service's newest scan list: one "Home" entry gives a warning,
			// and none gives the connect hint.
			scan(AP1, -55);
			loop(MSG_SCAN_RESULTS);
			assertTrue(status(screen).endsWith("Attention! Only one AP found in your network: \"Home\"\n\n"));
			scan();
			loop(MSG_SCAN_RESULTS);
			assertTrue(status(screen).endsWith("\n\nConnect to your network using Android Wifi settings"));
			// In INITIAL the connect hint shows even with two "Home" APs, so the text depends on
			// the state as well as on the list.
			state(STATE_INITIAL);
			scan(AP1, -55, AP2, -70);
			loop(MSG_SCAN_RESULTS);
			assertTrue(status(screen).endsWith("\n\nConnect to your network using Android Wifi settings"));
		} finally {
			screen.pause();
		}
	}

	/**
	 * Calls refreshInfo itself instead of waiting for the periodic refresh, then idles the main
	 * looper before reading the text.
	 */
	private static String status(ActivityController<StrongestActivity> screen) {
		screen.get().refreshInfo();
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) screen.get().findViewById(R.id.intro_text)).getText().toString();
	}
}
