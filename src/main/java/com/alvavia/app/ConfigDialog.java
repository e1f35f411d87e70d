/*
 * Builds the Preferences dialog as three titled sections (traces, chart panels, frequency band)
 * stacked above a Save/Cancel row. The band combo starts empty: callers call setRFScanDevice and
 * then initData to list the device's ranges followed by the custom entry. The begin and end fields
 * are editable only while custom is selected. Choosing custom fills them from setLastCustomRange
 * when one was given. Save publishes an event and leaves the dialog open, while Cancel hides and
 * releases it without publishing anything.
 */
package com.alvavia.app;

import com.alvavia.device.RFScanDevice;
import com.alvavia.device.RFScanRange;
import com.alvavia.device.Span;
import com.alvavia.util.SpringFramework;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The Preferences dialog. Each control is named by the preference key it shows; AirViewer fills
 * the controls from the preferences and reads them back by these names when the dialog publishes
 * a ConfigSavedEvent on Save.
 */
public class ConfigDialog extends JDialog {

	/**
	 * A plain String item in the combo, compared with equals, so the renderer and the field
	 * enabling tell it apart from the RFScanRange items.
	 */
	public static final String CUSTOM_BAND = "custom";

	/**
	 * Ranges come from this device in initData; while it is null only the custom entry is listed.
	 */
	private RFScanDevice rfScanDevice;

	/**
	 * Null means choosing custom leaves the range fields as they are.
	 */
	private Span lastCustomRange;

	/**
	 * Typed Object because it holds RFScanRange items and the CUSTOM_BAND string side by side.
	 */
	private final JComboBox<Object> bandComboBox = new JComboBox<Object>();

	private final JTextField bandBeginField = new JTextField(6);

	private final JTextField bandEndField = new JTextField(6);

	public ConfigDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		setTitle("Preferences");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		final JPanel tracesPanel = titledPanel("Real-time traces", new GridLayout(3, 2));
		tracesPanel.add(checkBox("Current trace", "currentTrace.enabled"));
		tracesPanel.add(new JLabel());
		tracesPanel.add(checkBox("Average trace", "avgTrace.enabled"));
		tracesPanel.add(checkBox("Shaded", "avgTrace.shaded"));
		tracesPanel.add(checkBox("Maximum trace", "maxTrace.enabled"));
		tracesPanel.add(checkBox("Shaded", "maxTrace.shaded"));

		final JPanel panel1ChartPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		final ButtonGroup panel1ChartGroup = new ButtonGroup();
		panel1ChartPanel.add(new JLabel("Chart panel 1 shows: "));
		panel1ChartPanel.add(radioButton("Waterfall", "chart.panel1.waterfall", panel1ChartGroup));
		panel1ChartPanel.add(radioButton("Channel usage", "chart.panel1.channelUsage", panel1ChartGroup));

		final JPanel chartsPanel = titledPanel("Chart panels", new GridLayout(4, 1));
		chartsPanel.add(checkBox("Enable chart panel 1 (top)", "chart.panel1.enabled"));
		chartsPanel.add(panel1ChartPanel);
		chartsPanel.add(checkBox("Enable chart panel 2 (middle)", "chart.panel2.enabled"));
		chartsPanel.add(checkBox("Enable chart panel 3 (bottom)", "chart.panel3.enabled"));

