package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the SecureHead card reader on USB, a device: a Robolectric shadow of
 * UsbDeviceConnection. It keeps the SET_REPORT frames it gets, answers GET_REPORT with the reply
 * its caller gave, 8 bytes a report, the last report repeated as the unit does, and answers a read
 * of the IN endpoint with the card bytes its caller gave, once, or with nothing.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	private static final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private static volatile byte[] reply;
	private static volatile byte[] cardData;
	private static int report;

	/**
	 * Attaches a new reader, VID 0x0ACD / PID 0x2010, with interface 0 and an interrupt IN endpoint:
	 * no frame, reply or card data yet.
	 */
	public static UsbDevice attach(Context context) {
		frames.clear();
		reply = null;
		cardData = null;
		UsbInterface usbInterface = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0ACD, 0x2010, 0, 0, 0,
				null, "Card reader", "1.0", new UsbConfiguration[] { configuration }, "1",
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static void setReply(byte[] bytes) {
		reply = bytes;
	}

	public static void setCardData(byte[] bytes) {
		cardData = bytes;
	}

	public static List<byte[]> getFrames() {
		return frames;
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		// Only request is read: requestType, value, index and timeout are ignored, and the call
		// returns at once, where Android's can wait up to timeout.
		if (request == 0x09) { // SET_REPORT: a command frame
			frames.add(Arrays.copyOf(buffer, length));
			report = 0;
			return length;
		}
		byte[] bytes = reply;
		if (bytes == null) {
			return 0;
		}
		// GET_REPORT: the next 8 bytes of the reply; the last report again once they run out
		int from = Math.min(report++, (bytes.length - 1) / 8) * 8;
		Arrays.fill(buffer, 0, length, (byte) 0);
		System.arraycopy(bytes, from, buffer, 0, Math.min(length, bytes.length - from));
		return length;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		byte[] bytes = cardData;
		cardData = null;
		if (bytes == null) {
			return -1;
		}
		// All card bytes are copied whatever length is, unlike Android, which moves at most
		// length; endpoint and timeout are ignored, so -1 comes at once.
		System.arraycopy(bytes, 0, buffer, 0, bytes.length);
		return bytes.length;
	}
}
