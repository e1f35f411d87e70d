package com.alvavia.app;

import com.alvavia.device.RFScanRange;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;

/**
 * Starts the viewer through AirViewer.main, as a user does, with user.home in a new temporary
 * folder, and reaches into the running program for the tests.
 */
public class ViewerFixture {

	public static File home;

	public static AirViewer launch(String uri, Properties preferences) throws Exception {
		// The temporary folder is set as user.home before main runs, so the viewer reads and
		// writes its preferences there and never under the real home.
		home = Files.createTempDirectory("airviewer-home").toFile();
		System.setProperty("user.home", home.getPath());
		if (preferences != null) {
			// The parent folder has to exist before the file can be written into it.
			preferencesFile().getParentFile().mkdirs();
			final OutputStream out = new FileOutputStream(preferencesFile());
			preferences.store(out, null);
			out.close();
		}
		AirViewer.main(new String[] { uri });
		// The label "totalRfFrames" is found only once the toolbar exists, so a non-null viewer
		// alone is not enough.
		waitFor("the viewer", () -> AirViewer.getViewer() != null && find(AirViewer.getViewer(), "totalRfFrames") != null);
		return AirViewer.getViewer();
	}

	/**
	 * Launches the viewer and waits for frames.
	 */
	public static AirViewer start(String uri, Properties preferences) throws Exception {
		final AirViewer viewer = launch(uri, preferences);
		waitForFrames(viewer, 5);
		return viewer;
	}

	public static File preferencesFile() {
		// This path depends on home, so it is valid only after launch has set home.
		return new File(home, "Ubiquiti-Networks/AirView.properties");
	}

	public static Properties savedPreferences() throws Exception {
		final Properties properties = new Properties();
		final InputStream in = new FileInputStream(preferencesFile());
		properties.load(in);
		in.close();
		return properties;
	}