		// The name comes from AirViewer so the band choice is read back under the same key it was
		// filled from.
		bandComboBox.setName(AirViewer.getBandSelectionPropertyName());
		bandComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Ranges show their label; the custom string, and the null shown for an empty
				// combo, pass through unchanged.
				final Object shown = value instanceof RFScanRange ? ((RFScanRange) value).getLabel() : value;
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		bandComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				bandComboBoxItemStateChanged(evt);
			}
		});
		// These names, not the field objects, are how the begin and end values are found when
		// reading back.
		bandBeginField.setName("bandBeginMHz");
		bandEndField.setName("bandEndMHz");

		final JPanel rangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rangePanel.add(new JLabel("Begin (MHz):"));
		rangePanel.add(bandBeginField);
		rangePanel.add(new JLabel("End (MHz):"));
		rangePanel.add(bandEndField);

		final JPanel bandPanel = titledPanel("Frequency band", new BorderLayout());
		bandPanel.add(bandComboBox, BorderLayout.PAGE_START);
		bandPanel.add(rangePanel, BorderLayout.CENTER);

		final JButton saveButton = new JButton("Save");
		saveButton.setName("saveButton");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only publishes; listeners read the controls by name and this handler does not
				// close the dialog.
				SpringFramework.publishEvent(new ConfigSavedEvent(ConfigDialog.this));
			}
		});
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("cancelButton");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Nothing is published, so the edited controls are never read.
				setVisible(false);
				dispose();
			}
		});
		final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(saveButton);
		buttonsPanel.add(cancelButton);
		buttonsPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		final JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		contentPanel.add(tracesPanel);
		contentPanel.add(chartsPanel);
		contentPanel.add(bandPanel);
		contentPanel.add(buttonsPanel);
		setContentPane(contentPanel);

		// The combo is still empty here, so getSelectedItem is null and both range fields start
		// disabled.
		enableDisableComponentsAfterLoading();
		// Packs after every section is added, then centres on the parent, or on the screen when
		// there is none.
		pack();
		setLocationRelativeTo(getParent());
	}

	private static JPanel titledPanel(String title, java.awt.LayoutManager layout) {
		final JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createTitledBorder(title));
		// BoxLayout aligns children by alignmentX, so every section and the button row use
		// LEFT_ALIGNMENT to line up.
		panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return panel;
	}

	private static JCheckBox checkBox(String text, String preferenceKey) {
		final JCheckBox checkBox = new JCheckBox(text);
		checkBox.setName(preferenceKey);
		return checkBox;
	}

	private static JRadioButton radioButton(String text, String preferenceKey, ButtonGroup group) {
		final JRadioButton radioButton = new JRadioButton(text);
		radioButton.setName(preferenceKey);
		group.add(radioButton);
		return radioButton;
	}

	/**
	 * Choosing custom fills the range fields with the last custom range, where there is one.
	 */
	private void bandComboBoxItemStateChanged(ItemEvent evt) {
		// Prefill happens only on SELECTED with a remembered range; the cast drops any fraction,
		// so a begin of 5170.5 shows as 5170.
		if (evt.getStateChange() == ItemEvent.SELECTED && CUSTOM_BAND.equals(evt.getItem()) && null != lastCustomRange) {
			setBandBeginMHz((int) lastCustomRange.getBeginMHz());
			setBandEndMHz((int) lastCustomRange.getEndMHz());
		}
		// Runs on deselection too, so the fields follow every change of choice.
		enableDisableComponentsAfterLoading();
	}

	public void setRFScanDevice(RFScanDevice rfScanDevice) {
		this.rfScanDevice = rfScanDevice;
	}

	/**
	 * Lists the device's ranges, then custom.
	 */
	public void initData() {
		// Clearing first keeps repeated calls from listing ranges twice.
		bandComboBox.removeAllItems();
		if (null != rfScanDevice && null != rfScanDevice.getDeviceInfo()) {
			for (final RFScanRange range : rfScanDevice.getDeviceInfo().getRfRanges()) {
				bandComboBox.addItem(range);
			}
		}
		// Added last; on an empty combo the first item added becomes selected, so with no device
		// ranges custom is selected and the listener enables the fields.
		bandComboBox.addItem(CUSTOM_BAND);
	}

	/**
	 * The range fields can be edited only while custom is selected.
	 */
	public void enableDisableComponentsAfterLoading() {
		// A null selection compares false, so the fields stay disabled.
		final boolean custom = CUSTOM_BAND.equals(bandComboBox.getSelectedItem());
		bandBeginField.setEnabled(custom);
		bandEndField.setEnabled(custom);
	}

	public String getBandBeginMHz() {
		// Returned as trimmed text; a blank field gives "", and parsing is left to the caller.
		return bandBeginField.getText().trim();
	}

	public String getBandEndMHz() {
		return bandEndField.getText().trim();
	}

	public void setBandBeginMHz(int beginMHz) {
		bandBeginField.setText(Integer.toString(beginMHz));
	}

	public void setBandEndMHz(int endMHz) {
		bandEndField.setText(Integer.toString(endMHz));
	}

	public void setLastCustomRange(Span lastCustomRange) {
		// Only stored; it takes effect the next time custom is selected.
		this.lastCustomRange = lastCustomRange;
	}
}
