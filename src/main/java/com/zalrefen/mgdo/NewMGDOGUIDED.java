/*
 * Walks the user through setting up a Mobile GDO device over a TCP socket. Two buttons start
 * either a Wi-Fi scan or a settings send, and each runs only when the phone's current SSID
 * contains "MGDO". A background NetworkTask connects to the host saved in preferences on port 2000
 * and hands each chunk it reads to the UI thread, where parseData acts according to commStep.
 * commLevel picks the flow (1 scan, 2 settings), and commStep tracks progress: first the hello,
 * then command mode or the settings, then the scan result. The scan fills wifiNetworks, and the
 * network the user picks sets the SSID and security type that the settings line later sends.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewMGDOGUIDED extends Activity {
	
	private TextView EditTextSelectedWifi;
	private EditText EditTextWEP;
	private EditText EditTextWPA;
	private EditText EditTextAES;
	
	private VideoView mVideoView;
	
	private VideoView mVideoView2;
	
	

	/**
	 * Created only when commConnectToServer is 0, so a connection that has already passed the
	 * hello is reused for the next button press.
	 */
	NetworkTask networktask;
	/**
	 * Set to 1 once the hello arrives and back to 0 whenever the task ends or is cancelled;
	 * StartCommsWithMGDO reads it to choose between opening a socket and going straight to step 2.
	 */
	int commConnectToServer = 0;
	int commandSuccesFlag = 0;
	int commStep = 0;       //1 = wait for hello, 2 = enter command mode or send config, 3 = scan
	int commLevel = 0;      //0 = off, 1 = scan for WiFi, 2 = set config
	/**
	 * Holds only the latest chunk, plus any held scan text, so each check method sees one read at
	 * a time.
	 */
	String receivedFromServer;
	ProgressDialog progress;
	
	/**
	 * Lines of the last complete scan reply; the network at dialog position i is line i + 2.
	 */
	String [] wifiNetworks;
	int wifiIndex;
	/**
	 * Stays null until a network is picked, which is how setGDSettings tells that no scan choice
	 * has been made.
	 */
	String WiFiSSID;
	String WiFiChannel;
	String WiFiRSSI;
	String WiFiSecurityType;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_setup_new_mgdo_guided);
		
		setTitle("Setup New MGDO");
		
		EditTextSelectedWifi = (TextView)findViewById(R.id.selectedWiFi);
		
		EditTextWEP = (EditText) findViewById(R.id.editTextWEP);
		EditTextWPA = (EditText) findViewById(R.id.editTextWPA);
		EditTextAES = (EditText) findViewById(R.id.editTextAES);
		 		 
		
		// Each VideoView gets its own raw-resource URI and its own MediaController.
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		
		String uriPath2 = "android.resource://" + getPackageName() + "/" + R.raw.app_setup_1;
		
		Uri uri2 = Uri.parse(uriPath2);
		mVideoView.setVideoURI(uri2);
		MediaController controller2 = new MediaController(this);
		mVideoView.setMediaController(controller2);
		mVideoView.requestFocus();
		
		mVideoView2 = (VideoView) findViewById(R.id.surface_view_2);
		
		String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.app_setup_2;
		
		Uri uri = Uri.parse(uriPath);
		mVideoView2.setVideoURI(uri);
		MediaController controller = new MediaController(this);
		mVideoView2.setMediaController(controller);
		mVideoView2.requestFocus();
		
		
		
		
		
	}

	/**
	 * Returns true so the menu can open, but no items are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
		
	
	
	public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {
		Socket nsocket; //Network Socket
		InputStream nis; //Network Input Stream
		OutputStream nos; //Network Output Stream
		String heldReply = ""; //Start of a reply that goes on in the next read

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected Boolean doInBackground(Void... params) { //This runs on a different thread
			boolean result = false;
			try {
				Log.i("MGDO", "!!!!!!! connecting 1.2.3.4 !!!!!!!!");
				// Host comes from the MGDO_SETUP_IP preference; the connect waits up to 5000 ms
				// before throwing.
				SocketAddress sockaddr = new InetSocketAddress(getSharedPreferences("userPrefs", MODE_PRIVATE).getString("MGDO_SETUP_IP", "1.2.3.4"), 2000);
					nsocket = new Socket();
					nsocket.connect(sockaddr, 5000); //5 second connection timeout
				if (nsocket.isConnected()) {
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();
					byte[] buffer = new byte[4096];
					// The loop runs until end of stream (-1). Each chunk is copied into an array
					// of exactly read bytes because buffer is reused by the next read.
					int read = nis.read(buffer, 0, 4096); //This is blocking
					while(read != -1){
					byte[] tempdata = new byte[read];
					System.arraycopy(buffer, 0, tempdata, 0, read);
					publishProgress(tempdata);
					read = nis.read(buffer, 0, 4096); //This is blocking
					}
					
					
					} 
								
			} catch (IOException e) {
				e.printStackTrace();
				// true here means the task ended with an error; a stream that simply reaches its
				// end returns false.
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = true;
			} finally {
				
				try {
					nsocket.shutdownInput();
					nsocket.shutdownOutput();
					nis.close();
					nos.close();
					nsocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reset in finally so the next start opens a fresh connection, whichever way the
				// read loop ended.
				commConnectToServer = 0;
			}
			return result;
		}
		
		/**
		 * The write runs on its own thread; a failed write closes the connection, so the task ends
		 * and the progress dialog closes.
		 */
		public void SendDataToNetwork(final String cmd) { //You run this from the main thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (nsocket.isConnected()) {
							nos.write(cmd.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
						closeSocketConnection();
					}
				}
			}).start();
		}
		
		/**
		 * Closing from another thread makes the blocked read in doInBackground fail, so the task
		 * runs its finally block and onPostExecute dismisses the dialog.
		 */
		public void closeSocketConnection() {
			try {
				nsocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(byte[]... values) {
			if (values.length > 0) {
				// Each read is parsed on its own, so a marker is found only if it arrives within
				// one chunk; a scan reply held back for its missing lines is joined with this one.
				receivedFromServer = heldReply + new String(values[0]);
				heldReply = "";
				parseData();
			}
		}
		
		protected void onCancelled() {
			commConnectToServer = 0;
			Log.i("MGDO", "OPPS");
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("MGDO", "AsyncTask-onPostExecute: Completed with an Error.");
				progress.dismiss();

			} else { 
				Log.i("MGDO", "AsyncTask-onPostExecute: Completed.");
				progress.dismiss();
			}
			commConnectToServer = 0;
			
		}
	}
	
	public void parseData() {
		Log.i("AsyncTask", "data received from server: " + receivedFromServer);
		// Any commStep other than 1 to 3 ignores the data.
		switch (commStep) {
	    case 1:
	    	Log.i("AsyncTask", "Checking for Hello");
	    	checkForHello();
	        break;

	    case 2:
	    	Log.i("AsyncTask", "Checking step 2");
	    	checkForStep2Response();
	        break;
	        
	    case 3:
	    	Log.i("AsyncTask", "Checking step 3");
	    	checkForStep3Response();
	        break;
		}

	}

	public void checkForHello() {
		 // The hello has to be in the first chunk; any other first chunk closes the connection and
		 // dismisses the dialog.
		 if (receivedFromServer.indexOf("*HELLO*") != -1) {
	    commConnectToServer = 1;
	    Log.i("AsyncTask", "Found the Hello from the MGDO");
	    MGDOCommsStep2();
	   } else {
		   networktask.closeSocketConnection();
		   progress.dismiss();
	   }
	}
	
	public void StartCommsWithMGDO() {
		
		// Locks the screen to its current orientation so a rotation does not recreate the activity
		// while the task reports to this instance.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		   } else{
			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		   }
		
		
		
		
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		Log.i("AsyncTask", "wifiInfo: " + connectionInfo.getSSID());
		if (connectionInfo.getSSID().contains("MGDO")) {
			commandSuccesFlag = 0;
		    commStep = 1;
		    progress = ProgressDialog.show(this, "Connecting with Mobile GDO", "Please wait ...", true);
		    // With a live connection there is no new hello to wait for, so step 2 runs at once.
		    if (commConnectToServer == 0) {
		    	     networktask = new NetworkTask(); //New instance of NetworkTask
		    	     networktask.execute();
		    	} else {
		    		 MGDOCommsStep2();
		    	}
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("ERROR!!!");
			alertDialog.setMessage("It appears you are not connected to a Mobile GDO, please make sure your Mobile GDO is in setup mode and you have connected your devices Wi-Fi to the MGDO network.");
			alertDialog.setNegativeButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
	}

	public void MGDOCommsStep2() {
		Log.i("Async", "starting step 2"); 
		commStep = 2;
		// The 250 ms sleep runs on the UI thread before the command is sent; the reply containing
		// CMD is handled by checkForStep2Response.
		if (commLevel == 1) { 
			Log.i("AsyncTask", "scan for wifi step 2");
			try {
			    Thread.sleep(250);                 //250 millseconds
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			networktask.SendDataToNetwork("$$$\r");
		}
		if (commLevel == 2) {
			Log.i("AsyncTask", "set config started part 2");
			try {
			    Thread.sleep(250);                 //250 millseconds
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			// Spaces in the SSID and WPA key become '$', so "My Home" is sent as "My$Home". WEP
			// and AES text go as typed, and the line ends with a carriage return.
			networktask.SendDataToNetwork("set,1,1,1," + WiFiSSID.replace(" ", "$") + "," + EditTextWEP.getText() + "," + EditTextWPA.getText().toString().replace(" ", "$") + "," + EditTextAES.getText() + "," + WiFiSecurityType + ",1\r");
		}
	}
	
	public void checkForStep2Response() {
		if ((commLevel == 1) && (receivedFromServer.indexOf("CMD") != -1)) {
			Log.i("AsyncTask", "NOW IN COMMAND MODE!!!");
			commStep = 3;
			MGDOCommsStep3();
		}
		
		// After success the socket stays open, so commConnectToServer stays 1 and a later press
		// skips the hello.
		if ((commLevel == 2) && (receivedFromServer.indexOf("GOT_CONFIG_OK_END") != -1)) {
			doALERTGOTCONFIGOKAYHELP();
			progress.dismiss();
		}
	}
	
	/**
	 * For commLevel 2 this only sleeps and sends nothing.
	 */
	public void MGDOCommsStep3() {
		if (commLevel == 1) { 
		Log.i("MGDO", "scan for wifi step 3");
		
		try {
		    Thread.sleep(250);                 //250 millseconds
		} catch(InterruptedException ex) {
		    ex.printStackTrace();
		}
		
		networktask.SendDataToNetwork("scan\r");
	} 
		if (commLevel == 2) {
			Log.i("MGDO", "...");
			try {
			    Thread.sleep(250);                 //250 millseconds
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			
		}
	
	
	}
	
	public void checkForStep3Response(){
		// Example: if the second line reads "SCAN:Found 3", myNum is 3 and the reply needs at
		// least 6 lines, two headers, three networks and one closing line, before it is shown.
		if ((commLevel == 1) && (receivedFromServer.indexOf("SCAN:Found") != -1)) {
			
			String [] separated = receivedFromServer.split("\n");
			Pattern intsOnly = Pattern.compile("\\d+");
			// The network count is the first run of digits on the second line. A reply without that
			// line, or without a digit on it, counts as 0.
			Matcher makeMatch = intsOnly.matcher(separated.length > 1 ? separated[1] : "");
			String result = makeMatch.find() ? makeMatch.group() : "0";
			Log.i("AsyncTask", result);
			int myNum = 0;
			try {
			    myNum = Integer.parseInt(result);
			} catch (NumberFormatException nfe) {
			    System.out.println("Could not parse " + nfe);
			}
			// A count of 0, or one that would not parse, sends scan again while the device is still
			// in command mode. commStep stays 3, so the next reply is read as a scan result.
			if (myNum == 0) { 
				Log.i("AsyncTask", "Oops, didn't find any networks, better try again!!!");
				commStep = 3;
				MGDOCommsStep3();
			} else if (separated.length < myNum + 3) {
				// the network lines and the closing line come with the next read
				networktask.heldReply = receivedFromServer;
			} else {
				Log.i("AsyncTask", "Yeah!  Found some networks lets start chewing through them");
				// Leaves command mode before the list is shown; the lines already read are enough
				// to build it.
				networktask.SendDataToNetwork("exit\r");
				
				wifiNetworks = receivedFromServer.split("\n");
				// Three lines are left out, the two headers and the last one, so 6 lines give 3
				// items.
				CharSequence[] items = new String[wifiNetworks.length -3];
				
				// network lines follow the two header lines; the last line is skipped
				for (int i = 2; i < (wifiNetworks.length - 1); i++) {
						String [] wifiNetworkSplit = wifiNetworks[i].split(",");
					// Field 8 of each comma-separated line is the network name and field 2 its
					// rssi.
					items[i-2] = wifiNetworkSplit[8] + "   (rssi " + wifiNetworkSplit[2] + ")";
				}
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// item is the position in items, which updateSelectedWiFi turns back into
				    	// a line index by adding 2.
				    	wifiIndex = item;
						updateSelectedWiFi();
				    }
				});
				
				
				
				
				AlertDialog alert = builder.create();
				alert.show();
				
				progress.dismiss();
			}
		}
		
		if (commLevel == 2) {
			
		}
	}
	
	/**
	 * Takes a View so a layout button can call it on click.
	 */
	public void scanForWiFi(View v) { 
		commLevel = 1;
		StartCommsWithMGDO();  
	}
	
	public void updateSelectedWiFi(){
		Log.i("AsyncTask", "WiFi Index = " + wifiIndex);
		Log.i("AsyncTask", "WiFi Network Chosen = " + wifiNetworks[wifiIndex + 2]);
		String [] wifiNetworkSplit = wifiNetworks[wifiIndex + 2].split(",");
		// Uses the same field positions as the dialog: 1 channel, 2 rssi, 3 security type, 8 SSID.
		WiFiChannel = wifiNetworkSplit[1];
		WiFiRSSI = wifiNetworkSplit[2];
		WiFiSecurityType = wifiNetworkSplit[3];
		WiFiSSID = wifiNetworkSplit[8];
		// drop the trailing line-end character
		WiFiSSID = WiFiSSID.substring(0, WiFiSSID.length()-1);
		 EditTextSelectedWifi.setText("MGDO will try to connect to:" + "\n\n" + WiFiSSID);
	}
	 
	public void setGDSettings(View v) {
		Log.i("MGDO", "send config started!!!!!!!!!");
		if (WiFiSSID == null) {
			// the settings name the network picked from a scan
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("ERROR!!!");
			alertDialog.setMessage("Please scan for Wi-Fi and choose the network your Mobile GDO should connect to.");
			alertDialog.setNegativeButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
			return;
		}
		
		
		
		// Runs the settings flow: hello, then the set line in step 2, then a wait for
		// GOT_CONFIG_OK_END.
		commLevel = 2;
		StartCommsWithMGDO();
	}
	
	
	
	public void doALERTGOTCONFIGOKAYHELP() {
		// Only shows the message; the caller dismisses the progress dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("SUCCESS!!!");
		alertDialog.setMessage("Settings have been successfully transferred to the Mobile GDO");
		alertDialog.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

}
