/*
 * Handles each request on IntentService's worker thread. It opens the shared serial port through
 * Application, starts a thread that drains incoming bytes, writes one control byte and then the
 * requested text, and closes the port again. OXHOOReceiver turns a broadcast into a start of this
 * service by giving the same intent an explicit component. If the port fails to open, a toast
 * reports it and the request ends before anything is written.
 */
package fr.fendato.android.displayoxhoo.app;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;

public class Service_OXHOO extends IntentService {

	public static final String DATA_KEY = "DATA_OXHOO";

	private InputStream _myInputStream;
	private OutputStream _myOutputStream;

	public Service_OXHOO() {
		super("OXHOO_Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// READ SERVICE
		Application lApplication = (Application) getApplication();

		ReadThread lReadThread;
		try {
			SerialPort lSerialPort = lApplication.getSerialPort1();
			// READ SERIAL UART PORT
			_myOutputStream = lSerialPort.getOutputStream();
			_myInputStream = lSerialPort.getInputStream();

			/* Create a receiving thread */
			lReadThread = new ReadThread();
			lReadThread.start();
		} catch (SecurityException e) {
			Toast
					.makeText(getApplicationContext(), R.string.error_security, Toast.LENGTH_LONG)
					.show();
			return;
		} catch (IOException e) {
			Toast
					.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG)
					.show();
			return;
		} catch (InvalidParameterException e) {
			Toast.makeText(
					getApplicationContext(),
					R.string.error_configuration,
					Toast.LENGTH_LONG).show();
			return;
		}

		// WRITE data to DISPLAY

		String lData = intent.getExtras().getString(DATA_KEY);

		Log.i("Service_OXHOO", DATA_KEY + ":" + lData);

		// Hex 0C parses to 12, and toByteArray gives the single byte {12} because its top bit is
		// clear, so exactly one byte comes before the text.
		byte[] lClearDisplay = new BigInteger("0C", 16).toByteArray();

		try {
			_myOutputStream.write(lClearDisplay);
			// getBytes encodes with the platform default charset.
			_myOutputStream.write(lData.getBytes());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.error_unknown,
					Toast.LENGTH_LONG).show();
		}

		// Stop the receiving thread and close the port; the next intent opens it again.
		lReadThread.interrupt();
		lApplication.closeSerialPort();
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Reads 64-byte chunks and discards them; the loop ends on interrupt, on an
			// IOException, or when the input stream is null.
			while (!isInterrupted()) {
				try {
					byte[] buffer = new byte[64];
					if (_myInputStream == null)
						return;
					_myInputStream.read(buffer);

				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	public static class OXHOOReceiver extends BroadcastReceiver {

		// declare a receiver get a broadcast and start service
		public void onReceive(Context context, Intent intent) {
			ComponentName comp = new ComponentName(context.getPackageName(),
					Service_OXHOO.class.getName());

			// Reuses the received intent with its extras, so DATA_KEY reaches onHandleIntent
			// unchanged.
			context.startService(intent.setComponent(comp));
		}
	}
}
