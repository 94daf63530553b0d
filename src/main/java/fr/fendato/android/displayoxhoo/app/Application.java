/*
 * Keeps one serial port per process, opened lazily on first request and reused until it is closed.
 */
package fr.fendato.android.displayoxhoo.app;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class Application extends android.app.Application {

	// UART INFO
	private SerialPort _mySerialPort = null;

	public SerialPort getSerialPort1() throws SecurityException, IOException, InvalidParameterException {

		if (_mySerialPort == null) {
			_mySerialPort = new SerialPort(new File("/dev/ttymxc3"), 9600, 0);
		}
		return _mySerialPort;
	}

	public void closeSerialPort() {
		if (_mySerialPort != null) {
			_mySerialPort.close();
			// Resetting to null makes the next getSerialPort1 call open a new port instead of
			// returning the closed one.
			_mySerialPort = null;
		}
	}

}
