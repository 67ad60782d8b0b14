package com.zalrefen.mgdo;

import static com.zalrefen.mgdo.TestHost.await;
import static com.zalrefen.mgdo.TestHost.click;
import static com.zalrefen.mgdo.TestHost.latestDialogTitle;
import static com.zalrefen.mgdo.TestHost.nextCommand;
import static com.zalrefen.mgdo.TestHost.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import mgdo.MgdoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * The id names are in the same order as the device's setting indexes 0 to 8, which
	 * deviceSettings and the assertions rely on.
	 */
	private static final String[] ADVANCED_FIELDS = {"editTextIP", "editTextNM", "editTextGW", "editTextSSID",
			"editTextWEP", "editTextWPA", "editTextAES", "editTextSECURITY", "editTextDHCP"};
	private MgdoDevice device;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void startDevice() throws Exception {
		// The last two arguments are scan entries. Their third field is the rssi the guided picker
		// shows.
		device = new MgdoDevice(2000, "1234567890123456", "Home Net,6,-45,4", "Cafe,11,-70,2");
		prefs().edit().putString("MGDO_SETUP_IP", "127.0.0.1").commit();
		TestHost.joinWifi("MGDO-setup");
	}

	/** Stopping a setup screen ends its UDP listener; then the device goes. */
	@After
	public void stopAll() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Listener threads are found by the suffix of their class name. Each join waits at most
		// five seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("RunServerInThread")) {
				thread.join(5000);
			}
		}
		device.stop();
	}

	/**
	 * Every controller is recorded so stopAll can end it.
	 */
	private <T extends Activity> T open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		return controller.get();
	}

	private static void awaitDialog(String title) throws InterruptedException {
		await(() -> title.equals(latestDialogTitle()));
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static EditText field(Activity screen, String name) {
		// Looks the id up by its resource name, so the tests can loop over arrays of names.
		return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
	}

	/**
	 * Tries to bind UDP port 55555; a failure means a screen's listener holds it. The probe socket
	 * is closed at once by try-with-resources, so the probe never keeps the port itself.
	 */
	private static boolean udpPortTaken() {
		try (DatagramSocket socket = new DatagramSocket(55555)) {
			return false;
		} catch (IOException taken) {
			return true;
		}
	}

	/**
	 * Reads the device's nine settings into an array laid out like ADVANCED_FIELDS.
	 */
	private String[] deviceSettings() {
		String[] settings = new String[ADVANCED_FIELDS.length];
		for (int i = 0; i < settings.length; i++) {
			settings[i] = device.setting(i);
		}
		return settings;
	}

	@Test
	public void advancedGetsCopiesAndSetsTheDevicesSettings() throws Exception {
		NewMGDOADVANCED advanced = open(NewMGDOADVANCED.class);
		click(advanced, "Get Settings From MGDO");
		awaitDialog("SUCCESS!!!");
		// The dialog lists each setting as a label and value, with a blank line between entries.
		assertTrue(message(), message().contains("Mobile GDO SSID:HomeNetwork\n\nMobile GDO WEP Key:"));
		// Closing the dialog leaves the form filled with the values the device returned.
		TestHost.answerDialog(AlertDialog.BUTTON_NEUTRAL);
		for (int i = 0; i < ADVANCED_FIELDS.length; i++) {
			assertEquals(device.setting(i), field(advanced, ADVANCED_FIELDS[i]).getText().toString());
		}

		String[] wanted = {"192.168.0.50", "255.255.255.0", "192.168.0.1", "My Home", "0011223344", "my pass phrase",
				"abcdefghijklmnop", "3", "0"};
		for (int i = 0; i < wanted.length; i++) {
			field(advanced, ADVANCED_FIELDS[i]).setText(wanted[i]);
		}
		// Reset so that awaitDialog waits for the send's dialog, not the SUCCESS dialog still
		// recorded from the get.
		ShadowAlertDialog.reset();
		click(advanced, "Send Settings To MGDO");
		awaitDialog("SUCCESS!!!");
		assertEquals("Settings have been successfully transferred to the Mobile GDO", message());
		assertArrayEquals(wanted, deviceSettings());

		// The background task logs the port it used under the AsyncTask tag. Waiting for that line
		// confirms the setup connection went to port 2000.
		await(() -> ShadowLog.getLogsForTag("AsyncTask").stream().anyMatch(log -> log.msg.equals("PORT: 2000")));
	}

	/** A settings reply that comes in two reads is shown whole. */
	@Test
	public void advancedJoinsASettingsReplySplitAcrossReads() throws Exception {
		prefs().edit().putString("MGDO_SETUP_IP", "127.0.0.2").commit();
		try (ServerSocket other = new ServerSocket(2000, 1, InetAddress.getByName("127.0.0.2"))) {
			click(open(NewMGDOADVANCED.class), "Get Settings From MGDO");
			try (Socket peer = other.accept()) {
				peer.getOutputStream().write("*HELLO*".getBytes());
				assertEquals("get\r", nextCommand(peer));
				// The reply is cut in the middle of the fields and finished 200 ms later. It holds
				// IP, netmask, gateway, SSID, empty WEP and WPA, key, security 4 and DHCP 0, then
				// END, so the app must join both reads before it parses.
				peer.getOutputStream().write("+++,CONFIG,192.168.1.45,255.255.255.0,".getBytes());
				Thread.sleep(200);
				peer.getOutputStream().write("192.168.1.1,Home,,,1234567890123456,4,0,END\r\n".getBytes());
				awaitDialog("SUCCESS!!!");
			}
		}
		assertTrue(message(), message().endsWith("Mobile GDO Security Type:4\n\nMobile GDO DHCP:0"));
	}

	/** Stopping the screen frees the UDP port at once, with no heartbeat to wake its listener; coming back listens again. */
	@Test
	public void advancedListensForUdpOnlyWhileStarted() throws Exception {
		// The device is stopped first, so only the screen's own lifecycle can free the port.
		device.stop();
		ActivityController<NewMGDOADVANCED> advanced = Robolectric.buildActivity(NewMGDOADVANCED.class).setup();
		screens.add(advanced);
		// Polling is needed because the listener binds on a background thread.
		await(SetupTest::udpPortTaken);
		advanced.pause().stop();
		await(() -> !udpPortTaken());
		advanced.restart().start().resume();
		await(SetupTest::udpPortTaken);
	}

	@Test
	public void advancedHelpButtonsOpenTheirDialogs() {
		NewMGDOADVANCED advanced = open(NewMGDOADVANCED.class);
		String[] titles = {"MGDO Static IP", "LAN Netmask", "LAN Gateway/Router IPP", "LAN Wi-Fi SSID", "LAN Wi-Fi WEP Key",
				"LAN Wi-Fi WPA Passphrase", "AES Key", "LAN Wi-Fi Security Type", "Opener DHCP Setting"};
		// Each help button is the first child of the row placed just before its field in the same
		// parent.
		ViewGroup form = (ViewGroup) field(advanced, "editTextIP").getParent();
		for (int i = 0; i < titles.length; i++) {
			View helpRow = form.getChildAt(form.indexOfChild(field(advanced, ADVANCED_FIELDS[i])) - 1);
			((ViewGroup) helpRow).getChildAt(0).performClick();
			assertEquals(titles[i], latestDialogTitle());
		}
	}

	@Test
	public void notOnAnMgdoWifiBothButtonsShowTheErrorAndConnectToNothing() {
		// HomeWiFi is not the setup network, so every button refuses with the error dialog.
		TestHost.joinWifi("HomeWiFi");
		NewMGDOADVANCED advanced = open(NewMGDOADVANCED.class);
		for (String button : new String[] {"Get Settings From MGDO", "Send Settings To MGDO"}) {
			ShadowAlertDialog.reset();
			click(advanced, button);
			assertEquals("ERROR!!!", latestDialogTitle());
		}
		// A null networktask proves that no task was ever created.
		assertNull(advanced.networktask);
		NewMGDOGUIDED guided = open(NewMGDOGUIDED.class);
		click(guided, "Scan For Wi-Fi");
		assertEquals("ERROR!!!", latestDialogTitle());
		assertNull(guided.networktask);
	}

	/** A first reply without *HELLO* ends the attempt: the progress closes and the app hangs up. */
	@Test
	public void aReplyWithoutTheGreetingClosesTheConnection() throws Exception {
		prefs().edit().putString("MGDO_SETUP_IP", "127.0.0.2").commit();
		try (ServerSocket other = new ServerSocket(2000, 1, InetAddress.getByName("127.0.0.2"))) {
			// accept gives up after ten seconds instead of hanging the test.
			other.setSoTimeout(10000);
			Activity[] setups = {open(NewMGDOADVANCED.class), open(NewMGDOGUIDED.class)};
			String[] buttons = {"Get Settings From MGDO", "Scan For Wi-Fi"};
			for (int i = 0; i < setups.length; i++) {
				click(setups[i], buttons[i]);
				try (Socket peer = other.accept()) {
					peer.getOutputStream().write("BUSY\r\n".getBytes());
					// With a 20 ms read timeout each poll returns quickly. A read of -1 means the
					// app closed its end, while a timeout means the socket is still open and the
					// poll repeats.
					peer.setSoTimeout(20);
					await(() -> {
						try {
							return peer.getInputStream().read() == -1;
						} catch (IOException stillOpen) {
							return false;
						}
					});
				}
				// A failed greeting shows no dialog at all.
				assertNull(latestDialogTitle());
			}
		}
	}

	@Test
	public void guidedScansPicksANetworkAndSendsIt() throws Exception {
		NewMGDOGUIDED guided = open(NewMGDOGUIDED.class);
		assertEquals(TestHost.rawUri(R.raw.app_setup_1),
				shadowOf((VideoView) guided.findViewById(R.id.surface_view)).getVideoURIString());
		assertEquals(TestHost.rawUri(R.raw.app_setup_2),
				shadowOf((VideoView) guided.findViewById(R.id.surface_view_2)).getVideoURIString());
		// Sending before any scan fails with the error, because no network has been chosen yet.
		click(guided, "Send Settings To MGDO");
		assertEquals("ERROR!!!", latestDialogTitle());
		assertNull(guided.networktask);
		click(guided, "Scan For Wi-Fi");
		awaitDialog("Make your selection");
		AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
		// Each item is the network name followed by "\r   (rssi N)".
		assertArrayEquals(new CharSequence[] {"Home Net\r   (rssi -45)", "Cafe\r   (rssi -70)"}, shadowOf(networks).getItems());
		shadowOf(networks).clickOnItem(0);
		assertEquals("MGDO will try to connect to:\n\nHome Net", ((TextView) guided.findViewById(R.id.selectedWiFi)).getText().toString());

		field(guided, "editTextWEP").setText("0011223344");
		field(guided, "editTextWPA").setText("my pass phrase");
		field(guided, "editTextAES").setText("abcdefghijklmnop");
		click(guided, "Send Settings To MGDO");
		awaitDialog("SUCCESS!!!");
		// Guided setup sends "1" for the three address fields, security 4 and DHCP 1, together
		// with the chosen SSID and the typed keys.
		assertArrayEquals(new String[] {"1", "1", "1", "Home Net", "0011223344", "my pass phrase", "abcdefghijklmnop", "4", "1"},
				deviceSettings());
	}

	/** A reply without its count line and one with no networks are scanned again in command mode; one split across reads is joined. */
	@Test
	public void guidedScansAgainUntilAWholeScanReply() throws Exception {
		prefs().edit().putString("MGDO_SETUP_IP", "127.0.0.2").commit();
		try (ServerSocket other = new ServerSocket(2000, 1, InetAddress.getByName("127.0.0.2"))) {
			click(open(NewMGDOGUIDED.class), "Scan For Wi-Fi");
			try (Socket peer = other.accept()) {
				OutputStream device = peer.getOutputStream();
				device.write("*HELLO*".getBytes());
				// The app enters command mode with "$$$\r" and starts scanning only after the CMD
				// reply.
				assertEquals("$$$\r", nextCommand(peer));
				device.write("CMD\r\n".getBytes());
				String[] replies = {"SCAN:Found 1", "scan\r\nSCAN:Found 0\r\nEND:\r\n"};
				// The loop checks each scan command before writing its reply, so each of these two
				// replies must be followed by another scan.
				for (String reply : replies) {
					assertEquals("scan\r", nextCommand(peer));
					device.write(reply.getBytes());
				}
				assertEquals("scan\r", nextCommand(peer));
				// The complete reply is split between reads. Once it is joined, the app leaves
				// command mode with exit.
				device.write("scan\r\nSCAN:Found 1\r\n".getBytes());
				Thread.sleep(200);
				device.write("01,6,-45,4,0,0,0,00:06:66:00:00:01,Home\r\nEND:\r\n".getBytes());
				assertEquals("exit\r", nextCommand(peer));
			}
		}
		awaitDialog("Make your selection");
		// Only the one network from the final reply is offered, showing its last field as the name
		// and its third field as the rssi.
		assertArrayEquals(new CharSequence[] {"Home\r   (rssi -45)"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void presetSendsItsFixedCommands() throws Exception {
		NewMGDO preset = open(NewMGDO.class);
		long start = System.currentTimeMillis();
		// Called directly, with null as its argument.
		preset.SendACommand(null);
		assertTrue(System.currentTimeMillis() - start < 1000); // the commands go out one a second, off the main thread
		// Polls because the commands reach the device over time. The full comparison waits until
		// setting 8 reads 1.
		await(() -> "1".equals(device.setting(8)));
		assertArrayEquals(new String[] {"192.168.1.45", "255.255.255.0", "192.168.1.1", "rattlesnake", "112233445566778899aabbccdd",
				"112233445566778899aabbccdd", "dddddddddddddddd", "2", "1"}, deviceSettings());
	}
}
