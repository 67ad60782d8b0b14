/*
 * Exercises the main screen's door control against a local MgdoDevice, or against a raw
 * ServerSocket on which the test plays the device's side by hand. Each test stores one door in
 * GD_LIST, starts MainActivity and drives the ACTIVATE and status buttons with touch events. The
 * app's network task talks to the device in the background. The helpers wait for that task to
 * finish before reading the status text, the info-centre image and the clips that TestHost
 * recorded. After each touch the main looper is idled, so that work the touch handlers posted runs
 * before the next step.
 */
package com.zalrefen.mgdo;

import static com.zalrefen.mgdo.TestHost.nextCommand;
import static com.zalrefen.mgdo.TestHost.prefs;
import static com.zalrefen.mgdo.TestHost.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import mgdo.MgdoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DoorControlTest {

	/**
	 * Sixteen characters, given both to the device and to the door's key field, so both ends agree
	 * unless a test stores another key.
	 */
	private static final String KEY = "1234567890123456";
	/**
	 * This stays null in tests that never start a device, which is why stopDevice checks it.
	 */
	private MgdoDevice device;
	private MainActivity main;
	private List<DataSource> played;

	@Before
	public void recordSounds() {
		played = TestHost.recordPlayedMedia();
	}

	@After
	public void stopDevice() throws Exception {
		if (device != null) {
			device.stop();
		}
	}

	private void startMain(int wanPort, String aesKey) {
		// One door as six comma-separated fields: name, WAN address, WAN port, LAN address, home
		// WiFi name and key. Both addresses are loopback, so either route reaches a local
		// listener.
		prefs().edit().putString("GD_LIST", "Garage,127.0.0.1," + wanPort + ",127.0.0.1,HomeWiFi," + aesKey).commit();
		main = Robolectric.setupActivity(MainActivity.class);
	}

	private void touch(View button, int action) {
		// The arguments to obtain are down time, event time, action, x, y and meta state. Only the
		// action matters to the buttons here.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds ACTIVATE through its countdown, then waits for the exchange with the device to end. */
	private String hold() throws InterruptedException {
		touch(main.activateButton, MotionEvent.ACTION_DOWN);
		// Four idle seconds outlast the hold countdown in these tests. The early-release test
		// shows that letting go without this wait sends nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		touch(main.activateButton, MotionEvent.ACTION_UP);
		return awaitExchange();
	}

	private String tapStatus(int infoCenterImage) throws InterruptedException {
		touch(main.btnSendStatus, MotionEvent.ACTION_DOWN);
		touch(main.btnSendStatus, MotionEvent.ACTION_UP);
		String status = awaitExchange();
		// The status text is the assertion message, so a wrong image reports which state the app
		// showed.
		assertEquals(status, infoCenterImage, shadowOf(main.infoCenter.getDrawable()).getCreatedFromResId());
		return status;
	}

	/** Waits for the task to end: the app ends the connection once the device has answered. */
	private String awaitExchange() throws InterruptedException {
		// Polls until the background task reports FINISHED. By then the progress dialog must be
		// closed as well.
		TestHost.await(() -> main.networktask.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(main.progress.isShowing());
		return main.textStatus.getText().toString();
	}

	@Test
	public void holdingActivatePulsesTheDoorOverWanAndOverLanWithTheChosenSounds() throws Exception {
		prefs().edit().putString("BUTTON_FX_ON", "1").putString("BUTTON_FX", "2")
				.putString("VOICE_FX_ON", "1").putString("VOICE_FX", "3").commit();
		// The door's WAN port is set to whatever port() reports for this device.
		device = new MgdoDevice(0, KEY);
		startMain(device.port(), KEY);
		assertEquals("Door Succesfully Activated", hold());
		// BUTTON_FX 2 selects computerbeep2, and VOICE_FX 3 selects the usman voice for the
		// activated message.
		assertEquals(List.of(raw(R.raw.computerbeep2), raw(R.raw.dooractivatedusman)), played);

		device.stop();
		// The second device listens on port 2000. Joining the WiFi named in the door's fifth field
		// lets the app try the LAN address, so success here shows that the LAN route connects on
		// port 2000.
		device = new MgdoDevice(2000, KEY);
		TestHost.joinWifi("HomeWiFi");
		startMain(1, KEY); // nothing listens on the WAN port: only the LAN address can answer
		assertEquals("Door Succesfully Activated", hold());
	}

	@Test
	public void statusShowsMovingThenTheDoorsStateInTheChosenColours() throws Exception {
		// BUTTON_SS_ON 0 uses two sensors, so a door between its end positions is reported as
		// moving.
		prefs().edit().putString("BUTTON_SS_ON", "0").putString("DOOR_OPEN_COLOR", "GREEN")
				.putString("DOOR_CLOSED_COLOR", "RED").commit();
		device = new MgdoDevice(0, KEY);
		startMain(device.port(), KEY);
		// The device starts closed. With DOOR_CLOSED_COLOR RED the closed state draws the red
		// info-centre image, while the moving state draws the plain image.
		assertEquals("Door Is CLOSED", tapStatus(R.drawable.info_center_1_red));
		hold();
		assertEquals("Moving or stopped", tapStatus(R.drawable.info_center_1));
		// Sleeping for the device's travel time lets the door reach its end position, so the next
		// status shows that end state.
		Thread.sleep(MgdoDevice.TRAVEL_MILLIS);
		assertEquals("Door Is OPEN", tapStatus(R.drawable.info_center_1_green));

		prefs().edit().putString("BUTTON_SS_ON", "1").commit(); // one sensor: a moving door reads as open
		// This hold starts from open, so after the travel time the door reads closed.
		hold();
		assertEquals("Door Is OPEN", tapStatus(R.drawable.info_center_1_green));
		Thread.sleep(MgdoDevice.TRAVEL_MILLIS);
		assertEquals("Door Is CLOSED", tapStatus(R.drawable.info_center_1_red));
	}

	/** Unset sounds play the first defaults, "0" plays none, "1" plays the chosen clip. */
	@Test
	public void soundsFollowTheSettings() {
		main = Robolectric.setupActivity(MainActivity.class);
		String[] keys = {"BUTTON_FX_ON", "BUTTON_FX", "VOICE_FX_ON", "VOICE_FX"};
		// Each case is the values written to the four keys, followed by the clips expected. Keys
		// are only ever added to, so values carry over between cases. In the first case every key
		// is unset, which gives computerbeep3 and the austlady clip. playVoiceSound(2) always
		// picks the door-open message.
		Object[][] cases = {{new String[] {}, List.of(raw(R.raw.computerbeep3), raw(R.raw.dooropenaustlady))},
				{new String[] {"0", "1", "0", "1"}, List.of()},
				{new String[] {"1", "1", "1", "2"}, List.of(raw(R.raw.computerbeep1), raw(R.raw.dooropenuklady))}};
		for (Object[] c : cases) {
			String[] values = (String[]) c[0];
			for (int k = 0; k < values.length; k++) {
				prefs().edit().putString(keys[k], values[k]).commit();
			}
			// The list is cleared per case, so only the two sounds played in this case are
			// compared.
			played.clear();
			main.playButtonSound();
			main.playVoiceSound(2);
			assertEquals(c[1], played);
		}
	}

	@Test
	public void releasingEarlyShowsTheHoldHintAndSendsNothing() throws Exception {
		// No device is started here, because the test proves that nothing is sent.
		startMain(2000, KEY);
		touch(main.activateButton, MotionEvent.ACTION_DOWN);
		touch(main.activateButton, MotionEvent.ACTION_UP);
		// Five idle seconds would let any delayed countdown run. A task still PENDING afterwards
		// proves it was never executed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Hold Button To Activate Opener", main.textStatus.getText().toString());
		assertEquals(AsyncTask.Status.PENDING, main.networktask.getStatus());
	}

	@Test
	public void aDoorWithAnotherKeyGetsACommandError() throws Exception {
		device = new MgdoDevice(0, KEY);
		// The door stores a key the device does not share. The exchange fails, and the last clip
		// played is the try-again voice.
		startMain(device.port(), "6543210987654321");
		assertEquals("Command Error, Please try again", hold());
		assertEquals(raw(R.raw.dooragainaustlady), played.get(played.size() - 1));
	}

	/** A key reply that comes in two reads is joined, and the pulse goes out under that key. */
	@Test
	public void aKeyReplySplitAcrossReadsIsJoined() throws Exception {
		// A one-slot listener on loopback. The test accepts the app's connection itself and writes
		// the device's replies step by step.
		try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			startMain(other.getLocalPort(), KEY);
			touch(main.activateButton, MotionEvent.ACTION_DOWN);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			try (Socket peer = other.accept()) {
				// After the greeting, the app asks for the key with the request checked on the
				// next line.
				peer.getOutputStream().write("*HELLO*".getBytes());
				assertEquals("KEYKEYKEYKEYKEYKEY\r", nextCommand(peer));
				// The reply is cut after "!!!,KEY" and the rest follows 200 ms later, so the app
				// must keep reading until the line end before it parses the key.
				peer.getOutputStream().write("!!!,KEY".getBytes());
				Thread.sleep(200);
				peer.getOutputStream().write(",123456,\r\n".getBytes());
				// The command sent under the received key is read off but not compared. Answering
				// OKOKOK then ends the exchange with success.
				nextCommand(peer);
				peer.getOutputStream().write("OKOKOK\r\n".getBytes());
				assertEquals("Door Succesfully Activated", awaitExchange());
			}
		}
	}

	@Test
	public void withNoDeviceTheProgressClosesAndTheAppAsksToTryAgain() throws Exception {
		// Nothing listens on port 1 and no WiFi is joined, so both the hold and the status end
		// with the retry text. The status also shows the red image.
		startMain(1, KEY);
		assertEquals("Please try again", hold());
		assertEquals("Please try again", tapStatus(R.drawable.info_center_1_red));
	}
}
