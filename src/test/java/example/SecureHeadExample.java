/*
 * Runs the SDK as an app would, paced by one Semaphore: the callbacks that end a step release it,
 * and run() waits for one release, up to 5 seconds, after GetVersion and again after the swipe.
 */
package example;

import android.content.Context;

import com.zallatia.usbhid.securehead.sdk.Common;
import com.zallatia.usbhid.securehead.sdk.SecureHeadUsbHid;
import com.zallatia.usbhid.securehead.sdk.SecureHeadUsbHidMsg;

import devices.ShadowReaderConnection;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A caller of the SDK, run under Robolectric with the reader stand-in: connects, sends GetVersion,
 * swipes a card, then saves and deletes the log, printing each callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class SecureHeadExample implements SecureHeadUsbHidMsg {

	/**
	 * No permits at first, so each tryAcquire waits for a callback; its result is not checked, so
	 * a step with no callback only costs 5 seconds.
	 */
	private final Semaphore done = new Semaphore(0);

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println(SecureHeadUsbHid.getSDKVersionInfo());
		SecureHeadUsbHid reader = new SecureHeadUsbHid(this, context);
		// Turned on before registerListen, so the connect lines reach the log file.
		reader.setSaveLogEnable(true);

		ShadowReaderConnection.attach(context);
		reader.registerListen();

		// The reader answers ACK, STX "V1.23" ETX LRC
		ShadowReaderConnection.setReply(new byte[] { 0x06, 0x02, 'V', '1', '.', '2', '3', 0x03, 0x49 });
		reader.sendCommandGetVersion();
		done.tryAcquire(5, TimeUnit.SECONDS);
		// The SDK ends the command just after its result; a swipe started before that is refused.
		Thread.sleep(100);

		ShadowReaderConnection.setCardData("%B4000123456789010^CARD/TEST^2512?".getBytes());
		reader.startSwipeCard();
		done.tryAcquire(5, TimeUnit.SECONDS);

		reader.unregisterListen();
		reader.setSaveLogEnable(false);
		System.out.println("Deleted logs: " + reader.deleteLogs());
	}

	/**
	 * The connect callbacks release nothing, so run() never waits on them.
	 */
	public void onReceiveMsgToConnect() {
		System.out.println("To connect");
	}

	public void onReceiveMsgConnected() {
		System.out.println("Connected");
	}

	public void onReceiveMsgConnectTimeout() {
		System.out.println("Connect timeout");
	}

	public void onReceiveMsgDisconnected() {
		System.out.println("Disconnected");
	}

	public void onReceiveMsgToSwipeCard() {
		System.out.println("Swipe a card");
	}

	public void onReceiveMsgCardData(byte[] cardData) {
		System.out.println("Card data: " + new String(cardData));
		done.release();
	}

	public void onReceiveMsgSwipeTimeout() {
		System.out.println("Swipe timeout");
		done.release();
	}

	/**
	 * A failure also releases, so a refused or bad step ends the wait at once instead of after 5
	 * seconds.
	 */
	public void onReceiveMsgFailureInfo(int errorCode) {
		System.out.println("Failure " + errorCode);
		done.release();
	}

	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
		System.out.println("Command " + commandID + " result: " + Common.getHexStringFromBytes(result, result.length));
		done.release();
	}

	public void onReceiveMsgCommandTimeout() {
		System.out.println("Command timeout");
		done.release();
	}
}