	/**
	 * Total RF Frames as the toolbar shows it, -1 while it shows no number.
	 */
	public static int frames(AirViewer viewer) {
		try {
			// Any text that is not a number after trimming, such as a blank label, counts as -1.
			return Integer.parseInt(((JLabel) find(viewer, "totalRfFrames")).getText().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void waitForFrames(final AirViewer viewer, final int count) {
		waitFor("at least " + count + " frames", () -> frames(viewer) >= count);
	}

	public static void waitFor(String what, Callable<Boolean> condition) {
		try {
			// The condition is polled every 100 ms for up to 60 s, on the event thread, so Swing
			// state is read there. An exception thrown by the condition fails the test at once.
			for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				if (onEdt(condition)) {
					return;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("Timed out waiting for " + what);
	}

	public static <T> T onEdt(Callable<T> callable) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(callable);
		// invokeAndWait throws an Error when it is called on the event thread itself, so these
		// helpers work only from the test thread. task.get rethrows a failure of the callable
		// wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Clicks on the event thread without waiting, for buttons that open a modal dialog.
	 */
	public static void clickLater(AbstractButton button) {
		// doClick on a button that opens a modal dialog does not return until the dialog closes.
		// Queuing the click lets the test go on and work the dialog.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object object, String fieldName) throws Exception {
		// Superclasses are searched too, so private fields declared in a superclass are found. A
		// field in the most derived class hides one of the same name further up.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Depth first, parents before children. The first component with that name wins, and null is
	 * returned when none matches.
	 */
	public static Component find(Container container, String name) {
		for (Component component : descendants(container)) {
			if (name.equals(component.getName())) {
				return component;
			}
		}
		return null;
	}

	/**
	 * All components below the container, a menu's items included, parents before children.
	 */
	private static List<Component> descendants(Container container) {
		final List<Component> descendants = new ArrayList<Component>();
		// A menu's items sit in its popup, not among its own components, so getMenuComponents is
		// needed to reach them.
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents()
				: container.getComponents()) {
			descendants.add(component);
			if (component instanceof Container) {
				descendants.addAll(descendants((Container) component));
			}
		}
		return descendants;
	}

	/**
	 * The first showing window that holds a component of the type, or is one.
	 */
	public static <T extends Component> T showing(Class<T> type) throws Exception {
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				final List<Component> candidates = descendants(window);
				// The window itself is checked first, so a dialog of the wanted type is returned
				// before anything inside it.
				candidates.add(0, window);
				for (Component candidate : candidates) {
					if (type.isInstance(candidate)) {
						return type.cast(candidate);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Waits for a message box, answers it with the option of that text and returns its message.
	 */
	public static String answerMessage(final String option) throws Exception {
		waitFor("a message box", () -> showing(JOptionPane.class) != null);
		return onEdt(() -> {
			final JOptionPane pane = showing(JOptionPane.class);
			for (Component component : descendants(pane)) {
				// Every button with that text is clicked, not only the first.
				if (component instanceof AbstractButton && option.equals(((AbstractButton) component).getText())) {
					((AbstractButton) component).doClick();
				}
			}
			// The message is read after the click. String.valueOf turns a non-string message into
			// text.
			return String.valueOf(pane.getMessage());
		});
	}

	/**
	 * Opens View > Preferences... and waits for the dialog.
	 */
	public static ConfigDialog openPreferences(AirViewer viewer) throws Exception {
		// The Preferences dialog is modal, so the menu item is clicked later rather than on the
		// test thread's call.
		clickLater((JMenuItem) find(viewer.getJMenuBar(), "configMenuItem"));
		waitFor("the Preferences dialog", () -> showing(ConfigDialog.class) != null);
		return onEdt(() -> showing(ConfigDialog.class));
	}

	/**
	 * Sets the dialog's control of that name: a button to a Boolean, the band combo box to the item
	 * shown as the text, a text field to the text.
	 */
	public static void set(ConfigDialog dialog, String name, Object value) throws Exception {
		onEdt(() -> {
			final Component control = find(dialog, name);
			if (control instanceof AbstractButton) {
				((AbstractButton) control).setSelected((Boolean) value);
			} else if (control instanceof JComboBox) {
				final JComboBox<?> comboBox = (JComboBox<?>) control;
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					final Object item = comboBox.getItemAt(i);
					// Range items are matched by their label. Plain items such as "custom" are
					// matched by equals. If several items match, the last one stays selected.
					if (value.equals(item instanceof RFScanRange ? ((RFScanRange) item).getLabel() : item)) {
						comboBox.setSelectedIndex(i);
					}
				}
			} else {
				((JTextField) control).setText((String) value);
			}
			return null;
		});
	}

	/**
	 * Clicks Save; where the values are valid the dialog closes.
	 */
	public static void save(ConfigDialog dialog) {
		clickLater((AbstractButton) find(dialog, "saveButton"));
	}

	public static void saveAndWait(ConfigDialog dialog) {
		save(dialog);
		waitFor("the Preferences dialog closed", () -> !dialog.isShowing());
	}

	/**
	 * Whether the plot highlights a channel from begin to end MHz.
	 */
	public static boolean hasChannelMarker(XYPlot plot, double begin, double end) {
		final java.util.Collection<?> markers = plot.getDomainMarkers(Layer.FOREGROUND);
		// JFreeChart gives null rather than an empty collection when the layer has no markers.
		for (Object marker : markers != null ? markers : java.util.Collections.emptyList()) {
			// The bounds are compared exactly, so begin and end must be the very values the marker
			// was built with.
			if (marker instanceof IntervalMarker && ((IntervalMarker) marker).getStartValue() == begin
					&& ((IntervalMarker) marker).getEndValue() == end) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a mouse event to the chart panel at a data point of the plot drawn in the data area.
	 */
	public static void mouseAt(ChartPanel panel, XYPlot plot, Rectangle2D dataArea, double x, double y, int eventId) {
		// A data value is mapped to Java2D space within dataArea, then to the panel's screen
		// coordinates.
		final Point2D point = panel.translateJava2DToScreen(new Point2D.Double(
				plot.getDomainAxis().valueToJava2D(x, dataArea, plot.getDomainAxisEdge()),
				plot.getRangeAxis().valueToJava2D(y, dataArea, plot.getRangeAxisEdge())));
		// The click count is 1 only for MOUSE_CLICKED. No modifiers are set, and the event is not
		// a popup trigger.
		panel.dispatchEvent(new MouseEvent(panel, eventId, System.currentTimeMillis(), 0, (int) point.getX(),
				(int) point.getY(), eventId == MouseEvent.MOUSE_CLICKED ? 1 : 0, false));
	}
}
