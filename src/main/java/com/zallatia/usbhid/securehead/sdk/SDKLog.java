/*
 * One writer and one flag, held statically, serve every caller in the process; open, close,
 * deleteLogs and i share the class lock, so a line is never written while the writer is being
 * replaced.
 */
package com.zallatia.usbhid.securehead.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. While a file is open, each line is written to it; while verbose is on, each line
 * also goes to logcat.
 */
public class SDKLog {

	private static PrintWriter _file = null;
	private static boolean _verbose = false;

	/**
	 * Starts a log file named with the prefix and the time in the folder given.
	 */
	public static synchronized void open(File dir, String prefix) {
		// Ending the current file first means a second open releases the earlier writer instead of
		// dropping it unclosed.
		close();
		String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
		try {
			// Append mode keeps earlier lines if a name repeats within one second, and autoflush
			// sends each println through at once; on failure _file stays null, so lines then go
			// only to logcat, and only while verbose is on.
			_file = new PrintWriter(new FileWriter(new File(dir, name), true), true);
		} catch (IOException e) {
			Log.e("SDKLog", "Log file not opened: " + e);
		}
	}

	public static synchronized void close() {
		if (_file != null) {
			_file.close();
			_file = null;
		}
	}

	public static void setEnableVerbose(boolean enable) {
		_verbose = enable;
	}

	/**
	 * Deletes the files in the folder whose names start with the prefix.
	 * 
	 * @return how many were deleted
	 */
	public static synchronized int deleteLogs(File dir, String prefix) {
		int count = 0;
		// listFiles gives null when dir is missing or not a folder, which counts as zero; a file
		// that fails to delete is not counted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(prefix) && f.delete()) {
					count++;
				}
			}
		}
		return count;
	}

	public static synchronized void i(String tag, String msg) {
		if (_verbose) {
			Log.i(tag, msg);
		}
		if (_file != null) {
			_file.println(tag + ": " + msg);
		}
	}
}
