/*
 * Robolectric tests run SecureHeadUsbHid against the ShadowReaderConnection reader that @Config
 * puts behind every UsbDeviceConnection; each callback becomes a short string on a queue, which a
 * test reads in order, waiting up to 5 seconds for each.
 */
package com.zallatia.usbhid.securehead.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import devices.ShadowReaderConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class SecureHeadUsbHidTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A blocking queue lets the test thread wait for callbacks from any thread and take them in
	 * arrival order.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final SecureHeadUsbHid sdk = new SecureHeadUsbHid(new SecureHeadUsbHidMsg() {
		public void onReceiveMsgToConnect() { events.add("toConnect"); }
		public void onReceiveMsgConnected() { events.add("connected"); }
		public void onReceiveMsgConnectTimeout() { events.add("connectTimeout"); }
		public void onReceiveMsgDisconnected() { events.add("disconnected"); }
		public void onReceiveMsgToSwipeCard() { events.add("toSwipe"); }
		public void onReceiveMsgCardData(byte[] cardData) { events.add("card " + new String(cardData)); }
		public void onReceiveMsgSwipeTimeout() { events.add("swipeTimeout"); }
		public void onReceiveMsgFailureInfo(int errorCode) { events.add("failure " + errorCode); }
		public void onReceiveMsgCommandResult(int commandID, byte[] result) {
			events.add("result " + commandID + " " + Common.getHexStringFromBytes(result, result.length));
		}
		public void onReceiveMsgCommandTimeout() { events.add("commandTimeout"); }
	}, context);

	@After
	public void release() {
		sdk.stopSwipeCard();
		sdk.unregisterListen();
	}

	private String next() throws InterruptedException {
		// poll gives null after 5 seconds with no event, and the assertEquals comparing it then
		// fails.
		return events.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * A result comes before the SDK ends the pending command, so the next command waits for that.
	 */
	private boolean sendNext(BooleanSupplier command) throws InterruptedException {
		// 100 tries 10 ms apart, about one second in all.
		for (int i = 0; i < 100; i++) {
			if (command.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	private UsbDevice connect() throws InterruptedException {
		// attach also clears the shadow's frames, reply and card data, so getFrames indexes count
		// from the test's first command.
		UsbDevice reader = ShadowReaderConnection.attach(context);
		sdk.registerListen();
		assertEquals("connected", next());
		return reader;
	}

	@Test
	public void connectsToTheAttachedReaderAndDisconnectsOnDetach() throws Exception {
		UsbDevice reader = connect();
		assertTrue(sdk.isReaderConnected());

		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, reader));
		// sendBroadcast only queues delivery on the main looper; idling it runs the receiver
		// before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disconnected", next());
		assertFalse(sdk.isReaderConnected());
	}

	@Test
	public void grantedPermissionConnectsTheReader() throws Exception {
		sdk.registerListen();
		// Registering before any reader exists leaves it unconnected; the connection then comes
		// from the granted-permission broadcast.
		assertFalse(sdk.isReaderConnected());

		UsbDevice reader = ShadowReaderConnection.attach(context);
		context.sendBroadcast(new Intent("com.zallatia.usbhid.securehead.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, reader)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("connected", next());
		assertTrue(sdk.isReaderConnected());
	}

	@Test
	public void swipeDeliversTheCardDataWithoutTrailingZeros() throws Exception {
		assertFalse(sdk.startSwipeCard());
		connect();
		assertTrue(sdk.startSwipeCard());
		assertEquals("toSwipe", next());
		// The three NUL bytes after the ? are missing from the delivered string.
		ShadowReaderConnection.setCardData("%B4000123456789010^CARD/TEST^2512?\0\0\0".getBytes());
		assertEquals("card %B4000123456789010^CARD/TEST^2512?", next());

		// a shorter card next: nothing of the first one is left in its data
		sdk.stopSwipeCard();
		assertTrue(sdk.startSwipeCard());
		assertEquals("toSwipe", next());
		ShadowReaderConnection.setCardData("%B4000^A^25?".getBytes());
		assertEquals("card %B4000^A^25?", next());
	}

	@Test
	public void swipeTimesOutAfterTheGivenPasses() throws Exception {
		connect();
		// a report of zero bytes only is no card data
		ShadowReaderConnection.setCardData(new byte[8]);
		sdk.setTimeoutOfSwipeCard(2);
		assertTrue(sdk.startSwipeCard());
		assertEquals("toSwipe", next());
		assertEquals("swipeTimeout", next());
	}

	@Test
	public void swipeStoppedAndStartedAgainKeepsTheReaderBusy() throws Exception {
		connect();
		assertTrue(sdk.startSwipeCard());
		sdk.stopSwipeCard();
		assertTrue(sdk.startSwipeCard());
		// the first swipe's last pass has ended by now
		Thread.sleep(1500);
		// False shows the reader is still held by the second swipe once the first swipe has ended.
		assertFalse(sdk.sendCommandGetVersion());
	}

	@Test
	public void commandSendsItsFrameAndDeliversTheCheckedReply() throws Exception {
		connect();
		// ACK, STX "V1.23" ETX LRC, then a byte after the LRC that the check cuts off
		ShadowReaderConnection.setReply(Common.getBytesFromHexString("060256312E3233034941"));
		assertTrue(sdk.sendCommandGetVersion());
		assertEquals("result 3 060256312E32330349", next());
		// The sent frame ends in 0x71, the XOR of 02 52 22 03.
		assertArrayEquals(new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71 }, ShadowReaderConnection.getFrames().get(0));

		// an LRC of 0x00, as the padding of the report is
		ShadowReaderConnection.setReply(Common.getBytesFromHexString("0602313003"));
		assertTrue(sendNext(sdk::sendCommandGetSerialNumber));
		assertEquals("result 7 060231300300", next());
	}

	@Test
	public void commandErrors() throws Exception {
		connect();
		ShadowReaderConnection.setReply(new byte[] { 0x41, 0x42 });
		assertTrue(sdk.sendCommandGetSettings());
		// GetSettings is still pending, so this second command is refused; the reply, lacking the
		// leading 06 the other replies have, then ends GetSettings with failure 103.
		assertFalse(sdk.sendCommandGetSerialNumber());
		assertEquals("failure 103", next());

		ShadowReaderConnection.setReply(null);
		// With no reply every GET_REPORT gives 0 bytes, so this command can only time out.
		assertTrue(sendNext(sdk::sendCommandGetNextKSN));
		assertEquals("commandTimeout", next());
	}

	@Test
	public void unregisterStopsLookingForTheReader() throws Exception {
		sdk.registerListen();
		sdk.unregisterListen();
		ShadowReaderConnection.attach(context);
		// Time for a listener still running to find the reader; the false that follows shows none
		// connected it.
		Thread.sleep(3000);
		assertFalse(sdk.sendCommandGetVersion());
		sdk.registerListen();
		assertEquals("connected", next());
	}

	@Test
	public void setPrePanClampsTheLengthAndFixesTheLastByte() throws Exception {
		connect();
		ShadowReaderConnection.setReply(new byte[] { 0x06 });
		assertTrue(sdk.sendCommandSetPrePAN(300));
		assertEquals("result 15 06", next());
		assertTrue(sendNext(() -> sdk.sendCommandSetPrePAN(128)));
		assertEquals("result 15 06", next());
		// The frames differ only in their fifth byte and LRC; each LRC is the XOR of the six bytes
		// before it, 02 53 49 01 06 03 giving 1C.
		assertArrayEquals(new byte[] { 0x02, 0x53, 0x49, 0x01, 0x06, 0x03, 0x1C }, ShadowReaderConnection.getFrames().get(0));
		assertArrayEquals(new byte[] { 0x02, 0x53, 0x49, 0x01, 0x00, 0x03, 0x1A }, ShadowReaderConnection.getFrames().get(1));
	}

	@Test
	public void logFileIsWrittenThenDeleted() throws Exception {
		// Enabled before connecting so the connect lines reach the file, which the test seeks
		// under getFilesDir, Common's fallback when external storage is not mounted.
		sdk.setSaveLogEnable(true);
		connect();
		sdk.setSaveLogEnable(false);
		File[] logs = context.getFilesDir().listFiles((dir, name) -> name.startsWith("IDT_SecureHead_Log_Txt_"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("SecureHead is found."));

		assertEquals(1, sdk.deleteLogs());
		assertFalse(logs[0].exists());
	}
}
