package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library's SerialPort, which no registry serves. It opens the device
 * node given for reading and writing, for real. The baud rate and flags are not applied: the
 * display stand-in is a pseudo-terminal, which has no line speed.
 */
public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// Throws here at once, unlike the public library, which first runs su to chmod the node
		// and checks again.
		if (device.exists() && (!device.canRead() || !device.canWrite())) {
			throw new SecurityException("No read/write access to " + device);
		}
		// The input stream is opened first: unlike an output stream, it creates no missing node.
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device, true);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
