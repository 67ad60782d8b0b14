/*
 * Settings screen that keeps the app's preferences in the shared "userPrefs" file: two text fields
 * and eight radio groups are read from it and written back to it. onCreate binds the views,
 * attaches watchers that save each text field on every edit, and preloads six sound samples into a
 * two-stream SoundPool. onResume copies the stored values into the fields and checks the radio
 * button that matches each stored string. onRadioButtonClicked stores the string for the tapped
 * button and plays a preview for the sound choices, and each do-prefixed method shows a one-button
 * help dialog.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.HashMap;

/**
 * Views and the sound pool are built once in onCreate, but values are loaded in onResume, so each
 * return to this screen rereads the stored settings.
 */
public class ActivityAppSettings extends Activity {

	/**
	 * Same file name that ChangeGarageDoor uses, so the keys written here and its GD_LIST door
	 * list live in one preferences file.
	 */
	public static final String PREFS = "userPrefs";

	/**
	 * Each group mirrors one preference key: onResume checks a button from the stored value, and
	 * onRadioButtonClicked writes the key back.
	 */
	private RadioGroup DemoOnOffRadio;
	private RadioGroup DoorOpenColorRadio;
	private RadioGroup DoorClosedColorRadio;
	private RadioGroup ButtonFXOnOffRadio;
	private RadioGroup ButtonFXRadio;

	private RadioGroup VoiceFXOnOff;
	private RadioGroup VoiceFX;
	private RadioGroup SSOnOffRadio;

	/**
	 * Both fields save themselves on every text change through the watchers added in onCreate.
	 */
	private EditText AppPassword;
	private EditText AppPasswordDelay;

	// BUTTON FX
	static final int buttonSound1 = 1;
	/**
	 * Keys into mSoundPoolMap; the button and voice constants share one key space, so their values
	 * must stay distinct or a later put would overwrite an earlier sample ID.
	 */
	static final int buttonSound2 = 2;
	static final int buttonSound3 = 3;

	// VOICE FX
	static final int voice1 = 4;
	static final int voice2 = 5;
	static final int voice3 = 6;

