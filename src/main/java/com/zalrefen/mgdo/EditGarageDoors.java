/*
 * Lists the garage doors stored in GD_LIST by name, adds placeholder doors, and opens
 * EditGarageDoor for the tapped row. listItems backs the ArrayAdapter, so every change to it is
 * followed by notifyDataSetChanged. onResume clears and refills it from preferences, so edits and
 * deletions made in EditGarageDoor show on return.
 */
package com.zalrefen.mgdo;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class EditGarageDoors extends ListActivity {
	public static final String PREFS = "userPrefs";
	
	/**
	 * Names shown in the list, in row order; the adapter reads this list directly rather than a
	 * copy.
	 */
	ArrayList<String> listItems = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_garage_door_edit_list);
	    setTitle("Choose a garage door to edit");
	    
	    adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_list_item_1,
	            listItems);
	    setListAdapter(adapter);

		populateGarageDoorListFromPrefs();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Appends a placeholder door with default fields to both the screen list and the stored
	 * GD_LIST.
	 */
	public void addItems(View v) {
	    
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		ArrayList<String> gdList = new ArrayList<String>();
	
		String PREFERENCE_FIRST =  userPrefs.getString("GD_LIST","NOT SET");
		String[] separatedFIRST = PREFERENCE_FIRST.split(";");
		
		if (separatedFIRST[0]!="NOT SET") {	
			listItems.add("NEW DOOR - NEEDS CONFIGURATION");
			Collections.addAll(gdList, separatedFIRST);
			// The placeholder has six fields so EditGarageDoor can read all six; an empty stored
			// list splits into one empty member, which the join below drops, leaving the new door
			// as the only entry.
			gdList.add("NEW DOOR - NEEDS CONFIGURATION,default,default,default,default,default");

			String tmpSTR="";

		    int indexCounter=0;
		    for (String member : gdList) {
		    	if (indexCounter > 0 && tmpSTR.length() > 0) {
					tmpSTR = tmpSTR + ";" + member;
				} else {
					tmpSTR = tmpSTR + member;
				}
		    	indexCounter++;    	
		    }
		    editor.remove("GD_LIST");
		    editor.commit();
		    editor.putString("GD_LIST",tmpSTR);
		    editor.commit();
		    adapter.notifyDataSetChanged();
		} else { // First Door added
			// No list stored yet, so the placeholder becomes the whole GD_LIST.
			listItems.add("NEW DOOR - NEEDS CONFIGURATION");
			editor.remove("GD_LIST");
		    editor.commit();
		    editor.putString("GD_LIST","NEW DOOR - NEEDS CONFIGURATION,default,default,default,default,default");
		    editor.commit();
		    adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	    super.onListItemClick(l, v, position, id);
	    Intent i = new Intent(getApplicationContext(), EditGarageDoor.class);
		// The row position goes through ChangeGarageDoor.gdIndexOfRow with the stored list, and
		// the result travels as the second field of "position,<index>", which EditGarageDoor
		// parses back into its index.
		i.putExtra("new_variable_name", "position,"+ChangeGarageDoor.gdIndexOfRow(getSharedPreferences(PREFS, MODE_PRIVATE).getString("GD_LIST","NOT SET"), position));
		startActivity(i);
	}
	
	@Override public void onResume() {
	    super.onResume();
	    listItems.clear();
	    populateGarageDoorListFromPrefs();    
	    adapter.notifyDataSetChanged();
	}
	
	private void populateGarageDoorListFromPrefs() {
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		String PREFERENCE_FIRST =  userPrefs.getString("GD_LIST","NOT SET");
		String[] separatedFIRST = PREFERENCE_FIRST.split(";");

		// Entries whose name is one character or shorter are not listed, so a row position need
		// not equal that door's index in GD_LIST.
		if (separatedFIRST[0].length()>5 && separatedFIRST[0]!="NOT SET") {
			for (String temp : separatedFIRST) {
				String[] separated = temp.split(",");
				if (separated[0].length()>1) {
					listItems.add(EditGarageDoor.unescapeGDField(separated[0]));   
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
