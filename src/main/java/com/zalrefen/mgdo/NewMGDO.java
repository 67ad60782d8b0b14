/*
 * Sends a fixed series of setup commands to a Mobile GDO over TCP. StartCommsWithMGDO locks the
 * screen orientation, shows a progress dialog and starts NetworkTask. The task connects to port
 * 2000 of the host stored under MGDO_SETUP_IP and logs whatever the device sends until the
 * connection ends. Meanwhile a plain thread writes one command a second through the task's socket,
 * and the dialog is dismissed when the task finishes, normally or with an error.
 */
package com.zalrefen.mgdo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NewMGDO extends Activity {
	
	public static final String PREFS = "userPrefs";
	
	ProgressDialog progress;
	int commConnectToServer=0;
	int commStep = 0;
	int commandSuccesFlag = 0;
	
	String mgdoWiFiNameText;
	String aesKeyText;
	String mgdoWanIpText;
	String mgdoWanPortText;
	String mgdoLanIpText;
	String rnhNumberText;
	String GDNameText;
	
	String receivedFromServer;
	NetworkTask networktask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_new_mgdo_advanced);
		setTitle("Setup New MGDO");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Only logs the latest chunk held in receivedFromServer; it is called from onProgressUpdate on
	 * the main thread.
	 */
	public void parseData(){
		Log.i("AsyncTask", "data received from server: " + receivedFromServer);
	}
	public void StartCommsWithMGDO() {
		// Lock the current orientation while talking to the device
		if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Rotation would recreate the activity while the task and progress dialog still belong
			// to this instance; locking to the current orientation avoids that.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
		 
		commandSuccesFlag =0;
		commStep = 1;
		// Indeterminate dialog; it is dismissed only in onPostExecute.
		progress = ProgressDialog.show(this, "Connecting with Mobile GDO", "Please wait ...", true);
		networktask = new NetworkTask();
		// execute runs doInBackground on a background thread and returns at once, so the command
		// thread below starts while the socket may still be connecting.
		networktask.execute();
		new Thread(new Runnable() {
			public void run() { // the commands go out one a second, off the main thread
				try {
					// The first one-second wait gives doInBackground time to connect and set nos;
					// if the socket is not open yet, that write is skipped or its exception is
					// caught and logged in SendDataToNetwork.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each command is text ended by a carriage return; replies arrive on the read loop
				// in doInBackground, not here.
				networktask.SendDataToNetwork("get\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setssid,rattlesnake\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setwep,112233445566778899aabbccdd\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setwpa,112233445566778899aabbccdd\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setaes,dddddddddddddddd\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setsecurity,2\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				networktask.SendDataToNetwork("setdhcp,1\r");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A second get closes the series, after all the settings commands.
				networktask.SendDataToNetwork("get\r");
			}
		}).start();
	}
	public void SendACommand( View v) {
		Log.i("MGDO", "CHOOSE DOOR FIRED!!!!!!!!!");
		StartCommsWithMGDO();
	}
	/**
	 * AsyncTask whose progress values are raw chunks read from the socket and whose result is true
	 * when the connection ended with an exception.
	 */
	public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {
	    /**
	     * Fields are volatile because the command thread reads nsocket and nos while
	     * doInBackground assigns them; nis is used only on the background thread.
	     */
	    volatile Socket nsocket; 			//Network Socket
	    InputStream nis; 			//Network Input Stream
	    volatile OutputStream nos; 			//Network Output Stream

	    @Override
	    protected void onPreExecute() {
	    	}

	    @Override
	    protected Boolean doInBackground(Void... params) { //This runs on a different thread
	        boolean result = false;
	        try {
	        	Log.i("MGDO", "!!!!!!! connecting 203.0.113.4 !!!!!!!!");

	            // The host comes from preferences under MGDO_SETUP_IP, with a built-in fallback,
	            // and connect waits at most 5000 ms.
	            SocketAddress sockaddr = new InetSocketAddress(getSharedPreferences(PREFS, MODE_PRIVATE).getString("MGDO_SETUP_IP", "203.0.113.4"), 2000);
                nsocket = new Socket();
	              nsocket.connect(sockaddr, 5000); //5 second connection timeout
	              if (nsocket.isConnected()) {
	                nis = nsocket.getInputStream();
	                nos = nsocket.getOutputStream();

	                byte[] buffer = new byte[4096];
	                // read returns -1 only when the device closes the connection, which ends this
	                // loop and the task; a local close makes it throw instead.
	                int read = nis.read(buffer, 0, 4096); //This is blocking

	                while (read != -1) {
	                    // Each chunk is copied because buffer is reused by the next read, which
	                    // may overwrite it before onProgressUpdate runs on the main thread.
	                    byte[] tempdata = new byte[read];
	                    System.arraycopy(buffer, 0, tempdata, 0, read);
	                    publishProgress(tempdata);
	                    read = nis.read(buffer, 0, 4096); //This is blocking
	                }
	              
	              }
	            } catch (IOException e) {
	                e.printStackTrace();
	                // true marks an error for onPostExecute.
	                result = true;
	            } catch (Exception e) {
	              e.printStackTrace();
	              result = true;
	            } finally {
	                try {
	                	// Runs on every exit; any exception from shutting down or closing a socket
	                	// that never connected is caught here.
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
	            	commConnectToServer = 0;
	            }
	            return result;
	        }


	        /**
	         * Writes the command's bytes, in the platform default charset, only while the socket
	         * reports connected.
	         */
	        public void SendDataToNetwork(String cmd) { //You run this from the command thread in StartCommsWithMGDO.
	            try {
	                if (nsocket.isConnected()) {
	                    nos.write(cmd.getBytes());
	                 }
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                closeSocketConnection(); // the task ends with its error
	            }
	        }

	        /**
	         * Closing the socket makes the blocking read in doInBackground throw, so the task
	         * finishes with result true.
	         */
	        public void closeSocketConnection(){
	            try {
	                nsocket.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        @Override
	        protected void onProgressUpdate(byte[]... values) {
	            if (values.length > 0) {
	                receivedFromServer = new String(values[0]);
	                parseData();
	            }
	        }

	       @Override
	       protected void onCancelled() {
	    	   commConnectToServer = 0;
	            Log.i("MGDO", "OPPS");
	        }

	       @Override
	       protected void onPostExecute(Boolean result) {
	         if(result){
		          Log.i("MGDO", "AsyncTask-onPostExecute: Completed with an Error.");
		          progress.dismiss();
	         }
	          else 
	          {
	          Log.i("MGDO", "AsyncTask-onPostExecute: Completed.");
	       	  progress.dismiss();
	         }
	          commConnectToServer = 0;
	       }

	    }

}
