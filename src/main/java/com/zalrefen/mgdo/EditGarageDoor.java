/*
 * Edits or deletes one garage door stored in the GD_LIST preference, a string of door entries
 * separated by semicolons, each holding six comma-separated fields: name, WAN IP, WAN port, LAN
 * IP, Wi-Fi name and AES key. The launching intent names the door through the extra
 * "new_variable_name", whose second comma field is the entry's index. loadAndSetGDValues,
 * saveGDSettings and removeGDandClose each parse that extra into currentGDIndex before touching
 * the list. Loading fills the six EditTexts and saving rewrites that one entry. Deleting, after a
 * confirm dialog, drops the entry, shifts CURRENT_DOOR_INDEX and finishes. Fields pass through
 * escapeGDField and unescapeGDField so typed separators survive the round trip.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;

public class EditGarageDoor extends Activity {
	/**
	 * Name of the SharedPreferences file; EditGarageDoors and NewMGDO declare the same name, so
	 * all three read and write the same GD_LIST.
	 */
	public static final String PREFS = "userPrefs";
	private EditText EditTextNAME;
	private EditText EditTextWANIP;
	private EditText EditTextWANPORT;
	private EditText EditTextLANIP;
	private EditText EditTextWIFINAME;
	private EditText EditTextAESKEY;
	/**
	 * Index of the edited entry within GD_LIST; it stays at 0 when the intent carries no extras.
	 */
	int currentGDIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mgdo_edit_settings);
		setTitle("Enter Settings For Garage Door");

		EditTextNAME = (EditText) findViewById(R.id.editTextNAME);
		EditTextWANIP = (EditText) findViewById(R.id.editTextWANIP);
		EditTextWANPORT = (EditText) findViewById(R.id.editTextWANPORT);
		EditTextLANIP = (EditText) findViewById(R.id.editTextLANIP);
		EditTextWIFINAME = (EditText) findViewById(R.id.editTextWIFINAME);
		EditTextAESKEY = (EditText) findViewById(R.id.editTextAESKEY);
		// Must run after the six findViewById calls, since it writes into those EditTexts.
		loadAndSetGDValues();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Asks for confirmation first; only YES deletes, through removeGDandClose, which also closes
	 * this screen, while NO just cancels the dialog.
	 */
	public void delGD(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("Confirm Delete...");
		// dialog text
		alertDialog2.setMessage("Are you sure you want delete this Garage Door?");
		
		alertDialog2.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                removeGDandClose();
            }
        });
        
		alertDialog2.setNegativeButton("NO",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	 dialog.cancel();                
            }
     
	});

		// show it
		alertDialog2.show();
	}

	public void saveGDSettings(View v) {
		// Toggling the soft keyboard hides it when it is still showing after typing into the
		// fields.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String returnedValues = extras.getString("new_variable_name");
			String[] splittedValues = returnedValues.split(",");
			// Example: an extra of "position,3" splits to ["position", "3"], so the fourth stored
			// entry is the one edited.
			currentGDIndex = Integer.parseInt(splittedValues[1].toString());
		}

		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		String tmpString = "";
		ArrayList<String> gdList = new ArrayList<String>();

		// With nothing stored, the fallback string becomes a one-element list, so only index 0 can
		// be replaced in that case.
		String PREFERENCE_FIRST = userPrefs.getString("GD_LIST", "NOT SET");
		String[] separatedFIRST = PREFERENCE_FIRST.split(";");
		Collections.addAll(gdList, separatedFIRST);
		// Each field is escaped before joining, so a comma or semicolon typed by the user cannot
		// split the entry; the entry always has six fields, empty ones included.
		tmpString = escapeGDField(EditTextNAME.getText().toString()) + ","
				+ escapeGDField(EditTextWANIP.getText().toString()) + ","
				+ escapeGDField(EditTextWANPORT.getText().toString()) + ","
				+ escapeGDField(EditTextLANIP.getText().toString()) + ","
				+ escapeGDField(EditTextWIFINAME.getText().toString()) + ","
				+ escapeGDField(EditTextAESKEY.getText().toString());
		// Replaces in place, so the door keeps its position and row order is unchanged;
		// currentGDIndex must lie inside the stored list.
		gdList.set(currentGDIndex, tmpString);
		String tmpSTR = "";
		int indexCounter = 0;
		for (String member : gdList) {
			// The separator is added only once tmpSTR holds text, so empty leading members add
			// nothing: ["A", "B"] gives "A;B", while ["", "B"] gives just "B".
			if (indexCounter > 0 && tmpSTR.length() > 0) {
				tmpSTR = tmpSTR + ";" + member;
			} else {
				tmpSTR = tmpSTR + member;
			}
			indexCounter++;
		}
		editor.remove("GD_LIST");
		editor.commit();
		editor.putString("GD_LIST", tmpSTR);
		editor.commit();
	}
	
	public void removeGDandClose() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String returnedValues = extras.getString("new_variable_name");
			String[] splittedValues = returnedValues.split(",");
			currentGDIndex = Integer.parseInt(splittedValues[1].toString());
		}

		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();

		ArrayList<String> gdList = new ArrayList<String>();

		String PREFERENCE_FIRST = userPrefs.getString("GD_LIST", "NOT SET");
		String[] separatedFIRST = PREFERENCE_FIRST.split(";");
		Collections.addAll(gdList, separatedFIRST);
		// currentGDIndex is an int, so this is remove(int): it deletes by position and shifts
		// every later door down by one.
		gdList.remove(currentGDIndex);
		int chosenIndex = Integer.parseInt(userPrefs.getString("CURRENT_DOOR_INDEX", "0"));
		// Keeps CURRENT_DOOR_INDEX on a door that still exists. With chosen 2, deleting 1 gives 1,
		// the same door one place earlier. Deleting 2 gives 1, the door before it, and deleting 3
		// leaves 2. Deleting 0 while chosen is 0 leaves 0, which is now the next door.
		if (currentGDIndex < chosenIndex || (currentGDIndex == chosenIndex && chosenIndex > 0)) {
			editor.putString("CURRENT_DOOR_INDEX", "" + (chosenIndex - 1));
		}

		// Deleting the last door leaves an empty list and stores an empty string, which
		// EditGarageDoors then shows as no doors.
		String tmpSTR = "";
		int indexCounter = 0;
		for (String member : gdList) {
			if (indexCounter > 0 && tmpSTR.length() > 0) {
				tmpSTR = tmpSTR + ";" + member;
			} else {
				tmpSTR = tmpSTR + member;
			}
			indexCounter++;
		}
		// The first commit also writes the CURRENT_DOOR_INDEX change put above, since it is
		// pending in the same editor.
		editor.remove("GD_LIST");
		editor.commit();
		editor.putString("GD_LIST", tmpSTR);
		editor.commit();
		// Ends this screen; EditGarageDoors, which starts it, rebuilds its list in onResume so the
		// deletion shows.
		finish();
	}

	public void loadAndSetGDValues() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String returnedValues = extras.getString("new_variable_name");
			String[] splittedValues = returnedValues.split(",");
			currentGDIndex = Integer.parseInt(splittedValues[1].toString());
		}

		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		ArrayList<String> gdList = new ArrayList<String>();

		String PREFERENCE_FIRST = userPrefs.getString("GD_LIST", "NOT SET");
		String[] separatedFIRST = PREFERENCE_FIRST.split(";");
		Collections.addAll(gdList, separatedFIRST);
		// The limit of -1 keeps trailing empty fields, so "Left,,,,," still yields six elements
		// and separated[5] exists even when the later settings are blank.
		String[] separated = separatedFIRST[currentGDIndex].split(",", -1);
		// An empty or one-character name leaves the fields as laid out, blank for a new screen.
		if (separated[0].length() > 1) {
			EditTextNAME.setText(unescapeGDField(separated[0]));
			EditTextWANIP.setText(unescapeGDField(separated[1]));
			EditTextWANPORT.setText(unescapeGDField(separated[2]));
			EditTextLANIP.setText(unescapeGDField(separated[3]));
			EditTextWIFINAME.setText(unescapeGDField(separated[4]));
			EditTextAESKEY.setText(unescapeGDField(separated[5]));
		}
	}

	/** Commas and semicolons separate the fields and doors in GD_LIST, so a field keeps its own as %2C and %3B, and % as %25. */
	static String escapeGDField(String field) {
		// % is replaced first so the % inside the %2C and %3B added next is not escaped a second
		// time.
		return field.replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
	}

	/**
	 * Reverses escapeGDField by decoding %25 last, so a typed "%2C", stored as "%252C", comes back
	 * as "%2C" rather than as a comma.
	 */
	static String unescapeGDField(String field) {
		return field.replace("%3B", ";").replace("%2C", ",").replace("%25", "%");
	}

	/**
	 * Each do...HELP method shows a fixed explanation for one field with a single Done button that
	 * only cancels the dialog; the View parameter fits the signature Android uses for click
	 * handlers.
	 */
	public void doGDNAMEHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("Garage Door Name");

		// dialog text
		alertDialog2
				.setMessage("Choose a name for your garage door, this will help you identify it from your other garage doors.  Example, \"left door\"");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();

	}

	/**
	 * Help for the WAN IP field, the second field of each entry.
	 */
	public void doWANIPHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("WAN IP");

		// dialog text
		alertDialog2
				.setMessage("-If you would like to commnicate with your garage door from a network other than your home Wi-Fi you need to enter a WAN IP here\n-Your public router address can be obtained by typing \u201cWhat is my IP\u201d into the address bar in your internet browser such as Safari, Explorer or Firefox while on you home Wi-Fi network\n-Insert the address above ensuring you include all periods");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();

	}

	/**
	 * Help for the WAN port field, the third field of each entry.
	 */
	public void doWANPORTHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("WAN Port");

		// dialog text
		alertDialog2
				.setMessage("-You will have to access your router's admin page to assign an incoming port to forward to your Mobile GDO\n-When you assign a port in your router you need to enter it here\n-Use your router installation guide as a reference");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();

	}

	/**
	 * Help for the LAN IP field, the fourth field of each entry.
	 */
	public void doLANIPHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("LAN IP");

		// dialog text
		alertDialog2
				.setMessage("The static IP for the Mobile GDO controller is the same as your LAN Gateway/Router IP  except that  the number after the last period can be anywhere from 2 to 254. It can not be another number already being used by your router. We suggest you simply use a number between 45 and 55. For example, if your LAN Gateway/Router IP is 192.168.1.1, you could create a static IP of 192.168.1.45 for the Mobile GDO. If you are unable to get the Mobile GDO to work, try using another number in this range.");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();
	}
	/**
	 * Help for the Wi-Fi name field, the fifth field of each entry.
	 */
	public void doWIFINAMEHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("Home WiFi Name");

		// dialog text
		alertDialog2
				.setMessage("This is the home Wi-Fi name your Mobile GDO is connected to.");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();

	}
	/**
	 * Help for the AES key field, the sixth and last field of each GD_LIST entry.
	 */
	public void doAESKEYHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);

		// dialog title
		alertDialog2.setTitle("AES Key");

		// dialog text
		alertDialog2
				.setMessage("The Mobile GDO security code is any series of 16 alphanumeric characters you choose. The more random your security code the better. An example is: 1221DD3488CB3324.");

		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// show it
		alertDialog2.show();

	}

}
