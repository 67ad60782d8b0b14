/*
 * Checks the screens that edit the GD_LIST preference, which holds doors separated by semicolons,
 * each with six comma-separated fields: name, WAN IP, WAN port, LAN IP, WiFi name and AES key.
 * EditGarageDoors adds and lists doors. A click on a row queues an intent, which the open helper
 * turns into an EditGarageDoor screen that saves, deletes after confirmation and shows help.
 * ChangeGarageDoor stores CURRENT_DOOR_INDEX and MainActivity shows the chosen door's name, so
 * several tests read one stored list back through every screen that uses it.
 */
package com.zalrefen.mgdo;

import static com.zalrefen.mgdo.TestHost.latestDialogTitle;
import static com.zalrefen.mgdo.TestHost.nextStarted;
import static com.zalrefen.mgdo.TestHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GarageDoorsTest {

	/**
	 * A new door stores a placeholder name followed by five "default" fields.
	 */
	private static final String NEW_DOOR = "NEW DOOR - NEEDS CONFIGURATION,default,default,default,default,default";
	private static final int[] FIELDS = {R.id.editTextNAME, R.id.editTextWANIP, R.id.editTextWANPORT,
			R.id.editTextLANIP, R.id.editTextWIFINAME, R.id.editTextAESKEY};

	/**
	 * Robolectric only records the intent that a row click starts. nextStarted takes that intent,
	 * and a separate activity is built from it.
	 */
	private static EditGarageDoor open(EditGarageDoors list, int position) {
		shadowOf(list.getListView()).performItemClick(position);
		return Robolectric.buildActivity(EditGarageDoor.class, nextStarted(list)).setup().get();
	}

	/**
	 * Joins the six shown fields with commas, the same layout GD_LIST uses for one door, so the
	 * result compares directly with NEW_DOOR or with the typed values.
	 */
	private static String fields(EditGarageDoor door) {
		StringBuilder shown = new StringBuilder();
		for (int field : FIELDS) {
			shown.append(shown.length() > 0 ? "," : "").append(((EditText) door.findViewById(field)).getText());
		}
		return shown.toString();
	}

	@Test
	public void addEditSaveReopenAndDeleteAfterConfirming() {
		ActivityController<EditGarageDoors> listController = Robolectric.buildActivity(EditGarageDoors.class).setup();
		EditGarageDoors list = listController.get();
		list.findViewById(R.id.addBtn).performClick();
		// Adding to an empty list stores exactly one door, with no separator before it.
		assertEquals(NEW_DOOR, prefs().getString("GD_LIST", null));

		EditGarageDoor door = open(list, 0);
		assertEquals(NEW_DOOR, fields(door));
		String[] values = {"Left door", "127.0.0.1", "2001", "192.168.1.45", "Home", "1234567890123456"};
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) door.findViewById(FIELDS[i])).setText(values[i]);
		}
		TestHost.click(door, "Save");
		// Reopening row 0 through the list proves the save reached preferences and is loaded back.
		assertEquals(String.join(",", values), fields(open(list, 0)));

		// The second add appends NEW_DOOR after the edited door, so row 0 still opens the edited
		// one.
		list.findViewById(R.id.addBtn).performClick();
		assertEquals(2, list.getListAdapter().getCount());
		door = open(list, 0);
		door.findViewById(R.id.delBtn).performClick();
		assertEquals("Confirm Delete...", latestDialogTitle());
		// Cancelling leaves the screen open and the stored list unchanged.
		TestHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(door.isFinishing());
		assertEquals(String.join(",", values) + ";" + NEW_DOOR, prefs().getString("GD_LIST", null));

		door.findViewById(R.id.delBtn).performClick();
		TestHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(door.isFinishing());
		assertEquals(NEW_DOOR, prefs().getString("GD_LIST", null));
		// Pausing and resuming makes the list screen reload from preferences, so the adapter
		// reflects the delete made in the other screen.
		listController.pause().resume();
		ListAdapter shown = list.getListAdapter();
		assertEquals(1, shown.getCount());
		// Rows show only the name field.
		assertEquals("NEW DOOR - NEEDS CONFIGURATION", shown.getItem(0));
	}

	/** Commas and semicolons in a field, and empty last fields, come back as typed in each screen. */
	@Test
	public void savedFieldsComeBackAsTyped() {
		prefs().edit().putString("GD_LIST", NEW_DOOR).commit();
		EditGarageDoors list = Robolectric.setupActivity(EditGarageDoors.class);
		EditGarageDoor door = open(list, 0);
		// The name and WiFi fields contain GD_LIST's own separators, and the key is empty. The
		// round trip checks that field and door boundaries survive in the stored form and that an
		// empty last field is kept.
		String[] values = {"Left, rear; door", "127.0.0.1", "2001", "192.168.1.45", "Home,Net", ""};
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) door.findViewById(FIELDS[i])).setText(values[i]);
		}
		TestHost.click(door, "Save");
		assertEquals(String.join(",", values), fields(open(list, 0)));
		assertEquals("Left, rear; door", Robolectric.setupActivity(EditGarageDoors.class).getListAdapter().getItem(0));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Left, rear; door", ((TextView) main.findViewById(R.id.textGarageDoorName)).getText().toString());
	}

	/** A door whose name is too short for a row leaves each shown row on its own door. */
	@Test
	public void rowsAfterAHiddenDoorPickTheirOwnDoor() {
		// Door A's one-letter name leaves it without a row. Row 0 is therefore Right Door in both
		// the edit list and the chooser, and picking it stores CURRENT_DOOR_INDEX 1.
		prefs().edit().putString("GD_LIST", "A,1,1,1,1,1;Right Door,3,3,3,3,3").commit();
		assertEquals("Right Door,3,3,3,3,3", fields(open(Robolectric.setupActivity(EditGarageDoors.class), 0)));
		ChangeGarageDoor chooser = Robolectric.setupActivity(ChangeGarageDoor.class);
		assertEquals(1, chooser.getListAdapter().getCount());
		shadowOf(chooser.getListView()).performItemClick(0);
		assertEquals("1", prefs().getString("CURRENT_DOOR_INDEX", null));
	}

	@Test
	public void eachHelpButtonOpensItsDialog() {
		prefs().edit().putString("GD_LIST", NEW_DOOR).commit();
		// The edit screen is built directly with an extra of the form "position," plus the index,
		// here for the only stored door.
		EditGarageDoor door = Robolectric.buildActivity(EditGarageDoor.class,
				new Intent().putExtra("new_variable_name", "position,0")).setup().get();
		Object[][] helps = {{R.id.buttonGDNAMEHELP, "Garage Door Name"}, {R.id.buttonWANIPHELP, "WAN IP"},
				{R.id.buttonWANPORTHELP, "WAN Port"}, {R.id.buttonLANIPHELP, "LAN IP"},
				{R.id.buttonWIFINAMEHELP, "Home WiFi Name"}, {R.id.buttonAESKEYHELP, "AES Key"}};
		for (Object[] help : helps) {
			assertTrue(door.findViewById((Integer) help[0]).performClick());
			assertEquals(help[1], latestDialogTitle());
		}
	}

	/**
	 * Each door's fields repeat its own number, so the name on the main screen shows which door
	 * the stored index points at.
	 */
	private static final String THREE_DOORS = "Left Door,1,1,1,1,1;Middle Door,2,2,2,2,2;Right Door,3,3,3,3,3";

	/** Deletes the door at {@code position} with the chosen door at {@code chosen}; returns the door the main screen then shows. */
	private static String shownAfterDeleting(String chosen, int position) {
		// Both keys are set on every call, so each case starts from the same three doors.
		prefs().edit().putString("GD_LIST", THREE_DOORS).putString("CURRENT_DOOR_INDEX", chosen).commit();
		open(Robolectric.setupActivity(EditGarageDoors.class), position).findViewById(R.id.delBtn).performClick();
		TestHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		return ((TextView) main.findViewById(R.id.textGarageDoorName)).getText().toString();
	}

	/** A delete keeps the other doors in order; the stored index still names the chosen door, or the one before it (or the first) where that was deleted. */
	@Test
	public void deleteKeepsTheOthersAndTheChosenDoor() {
		// Chosen 2, delete 0: Left goes, the index drops to 1 and still names Right. Chosen 2,
		// delete 2: the index moves back to 1, which is Middle. Chosen 1, delete 2: the index
		// stays at 1. Chosen 0, delete 0: the index stays at 0, now Middle.
		assertEquals("Right Door", shownAfterDeleting("2", 0));
		assertEquals("Middle Door,2,2,2,2,2;Right Door,3,3,3,3,3", prefs().getString("GD_LIST", null));
		assertEquals("1", prefs().getString("CURRENT_DOOR_INDEX", null));
		assertEquals("Middle Door", shownAfterDeleting("2", 2));
		assertEquals("Middle Door", shownAfterDeleting("1", 2));
		assertEquals("1", prefs().getString("CURRENT_DOOR_INDEX", null));
		assertEquals("Middle Door", shownAfterDeleting("0", 0));
	}

	/** Deleting the last door leaves an empty list that the screens show as none, and the next add starts it afresh. */
	@Test
	public void emptyListAfterDeletingTheLastDoor() {
		prefs().edit().putString("GD_LIST", "Only Door,1,1,1,1,1").commit();
		EditGarageDoors list = Robolectric.setupActivity(EditGarageDoors.class);
		open(list, 0).findViewById(R.id.delBtn).performClick();
		TestHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
		// The stored list becomes an empty string, not a removed key.
		assertEquals("", prefs().getString("GD_LIST", null));
		assertEquals(0, Robolectric.setupActivity(EditGarageDoors.class).getListAdapter().getCount());
		assertEquals(0, Robolectric.setupActivity(ChangeGarageDoor.class).getListAdapter().getCount());
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// With no doors, the name view keeps the text from the layout's string resource.
		assertEquals(main.getString(R.string.textGarageDoorName),
				((TextView) main.findViewById(R.id.textGarageDoorName)).getText().toString());
		ChangeGarageDoor chooser = Robolectric.setupActivity(ChangeGarageDoor.class);
		// Adding to the emptied list stores NEW_DOOR alone, with no leading separator.
		chooser.findViewById(R.id.addBtn).performClick();
		assertEquals(NEW_DOOR, prefs().getString("GD_LIST", null));
		assertEquals(1, chooser.getListAdapter().getCount());
	}
}
