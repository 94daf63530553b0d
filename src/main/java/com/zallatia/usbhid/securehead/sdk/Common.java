/*
 * Static helpers with no shared state; the folder choice reads the storage state anew on each
 * call, and the two hex methods undo each other, so bytes printed by one parse back unchanged with
 * the other.
 */
package com.zallatia.usbhid.securehead.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Helpers the SDK shares: the folders for its log files, the LRC of a frame and the hex form of
 * reports, two characters a byte with no separator.
 */
public class Common {

	/**
	 * The external storage root while it is mounted, else the app's own files folder.
	 */
	public static File getDir_externalOrSandbox(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new File(getSDRootFilePath());
		}
		return context.getFilesDir();
	}

	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * XOR of all the bytes, as the last byte of a frame carries it.
	 */
	public static byte getLRC(byte[] data) {
		// An empty array gives 0; for 02 52 22 03 the running XOR is 50, 72, 71, so 0x71 ends that
		// frame and all five bytes XOR to 0.
		byte lrc = 0;
		for (byte b : data) {
			lrc ^= b;
		}
		return lrc;
	}

	public static byte[] getBytesFromHexString(String hex) {
		// An odd length drops the last character, and a pair that is not hex throws
		// NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	public static String getHexStringFromBytes(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}
