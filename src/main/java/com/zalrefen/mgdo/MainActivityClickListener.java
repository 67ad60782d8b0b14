/*
 * Wraps a MainActivity reference as a dialog button callback whose onClick does nothing, so that
 * button only closes the dialog.
 */
package com.zalrefen.mgdo;

import android.content.DialogInterface;

class MainActivityClickListener implements DialogInterface.OnClickListener
{

	final MainActivity activity;

	MainActivityClickListener (MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick (DialogInterface dialog, int whichButton)
	{
	}

}
