/*
 * Finds a USB HID card reader by vendor and product ID, opens it, and exchanges data with it on
 * worker threads, reporting results through the two callback interfaces. init, or the retry loop
 * started by startCheckingConnection, locates the device through findSecureHead. findSecureHead
 * claims interface 0 and picks an interrupt IN endpoint. registerReceiver creates the
 * PendingIntent that permission requests use. Commands go out as HID SET_REPORT control transfers,
 * and CommandDataReceiver polls the replies in 8-byte GET_REPORT chunks. SwipeDataReceiver reads
 * card data from the IN endpoint. Both paths share waitingForResult, so enableSwipe and
 * sendCommand refuse while a swipe or command is pending.
 */
package com.zallatia.usbhid.securehead.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbController {
	
	private UsbManager mManager = null;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint epIn = null;
	private Context ctx = null;
	private SecureHeadUsbHidMsg _msg = null;
	private UsbControllerMsg _usbMsg = null;	
	private IPermissionListener mlistener = null;
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.securehead.USB_PERMISSION";
	private PendingIntent pi;
	private IntentFilter mUsbFilter = null;
	private SwipeDataReceiver swipeThread;
	private CheckDeviceThread checkThread;
	private CommandDataReceiver commandThread;
	/**
	 * Set true just before a swipe or command thread starts and cleared when that thread's run
	 * ends or by disableSwipe.
	 */
	private boolean waitingForResult = false;
	private byte[] swipeBuffer;
	private byte[] cmdBuffer;
	private int swipeCount = 0;
	private int	cmdID = -1;
	private int swipeTimeoutSec;
	private int dataCount = 0;
	/**
	 * Hex text of every distinct 8-byte reply chunk read so far, 16 characters per chunk.
	 */
	private String cmdBufferRet = "";
	/**
	 * The last chunk read; the reader repeating a chunk marks the end of a reply.
	 */
	private byte[] previousCmdBuffer = null;
	final private int VID;
	final private int PID;
	private static final String TAG = "SecureHead USB-HID SDK: USB Controller";
	private static final int PAUSE_SWIPE_READ = 1000;    //1sec
	private static final int PAUSE_COMMAND_READ = 30;
	private static final int PAUSE_BEFORE_READ_BUFFER = 500;
	private static final int PAUSE_BEFORE_READ_BUFFER_LONGER = 1000;
	
	public UsbController(Context context, SecureHeadUsbHidMsg msg, UsbControllerMsg usbMsg, int vid, int pid) {
		ctx = context;
		VID = vid;
		PID = pid;
		_msg = msg;
		_usbMsg = usbMsg;
		// cmdBuffer holds exactly one 8-byte GET_REPORT reply. swipeTimeoutSec counts loop passes,
		// not clock seconds; an empty pass costs up to 300 ms of read timeout plus a 1 s pause.
		swipeBuffer = new byte[1024];
		cmdBuffer = new byte[8];
		swipeTimeoutSec = 20;
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}
	
	/**
	 * Unlike initWithThread, a failed search here is reported through onDeviceNotFound;
	 * initWithThread stays silent because it is retried every 2 s.
	 */
	public boolean init()
	{
		boolean res = true;
		// Requests permission with pi, which is only set once registerReceiver has run.
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing SecureHead");
				mManager.requestPermission(d, pi);
			}
		};
		if (this.findSecureHead(mlistener)) {
			SDKLog.i(TAG, "SecureHead is found.");
		} else {
			SDKLog.i(TAG, "SecureHead is not found.");
			_usbMsg.onDeviceNotFound();
			res = false;
		}
		
		return res;
	}
	
	public boolean initWithThread()
	{
		boolean res = true;
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing SecureHead");
				mManager.requestPermission(d, pi);
			}
		};
		if (this.findSecureHead(mlistener)) {
			SDKLog.i(TAG, "SecureHead is found.");
		} else {
			res = false;
		}
		return res;
	}
	
	public void startCheckingConnection() {
		
		SDKLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	
	public void registerReceiver() {
		SDKLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		if (mUsbFilter == null) {
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		// ACTION_USB_PERMISSION is the action the system broadcasts with the user's answer, and
		// mPermissionReceiver listens for it.
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}
	
	public void unregisterReceiver() {
		SDKLog.i(TAG, "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		// Unregistering also releases and closes the device connection.
		this.close();
		mUsbFilter = null;
	}

	public boolean enableSwipe() {
		boolean res = true;
		// Refused while a command or earlier swipe is still pending.
		if (connection == null || waitingForResult) {
			res = false;
		} else {
			SDKLog.i(TAG, "SDK starts polling card data from reader.");
			swipeThread = new SwipeDataReceiver();
			waitingForResult = true;
			// swipeCount is shared with the thread and counts its passes toward swipeTimeoutSec.
			swipeCount = 0;
			swipeThread.start();
		}
		return res;
	}

	public void disableSwipe() {
		SDKLog.i(TAG, "SDK stops polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
			// Wait for its last pass, so that it shares no buffer, counter or busy flag with the next
			// swipe. The swipe callbacks run on that thread and cannot wait for it.
			if (swipeThread != Thread.currentThread()) {
				try {
					swipeThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		waitingForResult = false;
	}
	
	public void setTimeoutOfSwipeCard(int sec) {
		SDKLog.i(TAG, "Timeout for card swipe changed to " + sec + " seconds.");
		swipeTimeoutSec = sec;
	}
	
	/**
	 * Takes the first device whose VID and PID match. When permission is missing it asks the
	 * listener but still tries to open the device. The result is true only when a connection was
	 * opened and an interrupt IN endpoint found.
	 */
	public boolean findSecureHead(IPermissionListener listener) {
		if (mManager == null)
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		
		usbDevice = null;
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if  ((device.getVendorId() == VID) && (device.getProductId() == PID)) {
				if(!mManager.hasPermission(device)) {
					listener.onPermissionDenied(device);
				}
				usbDevice = device;
				break;
			}
		}
		if (usbDevice == null)
			return false;
		// Only interface 0 is used and claimed, with force set to detach any kernel driver.
		usbInterface = usbDevice.getInterface(0);
		connection = mManager.openDevice(usbDevice);
		if(connection != null) {
			connection.claimInterface(usbInterface, true);
		} else {
			return false;
		}
		
		// If several interrupt IN endpoints exist, the last one wins.
		for (int i=0; i<usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT
					&& usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				epIn = usbInterface.getEndpoint(i);
			}
		}
		if (epIn == null)
			return false;
		else
			return true;
	}
	
	public boolean sendCommand(byte[] buffer, int cmdType) {
		boolean res = true;
		// A command is refused while a swipe or command is pending, or while the previous command
		// thread is alive.
		if (connection == null || waitingForResult) {
			res = false;
			SDKLog.i(TAG, "Failed to send a command: ");
		} else if (commandThread != null && commandThread.isAlive()) {
			res = false;
			SDKLog.i(TAG, "Failed to send a command: ");
		} else {
			cmdID = cmdType;	// keep command type for the response
			// HID SET_REPORT (class request to the interface, bRequest 0x09), wValue 0x300 =
			// feature report with ID 0. A timeout of 0 blocks without limit.
			connection.controlTransfer(0x21, 0x09, 0x300, 0x0, buffer, buffer.length, 0);
			// DefaultGeneralSetting waits 1000 ms before polling starts; every other command waits
			// 500 ms. The caller's thread sleeps during this wait.
			if (cmdType == SecureHeadUsbHidMsg.cmdDefaultGeneralSetting) {
				try {
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The shared accumulator, poll counter and repeat detector are reset before the thread
			// starts, so it never sees the previous reply.
			commandThread = new CommandDataReceiver();
			waitingForResult = true;
			cmdBufferRet = "";
			dataCount = 0;
			previousCmdBuffer = null;
			commandThread.start();
		}
		return res;
	}
	
	private int readCommandBuffer() {
		// read command response to cmdBuffer
		if (connection != null) {
			// HID GET_REPORT for the same feature report. The result is the byte count, negative
			// on failure; 0 without a connection counts as no data.
			return connection.controlTransfer(0xA1, 0x01, 0x0300, 0x0, cmdBuffer, 8, 0);
		}
		else
			return 0;
	}
	
	private int readBuffer(byte[] buffer) {
		// read data from the IN endpoint to buffer
		if (connection != null) {
			// Returns the byte count, or a negative value when nothing arrives within 300 ms.
			return connection.bulkTransfer(epIn, buffer, buffer.length, 300);
		}
		else
			return 0;
	}
	
	public UsbDeviceConnection getConnection() {
		return connection;
	}

	public UsbEndpoint getEndpoint() {
		return epIn;
	}
	
	/**
	 * True only when the new chunk equals the stored one; otherwise the new chunk is stored.
	 * Chunks A, B, B give false, false, true, and the first call always gives false.
	 */
	private boolean isDataRepeated() {
		// compare current cmdBuffer with previousCmdBuffer for unit's sending repeated data.
		boolean res = false;
		if (previousCmdBuffer != null) {
			for (int i = 0; i < 8; i ++) {
				if (previousCmdBuffer[i] != cmdBuffer[i]) {
					System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
					return res;
				}
			}
			res = true;
		} else {
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
		}
		return res;
	}
	
	/**
	 * Only replies starting with ACK 0x06 or NAK 0x15 are accepted; anything else yields null. A
	 * lone ACK/NAK comes back as one byte.
	 */
	private byte[] trimCommandResponse(byte[] buffer) {
		// trim 00 accurately for command response
		byte[] ret = null;
		if ((buffer[0] == 0x06) || (buffer[0] == 0x15)) {
			if (buffer.length > 1 && ((buffer[0] == 0x06) || (buffer[0] == 0x15))
					&& (buffer[1] != 0x02)) {
				ret = new byte[1];
				ret[0] = buffer[0];
				return ret;
			} else {
				// Trailing 00 padding is dropped first. Reply 06 02 41 03 L 00 00 00 with a
				// nonzero L trims to 5 bytes.
				int i = buffer.length - 1;
				while (i >= 0 && buffer[i] == 0x00)
					i--;
				ret = new byte[i+1];
				System.arraycopy(buffer, 0, ret, 0, i+1);
				
				// locate ETX and, if the LRC after it matches, cut the response there. The LRC is read
				// from buffer, as the trim above drops an LRC of 0x00.
				while((i >= 0) && (buffer[i] != 0x03))
					i--;
				// Continuing that reply, i stops at the ETX at index 3. Common.getLRC runs over 02
				// 41 03 and is compared with buffer[4]. On a match the reply is cut to i + 2 = 5
				// bytes; on a mismatch the zero-trimmed copy is returned.
				if ((ret[0] == 0x06) || (ret[0] == 0x15)) {
					if ((ret[1] == 0x02) && (i > 2)) {
						byte[] sTemp = new byte[i];
						System.arraycopy(ret, 1, sTemp, 0, i);
						byte LRC = Common.getLRC(sTemp);
						if (LRC == buffer[i + 1]) {
							sTemp = new byte[i + 2];
							System.arraycopy(buffer, 0, sTemp, 0, i+2);
							ret = sTemp;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Stops the check thread's retries, then tries releaseInterface up to three times, 500 ms
	 * apart. If all three fail it returns false and the connection stays open.
	 */
	public boolean close() {
		if (checkThread != null) {
			checkThread.close();
		}
		if (epIn != null) {
			epIn = null;
		}
		if (connection != null) {
			int i = 0;
			while ((i < 3) && !connection.releaseInterface(usbInterface)) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
			}
			if (i >= 3) {
				return false;
			}
			connection.close();
			usbInterface = null;
			connection = null;
		}
		System.gc();
		return true;
	}
	
	/**
	 * A denial from the permission dialog is only logged here, so no new request is made.
	 */
	private final BroadcastReceiver mPermissionReceiver = new PermissionReceiver(
			new IPermissionListener() {
				@Override
				public void onPermissionDenied(UsbDevice d) {
					SDKLog.i(TAG, "Permission denied on " + d.getDeviceId());
				}
			});
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the configured VID/PID is acted on. Both callbacks fire only when both callback
			// objects are set; the connection itself is not closed here.
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (dev != null) {
					if (dev.getVendorId() == VID
		        			&& dev.getProductId() == PID) {
						SDKLog.i(TAG, "USB device detached: " + dev.getVendorId());
						if (_usbMsg != null && _msg != null) {
							_msg.onReceiveMsgDisconnected();
							_usbMsg.onDeviceDetached();
						}
		        	}
				}
			}
		}
	};
	
	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;
		
		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
			
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				SDKLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					SDKLog.i(TAG, "User granted permission");
					// Only reports the grant; the device is not opened here.
					_usbMsg.onDeviceAttached();
				} else {
					SDKLog.i(TAG, "User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}
		}
	}
	
	private interface IPermissionListener {
		void onPermissionDenied(UsbDevice d);
	}
	
	/**
	 * Polls up to 40 times, 30 ms apart. A reply ends when a chunk repeats, or when a read returns
	 * nothing after at least one chunk has been gathered.
	 */
	private class CommandDataReceiver extends Thread{
		
		@Override
		public void run() {
			while (dataCount < 40) {
				
				try {
					sleep(PAUSE_COMMAND_READ);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				int len = readCommandBuffer();
				if (len > 0) {
					// The repeated chunk itself is not appended; the reply is what was gathered
					// before it.
					if (isDataRepeated()) {
						byte[] btemp = Common.getBytesFromHexString(cmdBufferRet);
						byte[] ret = trimCommandResponse(btemp);
						if (null == ret) {
							SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(SecureHeadUsbHidMsg.ERROR_INCORRECT_DATA_FORMAT);
						} else {
							SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(ret, ret.length));
						
							_msg.onReceiveMsgCommandResult(cmdID, ret);
						}
						break;
					} else {
						cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer, 8);
					}
	
				} else {
					// An empty read before any chunk has arrived just keeps polling.
					if (cmdBufferRet.length() >= 16) {
						byte[] btemp = Common.getBytesFromHexString(cmdBufferRet);
						byte[] ret = trimCommandResponse(btemp);
						if (null == ret) {
							SDKLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(SecureHeadUsbHidMsg.ERROR_INCORRECT_DATA_FORMAT);
						} else {
							SDKLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(ret, ret.length));
							
							_msg.onReceiveMsgCommandResult(cmdID, ret);
						}
						break;
					}
				}
				dataCount++;
			}
			// Reached only when no reply ended the loop; the counter is reset before the timeout
			// callback.
			if (dataCount >= 40) {
				dataCount = 0;
				_msg.onReceiveMsgCommandTimeout();
			}
			waitingForResult = false;
		}
		
	}
	
	/**
	 * close only sets a flag checked at the top of each pass, so an ongoing read first finishes
	 * its 300 ms timeout.
	 */
	private class SwipeDataReceiver extends Thread {
		private volatile boolean swipeCancelled = false;
		
		public void close() {
			swipeCancelled = true;
		}
		
		@Override
		public void run() {
			while (swipeCount < swipeTimeoutSec && !swipeCancelled) {
				
				int len = readBuffer(swipeBuffer);

				// Only empty reads pause. A read holding only zero bytes is counted without a
				// pause.
				if (len <= 0) {
					try {
						Thread.sleep(PAUSE_SWIPE_READ);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				 } else {
					 byte[] temp = parseCardData(Arrays.copyOf(swipeBuffer, len));
					 if (temp != null) {
						 // Data starting with STX 0x02 is logged in hex; any other data is kept
						 // out of the log.
						 if (temp[0] == 0x02) {
							 SDKLog.i(TAG, "Card data received: " + Common.getHexStringFromBytes(temp, temp.length));
						 } else {
							 SDKLog.i(TAG, "Card data received: clean text cannot shown shown in Log");
						 }
						 _msg.onReceiveMsgCardData(temp);
						 break;
					 }
					 
				 }
				 swipeCount++;
			}
			// No timeout is reported when the loop ended through a card read or cancellation
			// before the limit.
			if (swipeCount >= swipeTimeoutSec) {
				_msg.onReceiveMsgSwipeTimeout();
			}
			waitingForResult = false;
		}
		
		private byte[] parseCardData(byte[] data) {
			// strip trailing 00 bytes from the card data
			int i = data.length - 1;
			while (i >= 0 && data[i] == 0x00)
				i--;
			byte[] ret = null;
			// When at most the first byte is left after trimming, it is treated as no card data.
			if (i <= 0) {
				ret = null;
			} else {
				ret = new byte[i + 1];
				System.arraycopy(data, 0, ret, 0, i + 1);
			}
			return ret;
		}
		
	}
	
	private class CheckDeviceThread extends Thread {
		 boolean res = false;
		 private volatile boolean checkCancelled = false;
		 
		 public void close() {
			 checkCancelled = true;
		 }
		 
		@Override
		public void run() {
			// After a 300 ms delay, it retries every 2 s until the reader is found and opened, or
			// until the controller is closed. Failures are not reported to the callbacks.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (!res && !checkCancelled) {
				if (mManager == null) {
					break;
				}
				// While permission is missing, each failed attempt requests it again, so a request
				// goes out about every 2 s.
				res = initWithThread();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