	/**
	 * Built in onCreate with room for two simultaneous streams and released in onDestroy.
	 */
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	/**
	 * mStream1 to mStream3 hold the stream ID from the last play of each button sound so the next
	 * tap can stop it first; 0 means nothing has played yet.
	 */
	private int mStream1 = 0;
	private int mStream2 = 0;
	private int mStream3 = 0;
	private int mStream4 = 0;
	private int mStream5 = 0;
	private int mStream6 = 0;
	/**
	 * Maps the key constants above to the sample IDs returned by SoundPool.load, which play needs
	 * instead of the raw resource IDs.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_settings);
		setTitle("App Settings");

		// Keeps the soft keyboard hidden when the screen opens, even though the screen holds two
		// text fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Looked up before the watchers are attached, since calling addTextChangedListener on a
		// null view would throw.
		AppPassword = (EditText) findViewById(R.id.editTextPASSWORD);
		AppPasswordDelay = (EditText) findViewById(R.id.editTextPASSWORDDELAY);
		AppPassword.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Save the new value in prefs
				SharedPreferences userPrefs = getSharedPreferences(PREFS,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				// Update stored value
				editor.putString("APP_PASSWORD", AppPassword.getText()
						.toString());
				// commit writes synchronously on the UI thread for every keystroke, so typing 1234
				// performs four writes and leaves "1234" stored.
				editor.commit();
			}

			public void afterTextChanged(Editable s) {
			}
		});

		AppPasswordDelay.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Save the new value in prefs
				SharedPreferences userPrefs = getSharedPreferences(PREFS,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				// Update stored value
				editor.putString("APP_PASSWORD_DELAY", AppPasswordDelay
						.getText().toString());
				editor.commit();
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Grab our views from the layout
		DemoOnOffRadio = (RadioGroup) findViewById(R.id.radiogroup_demo_on_off);
		SSOnOffRadio = (RadioGroup) findViewById(R.id.radiogroup_ss_on_off);
		DoorOpenColorRadio = (RadioGroup) findViewById(R.id.radiogroup_open_color);
		DoorClosedColorRadio = (RadioGroup) findViewById(R.id.radiogroup_closed_color);
		ButtonFXOnOffRadio = (RadioGroup) findViewById(R.id.radiogroup_fx_on_off);
		ButtonFXRadio = (RadioGroup) findViewById(R.id.radiogroup_fx);
		VoiceFXOnOff = (RadioGroup) findViewById(R.id.radiogroup_voice_on_off);
		VoiceFX = (RadioGroup) findViewById(R.id.radiogroup_voice);

		// Setup SoundPool stuff (To enable multiple sounds to be played same
		// time)
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		// load returns a sample ID at once while decoding continues in the background; each ID is
		// kept under its key for the later play calls.
		mSoundPoolMap.put(buttonSound1,
				mSoundPool.load(this, R.raw.computerbeep1, 1));
		mSoundPoolMap.put(buttonSound2,
				mSoundPool.load(this, R.raw.computerbeep2, 1));
		mSoundPoolMap.put(buttonSound3,
				mSoundPool.load(this, R.raw.computerbeep3, 1));
		mSoundPoolMap.put(voice1, mSoundPool.load(this,
				R.raw.doorclosedaustlady, 1));
		mSoundPoolMap.put(voice2, mSoundPool.load(this,
				R.raw.doorcloseduklady, 1));
		mSoundPoolMap.put(voice3, mSoundPool.load(this, R.raw.doorclosedusman,
				1));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pool's native resources, so the pool cannot be played after this.
		mSoundPool.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences userPrefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);

		// setText fires the watchers attached in onCreate, so this value is written straight back;
		// with no stored key, "NOT SET" is displayed and then saved as the value.
		AppPassword.setText(userPrefs.getString("APP_PASSWORD", "NOT SET"));
		AppPasswordDelay.setText(userPrefs.getString("APP_PASSWORD_DELAY",
				"NOT SET"));

		// Only the exact strings "1" and "0" check a button; a missing key reads as "NOT SET",
		// matches neither, and leaves the group's checked state unchanged.
		if (userPrefs.getString("DEMO_ON", "NOT SET").equals("1")) {
			DemoOnOffRadio.check(R.id.button_demo_on);
		}
		if (userPrefs.getString("DEMO_ON", "NOT SET").equals("0")) {
			DemoOnOffRadio.check(R.id.button_demo_off);
		}

		if (userPrefs.getString("BUTTON_SS_ON", "NOT SET").equals("1")) {
			SSOnOffRadio.check(R.id.button_ss_on);
		}
		if (userPrefs.getString("BUTTON_SS_ON", "NOT SET").equals("0")) {
			SSOnOffRadio.check(R.id.button_ss_off);
		}

		// Colors are compared case-sensitively as "RED" and "GREEN", the same strings
		// onRadioButtonClicked writes.
		if (userPrefs.getString("DOOR_OPEN_COLOR", "NOT SET").equals("RED")) {
			DoorOpenColorRadio.check(R.id.button_open_red);
		}
		if (userPrefs.getString("DOOR_OPEN_COLOR", "NOT SET").equals("GREEN")) {
			DoorOpenColorRadio.check(R.id.button_open_green);
		}

		if (userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("RED")) {
			DoorClosedColorRadio.check(R.id.button_closed_red);
		}
		if (userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("GREEN")) {
			DoorClosedColorRadio.check(R.id.button_closed_green);
		}

		if (userPrefs.getString("BUTTON_FX_ON", "NOT SET").equals("1")) {
			ButtonFXOnOffRadio.check(R.id.button_fx_on);
		}
		if (userPrefs.getString("BUTTON_FX_ON", "NOT SET").equals("0")) {
			ButtonFXOnOffRadio.check(R.id.button_fx_off);
		}

		// Three choices, stored as "1" to "3"; any other value checks nothing.
		if (userPrefs.getString("BUTTON_FX", "NOT SET").equals("1")) {
			ButtonFXRadio.check(R.id.button_fx_1);
		}
		if (userPrefs.getString("BUTTON_FX", "NOT SET").equals("2")) {
			ButtonFXRadio.check(R.id.button_fx_2);
		}
		if (userPrefs.getString("BUTTON_FX", "NOT SET").equals("3")) {
			ButtonFXRadio.check(R.id.button_fx_3);
		}

		if (userPrefs.getString("VOICE_FX_ON", "NOT SET").equals("1")) {
			VoiceFXOnOff.check(R.id.button_voice_on);
		}
		if (userPrefs.getString("VOICE_FX_ON", "NOT SET").equals("0")) {
			VoiceFXOnOff.check(R.id.button_voice_off);
		}

		if (userPrefs.getString("VOICE_FX", "NOT SET").equals("1")) {
			VoiceFX.check(R.id.button_voice_1);
		}
		if (userPrefs.getString("VOICE_FX", "NOT SET").equals("2")) {
			VoiceFX.check(R.id.button_voice_2);
		}
		if (userPrefs.getString("VOICE_FX", "NOT SET").equals("3")) {
			VoiceFX.check(R.id.button_voice_3);
		}

	}

	/**
	 * Dispatches on the tapped view's ID; an ID that matches no case falls through the switch and
	 * changes nothing.
	 */
	public void onRadioButtonClicked(View view) {

		SharedPreferences userPrefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();

		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Current volume as a fraction of the maximum
		float streamVolumeCurrent = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the preview to the user's music volume, e.g. current 6 of max 15 gives 6 / 15 =
		// 0.4 for both left and right channels.
		float streamVolume = streamVolumeCurrent / streamVolumeMax;

		// Check which radio button was clicked
		switch (view.getId()) {

		case R.id.button_demo_on:
			// The key is written only when the button ends up checked, yet commit runs either way
			// and then has nothing new to save.
			if (checked) {
				editor.putString("DEMO_ON", "1");
			}
			editor.commit();
			break;
		case R.id.button_demo_off:
			if (checked) {
				editor.putString("DEMO_ON", "0");
			}
			editor.commit();
			break;

		case R.id.button_ss_on:
			if (checked) {
				editor.putString("BUTTON_SS_ON", "1");
			}
			editor.commit();
			break;
		case R.id.button_ss_off:
			if (checked) {
				editor.putString("BUTTON_SS_ON", "0");
			}
			editor.commit();
			break;

		case R.id.button_open_red:
			if (checked) {
				editor.putString("DOOR_OPEN_COLOR", "RED");
			}
			editor.commit();
			break;
		case R.id.button_open_green:
			if (checked) {
				editor.putString("DOOR_OPEN_COLOR", "GREEN");
			}
			editor.commit();
			break;

		case R.id.button_closed_red:
			if (checked) {
				editor.putString("DOOR_CLOSED_COLOR", "RED");
			}
			editor.commit();
			break;
		case R.id.button_closed_green:
			if (checked) {
				editor.putString("DOOR_CLOSED_COLOR", "GREEN");
			}
			editor.commit();
			break;

		case R.id.button_fx_on:
			if (checked) {
				editor.putString("BUTTON_FX_ON", "1");
			}
			editor.commit();
			break;
		case R.id.button_fx_off:
			if (checked) {
				editor.putString("BUTTON_FX_ON", "0");
			}
			editor.commit();
			break;

		case R.id.button_fx_1:
			if (checked) {
				editor.putString("BUTTON_FX", "1");
			}
			editor.commit();
			// Stopping the previous stream of this sample first keeps rapid taps from stacking
			// copies; on the first tap mStream1 is 0, an ID play never returns for a started
			// stream, so nothing is stopped.
			mSoundPool.stop(mStream1);
			// Loop 1 repeats the sample once, so it is heard twice.
			mStream1 = mSoundPool.play(mSoundPoolMap.get(buttonSound1),
					streamVolume, streamVolume, 1, 1, 1f);
			break;
		case R.id.button_fx_2:
			if (checked) {
				editor.putString("BUTTON_FX", "2");
			}
			editor.commit();
			mSoundPool.stop(mStream2);
			mStream2 = mSoundPool.play(mSoundPoolMap.get(buttonSound2),
					streamVolume, streamVolume, 1, 1, 1f);
			break;
		case R.id.button_fx_3:
			if (checked) {
				editor.putString("BUTTON_FX", "3");
			}
			editor.commit();
			mSoundPool.stop(mStream3);
			mStream3 = mSoundPool.play(mSoundPoolMap.get(buttonSound3),
					streamVolume, streamVolume, 1, 1, 1f);
			break;

		case R.id.button_voice_on:
			if (checked) {
				editor.putString("VOICE_FX_ON", "1");
			}
			editor.commit();
			break;
		case R.id.button_voice_off:
			if (checked) {
				editor.putString("VOICE_FX_ON", "0");
			}
			editor.commit();
			break;

		case R.id.button_voice_1:
			if (checked) {
				editor.putString("VOICE_FX", "1");
			}
			editor.commit();
			// Voice previews build a separate five-stream pool and play the clip right after
			// loading it, and also start the same clip through MediaPlayer, instead of going
			// through mSoundPoolMap.
			SoundPool mSoundPool1 = new SoundPool(5, AudioManager.STREAM_MUSIC,
					0);
			int iSound1 = mSoundPool1.load(this, R.raw.doorclosedaustlady, 1);
			mSoundPool1.play(iSound1, 1, 1, 0, 0, 1);

			MediaPlayer mPlayer1 = MediaPlayer.create(this,
					R.raw.doorclosedaustlady);
			mPlayer1.start();
			break;
		case R.id.button_voice_2:
			if (checked) {
				editor.putString("VOICE_FX", "2");
			}
			editor.commit();
			SoundPool mSoundPool2 = new SoundPool(5, AudioManager.STREAM_MUSIC,
					0);
			int iSound2 = mSoundPool2.load(this, R.raw.doorcloseduklady, 1);
			mSoundPool2.play(iSound2, 1, 1, 0, 0, 1);

			MediaPlayer mPlayer2 = MediaPlayer.create(this,
					R.raw.doorcloseduklady);
			mPlayer2.start();
			break;
		case R.id.button_voice_3:
			if (checked) {
				editor.putString("VOICE_FX", "3");
			}
			editor.commit();
			SoundPool mSoundPool3 = new SoundPool(5, AudioManager.STREAM_MUSIC,
					0);
			int iSound3 = mSoundPool3.load(this, R.raw.doorclosedusman, 1);
			mSoundPool3.play(iSound3, 1, 1, 0, 0, 1);

			MediaPlayer mPlayer3 = MediaPlayer.create(this,
					R.raw.doorclosedusman);
			mPlayer3.start();

			break;
		}
	}

