/*
 * Covers MainActivity on its own: the current door's name from GD_LIST and CURRENT_DOOR_INDEX, the
 * options menu opening the four other screens, the door chooser round trip, and the password lock.
 * The lock follows preferences: APP_PASSWORD_DELAY, APP_CLOSED_SECONDS and PASSWORD_REQUIRED
 * decide whether a PASSWORD REQUIRED dialog appears when the screen starts. The tests answer that
 * dialog through TestHost and read the flag back.
 */
package com.zalrefen.mgdo;

import static com.zalrefen.mgdo.TestHost.latestDialogTitle;
import static com.zalrefen.mgdo.TestHost.nextStarted;
import static com.zalrefen.mgdo.TestHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String doorName(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.textGarageDoorName)).getText().toString();
	}

	@Test
	public void launcherShowsTheCurrentDoorsName() {
		// The second door's other fields are placeholders, because only the name is shown. Index 1
		// selects that door.
		prefs().edit().putString("GD_LIST", "Left door,1.1.1.1,2001,127.0.0.1,Home,1234567890123456;Right door,x,1,x,x,x")
				.putString("CURRENT_DOOR_INDEX", "1").commit();
		assertEquals("Right door", doorName(Robolectric.setupActivity(MainActivity.class)));
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// PopupMenu serves only to supply an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		Class<?>[] screens = {NewMGDOADVANCED.class, NewMGDOGUIDED.class, EditGarageDoors.class, ActivityAppSettings.class};
		assertEquals(screens.length, menu.size());
		for (int i = 0; i < screens.length; i++) {
			// The menu items must come in the same order as the screens array.
			assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
			assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
		}
	}

	@Test
	public void choosingADoorShowsItOnReturn() {
		prefs().edit().putString("GD_LIST", "Left door,1.1.1.1,2001,127.0.0.1,Home,1234567890123456").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.textGarageDoorName).performClick();
		Intent choose = nextStarted(main.get());
		// The main screen is paused and stopped as if the chooser covered it, so that its later
		// restart runs the callbacks that reload the chosen door.
		main.pause().stop();
		ChangeGarageDoor chooser = Robolectric.buildActivity(ChangeGarageDoor.class, choose).setup().get();
		chooser.findViewById(R.id.addBtn).performClick();
		ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals("1", prefs().getString("CURRENT_DOOR_INDEX", null));
		assertTrue(chooser.isFinishing());
		main.restart().start().resume();
		assertEquals("NEW DOOR - NEEDS CONFIGURATION", doorName(main.get()));
	}

	private static void answerPassword(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		TestHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void passwordLockAsksUntilTheRightPassword() {
		Robolectric.setupActivity(MainActivity.class);
		// The first start writes the defaults "0" and "123". A delay of 0 means no dialog is
		// shown.
		assertEquals("0", prefs().getString("APP_PASSWORD_DELAY", null));
		assertEquals("123", prefs().getString("APP_PASSWORD", null));
		assertNull(latestDialogTitle());

		// With delay 1 and APP_CLOSED_SECONDS 0, the start asks for the password and sets
		// PASSWORD_REQUIRED to 1 while it waits.
		prefs().edit().putString("APP_PASSWORD_DELAY", "1").putString("APP_CLOSED_SECONDS", "0").commit();
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("PASSWORD REQUIRED", latestDialogTitle());
		assertEquals("1", prefs().getString("PASSWORD_REQUIRED", null));
		// An empty answer and a wrong answer each close the dialog and open a new one, so
		// assertNotSame compares it with the dialog just answered. The flag stays at 1.
		for (String wrong : new String[] {"", "321"}) {
			AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
			answerPassword(wrong);
			assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("PASSWORD REQUIRED", latestDialogTitle());
			assertEquals("1", prefs().getString("PASSWORD_REQUIRED", null));
		}
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		answerPassword("123");
		assertEquals("0", prefs().getString("PASSWORD_REQUIRED", null));
		// The right answer opens no further dialog and clears the flag.
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A start that follows a close within the delay asks only while PASSWORD_REQUIRED is set; delay 0 never asks. */
	@Test
	public void passwordRuleBranches() {
		prefs().edit().putString("APP_PASSWORD_DELAY", "1").putString("APP_PASSWORD", "123").commit();
		// The columns are delay, PASSWORD_REQUIRED and the expected title. With delay 1 only flag
		// 1 asks; with delay 0 nothing asks even when the flag is 1.
		String[][] cases = {{"1", "0", null}, {"1", "1", "PASSWORD REQUIRED"}, {"0", "1", null}};
		for (String[] c : cases) {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
			// Cleared after the stop, so the title checked belongs only to a dialog opened on this
			// restart, and null means none was opened.
			ShadowAlertDialog.reset();
			prefs().edit().putString("APP_PASSWORD_DELAY", c[0]).putString("PASSWORD_REQUIRED", c[1]).commit();
			main.restart().start().resume();
			assertEquals(c[2], latestDialogTitle());
		}
	}
}
