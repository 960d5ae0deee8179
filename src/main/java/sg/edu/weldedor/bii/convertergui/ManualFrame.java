/*
 * Builds a window that loads an HTML page bundled on the classpath into a read-only editor pane,
 * inside a scroll pane sized to 640 by 480.
 */
package sg.edu.weldedor.bii.convertergui;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

// Shows the user manual
public class ManualFrame extends JFrame {

	public ManualFrame() throws IOException {
		setTitle("TLM-Converter Manual");
		// Closing the window disposes it rather than exiting the application.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		final JEditorPane manualPane = new JEditorPane(getClass().getResource("/sg/edu/weldedor/bii/convertergui/resource/manual.html"));
		manualPane.setEditable(false);
		final JScrollPane js = new JScrollPane(manualPane);
		js.setPreferredSize(new Dimension(640, 480));
		add(js);
		pack();
	}
}
