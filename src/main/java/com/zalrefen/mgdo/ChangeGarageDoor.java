package com.zalrefen.mgdo;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the stored garage doors and records which one is picked. GD_LIST holds entries separated
 * by ";", and each entry holds comma-separated fields with the door name first.
 */
public class ChangeGarageDoor extends ListActivity {

	public static final String PREFS = "userPrefs";

	ArrayAdapter<String> adapter;

	ArrayList<String> listItems = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_garage_door);
		setTitle("Choose a garage door to communicate with");

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, listItems);
		setListAdapter(adapter);

		// Read in current stored list
		populateGarageDoorListFromPrefs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Appends a placeholder door. The display gets the name, and GD_LIST gets the name plus five
	 * "default" fields.
	 */
	public void addItems(View v) {
		SharedPreferences userPrefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();

		// Get existing setting
		String[] separatedFIRST;
		ArrayList<String> listArray = new ArrayList<String>();
		String singleString = "";

		singleString = userPrefs.getString("GD_LIST", "NOT SET");
		separatedFIRST = singleString.split(";"); // Split on semicolon

		if (separatedFIRST[0] != "NOT SET") {
			// Add it into the display
			listItems.add("NEW DOOR - NEEDS CONFIGURATION");

			// Change from string array to arraylist
			Collections.addAll(listArray, separatedFIRST);

			// Add the new door
			listArray.add("NEW DOOR - NEEDS CONFIGURATION" + ",default"
					+ ",default" + ",default" + ",default" + ",default");
			// Process it into a single string
			String delim = ";";
			int i = 0; // Iteration Number
			singleString = "";
			// Joins with ";" without a leading delimiter, e.g. ["A,x", "B,y"] becomes "A,x;B,y".
			for (String s : listArray) {
				if (i > 0 && singleString.length() > 0) {
					singleString += delim + s;
				} else {
					singleString += s;
				}
				i++;
			}

			// Delete prev setting
			editor.remove("GD_LIST");
			editor.commit();
			// Put the updated list back into prefs
			editor.putString("GD_LIST", singleString);
			editor.commit();

			adapter.notifyDataSetChanged();
		} else {
			// No doors in the list
			// Add it into the display
			listItems.add("NEW DOOR - NEEDS CONFIGURATION");
			// Delete prev setting
			editor.remove("GD_LIST");
			editor.commit();
			// Put the updated list back into prefs
			editor.putString("GD_LIST", "NEW DOOR - NEEDS CONFIGURATION"
					+ ",default" + ",default" + ",default" + ",default"
					+ ",default");
			editor.commit();

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SharedPreferences userPrefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();

		// SET THE CURRENTLY SELECTED DOOR
		editor.putString("CURRENT_DOOR_INDEX", "" + gdIndexOfRow(userPrefs.getString("GD_LIST", "NOT SET"), position));
		editor.commit();

		// Close the activity
		finish();
	}

	/** The GD_LIST index of the door in a row: rows skip entries whose name is one character or less. */
	static int gdIndexOfRow(String gdList, int position) {
		String[] doors = gdList.split(";");
		int index = -1;
		for (int row = -1; row < position;) {
			index++;
			if (doors[index].split(",")[0].length() > 1) {
				row++;
			}
		}
		return index;
	}

	private void populateGarageDoorListFromPrefs() {
		SharedPreferences userPrefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);

		// Get existing setting
		String[] separatedFIRST;
		String singleString = "";
		singleString = userPrefs.getString("GD_LIST", "NOT SET");
		String[] separated;
		separatedFIRST = singleString.split(";"); // Split on semicolon
		// A first entry of five characters or fewer counts as no list, so nothing is shown.
		if (separatedFIRST[0].length() > 5) {
			// List exists and is populated
			if (separatedFIRST[0] != "NOT SET") {
				// Add each entry as a row to display
				for (String s : separatedFIRST) {
					separated = s.split(",");
					// Entries whose name is one character or less get no row.
					if (separated[0].length() > 1) {
						listItems.add(EditGarageDoor.unescapeGDField(separated[0]));
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
