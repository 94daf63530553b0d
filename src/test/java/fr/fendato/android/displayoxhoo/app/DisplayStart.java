/*
 * A runnable harness plus the helper HomeTest shares: start() brings up the socat display, drives
 * the app's UI through typeAndPressVfd, then waits for the bytes it expects before printing them.
 */
package fr.fendato.android.displayoxhoo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import devices.VfdDisplay;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric with the display stand-in up, types -Dtext into Home and prints
 * what the display received and any toast.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayStart {

	@Test
	public void start() throws Exception {
		try (VfdDisplay display = new VfdDisplay()) {
			String text = System.getProperty("text", "");
			typeAndPressVfd(text);
			// One leading byte, the form feed HomeTest expects first, plus the text's bytes, so
			// "Hello VFD" waits for 10.
			byte[] received = display.received(1 + text.getBytes().length);
			// The form feed is replaced so it shows in the printed line.
			System.out.println("Display received: "
					+ new String(received, StandardCharsets.UTF_8).replace("\f", "<0C>"));
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/**
	 * Opens the launcher activity, types text into VFD_TEST, presses VFD and, as the system would,
	 * runs the service start that the receiver asked for.
	 */
	static void typeAndPressVfd(String text) throws ClassNotFoundException {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is found by class name from the package's launch intent, so no app
		// class is named here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		((EditText) home.findViewById(R.id.VFD_TEST)).setText(text);
		home.findViewById(R.id.VFD).performClick();
		// Idling delivers what the click posted, so the receiver has asked for the service before
		// getNextStartedService reads it; otherwise that call gives null.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(
				Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
				.create().startCommand(0, 1);
		// Every looper, not just the main one, so work the service posts to other loopers runs
		// before the caller reads the display.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}
}
