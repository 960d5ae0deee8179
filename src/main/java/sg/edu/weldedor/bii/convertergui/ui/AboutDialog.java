/*
 * Keeps one lazily built About dialog with a fixed HTML description and an OK button that hides
 * it. getInstance creates the dialog on its first call and returns that same object afterwards, so
 * all callers share one window whose size and position carry over between showings.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AboutDialog extends JDialog {
	private static AboutDialog instance;

	/**
	 * Synchronized so that two threads calling at once cannot each build a dialog.
	 */
	public static synchronized AboutDialog getInstance() {
		if(instance == null) {
			instance = new AboutDialog();
		}
		return instance;
	}

	private AboutDialog() {
		setTitle("About");
		final JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		mainPanel.add(new JLabel(new StringBuilder("<HTML><B>TLM-Converter</B><BR>")
			.append("Fragments confocal time-lapse microscopy images (Zeiss LSM, ICS and TIFF) into ICS or TIFF<BR>")
			.append("by z-slice, time frame and channel, and concatenates LSM series into one ICS.</HTML>").toString()), BorderLayout.CENTER);
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Hides rather than disposes, so the shared instance can be shown again.
				setVisible(false);
			}
		});
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(mainPanel);
		pack();
	}
}
