package com.alvavia.app;

import static com.alvavia.app.ViewerFixture.*;
import static org.junit.Assert.*;

import com.alvavia.device.remote.ScannerDeviceProcess;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The viewer and the stand-in scanner device of stubs/ coming and going.
 */
public class ViewerRecoveryTest {

	@Test
	public void anUnreachableDeviceIsRetriedThenPromptedForAndAStoppedOneRecovered() throws Exception {
		// Nothing listens on this port yet, so the first connection attempt is refused and the
		// viewer prompts.
		final int port = ScannerDeviceProcess.freePort();
		final AirViewer viewer = launch("ubnt://127.0.0.1:" + port, null);
		waitFor("the Retry/Close prompt", () -> showing(JOptionPane.class) != null);
		// The device is started only after the prompt appears, so it is the Retry answer that
		// connects.
		Process device = ScannerDeviceProcess.start(port, 2);
		try {
			assertTrue(answerMessage("Retry").contains("Last Error: Connection refused"));
			waitForFrames(viewer, 5);
			assertEquals(" Scanner Device stand-in (SD-000001) on ubnt://127.0.0.1:" + port,
					((JLabel) find(viewer, "deviceInfo")).getText());

			// after a reset one watcher is left, so the stopped device is searched for once
			clickLater((JButton) find(viewer, "resetDataButton"));
			waitFor("the scan restarted", () -> !(Boolean) get(viewer, "resettingAllData"));

			// unresponsive: re-initialised and re-opened, then searched for again with the prompt
			waitForFrames(viewer, 30);
			device.destroy();
			device.waitFor();
			waitFor("the Retry/Close prompt", () -> showing(JOptionPane.class) != null);
			// The pause gives any further restarter thread time to appear before exactly one is
			// asserted.
			Thread.sleep(2000);
			assertEquals(1, Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> thread.getName().equals("deviceWatcher-restarter")).count());
			final int stale = frames(viewer);
			device = ScannerDeviceProcess.start(port, 2);
			assertTrue(answerMessage("Retry").contains("Connecting to ubnt://127.0.0.1:" + port));
			// A count below the one seen before the stop shows the frames are being counted from
			// zero again.
			waitFor("frames counted anew", () -> frames(viewer) > 0 && frames(viewer) < stale);
		} finally {
			// This destroys whichever device process is current, the restarted one included.
			device.destroy();
		}
	}
}
