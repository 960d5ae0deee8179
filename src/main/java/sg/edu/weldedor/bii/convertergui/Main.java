package sg.edu.weldedor.bii.convertergui;

import javax.swing.SwingUtilities;

import sg.edu.weldedor.bii.convertergui.ui.GUIFrame;

public class Main {

	// -debug shows the converter paths and the System Output
	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new GUIFrame(args.length > 0 && "-debug".equals(args[0]));
			}
		});
	}
}
