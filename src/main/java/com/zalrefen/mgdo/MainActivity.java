/*
 * Runs the main screen of a garage door remote, where a held button or a tap starts a socket
 * exchange with the door controller. The reply is shown as text, an image and sounds.
 * StartCommsWithMGDO opens the connection through NetworkTask, whose background read loop hands
 * each received chunk to parseData on the UI thread. The commStep and commLevel fields decide
 * which check runs and what is sent next. Commands carry a number taken from the key reply and are
 * AES-encrypted with the stored key, hex-encoded and written on their own thread. Door settings,
 * sound choices, colours and the password timeout all come from the PREFS preferences file.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * doInBackground reads the door fields and resets commConnectToServer from its own thread; every
 * other member is used on the UI thread.
 */
public class MainActivity extends Activity {
	
	Button activateButton, btnSendStatus;
	ImageView infoCenter;
	String receivedFromServer;
	/**
	 * commStep picks the reply check in parseData (1 hello, 2 key, 3 command result) and commLevel
	 * picks the command (1 activate, 2 status). commConnectToServer is 1 once the hello or key was
	 * seen, which lets StartCommsWithMGDO skip to the key request. commandSuccesFlag becomes 1
	 * once a reply was understood, and onPostExecute reads it to decide whether to show the retry
	 * message.
	 */
	int commStep = 0, commLevel = 0, commConnectToServer = 0, commandSuccesFlag = 0;
	/**
	 * Replaced by a new task for each fresh connection because an AsyncTask can run only once; the
	 * instance made in onCreate keeps onDestroy from meeting null.
	 */
	NetworkTask networktask;  
	ProgressDialog progress;
	/**
	 * Remaining milliseconds at the last countdown tick; ACTION_UP compares it with 1980 to decide
	 * whether to show the hold hint. It is not reset between presses.
	 */
	long activateHoldDownTimer;
	CountDownTimer activateButtonCountDownTimer;
	//Create GDO settings Variables
	int currentGDIndex;
	/**
	 * Filled by loadAndSetGDValues from the selected GD_LIST entry, except rnhNumberText, which
	 * comes from the server's key reply and is placed into each encrypted command.
	 */
	String GDNameText,mgdoWanIpText,mgdoWanPortText,mgdoLanIpText,mgdoWiFiNameText,aesKeyText,rnhNumberText; 
	TextView textStatus;
	//Preferences file
	public static final String PREFS = "userPrefs";
	//SoundPool for playing sounds
	private SoundPool mSoundPool;
	private AudioManager  mAudioManager;
	private HashMap<Integer, Integer> mSoundPoolMap;
    private int mStream1 = 0;
    //Used to identify which sound plays
    static final int buttonSound1 = 1;
    static final int buttonSound2 = 2;
    static final int buttonSound3 = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Needs setContentView first because it writes the door name into a view of this layout.
		loadAndSetGDValues();
	    btnSendStatus = (Button) findViewById(R.id.btnSendStatus);
	    activateButton = (Button) findViewById(R.id.activateButton);
	    textStatus = (TextView) findViewById(R.id.textStatus);
	    btnSendStatus.setOnClickListener(btnSendStatusListener);
	    btnSendStatus.setOnTouchListener(new MyTouchListener());
	    activateButton.setOnClickListener(activateButtonListener);
	    activateButton.setOnTouchListener(new MyTouchListener());
	    infoCenter = (ImageView) findViewById(R.id.imageViewINFOCENTER); 
	    networktask = new NetworkTask(); 
	    // Overwriting the layout ids with 1 and 2 lets MyTouchListener tell the two buttons apart
	    // with plain case labels; the click listeners stay empty because the touch listener does
	    // the work and returns false.
	    activateButton.setId(1);
	    btnSendStatus.setId(2);
	    //Start the sound player defs
	    mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // The pooled beeps below are loaded once and released in onDestroy; playButtonSound and
        // playVoiceSound build their own players for each sound instead.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Create a Map for sound ID's
        mSoundPoolMap = new HashMap<Integer, Integer>();
        // Create needed button sound ID's
        mSoundPoolMap.put(buttonSound1, mSoundPool.load(this,R.raw.computerbeep1,1));
        mSoundPoolMap.put(buttonSound2, mSoundPool.load(this,R.raw.computerbeep2,1));
        mSoundPoolMap.put(buttonSound3, mSoundPool.load(this,R.raw.computerbeep3,1));  
	}

	
	//create handelers for both the door open/close button and mgdo activate button
	private View.OnClickListener btnSendStatusListener = 
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	//Button actions are handled in MyTouchListener
	            }
	        };
	private View.OnClickListener activateButtonListener = 
	        new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	//Button actions are handled in MyTouchListener
	        }
	};
	
	@Override
	public void onResume() 
	{
	 super.onResume();
	 Log.i("MGDO","VIEW HAS RESUMED");
	 infoCenter.setImageResource(R.drawable.info_center_1); //reset background for new connect 
	 loadAndSetGDValues(); // reload / reset values that maybe changed in advanced menu
	 }

	@Override
	public void onPause() 
	{
	 super.onPause();
	 Log.i("MGDO","VIEW HAS PAUSED");
	 }

	  @Override
	  public void onStop() 
	  {
	    super.onStop();  
	    Log.i("MGDO","VIEW IS STOPPING");
	    
		// Runs every time the screen leaves view, so the stored time is always the latest stop,
		// which onStart reads back on return.
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		// Stored as whole seconds in a string because onStart reads it with Integer.parseInt and
		// subtracts it from the current seconds.
		long t=System.currentTimeMillis();
		String timeSinceEpoc = (t / 1000) + "";
	    editor.putString ("APP_CLOSED_SECONDS", timeSinceEpoc); //save the time the app was closed
	    editor.commit();//save changes
	  }

	@Override
	public void onStart() 
	{
		super.onStart();  
		Log.i("MGDO","VIEW IS STARTING");
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit(); 
		
        // A missing delay key marks a first run: defaults are written and no prompt is shown,
        // since the else branch is skipped.
        if(userPrefs.getString("APP_PASSWORD_DELAY","NOT SET").equals("NOT SET"))
        {
            editor.putString("APP_PASSWORD_DELAY", "0");//if no delay is set then set default to 0
            editor.putString("APP_PASSWORD", "123");// set password to 123 as default
            editor.commit();//save values 
        }
        else
    	{
        // All these preference values are strings that must hold decimal integers, since parseInt
        // throws on anything else; a delay of 0 turns the prompt off. Worked case: a delay of "5"
        // gives 300 seconds, so if the app closed 400 seconds ago, 400 > 300 and the prompt opens.
        if(Integer.parseInt(userPrefs.getString("APP_PASSWORD_DELAY", "0").toString()) > 0)
          	   {
        	    //get the time in seconds that the app was closed by the user
        	    Log.i("MGDO","Difference in time since last close =" + ((System.currentTimeMillis()/1000)-Integer.parseInt(userPrefs.getString("APP_CLOSED_SECONDS","0").toString())));
        	    //if the timer value is above the set delay time then show the password alert to logout
        	    //if the delay time it set to 0 do not show
        	    //test if the time that the app has been closed was greater than the time set for password delay
          	    if(((System.currentTimeMillis()/1000)-Integer.parseInt(userPrefs.getString("APP_CLOSED_SECONDS","0").toString())) > Integer.parseInt(userPrefs.getString("APP_PASSWORD_DELAY", "0").toString())*60 || Integer.parseInt(userPrefs.getString("PASSWORD_REQUIRED", "0").toString())==1 )
          	    {
          	    	// PASSWORD_REQUIRED stays "1" until the right password is typed, so a restart
          	    	// while the prompt was open asks again however short the gap.
          	    	editor.putString("PASSWORD_REQUIRED", "1");// set flag password is required
                    editor.commit();//require password to enter app
          	    	showPasswordAlert();// show the password alert dialog
          	    }
          	   }
    	}
        
	}	  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    // Every item returns true, including ones not matched here, so the menu treats all of
		    // them as handled.
		    switch (item.getItemId()) {
		    case R.id.setupNewMGDO:
		    	Intent myIntent = new Intent(MainActivity.this, NewMGDOADVANCED.class);
		    	MainActivity.this.startActivity(myIntent);
		        break;
		    case R.id.setupNewMGDOGUIDED:
		    	Intent myIntent2 = new Intent(MainActivity.this, NewMGDOGUIDED.class);
		    	MainActivity.this.startActivity(myIntent2);
		        break;
		    case R.id.setupGarageDoor1:
		    	Intent myIntent3 = new Intent(MainActivity.this, EditGarageDoors.class);
		    	MainActivity.this.startActivity(myIntent3);
		        break;
		    case R.id.appSettings:
		    	Intent myIntent4 = new Intent(MainActivity.this, ActivityAppSettings.class);
		    	MainActivity.this.startActivity(myIntent4);
		        break;
		    }
		    return true;
		}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel(true) makes onCancelled run instead of onPostExecute, but interrupting the thread
        // does not end a socket read, hence the close below.
        networktask.cancel(true); //call to cancel the async task
        if (networktask.nsocket != null)
        {
        	networktask.closeSocketConnection(); //a blocking read ends only when its socket closes
        }
        mSoundPool.release();
    }	

      	
	public void parseData()
	{
		// Runs on the UI thread from onProgressUpdate once per received chunk, so a reply split
		// over two reads is checked twice. A commStep outside 1 to 3 ignores the data.
		Log.i("AsyncTask", "data received from server: "+ receivedFromServer);
		switch(commStep)
		{		
		case 1:
			checkForHello();
			break;
		case 2:	
			checkForKey();
			break;
		case 3:
			// Both checks close the socket themselves; the dismiss here follows whether they
			// succeeded or not.
			if(commLevel == 1)
			{
				checkForActivateSuccess();
			    progress.dismiss();
			}
			if(commLevel == 2)
			{
				checkForDoorStatus();
			    progress.dismiss();
			}
			break;
		}
	}
	public void checkForHello()
	{
		// A substring match, so the greeting may sit anywhere in the chunk. Any other first chunk
		// ends the attempt, and closing the socket makes the read loop finish.
		if(receivedFromServer.indexOf("*HELLO*") != -1)
		{
		commConnectToServer = 1; //Setting this here to make sure the connection stays open if the hello is found 
		Log.i("AsyncTask", "Found the Hello from the MGDO");
		openDoorStep2();
		}
		else
		{
			//display error and retry
			textStatus.setText("Command Error, Please try again");
			networktask.closeSocketConnection(); //always close connection on error
		    progress.dismiss();
		    playVoiceSound(5);
		}	
	}
	
	public void checkForKey()
	{
		// Example: a reply "!!!,a,57" splits into three fields and rnhNumberText becomes "57";
		// fields after the third are ignored.
		if(receivedFromServer.indexOf("!!!,") !=-1)
		{
		commConnectToServer = 1; //Setting this here to make sure the connection stays open if the key is found
		Log.i("AsyncTask", "Found a key!!!");
		String[] separated = receivedFromServer.split(",");
		// If the chunk was cut after the second field, e.g. "!!!,a", it is parked while commStep
		// stays 2. onProgressUpdate then prefixes it to the next chunk, and this check runs again
		// on the joined text, such as "!!!,a,57".
		if(separated.length < 3)
		{
			networktask.heldReply = receivedFromServer; //the number comes with the next read
			return;
		}
		rnhNumberText = separated[2];
		// Both branches run on the UI thread, because onProgressUpdate does, so the one-second
		// sleeps hold up the screen while they wait.
		try {
			if(commLevel==1)
			{
				openDoorStep3(); //SEND ACTIVATE COMMAND
			}
			else if(commLevel ==2)
			{
				//get door status
				Thread.sleep(1000);//sleep for 1 second
				doorStatusStep4();
			}
			
			}
			catch(Exception e)
		{
			e.printStackTrace();
			//e.g. a stored key that is not 16 characters: end the exchange as a command error
			textStatus.setText("Command Error, Please try again");
			networktask.closeSocketConnection();
		    progress.dismiss();
		    playVoiceSound(5);
			// Unlike the other failure branch of this method, this one also releases the
			// orientation lock set in StartCommsWithMGDO.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		}
		else
		{
			//display error and retry
			textStatus.setText("Command Error, Please try again");
			networktask.closeSocketConnection(); //always close connection on error
		    progress.dismiss();
		    playVoiceSound(5);
		}
	}
	
	public void checkForActivateSuccess()
	{
	// Either outcome closes the socket below, which ends the read loop; onPostExecute then runs
	// and uses commandSuccesFlag for its own message.
	if(receivedFromServer.indexOf("OKOKOK") !=-1)
	   {
		textStatus.setText("Door Succesfully Activated");
		playVoiceSound(4);
		commandSuccesFlag = 1;
	   }
	else
	   {
		textStatus.setText("Command Error, Please try again");
	    progress.dismiss();
	    playVoiceSound(5);
	   }
	networktask.closeSocketConnection(); //always close connection
	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //reset orientation back to automatic 
	}
	
	public void checkForDoorStatus()
	{
		Log.i("MGDO","GOT DOOR STATUS");
		// The sensor setting is compared as a string: only "0" selects the two-sensor reading, and
		// any other value, including an unset key, takes the else branch.
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// if they have the open and close sensor enabled in MGDO server and Android app 
	    if(userPrefs.getString("BUTTON_SS_ON", "NOT SET").equals("0")) //0=on | 1=off
	    {
			// The first marker that matches decides the text, sound and image, so the order only
			// matters when one reply holds more than one marker.
			if(receivedFromServer.indexOf("OPENN-CLOSEN") !=-1)//NN=door moving =true YY= door true
			   {
				textStatus.setText("Moving or stopped");
				playVoiceSound(3);
				setInfoCenterGreen(3);//indicators set to showing movement
				
				commandSuccesFlag = 1;
			   }
			
			else if(receivedFromServer.indexOf("OPENY") !=-1)
			   {
				textStatus.setText("Door Is OPEN");
				playVoiceSound(2);
				setInfoCenterGreen(1);//indicators set to showing door is open
				commandSuccesFlag = 1;
			   }
			else if(receivedFromServer.indexOf("CLOSEY") !=-1)
			   {
			   	textStatus.setText("Door Is CLOSED");
			   	playVoiceSound(1);
			   	setInfoCenterGreen(2);//indicators set to showing door is closed
			   	commandSuccesFlag = 1;
			   }
	    }
	    // they have only the gate position sensor enabled 
	    else
	    {    	
	   	
			// In this branch the same marker is reported as OPEN rather than moving, with the same
			// sound and image as the OPENY case.
			if (receivedFromServer.indexOf("OPENN-CLOSEN") !=-1) //NN=door open =true
			{
				textStatus.setText("Door Is OPEN");
				playVoiceSound(2);
				setInfoCenterGreen(1);//indicators set to showing door is open
				commandSuccesFlag = 1;
			}
			else if(receivedFromServer.indexOf("OPENY") !=-1)
			   {
				textStatus.setText("Door Is OPEN");
				playVoiceSound(2);
				setInfoCenterGreen(1);//indicators set to showing door is open
				commandSuccesFlag = 1;
			   }
			else if(receivedFromServer.indexOf("CLOSEY") !=-1)
			   {
			   	textStatus.setText("Door Is CLOSED");
			   	playVoiceSound(1);
			   	setInfoCenterGreen(2);//indicators set to showing door is closed
			   	commandSuccesFlag = 1;
			   }	   
	    
	   }	
	// When no marker matches, commandSuccesFlag stays 0 and the status text keeps the request
	// message.
	networktask.closeSocketConnection(); //always close connection
	progress.dismiss();
	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //reset orientation back to automatic 
	}
	 
	
	public void StartCommsWithMGDO()
	{
		// The current orientation is locked while the exchange runs, since a rotation can recreate
		// the activity and lose these fields; the result paths set it back to UNSPECIFIED.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}	
		else
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		commandSuccesFlag = 0;
		commStep = 1; //start connection step 1
		progress = ProgressDialog.show(this, "Connecting with Mobile GDO","Please wait ...", true);
	    // With commConnectToServer at 1 the hello is skipped and the key is requested at once on
	    // the existing task; otherwise a new task is made because an AsyncTask can run only once.
	    if (commConnectToServer == 0)
	    {
	    	networktask = new NetworkTask();
	    	networktask.execute();
	    }
	    else
	    {
	    	openDoorStep2();
	    }
	}
	
	public void openDoorStep2()
	{
	commStep = 2; //Start Get Key (step2)
	textStatus.setText("Getting Key From Server.");//updates the status 
	// Every request ends in CR LF; checkForKey handles the answer because commStep is now 2.
	networktask.SendDataToNetwork("KEYKEYKEYKEYKEYKEY\r\n");
	}
	
	public void openDoorStep3() throws Exception
	{
	commStep = 3;//send encrypted activate string
	textStatus.setText("sending ACTIVATE command.");
	Thread.sleep(1000); //delay for a second
	
	// The trailing NUL byte is encrypted with the text. Worked size: "PULSE R1,57" plus NUL is 12
	// bytes, PKCS7 pads it to one 16-byte block, and toHexString turns that into 32 characters
	// before CR LF is added.
	String textToExcrypt = "PULSE R1,"+rnhNumberText+"\0";
	 
	//encrypt
	String key = aesKeyText;
	byte[] encrypted = null;
	// The key string's ASCII bytes are the raw AES key, so it must be 16, 24 or 32 characters; any
	// other length makes cipher.init throw, which checkForKey catches.
	byte[] raw = key.getBytes("US-ASCII");
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

    encrypted = cipher.doFinal(textToExcrypt.getBytes("US-ASCII"));
	
    String hexStringText = toHexString(encrypted);
	
	networktask.SendDataToNetwork(hexStringText+"\r\n");
	}
	
	public void doorStatusStep4() throws Exception
	{
	// commStep 3 with commLevel 2 routes the next reply to checkForDoorStatus.
	commStep = 3;//send encrypted status string
	textStatus.setText("getting door status.");
	// Encrypted as in openDoorStep3: "STATUS,57" plus NUL is 10 bytes, padded to 16, and sent as
	// 32 hex characters.
	String textToExcrypt = "STATUS,"+rnhNumberText+"\0";
	 
	//encrypt
	String key = aesKeyText;
	byte[] encrypted = null;
	byte[] raw = key.getBytes("US-ASCII");
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

    encrypted = cipher.doFinal(textToExcrypt.getBytes("US-ASCII"));
	
    String hexStringText = toHexString(encrypted);
	Log.i("Asynctask", "Sending: " + textToExcrypt); 
	Log.i("Asynctask", "Sending (HEX): " + hexStringText ); 
	networktask.SendDataToNetwork(hexStringText+"\r\n");
	}
	
	public static String toHexString(byte[] bytes) 
	{
    	// Each byte becomes two upper-case digits, high nibble first, with no separator. Masking
    	// with 0xFF turns the signed byte -1 into 255, giving "FF", while 10 gives "0A"; an empty
    	// array gives an empty string.
    	char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v/16];
            hexChars[j * 2 + 1] = hexArray[v%16];
        }
        return new String(hexChars);
	}
	
	public class MyTouchListener implements View.OnTouchListener {
	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) 
	    {	   
	        // Runs for both buttons before any click; returning false leaves the event to the
	        // normal click handling.
	        int id = view.getId();
	        //Reset the Image Center
	        infoCenter.setImageResource(R.drawable.info_center_1);
	        //gets which button we are in
	        switch(id) 
	        {

	        case 1: 
	            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
	            {
	            	textStatus.setText("3");
	            	// Four seconds with one-second ticks: the first tick fires right away, so the
	            	// text counts down from 3. onFinish sends the activate command only if the
	            	// finger is still down, since ACTION_UP cancels the timer.
	            	activateButtonCountDownTimer = new CountDownTimer(4000, 1000)
	            	{
	            	     @Override
	            	     public void onTick(long millisUntilFinished)
	            	     {
	            	    	 textStatus.setText("" + millisUntilFinished / 1000);
	            	    	 activateHoldDownTimer = millisUntilFinished; //get the remaining time left to show over view in main screen draw
	            	     }	

	            	     @Override
	            	     public void onFinish() 
	            	     {
	            	    	 textStatus.setText("0");
	            	    	 commLevel = 1; //set commLevel to 1 Activate Command
	            	    	 //Send Activate Command
	            	    	 StartCommsWithMGDO();
	            	    	 playButtonSound();
	            	     	}
	            	}.start();
	            	
	            } 
	            else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
	            {
	            	// released before the countdown ended: show the hold hint
	            	if(activateHoldDownTimer > 1980)
	            	{
	            		textStatus.setText("Hold Button To Activate Opener");	            	}
	            	// Cancelling after onFinish has already fired changes nothing, so a long hold
	            	// sends one command.
	            	activateButtonCountDownTimer.cancel();
	            }
	    
	            break;

	        case 2: 
	            // The status request fires on release rather than on press and needs no hold.
	            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
	            {
	            	textStatus.setText("Getting Door Status");
	            	commLevel = 2; //set commLevel to get door status
	                playButtonSound();
	            	StartCommsWithMGDO();
	            } 
	            break;

	        default:
	            break;
	}

	        return false;
	    }
	}
	
	
	/**
	 * The progress values are raw received chunks, and the Boolean result is true when the
	 * background run ended through an exception.
	 */
	public class NetworkTask extends AsyncTask<Void, byte[], Boolean>
	{
		Socket nsocket; //Network Socket
		InputStream nis; //Network Input Stream
		OutputStream nos; //Network Output Stream
		String heldReply = ""; //Start of a reply that goes on in the next read
		
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected Boolean doInBackground(Void... params) //This runs on a different thread
			{
				boolean result = false;
		
				try 
				{
					// The port is parsed before the network check, so a non-numeric stored WAN
					// port ends the task through the catch below even when connecting on the LAN.
					int tmpPORT = Integer.parseInt(mgdoWanPortText.toString());
					// connect to wireless router or carrier
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifi.getConnectionInfo();
					// getSSID returns a readable network name wrapped in double quotes, so the
					// stored name is quoted before comparing; any other result takes the remote
					// path.
					String ssid = info.getSSID(); //get SSID from wifi manager
					//compare local SSID to SSID that was provided
					if(ssid.equals("\""+mgdoWiFiNameText+"\""))
					{
					Log.i("MGDO" , "!!!!!!! connecting locally !!!!!!!!");	
					SocketAddress sockaddr = new InetSocketAddress(mgdoLanIpText, 2000);// LAN port is fixed at 2000
	                // Create an unbound socket
	                nsocket = new Socket();
	                // This method will block no more than timeoutMs.
	                // If the timeout occurs, SocketTimeoutException is thrown. 
	                int timeoutMs = 5000;   // 5 seconds
	                nsocket.connect(sockaddr, timeoutMs);
					}
					else
					{
					Log.i("MGDO" , "!!!!!!! connecting remotely !!!!!!!!");
					SocketAddress sockaddr = new InetSocketAddress(mgdoWanIpText, tmpPORT);
	                // Create an unbound socket
	                nsocket = new Socket();
	                // This method will block no more than timeoutMs.
	                // If the timeout occurs, SocketTimeoutException is thrown. 
	                int timeoutMs = 5000;   // 5 seconds
	                nsocket.connect(sockaddr, timeoutMs);
					}
	                
					// The loop reads until the peer closes (read returns -1) or until the socket
					// is closed from the UI thread, which makes the blocked read throw.
					if(nsocket.isConnected())
					{
						nis = nsocket.getInputStream();
						nos = nsocket.getOutputStream();
	                byte[] buffer = new byte[4096];
	                int read = nis.read(buffer, 0, 4096); // This is blocking
	                while(read != -1)
	                {
	                    // Each chunk is copied to an array of its exact length because the shared
	                    // buffer is overwritten by the next read.
	                    byte[] tempdata = new byte[read];
	                    System.arraycopy(buffer, 0, tempdata, 0, read);
	                    publishProgress(tempdata);
	                    read = nis.read(buffer, 0, 4096); // This is blocking
	                }
					}
				}
	            catch( IOException e ){
	            	e.printStackTrace();
	    			// An exception is the usual way the loop ends after a reply was handled,
	    			// because the handlers close the socket under the blocked read; onPostExecute
	    			// tells this case apart from a failed connect.
	    			result = true;
	    		}
	            catch(Exception e)
	            {
					e.printStackTrace();
					result = true;
				}
	            finally
	            {
	            	// If any step throws, including on a socket that was never created, the
	            	// remaining closes are skipped and the exception is only logged.
	            	try
	            	{
	            		nsocket.shutdownInput();
	            		nsocket.shutdownOutput();
					nis.close();
					nos.close();
					nsocket.close();
	            	}
	            	catch(IOException e){
					e.printStackTrace();
					} 
					catch(Exception e) 
					{
						e.printStackTrace();
					}

	            	// Reset here so the next exchange opens a new connection; onPostExecute and
	            	// onCancelled reset it again on the UI thread.
	            	commConnectToServer = 0; 
	            }
				
				return result;
			}
		
		public void SendDataToNetwork(final String cmd)
		{ 
			//You run this from the main thread; the write runs on its own thread.
			new Thread(new Runnable() {
				public void run()
				{
					try
					{
						// Android refuses network writes on the main thread, which is why this
						// runs apart. If there is no socket yet or the write fails, the catch
						// closes the socket, which ends the read loop.
						if(nsocket.isConnected())
						{
							nos.write(cmd.getBytes());
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						closeSocketConnection(); //the task ends and closes the progress
					}
				}
			}).start();
		}
		
		public void closeSocketConnection()
		{
			try
			{
				// Closing from the UI thread makes the blocked read in doInBackground throw, which
				// is how an exchange ends and onPostExecute runs; a null or already-closed socket
				// is only logged.
				nsocket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onProgressUpdate(byte[]... values)
		{
			if (values.length > 0) 
			{
				// heldReply is emptied after each use, so a parked partial key reply is joined to
				// one following chunk only.
				receivedFromServer = heldReply + new String(values[0]);
				heldReply = "";
				parseData();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			// Runs in place of onPostExecute once onDestroy cancels the task, so no result message
			// is shown.
			commConnectToServer = 0;
			Log.i("MGDO" , "OPPS");
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (result)
			{
				Log.i("MGDO", "AsyncTask-onPostExecute: Completed with an Error.");
				progress.dismiss();
				// Socket.isConnected stays true after close once a connection was made, so this
				// branch is reached only when connect failed or never started; an exchange that
				// the handlers ended by closing the socket shows nothing more here.
				if(nsocket == null || !nsocket.isConnected())
				{
					//the connection never came up, so nothing else has told the user
					textStatus.setText("Please try again");
					infoCenter.setImageResource(R.drawable.info_center_1_red);
				    playVoiceSound(5);
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //reset orientation back to automatic 
				}
           }
			else
			{
				Log.i("MGDO", "AsyncTask-onPostExecute: Completed.");
				progress.dismiss(); //This is used to dismiss the connect alert dialog.
			
				
				// Reached when the server closed first; without an understood reply, the retry
				// message is shown.
				if(commandSuccesFlag == 0)
				{
					textStatus.setText("Please try again");
					infoCenter.setImageResource(R.drawable.info_center_1_red);
				    playVoiceSound(5);
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //reset orientation back to automatic 
				}
			}
		commConnectToServer = 0; //in case an error occured we need to reset the variable otherwise we get an error on reconnect
	}
		}

	
	public void chooseGD(View view)
	{
		Intent i = new Intent(getApplicationContext(), ChangeGarageDoor.class);
		startActivity(i);
	}
	
	public void loadAndSetGDValues()
	{
		//preferences object
	    SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		ArrayList<String> gdList = new ArrayList<String>(); //Create list to hold all entered garage doors 
		// CURRENT_DOOR_INDEX must be a decimal index within GD_LIST; an index past the last entry
		// makes the array access below throw.
		currentGDIndex = Integer.parseInt(userPrefs.getString("CURRENT_DOOR_INDEX", "0").toString()); // get the current door index to load the correct values
		// Entries are separated by ";" and fields by ",". Example: "a1,w,p,l,s,k;b2,w,p,l,s,k"
		// with index 1 selects the second entry, whose name is "b2".
		String separatedFIRST[] = userPrefs.getString("GD_LIST", "NOT SET").split(";"); // separate the garage door entries into a list		
		if(!separatedFIRST[0].equals("NOT SET")) //check if there is a list and load or go to page to create one
		{
			Collections.addAll(gdList, separatedFIRST); //move separated GD entries into a list
			// The -1 limit keeps trailing empty fields, so an entry ending in an empty key still
			// yields six fields; fewer than six makes the reads below throw.
			String separated[] = separatedFIRST[currentGDIndex].split(",", -1); //separate the current GD value section loaded into individual fields, empty last ones too
			//if the name is longer than 1 char set the values of the corresponding text fields
			if (separated[0].length() > 1)
	    		{
				// Reached only for names longer than one character; a shorter name leaves the
				// previous door values and title in place.
				GDNameText=EditGarageDoor.unescapeGDField(separated[0]);
				mgdoWanIpText=EditGarageDoor.unescapeGDField(separated[1]);
				mgdoWanPortText=EditGarageDoor.unescapeGDField(separated[2]);
				mgdoLanIpText=EditGarageDoor.unescapeGDField(separated[3]);
				mgdoWiFiNameText=EditGarageDoor.unescapeGDField(separated[4]);
				aesKeyText=EditGarageDoor.unescapeGDField(separated[5]);
				
				//now set the TextView on the main screen
				TextView tv1 = (TextView) findViewById (R.id.textGarageDoorName);
				tv1.setText(GDNameText);
	    		}	
		}
	}
	
	public void playButtonSound()
	{
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// BUTTON_FX_ON "1" plays the beep chosen by BUTTON_FX 1 to 3, an unset key plays the third
		// beep, and any other value stays silent. Each sound builds a new SoundPool and
		// MediaPlayer.
		if(userPrefs.getString("BUTTON_FX_ON", "NOT SET").equals("1"))
		{
			if(userPrefs.getString("BUTTON_FX", "NOT SET").equals("1"))
			{
				SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
			    int iTmp1 = sp1.load(MainActivity.this, R.raw.computerbeep1, 1);
			    sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
			    MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.computerbeep1);   
			    mPlayer1.start();
			}
			if(userPrefs.getString("BUTTON_FX", "NOT SET").equals("2"))
			{
				SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
			     int iTmp1 = sp1.load(MainActivity.this, R.raw.computerbeep2, 1);
			     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
			     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.computerbeep2);   
			    mPlayer1.start();
			}	
			if(userPrefs.getString("BUTTON_FX", "NOT SET").equals("3"))
			{
				SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
			     int iTmp1 = sp1.load(MainActivity.this, R.raw.computerbeep3, 1);
			     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
			     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.computerbeep3);   
			    mPlayer1.start();
			}		
		}
		if(userPrefs.getString("BUTTON_FX_ON", "NOT SET").equals("NOT SET"))
		{
			SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
		     int iTmp1 = sp1.load(MainActivity.this, R.raw.computerbeep3, 1);
		     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
		     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.computerbeep3);   
		    mPlayer1.start();
		}    	
	}
	
	// voiceGroup: 1=closed, 2=open, 3=moving, 4=activated, 5=try again
	public void playVoiceSound(int voiceGroup)
	{
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// VOICE_FX_ON "1" picks the voice set by VOICE_FX 1 to 3, an unset key falls back to the
		// first set, and any other value plays nothing; group numbers outside 1 to 5 also play
		// nothing.
		if(userPrefs.getString("VOICE_FX_ON", "NOT SET").equals("1"))
		{
			switch(voiceGroup)
			{
			case 1:
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("1"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				    int iTmp1 = sp1.load(MainActivity.this, R.raw.doorclosedaustlady, 1);
				    sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				    MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doorclosedaustlady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("2"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.doorcloseduklady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doorcloseduklady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("3"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.doorclosedusman, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doorclosedusman);   
				    mPlayer1.start();
				}		
				break;
			case 2:
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("1"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				    int iTmp1 = sp1.load(MainActivity.this, R.raw.dooropenaustlady, 1);
				    sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooropenaustlady);   
				     mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("2"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooropenuklady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooropenuklady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("3"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooropenusman, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooropenusman);   
				    mPlayer1.start();
				}		
				break;
				
			case 3:
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("1"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.doormovingaustlady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doormovingaustlady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("2"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.doormovinguklady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doormovinguklady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("3"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.doormovingusman, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doormovingusman);   
				    mPlayer1.start();
				}
				break;
				
			case 4:
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("1"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooractivatedaustlady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooractivatedaustlady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("2"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooractivateduklady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooractivateduklady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("3"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooractivatedusman, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooractivatedusman);   
				    mPlayer1.start();
				}
				break;
				
			case 5:
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("1"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooragainaustlady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooragainaustlady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("2"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooragainuklady, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooragainuklady);   
				    mPlayer1.start();
				}	
				if(userPrefs.getString("VOICE_FX", "NOT SET").equals("3"))
				{
					SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				     int iTmp1 = sp1.load(MainActivity.this, R.raw.dooragainusman, 1);
				     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.dooragainusman);   
				    mPlayer1.start();
				}
				break;
			}
		}
		
		else if(userPrefs.getString("VOICE_FX_ON", "NOT SET").equals("NOT SET"))
		{
			// For each group this default branch plays the same recording as VOICE_FX "1".
			switch(voiceGroup)
			{
			case 1:
			SoundPool sp1 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
		     int iTmp1 = sp1.load(MainActivity.this, R.raw.doorclosedaustlady, 1);
		     sp1.play(iTmp1, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
		     MediaPlayer mPlayer1 = MediaPlayer.create(MainActivity.this, R.raw.doorclosedaustlady);   
		    mPlayer1.start();
		    break;
		    
			case 2:
			SoundPool sp2 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
		     int iTmp2 = sp2.load(MainActivity.this, R.raw.dooropenaustlady, 1);
		     sp2.play(iTmp2, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
		     MediaPlayer mPlayer2 = MediaPlayer.create(MainActivity.this, R.raw.dooropenaustlady);   
		    mPlayer2.start();	
		    break;
		    
			case 3:
			SoundPool sp3 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
			    int iTmp3 = sp3.load(MainActivity.this, R.raw.doormovingaustlady, 1);
			    sp3.play(iTmp3, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);
			    MediaPlayer mPlayer3 = MediaPlayer.create(MainActivity.this, R.raw.doormovingaustlady);
			    mPlayer3.start();
			break;
			
			case 4:
				SoundPool sp4 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
			    int iTmp4 = sp4.load(MainActivity.this, R.raw.dooractivatedaustlady, 1);
			    sp4.play(iTmp4, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
			    MediaPlayer mPlayer4 = MediaPlayer.create(MainActivity.this, R.raw.dooractivatedaustlady);
			    mPlayer4.start();	
			break;
			
			case 5:
				SoundPool sp5 = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
				int iTmp5 = sp5.load(MainActivity.this, R.raw.dooragainaustlady, 1);
				sp5.play(iTmp5, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);		
				MediaPlayer mPlayer5 = MediaPlayer.create(MainActivity.this, R.raw.dooragainaustlady);
				mPlayer5.start();	
				}	
			}
	}
	
	public void setInfoCenterGreen(int state)
	{
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// With no colour stored, open shows the red image and closed the green one; a stored value
		// other than RED or GREEN leaves the image unchanged.
		switch(state)
		{
		case 1: //opened
			if(userPrefs.getString("DOOR_OPEN_COLOR", "NOT SET").equals("RED"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_red);
			}
			if(userPrefs.getString("DOOR_OPEN_COLOR", "NOT SET").equals("GREEN"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_green);
			}
			if(userPrefs.getString("DOOR_OPEN_COLOR", "NOT SET").equals("NOT SET"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_red);
			}
			break;
		case 2: //closed
			if(userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("RED"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_red);
			}
			if(userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("GREEN"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_green);
			}
			if(userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("NOT SET"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1_green);
			}
			break;
			
		case 3: //moving
			// Moving sets the plain image only when the closed colour is RED; otherwise the image
			// stays as the touch handler left it, which is also the plain image.
			if(userPrefs.getString("DOOR_CLOSED_COLOR", "NOT SET").equals("RED"))
			{
				infoCenter.setImageResource(R.drawable.info_center_1);
			}
			break;
		}	
	}
	
	public void showPasswordAlert()
	{
		Log.i("MGDO","SHOW PASSWORD ALERT!!!!");

	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	alert.setTitle("PASSWORD REQUIRED");

	// Set an EditText view to get user input 
	final EditText input = new EditText(this);
	// The password variation combined with TYPE_CLASS_TEXT masks the typed characters.
	input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	alert.setView(input);

	//now make sure they cant hit back button to exit
	alert.setCancelable(false);
	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		SharedPreferences userPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		String value = input.getText().toString();
		Log.i("MGDO","PASSWORD ENTERED");
		// The entry must match APP_PASSWORD exactly. A wrong one opens a fresh dialog from inside
		// this handler, so the screen stays blocked until a match.
		if(value.equals(userPrefs.getString("APP_PASSWORD", "NOT SET").toString()))
		 {
            	editor.putString("PASSWORD_REQUIRED", "0");// password not required
	            editor.commit();//save changes
		 }
		 // they have not entered the correct password continue to show the
		 // password alert
		else
		{
			showPasswordAlert();
		}
		}
	});
	alert.show();
	}
}