	/**
	 * Each help method builds a dialog whose only button, "Done", cancels it; the View parameter
	 * goes unused here.
	 */
	public void doPASSWORDHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("App Password");
		alertDialog2
				.setMessage("Password for the app.\n\n!!CAUTION!!  Don't forget your password.  The only way to reset it is to delete the app and re-install it.");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	/**
	 * Explains the delay field; nothing in this class checks that the field's text is a number.
	 */
	public void doPASSWORDDELAYHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("App Password Delay");
		alertDialog2
				.setMessage("*** 0 = PASSWORD DISABLED ***\n\nAny other number will set the time in minutes before the app will ask for the password.  e.g. 30");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	// ///////////////////////////////////////////////////////////////////
	// DEFINING THE BUTTON HELP FUNCTIONS
	// /////////////////////////////////////////////////////////////////

	public void doDEMOMODEHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("App Demo Mode");
		alertDialog2.setMessage("Turn demo mode on and off.");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	/**
	 * Same dialog pattern; the text explains single sensor mode, which is stored under
	 * BUTTON_SS_ON by its radio group.
	 */
	public void doSINGLESENSORHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("Single Sensor Mode");
		alertDialog2
				.setMessage("Turn on if you only installed the closed sensor on your garage door opener and NOT the open sensor.");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	public void doOPENCOLORHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("Door Open Color Indicator");
		alertDialog2.setMessage("Color used to indicate garage door is open");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	public void doCLOSEDCOLORHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("Door Closed Color Indicator");
		alertDialog2.setMessage("Color used to indicate garage door is closed");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	/**
	 * Describes the button-sound switch saved as BUTTON_FX_ON; the specific sound is chosen
	 * separately and stored under BUTTON_FX.
	 */
	public void doBUTTONFXHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("Button Sounds");
		alertDialog2
				.setMessage("Turn on if you would like to hear an audible sound when a button is activated on the main screen.");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

	/**
	 * Describes the voice switch saved as VOICE_FX_ON, with the clip choice kept under VOICE_FX.
	 */
	public void doDOORVOICEHELP(View v) {
		final AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
				ActivityAppSettings.this);
		alertDialog2.setTitle("Voice Alerts");
		alertDialog2
				.setMessage("Turn on if you would like to hear voice alerts about the results of commands sent to the Mobile GDO.");
		alertDialog2.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		alertDialog2.show();
	}

}
