/*
 * Drives the app settings screen under Robolectric. Typing into the two password fields and
 * clicking each radio button must write the matching preference at once, with no save step. A
 * newly created screen must then show the stored values again. A second test clicks each help
 * button and checks the title of the dialog it opens. The tests read state only through the
 * TestHost helpers and the screen's own views.
 */
package com.zalrefen.mgdo;

import static com.zalrefen.mgdo.TestHost.latestDialogTitle;
import static com.zalrefen.mgdo.TestHost.prefs;
import static com.zalrefen.mgdo.TestHost.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	@Test
	public void eachControlStoresItsKeyAndIsShownOnReturn() {
		// Recording starts before the first click, so every clip that a click plays is added to
		// this list in play order.
		List<DataSource> played = TestHost.recordPlayedMedia();
		ActivityAppSettings settings = Robolectric.setupActivity(ActivityAppSettings.class);
		((EditText) settings.findViewById(R.id.editTextPASSWORD)).setText("4321");
		((EditText) settings.findViewById(R.id.editTextPASSWORDDELAY)).setText("30");
		// The edits are read back from preferences straight away, so the screen stores each change
		// as it is typed rather than when it closes.
		assertEquals("4321", prefs().getString("APP_PASSWORD", null));
		assertEquals("30", prefs().getString("APP_PASSWORD_DELAY", null));

		// each row: radio button, key, stored value
		Object[][] choices = {
				{R.id.button_demo_on, "DEMO_ON", "1"}, {R.id.button_demo_off, "DEMO_ON", "0"},
				{R.id.button_ss_off, "BUTTON_SS_ON", "0"}, {R.id.button_ss_on, "BUTTON_SS_ON", "1"},
				{R.id.button_open_red, "DOOR_OPEN_COLOR", "RED"}, {R.id.button_open_green, "DOOR_OPEN_COLOR", "GREEN"},
				{R.id.button_closed_green, "DOOR_CLOSED_COLOR", "GREEN"}, {R.id.button_closed_red, "DOOR_CLOSED_COLOR", "RED"},
				{R.id.button_fx_on, "BUTTON_FX_ON", "1"}, {R.id.button_fx_off, "BUTTON_FX_ON", "0"},
				{R.id.button_fx_3, "BUTTON_FX", "3"}, {R.id.button_fx_1, "BUTTON_FX", "1"}, {R.id.button_fx_2, "BUTTON_FX", "2"},
				{R.id.button_voice_off, "VOICE_FX_ON", "0"}, {R.id.button_voice_on, "VOICE_FX_ON", "1"},
				{R.id.button_voice_1, "VOICE_FX", "1"}, {R.id.button_voice_3, "VOICE_FX", "3"}, {R.id.button_voice_2, "VOICE_FX", "2"}};
		// Rows run in order and most keys are clicked more than once. The last row for a key
		// decides what the reopened screen must show: DEMO_ON ends at 0 (button_demo_off) and
		// VOICE_FX ends at 2.
		for (Object[] choice : choices) {
			settings.findViewById((Integer) choice[0]).performClick();
			// The key is the assertion message, so a failure names the preference that was wrong.
			assertEquals(choice[1].toString(), choice[2], prefs().getString((String) choice[1], null));
		}
		// Of all the clicks, only the three VOICE_FX choices played anything, in click order 1, 3,
		// 2. So VOICE_FX 1 maps to the austlady clip, 3 to usman and 2 to uklady.
		assertEquals(List.of(raw(R.raw.doorclosedaustlady), raw(R.raw.doorclosedusman), raw(R.raw.doorcloseduklady)), played);

		// A second instance has only the stored preferences to build its state from, so matching
		// values prove they persisted.
		ActivityAppSettings again = Robolectric.setupActivity(ActivityAppSettings.class);
		assertEquals("4321", ((EditText) again.findViewById(R.id.editTextPASSWORD)).getText().toString());
		assertEquals("30", ((EditText) again.findViewById(R.id.editTextPASSWORDDELAY)).getText().toString());
		// Each pair is a radio group and the button expected to be checked in it. The expected
		// button is the one clicked last for that group's key in the table above.
		int[][] shown = {{R.id.radiogroup_demo_on_off, R.id.button_demo_off}, {R.id.radiogroup_ss_on_off, R.id.button_ss_on},
				{R.id.radiogroup_open_color, R.id.button_open_green}, {R.id.radiogroup_closed_color, R.id.button_closed_red},
				{R.id.radiogroup_fx_on_off, R.id.button_fx_off}, {R.id.radiogroup_fx, R.id.button_fx_2},
				{R.id.radiogroup_voice_on_off, R.id.button_voice_on}, {R.id.radiogroup_voice, R.id.button_voice_2}};
		for (int[] group : shown) {
			assertEquals(group[1], ((RadioGroup) again.findViewById(group[0])).getCheckedRadioButtonId());
		}
	}

	@Test
	public void eachHelpButtonOpensItsDialog() {
		ActivityAppSettings settings = Robolectric.setupActivity(ActivityAppSettings.class);
		// Each pair is a help button and the title its dialog must carry.
		Object[][] helps = {{R.id.buttonPASSWORDHELP, "App Password"}, {R.id.buttonPASSWORDDELAYHELP, "App Password Delay"},
				{R.id.buttonDEMOMODEHELP, "App Demo Mode"}, {R.id.buttonSINGLESENSORHELP, "Single Sensor Mode"},
				{R.id.buttonOPENCOLORHELP, "Door Open Color Indicator"}, {R.id.buttonCLOSEDCOLORHELP, "Door Closed Color Indicator"},
				{R.id.buttonBUTTONFXHELP, "Button Sounds"}, {R.id.buttonDOORVOICEHELP, "Voice Alerts"}};
		for (Object[] help : helps) {
			// assertTrue checks that performClick found a click listener on the button.
			// latestDialogTitle then reads the dialog that this click opened, because it is the
			// newest one.
			assertTrue(settings.findViewById((Integer) help[0]).performClick());
			assertEquals(help[1], latestDialogTitle());
		}
	}
}
