package com.zallatia.usbhid.securehead.sdk;

import android.content.Context;

/**
 * Public entry point for one SecureHead reader. It owns the UsbController and forwards its events
 * to the caller's SecureHeadUsbHidMsg.
 */
public class SecureHeadUsbHid {

	private static final String SDK_VER_STRING = "SecureHead USB-HID SDK Ver 0.5";
	/**
	 * Volatile because the USB callbacks write this flag and isReaderConnected reads it, possibly
	 * from different threads.
	 */
	private volatile boolean _state_isConnected;
	private UsbController _usb = null;
	private final SecureHeadUsbHidMsg _msg;
	private Context _context;

	// VID, PID of SecureHead
	private static final int VID = 0x0ACD, PID = 0x2010;

	private static final String LOG_PREFIX = "IDT_SecureHead_Log_Txt_";
	private static final String TAG = "SecureHead USB-HID SDK";

	
	/**
	 * SDK constructor
	 * @param callback
	 *            : receiver of the SDK messages
	 * @param context
	 *            : context used for USB access and log files
	 */
	public SecureHeadUsbHid(SecureHeadUsbHidMsg callback, Context context) {
		_msg = callback;
		_context = context;
		// The inner listener reads _usb and _msg, so both must be set before any device event
		// arrives.
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(),
				VID, PID);
		_state_isConnected = false;
	}

	public static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}

	/**
	 * Verbose logging follows the file log, so turning saving off also turns verbose output off.
	 */
	public void setSaveLogEnable(boolean enableLog) {
		if (enableLog) {
			SDKLog.open(Common.getDir_externalOrSandbox(_context), LOG_PREFIX);
		} else {
			SDKLog.close();
		}
		SDKLog.setEnableVerbose(enableLog);
	}

	public int deleteLogs() {
		return SDKLog.deleteLogs(Common.getDir_externalOrSandbox(_context),
				LOG_PREFIX);
	}

	/**
	 * Register connection state listener and try connection immediately
	 */
	public void registerListen() {
		// The receiver is registered first so later attach and detach events are delivered. init
		// then connects to a reader that is already plugged in.
		_usb.registerReceiver();
		if (_usb.init()) {
			_state_isConnected = true;
			_msg.onReceiveMsgConnected();
		}
	}

	/**
	 * Unregister connection state listener
	 */
	public void unregisterListen() {
		_usb.unregisterReceiver();
	}

	/**
	 * query if reader is connected or not
	 */
	public boolean isReaderConnected() {
		return _state_isConnected;
	}

	/**
	 * Start to swipe card
	 * 
	 * @return
	 *            <ul>
	 *            <li>true: reader is connected
	 *            <li>false: reader is not connected
	 *            </ul>
	 */
	public boolean startSwipeCard() {
		// This only checks the cached flag. True means connected, not that swiping was enabled;
		// the swipe message is sent only if enableSwipe succeeds.
		if (!_state_isConnected) {
			return false;
		}
		if (_usb.enableSwipe())
			_msg.onReceiveMsgToSwipeCard();
		return true;
	}

	/**
	 * stop to swipe card
	 */
	public void stopSwipeCard() {
		_usb.disableSwipe();
	}

	/**
	 * Set the time out of swiping card
	 * 
	 * @param timeoutValue
	 *            : Expire time for waiting swipe card
	 * @return true
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		_usb.setTimeoutOfSwipeCard(timeoutValue);
		return true;
	}

	/**
	 * To send Enable TDES command [0x02, 0x53, 0x4C, 0x1, 0x31, 0x03, 0x2E]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandEnableTDES() {
		SDKLog.i(TAG, "To send EnableTDES command...");
		// The frame layout matches sendCommandSetPrePAN, where the last byte is the XOR of all
		// earlier bytes. Changing any byte means recomputing it.
		byte[] cmd = { 0x02, 0x53, 0x4C, 0x01, 0x31, 0x03, 0x2E };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdEnableTDES);
	}

	/**
	 * To send Enable AES command [0x02, 0x53, 0x4C, 0x01, 0x32, 0x03, 0x2D]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandEnableAES() {
		SDKLog.i(TAG, "To send EnableAES command...");
		byte[] cmd = { 0x02, 0x53, 0x4C, 0x01, 0x32, 0x03, 0x2D };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdEnableAES);
	}

	/**
	 * To send GetVersion command [0x02, 0x52, 0x22, 0x03, 0x71]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandGetVersion() {
		SDKLog.i(TAG, "To send GetVersion command...");
		byte[] cmd = { 0x02, 0x52, 0x22, 0x03, 0x71 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdGetVersion);
	}

	/**
	 * To send GetSettings command [0x02, 0x52, 0x1F, 0x03, 0x4C]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandGetSettings() {
		SDKLog.i(TAG, "To send GetSettings command...");
		byte[] cmd = { 0x02, 0x52, 0x1f, 0x03, 0x4c };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdGetSettings);
	}

	/**
	 * To send SetDefaultSettings command [0x02, 0x53, 0x18, 0x03, 0x4A]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandDefaultGeneralSettings() {
		SDKLog.i(TAG, "To send SetDefaultSettings command...");
		byte[] cmd = { 0x02, 0x53, 0x18, 0x03, 0x4a };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdDefaultGeneralSetting);
	}

	/**
	 * To send GetSerialNumber command [0x02, 0x52, 0x4E, 0x03, 0x1D]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandGetSerialNumber() {
		SDKLog.i(TAG, "To send GetSerialNumber command...");
		byte[] cmd = { 0x02, 0x52, 0x4E, 0x03, 0x1D };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdGetSerialNumber);
	}

	/**
	 * To send GetNextKSN command [0x02, 0x52, 0x51, 0x03, 0x02]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandGetNextKSN() {
		SDKLog.i(TAG, "To send GetNextKSN command...");
		byte[] cmd = { 0x02, 0x52, 0x51, 0x03, 0x02 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdGetNextKSN);
	}

	/**
	 * To send EnableErrorNotification command [0x02, 0x53, 0x19, 0x1, 0x34,
	 * 0x03, 0x7E]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandEnableErrNotification() {
		SDKLog.i(TAG, "To send EnableErrorNotification command...");
		byte[] cmd = { 0x02, 0x53, 0x19, 0x1, 0x34, 0x03, 0x7E };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdEnableErrorNotification);
	}

	/**
	 * To send DisableErrorNotification command [0x02, 0x53, 0x19, 0x1, 0x30,
	 * 0x03, 0x7A]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandDisableErrNotification() {
		SDKLog.i(TAG, "To send DisableErrorNotification command...");
		byte[] cmd = { 0x02, 0x53, 0x19, 0x1, 0x30, 0x03, 0x7A };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdDisableErrorNotification);
	}
	
	/**
	 * To send EnableExpirationDate command [0x02, 0x53, 0x50, 0x01, 0x31, 0x03,
	 * 0x32]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandEnableExpDate() {
		SDKLog.i(TAG, "To send EnableExpirationDate command...");
		byte[] cmd = { 0x02, 0x53, 0x50, 0x01, 0x31, 0x03, 0x32 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdEnableExpDate);
	}

	/**
	 * To send DisableExpirationDate command [0x02, 0x53, 0x50, 0x01, 0x30,
	 * 0x03, 0x33]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandDisableExpDate() {
		SDKLog.i(TAG, "To send DisableExpirationDate command...");
		byte[] cmd = { 0x02, 0x53, 0x50, 0x01, 0x30, 0x03, 0x33 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdDisableExpDate);
	}
	
	/**
	 * To send enableForceEncryption command [0x02, 0x53, 0x84, 0x1, 0x33, 0x03,
	 * 0xE4]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandEnableForceEncryption() {
		SDKLog.i(TAG, "To send EnableForceEncryption command...");
		// The (byte) casts are needed because 0x84 and 0xE4 are above Java's signed byte maximum
		// of 127.
		byte[] cmd = { 0x02, 0x53, (byte) 0x84, 0x01, 0x33, 0x03, (byte) 0xE4 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdEnableForceEncryption);
	}

	/**
	 * To send disableForceEncryption command [0x02, 0x53, 0x84, 0x1, 0x30,
	 * 0x03, 0xE7]
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandDisableForceEncryption() {
		SDKLog.i(TAG, "To send DisableForceEncryption command...");
		byte[] cmd = { 0x02, 0x53, (byte) 0x84, 0x01, 0x30, 0x03, (byte) 0xE7 };
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdDisableForceEncryption);
	}
		
	/**
	 * To send SetPrePAN command
	 * 
	 * @return true: success false: failure
	 */
	public boolean sendCommandSetPrePAN(int prePAN) {
		SDKLog.i(TAG, "To send SetPrePAN command...");
		// The int is truncated to a byte before clamping. So 300 becomes 44 and then 6, 128
		// becomes -128 and then 0, and 256 becomes 0.
		byte len1 = (byte)prePAN;
		if (len1<0) len1=0;
		if (len1>6) len1=6;
		byte[] cmd = { 2, 0x53, 0x49, 1, 0, 3, 0x1a};
		cmd[4] = len1;
		// 0x1a is the XOR of the fixed bytes 02, 53, 49, 01, 03, so XOR-ing in the length keeps
		// the last byte correct. For example, prePAN 4 gives 0x1E.
		cmd[6] = (byte)(len1^ 0x1a);
		return _usb.sendCommand(cmd, SecureHeadUsbHidMsg.cmdSetPrePAN);
	}
	
	/**
	 * Receives raw connection events from UsbController and turns them into state changes and SDK
	 * messages.
	 */
	private class UsbControllerMsgImpl implements UsbControllerMsg {

		/**
		 * device found
		 */
		@Override
		public void onDeviceAttached() {
			if (_usb.init()) {
				_state_isConnected = true;
				_msg.onReceiveMsgConnected();
			}
		}

		/**
		 * device detached
		 */
		@Override
		public void onDeviceDetached() {
			// The flag is cleared before notifying, so a listener calling isReaderConnected sees
			// false.
			_state_isConnected = false;
			_msg.onReceiveMsgDisconnected();
			
			if (_usb != null) {
				// After a detach, polling restarts so a reattached reader is picked up.
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceNotFound() {
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}

	}
}
