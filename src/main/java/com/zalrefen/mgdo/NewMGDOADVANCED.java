/*
 * Lets the user read or write a device's network settings over Wi-Fi from a form of nine text
 * fields, and runs a UDP listener that logs packets arriving on port 55555 while the screen is
 * visible. A get or set tap stores the mode in commLevel and calls StartCommsWithMGDO, which goes
 * on only when the phone's Wi-Fi name contains "MGDO" and then starts NetworkTask, a TCP client on
 * port 2000. Each chunk read on the background thread reaches the UI thread through
 * onProgressUpdate and then parseData. parseData moves from commStep 1 (wait for *HELLO*) to
 * commStep 2 (send get or set, then wait for the "+++," settings reply or GOT_CONFIG_OK_END). The
 * int fields carry this state between callbacks, and commConnectToServer lets a later request
 * reuse a connection that has already sent its greeting.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class NewMGDOADVANCED extends Activity {
	/**
	 * Name of the private shared-preferences file that NetworkTask reads the MGDO_SETUP_IP address
	 * from.
	 */
	public static final String PREFS = "userPrefs";
	/**
	 * receivedFromServer holds the latest received chunk as text, with any part-reply held back
	 * from the previous read put in front of it; parseData and its helpers read it.
	 */
	String mgdoWiFiNameText, receivedFromServer, aesKeyText, mgdoLanIpText, mgdoWanIpText, mgdoWanPortText, GDNameText, rnhNumberText;
	private EditText EditTextIP;
	private EditText EditTextNM;
	private EditText EditTextGW;
	private EditText EditTextSSID;
	private EditText EditTextSECURITY;
	private EditText EditTextWEP;
	private EditText EditTextWPA;
	private EditText EditTextAES;
	private EditText EditTextDHCP;
	ProgressDialog progress;
	/**
	 * Set to 1 once the connected device has sent *HELLO*, and reset to 0 whenever NetworkTask
	 * finishes or is cancelled, so StartCommsWithMGDO skips connecting only while a greeted
	 * connection is still open.
	 */
	int commConnectToServer = 0;
	/**
	 * 1 for a get request, 2 for a set request; the button handlers set it before
	 * StartCommsWithMGDO, and MGDOCommsStep2 and checkForStep2Response read it to choose the
	 * command and the expected reply.
	 */
	int commLevel = 0;
	/**
	 * Which reply parseData is waiting for: 1 is the greeting after connecting, 2 is the answer to
	 * the get or set command.
	 */
	int commStep = 0;
	int commandSuccesFlag = 0;
	/**
	 * Listener thread for UDP port 55555; onRestart replaces it with a fresh thread because a
	 * Thread that has ended cannot be started again.
	 */
	RunServerInThread myUDP;
	/**
	 * Comma-split settings reply, stored only when it has at least 11 fields, so the indices 2 to
	 * 10 that doALERTSHOWINGSETTINGS reads always exist.
	 */
	String[] receivedFromMGDO;
	/**
	 * Current TCP task, created in StartCommsWithMGDO; the parsing code uses it to send commands,
	 * hold partial replies and close the socket.
	 */
	NetworkTask networktask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_setup_new_mgdo_advanced);
		setTitle("Setup New MGDO");
		EditTextIP = (EditText) findViewById(R.id.editTextIP);
		EditTextNM = (EditText) findViewById(R.id.editTextNM);
		EditTextGW = (EditText) findViewById(R.id.editTextGW);
		EditTextSSID = (EditText) findViewById(R.id.editTextSSID);
		EditTextSECURITY = (EditText) findViewById(R.id.editTextSECURITY);
		EditTextWEP = (EditText) findViewById(R.id.editTextWEP);
		EditTextWPA = (EditText) findViewById(R.id.editTextWPA);
		EditTextAES = (EditText) findViewById(R.id.editTextAES);
		EditTextDHCP = (EditText) findViewById(R.id.editTextDHCP);
		// The UDP listener runs for as long as the activity is visible: onStop ends it and
		// onRestart starts another.
		myUDP = new RunServerInThread();
		myUDP.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		myUDP.keepRunning = false;
		if (myUDP.socket != null) {
			myUDP.socket.close(); // a waiting receive ends now and frees the port
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		myUDP = new RunServerInThread();
		myUDP.start();
	}

	/**
	 * Runs on the UI thread for every chunk that NetworkTask reads. The step check runs first,
	 * then the same text is searched for the success marker, so a chunk holding GOT_CONFIG_OK_END
	 * shows the success dialog whatever the step.
	 */
	public void parseData() {
		// This is where you would do something with the received data
		Log.i("AsyncTask", "data received from server: " + receivedFromServer.length() + " chars");
		switch (commStep) {
			case 1:
				checkForHello();
				break;
			case 2:
				checkForStep2Response();
				break;
		}

		if (receivedFromServer.indexOf("GOT_CONFIG_OK_END") != -1) {
			// got success message from GD board after sending settings to it.
			doALERTGOTCONFIGOKAYHELP();
			progress.dismiss();
		}
	}

	/**
	 * In step 1 any chunk without *HELLO* ends the exchange: closing the socket makes the blocking
	 * read in doInBackground fail, so the task finishes and its onPostExecute runs as well.
	 */
	public void checkForHello() {
		// got hello from module searching for device.
		if (receivedFromServer.indexOf("*HELLO*") != -1) {
			// Marks the connection as greeted so that a later get or set goes straight to step 2
			// on the same socket.
			commConnectToServer = 1;
			Log.i("AsyncTask", "Found the Hello from the MGDO");
			MGDOCommsStep2();
		} else {
			networktask.closeSocketConnection();
			progress.dismiss();
		}
	}

	/**
	 * Only a get reply (commLevel 1) is parsed here; a chunk without "+++," is ignored, and the
	 * progress dialog stays up until another chunk arrives or the connection ends.
	 */
	public void checkForStep2Response() {
		// got settings or setting update response
		if (commLevel == 1 && receivedFromServer.indexOf("+++,") != -1) {
			// got config data back from module
			Log.i("AsyncTask", "Found Config data!!!");
			// A full reply such as "+++,a,ip,mask,gw,ssid,wep,wpa,aes,sec,dhcp" splits into 11
			// fields, indices 0 to 10. String.split drops trailing empty fields, so a reply whose
			// last field is empty counts fewer and is held like a partial one.
			String[] separated = receivedFromServer.split(",");
			// Example: a first read of "+++,a,b" gives 3 fields and is held; onProgressUpdate puts
			// it in front of the next read's text, and the joined line is split again.
			if (separated.length < 11) {
				networktask.heldReply = receivedFromServer; // the rest of the reply comes with the next read
				return;
			}
			receivedFromMGDO = separated;
			doALERTSHOWINGSETTINGS();
			progress.dismiss();
		}
		if (commLevel == 2) {
			// GOT_CONFIG_OK_END from the module is handled in parseData
		}
	}

	/**
	 * Shared entry point for both buttons; commLevel must already be set by the caller.
	 */
	public void StartCommsWithMGDO() {
		// Locks the screen to the current orientation (either way round), so turning the device
		// does not switch between portrait and landscape during the exchange.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.i("AsyncTask", "wifiInfo: " + wifiInfo.getSSID());
		// getSSID can return the name wrapped in quotes; contains still finds "MGDO" either way.
		if (wifiInfo.getSSID().contains("MGDO")) {
			commandSuccesFlag = 0;
			// A fresh connection is answered first with the greeting, so parsing starts at step 1;
			// the reused-connection branch moves to step 2 at once.
			commStep = 1;
			progress = ProgressDialog.show(this, "Connecting with Mobile GDO", "Please wait ...", true);
			// A new task is built for each connection because an AsyncTask instance can be
			// executed only once; execute() runs doInBackground off the UI thread.
			if (commConnectToServer == 0) {
				networktask = new NetworkTask();
				networktask.execute();
			} else {
				MGDOCommsStep2();
			}
		} else {
			//error
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
			alertDialog2.setTitle("ERROR!!!");
			alertDialog2
			.setMessage("It appears you are not connected to a Mobile GDO, please make sure your Mobile GDO is in setup mode and you have connected your devices Wi-Fi to the MGDO network.");
			alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog2.show();
		}
	}

	/**
	 * Sends the command chosen by commLevel. It is reached either from checkForHello or directly
	 * from StartCommsWithMGDO, and needs networktask to exist; the send thread writes only while
	 * the socket is connected.
	 */
	public void MGDOCommsStep2() {
		commStep = 2;
		if (commLevel == 1) {
			Log.i("MGDO", "get config started part 2");
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The get command, like the set command, ends with a carriage return.
			networktask.SendDataToNetwork("get" + '\r'); // Call this method to send the data to the server
		}
		if (commLevel == 2) {
			Log.i("MGDO", "set config started part 2");
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// keys and passphrases are not written to the log
			Log.i("MGDO", "set," + EditTextIP.getText() + "," + EditTextNM.getText() + "," + EditTextGW.getText() + ","
					+ EditTextSSID.getText().toString().replace(" ", "$") + ",***,***,***"
					+ "," + EditTextSECURITY.getText() + "," + EditTextDHCP.getText());
			// The set line is "set," followed by nine comma-separated values in the order IP,
			// netmask, gateway, SSID, WEP key, WPA passphrase, AES key, security type and DHCP,
			// ended by '\r'. This is the same order as fields 2 to 10 of the get reply. Spaces in
			// the SSID and the passphrase are sent as "$".
			networktask.SendDataToNetwork("set," + EditTextIP.getText() + "," + EditTextNM.getText() + ","
					+ EditTextGW.getText() + "," + EditTextSSID.getText().toString().replace(" ", "$") + ","
					+ EditTextWEP.getText() + "," + EditTextWPA.getText().toString().replace(" ", "$") + ","
					+ EditTextAES.getText() + "," + EditTextSECURITY.getText() + "," + EditTextDHCP.getText() + '\r'); // Call this method to send the data to the server
		}

	}

	/**
	 * Handler for the set button; the View argument is not used.
	 */
	public void setGDSettings(View v) {
		Log.i("MGDO", "send config started!!!!!!!!!");
		commLevel = 2;
		StartCommsWithMGDO();

	}

	/**
	 * Handler for the get button; the View argument is not used.
	 */
	public void getGDSettings(View v) {
		Log.i("MGDO", "get config started!!!!!!!!!");
		commLevel = 1;
		StartCommsWithMGDO();
	}

	/**
	 * Each help handler shows a dialog with a single Done button that only dismisses it; none of
	 * them reads or changes the form.
	 */
	public void doSTATICIPHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("MGDO Static IP");
		alertDialog2
		.setMessage("The static IP of the Mobile GDO controller on your local network e.g. 192.168.1.45 or 10.0.1.45");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doNETMASKHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Netmask");
		alertDialog2
		.setMessage("The network mask the Mobile GDO controller uses on the local network its connected to e.g. 255.255.255.0");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doGATEWAYHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Gateway/Router IPP");
		alertDialog2
		.setMessage("The gateway/router IP address the Mobile GDO controller uses on the local network its connected to e.g. 192.168.1.1");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doSSIDHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Wi-Fi SSID");
		alertDialog2
		.setMessage("Name of your Wi-Fi network e.g. MyHomeNetwork NOTE: If you have any spaces in your network name they will be replaced with a \"$\" automatically");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	/**
	 * The numbers listed in this text are what the user types into the security field, which the
	 * set command sends unchanged.
	 */
	public void doSECURITYHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Wi-Fi Security Type");
		alertDialog2
		.setMessage("LAN Wi-Fi Security type 1=WEP-128 (open only), 2=WPA1, 3=Mixed WPA1 & WPA2-PSK, 4=WPA2-PSK, or 8=WEP-64 (open only)");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doWEPKEYHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Wi-Fi WEP Key");
		alertDialog2
		.setMessage("If your Wi-Fi network uses WEP security, enter your WEP key here.  If not used can not be blank.");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doWPAPASSHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("LAN Wi-Fi WPA Passphrase");
		alertDialog2
		.setMessage("If your Wi-Fi newtwork uses WPA security, enter your WPA passphrase here.  Note:spaces will automatically be replaced \"$\"");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	public void doAESKEYHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("AES Key");
		alertDialog2
		.setMessage("Encryption Key for transmitted information between your Mobile GDO controller and your iOS device.  NOTE: Must be 16 alphanumeric characters");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	/**
	 * The DHCP field, 0 or 1 as this text states, is sent as typed, in the last position of the
	 * set command.
	 */
	public void doDHCPHELP(View v) {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("Opener DHCP Setting");
		alertDialog2
		.setMessage("!!CAUTION!! This turns on or off the DHCP setting for the Mobile GDO. 0=off 1=on. Default is 0. only use 1 if you know what you are doing.");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	/**
	 * Called from parseData when the success marker arrives; parseData dismisses the progress
	 * dialog right after it.
	 */
	public void doALERTGOTCONFIGOKAYHELP() {
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("SUCCESS!!!");
		alertDialog2.setMessage("Settings have been successfully transferred to the Mobile GDO");
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	/**
	 * Needs receivedFromMGDO to have at least 11 entries, which checkForStep2Response guarantees
	 * before calling. Fields 0 and 1 are logged but not shown.
	 */
	public void doALERTSHOWINGSETTINGS() {
		for (int JJ = 0; JJ < receivedFromMGDO.length; JJ++) {
			// fields 6 to 8 hold the WEP key, WPA passphrase and AES key
			Log.i("AsyncTask", "String " + JJ + ": " + (JJ >= 6 && JJ <= 8 ? "***" : receivedFromMGDO[JJ]));
		}

		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(NewMGDOADVANCED.this);
		alertDialog2.setTitle("SUCCESS!!!");
		alertDialog2.setMessage("Current settings programmed into the Mobile GDO:\n\n"
				+ "Mobile GDO IP:" + receivedFromMGDO[2] + "\n\n"
				+ "Mobile GDO Netmask:" + receivedFromMGDO[3] + "\n\n"
				+ "Mobile GDO Gateway:" + receivedFromMGDO[4] + "\n\n"
				+ "Mobile GDO SSID:" + receivedFromMGDO[5] + "\n\n"
				+ "Mobile GDO WEP Key:" + receivedFromMGDO[6] + "\n\n"
				+ "Mobile GDO WPA Passphrase:" + receivedFromMGDO[7] + "\n\n"
				+ "Mobile GDO AES Key:" + receivedFromMGDO[8] + "\n\n"
				+ "Mobile GDO Security Type:" + receivedFromMGDO[9] + "\n\n"
				+ "Mobile GDO DHCP:" + receivedFromMGDO[10]);
		alertDialog2.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Copies the fields back into the form using the same mapping the set command uses, so a
		// following set sends each value back in its own position.
		alertDialog2.setNeutralButton("Copy settings to App", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditTextIP.setText(receivedFromMGDO[2]);
				EditTextNM.setText(receivedFromMGDO[3]);
				EditTextGW.setText(receivedFromMGDO[4]);
				EditTextSSID.setText(receivedFromMGDO[5]);
				EditTextSECURITY.setText(receivedFromMGDO[9]);
				EditTextWEP.setText(receivedFromMGDO[6]);
				EditTextWPA.setText(receivedFromMGDO[7]);
				EditTextAES.setText(receivedFromMGDO[8]);
				EditTextDHCP.setText(receivedFromMGDO[10]);
				// The Wi-Fi info is read again only to log the current network name.
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				Log.i("AsyncTask", "wifiInfo: " + wifiInfo.getSSID());
				dialog.cancel();
			}
		});
		alertDialog2.show();
	}

	/**
	 * Receives UDP datagrams on port 55555 in a loop until keepRunning turns false, logging fixed
	 * byte ranges of each packet.
	 */
	private class RunServerInThread extends Thread {

		/**
		 * volatile so that the change made by onStop on the UI thread is seen by the loop.
		 */
		private volatile boolean keepRunning;
		/**
		 * volatile so that onStop can read and close the socket this thread is blocked on.
		 */
		private volatile DatagramSocket socket;

		public RunServerInThread() {
			keepRunning = true;
		}

		public void run() {
			byte[] receiveBuffer = new byte[1500];
			DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			while (keepRunning) {
				try {

					// A new socket is bound for each datagram and closed in finally, so the port
					// is free between packets and after the thread exits; if binding fails, the
					// exception is logged and the loop tries again.
					socket = new DatagramSocket(55555);
					socket.receive(packet);
					String ips = packet.getAddress().getHostAddress();
					Log.i("AsyncTask", "IP Address: " + ips);
					// gather macaddress
					for (int i = 0; i < 6; i++) {
						// %02X applied to a byte prints its unsigned value, so a byte of 0xFF
						// prints as "FF", not as a negative number.
						Log.i("AsyncTask", "MAC Address: " + String.format("%02X", receiveBuffer[i]));
					}
					Log.i("AsyncTask", "CHANNEL: " + String.format("%02X", receiveBuffer[6]));
					Log.i("AsyncTask", "RSSI: " + String.format("%02X", receiveBuffer[7]));
					// get port
					String porttemp = String.format("%02X", receiveBuffer[8]) + String.format("%02X", receiveBuffer[9]);
					Log.i("AsyncTask", "PORT: " + porttemp);
					long port = Long.parseLong(porttemp, 16);
					Log.i("AsyncTask", "PORT: " + port);

					// Bytes 32 to 59 and 60 to 66 are decoded with the platform default charset;
					// no terminator is looked for, so any padding bytes become part of the text.
					String tempa = new String(receiveBuffer, 32, 28);
					Log.i("AsyncTask", tempa);
					String tempb = new String(receiveBuffer, 60, 7);
					Log.i("AsyncTask", tempb);
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}
	}

	/**
	 * Binds a UDP socket to the loopback address on port 55555, waits for one datagram, logs it
	 * and ends; any failure, binding included, is logged as a single message.
	 */
	public class UDPListener implements Runnable {
		public static final String SERVERIP = "127.0.0.1";
		public static final int SERVERPORT = 55555;

		public void run() {
			try {
				InetAddress serverAddr = InetAddress.getByName(SERVERIP);
				Log.d("UDP", "***Creating server");
				DatagramSocket socket = new DatagramSocket(SERVERPORT, serverAddr);
				// create a small buffer byte array. This
				// is where the UDP data will be copied to
				byte[] buf = new byte[200];
				//create a packet object to receive UDP
				//data ( no data is copied over at this
				//point yet.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				//Here we wait to receive data
				Log.d("UDP", "***Waiting on packet!");
				socket.receive(packet);
				Log.d("UDP", "***Packet received");
				// We have data!    //print out the buffer
				Log.d("UDP", "***" + new String(packet.getData()));
			} catch (Exception e) {
				Log.e("UDP", "***UDP Server creation Failed!");
			}
		}
	}

	/**
	 * TCP client that connects to the stored setup address, hands every read to the UI thread, and
	 * lets the UI thread write to the socket and close it.
	 */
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
			// Stays false when the server closes the stream normally; it is set to true only when
			// an exception ends the task.
			boolean result = false;
			try {
				Log.i("MGDO", "!!!!!!! connecting 1.2.3.4 !!!!!!!!");
				SocketAddress sockaddr = new InetSocketAddress(getSharedPreferences(PREFS, MODE_PRIVATE).getString("MGDO_SETUP_IP", "1.2.3.4"), 2000);
				//Create a server connection
				nsocket = new Socket();
				nsocket.connect(sockaddr, 5000); //5 second connection timeout
				if (nsocket.isConnected()) {
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();
					byte[] buffer = new byte[4096];
					int read = nis.read(buffer, 0, 4096); //This is blocking
					// A read of -1 means the server closed the stream; a socket closed locally
					// makes read throw instead, which ends in the catch.
					while (read != -1) {
						// Each chunk is copied into its own array of exactly read bytes, because
						// the next read overwrites the buffer while the UI thread may still be
						// handling the chunk just published.
						byte[] tempdata = new byte[read];
						System.arraycopy(buffer, 0, tempdata, 0, read);
						publishProgress(tempdata);
						read = nis.read(buffer, 0, 4096); //This is blocking
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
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
				// Runs on the background thread after closing, so the next request always opens a
				// new connection.
				commConnectToServer = 0;
			}
			return result;
		}

		/**
		 * Each call writes on a new thread because Android does not allow network I/O on the main
		 * thread; the text is encoded with the platform default charset.
		 */
		public void SendDataToNetwork(final String cmd) { //You run this from the main thread; the write runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (nsocket.isConnected()) {
							nos.write(cmd.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
						closeSocketConnection(); // the task ends and closes the progress
					}
				}
			}).start();
		}

		/**
		 * Closing from the UI thread makes the blocking read in doInBackground throw, which ends
		 * the task and leads to onPostExecute.
		 */
		public void closeSocketConnection() {
			try {
				nsocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(byte[]... values) {
			if (values.length > 0) {
				// The held start is put in front and then cleared before parseData runs, since
				// parseData may store a new held start for the following read.
				receivedFromServer = heldReply + new String(values[0]);
				heldReply = "";
				parseData();
			}
		}

		/**
		 * Runs in place of onPostExecute when the task is cancelled, and clears the greeted flag.
		 */
		@Override
		protected void onCancelled() {
			commConnectToServer = 0;
			Log.i("MGDO", "OPPS");
		}

		/**
		 * Runs on the UI thread after doInBackground returns; both outcomes dismiss the progress
		 * dialog and clear the greeted flag.
		 */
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
}
