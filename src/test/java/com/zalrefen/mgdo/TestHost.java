/*
 * Lets the app tests drive the app under Robolectric as a user and a network peer would, without a
 * device. It reads the app's shared preferences, records the media the app plays, fakes the Wi-Fi
 * connection the app sees, and finds and clicks controls and dialog buttons. It also reads
 * commands the app sends over a socket. Work on other threads reaches the app only while the main
 * looper idles, so `nextCommand` polls the socket inside `await`.
 */
package com.zalrefen.mgdo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** The test host's set-up and look-ups, shared by the tests. */
final class TestHost {

	static SharedPreferences prefs() {
		// Mode 0 is private mode, and `MainActivity.PREFS` names the same file that the app itself
		// reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0);
	}

	/** MediaPlayer.create needs known sources under Robolectric; this knows all and records each one. */
	static List<DataSource> recordPlayedMedia() {
		List<DataSource> played = new ArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Every source counts as known: 300 ms long and prepared with no delay, so playback
			// never fails on an unknown source.
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		return played;
	}

	static String rawUri(int resId) {
		// This must be the exact URI the app builds for a raw resource, so that a recorded
		// `DataSource` equals `raw(id)`.
		return "android.resource://com.zalrefen.mgdo/" + resId;
	}

	static DataSource raw(int resId) {
		return DataSource.toDataSource(rawUri(resId));
	}

	/** The shown view whose text is the given one, as a user finds a control. */
	static View withText(View view, String text) {
		// The search is depth-first in child order and returns the first match, so a `Button` (a
		// `TextView`) matches too. `contentEquals` compares characters, so styled text still
		// matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The loop condition checks for a `ViewGroup` on every pass, so a leaf view skips the loop
		// and gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void click(Activity activity, String text) {
		// When no view has the text, this throws a `NullPointerException`, which fails the test.
		withText(activity.getWindow().getDecorView(), text).performClick();
	}

	/** Clicks a button of the latest dialog; its listener runs as the main looper idles. */
	static void answerDialog(int button) {
		// `button` is a `DialogInterface` constant such as `BUTTON_POSITIVE`. This throws if no
		// dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null once the dialog is dismissed, so a test can check that it has closed.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
	}

	/** The phone's Wi-Fi connection, as WifiManager reports it to the app. */
	static void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Work on other threads reaches the app as the main looper idles: idles until done, for 15 s at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 750 rounds of 20 ms sleep give 15 s; the time spent idling adds to that. The last check
		// fails the test if the condition is still false.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Idles the app until the peer has a whole command from it (up to \r), and returns it. */
	static String nextCommand(Socket peer) throws Exception {
		StringBuilder command = new StringBuilder();
		// With a 20 ms timeout, a read with no byte waiting throws `SocketTimeoutException`, an
		// `IOException`. The poll then returns and lets `await` idle the looper so that the app
		// can write.
		peer.setSoTimeout(20);
		await(() -> {
			try {
				int c;
				// `command` keeps its bytes across polls, so a partly sent line grows until its \r
				// arrives. Reading stops right after the \r, so any later bytes stay for the next
				// call. The result includes the \r. At end of stream without a \r, the polls go on
				// until `await` fails.
				while (command.indexOf("\r") < 0 && (c = peer.getInputStream().read()) != -1) {
					command.append((char) c);
				}
			} catch (IOException notYet) {
				// nothing more yet
			}
			return command.indexOf("\r") >= 0;
		});
		return command.toString();
	}

	static Intent nextStarted(Activity activity) {
		// This takes the activity off the shadow's queue of started activities, and gives null
		// when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}
