/*
 * Runs the VFD path through DisplayStart.typeAndPressVfd: with the socat display up it checks the
 * bytes and that the port was let go, and with no display the toast.
 */
package fr.fendato.android.displayoxhoo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import devices.VfdDisplay;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void typedTextReachesTheDisplayAfterTheClearByte() throws Exception {
		try (VfdDisplay display = new VfdDisplay()) {
			DisplayStart.typeAndPressVfd("Hello VFD");
			assertArrayEquals("\fHello VFD".getBytes(), display.received(10));
			// the port is closed once the text is written
			String port = new File("/dev/ttymxc3").getCanonicalPath();
			for (File file : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(port, file.getCanonicalPath());
			}
		}
	}

	@Test
	public void noPortShowsTheUnknownErrorToast() throws Exception {
		// No VfdDisplay here, so nothing is linked at /dev/ttymxc3 for the port to open.
		DisplayStart.typeAndPressVfd("Hello VFD");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unknown),
				ShadowToast.getTextOfLatestToast());
	}
}
