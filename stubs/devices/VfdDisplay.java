package devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the VFD customer display on the UART, a device: socat links a pseudo-terminal at
 * /dev/ttymxc3, and its far end prints what the display receives, which this keeps. Creating the
 * link needs root.
 */
public class VfdDisplay implements Closeable {

	private final Process socat;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public VfdDisplay() throws IOException, InterruptedException {
		socat = new ProcessBuilder("socat", "-u", "PTY,link=/dev/ttymxc3,raw,echo=0", "-")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Thread printer = new Thread(() -> {
			try (InputStream in = socat.getInputStream()) {
				for (int b; (b = in.read()) != -1;) {
					received.write(b);
				}
			} catch (IOException e) {
				// socat ended
			}
		});
		printer.setDaemon(true);
		printer.start();
		for (int i = 0; i < 100 && !new File("/dev/ttymxc3").exists(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * What the display received, once count bytes came or after 5 seconds.
	 */
	public byte[] received(int count) throws InterruptedException {
		for (int i = 0; i < 100 && received.size() < count; i++) {
			Thread.sleep(50);
		}
		return received.toByteArray();
	}

	@Override
	public void close() throws IOException {
		socat.destroy();
		try {
			socat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
