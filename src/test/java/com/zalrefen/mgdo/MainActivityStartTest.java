package com.zalrefen.mgdo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void launcherShowsTheCurrentDoorsName() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit()
				.putString("GD_LIST", "Left door,1.1.1.1,2001,127.0.0.1,Home,1234567890123456;Right door,x,1,x,x,x")
				.putString("CURRENT_DOOR_INDEX", "1").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Right door", ((TextView) activity.findViewById(R.id.textGarageDoorName)).getText().toString());
	}
}
