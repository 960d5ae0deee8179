/*
 * Drives the converter's main window and its helper windows as a user would, then checks what they
 * show or write. Each test opens a GUIFrame through Gui, reaches its private Swing fields by name,
 * and runs reads and writes through Gui.edt. Settings go to file_converter_gui.xml in the working
 * directory and are read back by the next frame. Drag and drop is imitated with a hand-built drop
 * event, and MyProgressBar is tested on its own. JUnit calls tearDown after every test, so windows
 * one test opens are disposed before the next test starts.
 */
package sg.edu.weldedor.bii.convertergui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sg.edu.weldedor.bii.convertergui.ui.AboutDialog;
import sg.edu.weldedor.bii.convertergui.ui.GUIFrame;
import sg.edu.weldedor.bii.convertergui.ui.MyProgressBar;

public class MainTest {
	/**
	 * JUnit gives each test a fresh temporary folder and deletes it after the test, so the files
	 * made here never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		Gui.disposeAll();
	}

	@Test
	public void startsTheFrameAndShowsSystemOutputOnlyInDebugMode() throws Exception {
		GUIFrame frame = Gui.start();
		assertEquals("TLM-Converter", frame.getTitle());
		// A frame started without arguments hides sub4Panel. A second frame started with "-debug"
		// shows it.
		assertFalse(Gui.<JPanel>field(frame, "sub4Panel").isVisible());
		assertTrue(Gui.<JPanel>field(Gui.start("-debug"), "sub4Panel").isVisible());
	}

	@Test
	public void remembersTheSettingForTheNextFrameAndResetClearsIt() throws Exception {
		final GUIFrame frame = Gui.startWithConverters();
		final String input = Images.lsm(tmp.newFile("a.lsm"), 1, new int[] {4, 3, 1, 1}, "2026:01:02 10:20:30", 488, 543).getPath();
		Gui.edt(() -> {
			Gui.<JTextField>field(frame, "inputText").setText(input);
			// The two channels get opposite states, so that the "false true" check on the next
			// frame tells which state each one got back.
			Gui.<ArrayList<JCheckBox>>field(frame, "channelCBList").get(0).setSelected(false);
			Gui.<ArrayList<JCheckBox>>field(frame, "channelCBList").get(1).setSelected(true);
			Gui.<JTextField>field(frame, "outputText").setText("out.ics");
			Gui.menuItem(frame, "File", "Remember My Setting").doClick();
			return null;
		});
		// The saved settings are a Properties XML file in the working directory, and the input
		// path is stored under input_dir.
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream("file_converter_gui.xml");
		saved.loadFromXML(in);
		in.close();
		assertEquals(input, saved.getProperty("input_dir"));

		// A new frame started after saving must fill its fields from that file.
		final GUIFrame next = Gui.start();
		final JTextField outputText = Gui.field(next, "outputText");
		assertEquals("out.ics", Gui.edt(() -> outputText.getText()));
		assertEquals(input, Gui.edt(() -> Gui.<JTextField>field(next, "inputText").getText()));
		assertEquals("false true", Gui.edt(() -> {
			ArrayList<JCheckBox> channelCBList = Gui.field(next, "channelCBList");
			return channelCBList.get(0).isSelected() + " " + channelCBList.get(1).isSelected();
		}));
		// The click is only scheduled because Reset opens a confirmation dialog, which the next
		// line answers with Yes.
		Gui.clickLater(Gui.find(next.getContentPane(), JButton.class, "Reset Setting"));
		Gui.answer("Confirm Reset Setting", "Yes");
		// The joined text is empty only when both the output field and the input field were
		// cleared.
		assertEquals("", Gui.edt(() -> outputText.getText() + Gui.<JTextField>field(next, "inputText").getText()));
	}

	@Test
	public void helpOpensTheManualAndAbout() throws Exception {
		GUIFrame frame = Gui.start();
		Gui.clickLater(Gui.menuItem(frame, "Help", "Manual"));
		final Window manual = Gui.window("TLM-Converter Manual");
		assertFalse(Gui.edt(() -> {
			// Sending WINDOW_CLOSING acts as the user closing the window. The manual counts as
			// closed only if it is disposed, not just hidden.
			manual.dispatchEvent(new WindowEvent(manual, WindowEvent.WINDOW_CLOSING));
			return manual.isDisplayable();
		}));
		Gui.clickLater(Gui.menuItem(frame, "Help", "About"));
		// The About dialog's text must name the program. After OK, the AboutDialog instance must
		// no longer be showing.
		assertTrue(Gui.answer("About", "OK").contains("TLM-Converter"));
		assertFalse(Gui.edt(() -> AboutDialog.getInstance().isShowing()));
	}

	@Test
	public void inputButtonPutsTheChosenFilesJoinedBySemicolons() throws Exception {
		final GUIFrame frame = Gui.start();
		final File a = tmp.newFile("img_ch01t0001z001.tif");
		final File b = tmp.newFile("img_ch01t0001z002.tif");
		final JTextField inputText = Gui.field(frame, "inputText");
		Gui.edt(() -> {
			// The field is cleared first, so the waitFor below succeeds only once the chosen files
			// have been written into it.
			inputText.setText("");
			return null;
		});
		// the Input button is the one beside the Input field
		Gui.clickLater((JButton)inputText.getParent().getComponent(inputText.getParent().getComponentZOrder(inputText) + 1));
		Gui.choose(a, b);
		// waitFor keeps polling while the lambda gives null. The expected text keeps the order in
		// which the files were chosen, joined by ";".
		assertEquals(a.getPath() + ";" + b.getPath(), Gui.waitFor(() -> inputText.getText().length() > 0 ? inputText.getText() : null));
	}

	@Test
	public void inputFieldWarnsOfAMissingFile() throws Exception {
		final GUIFrame frame = Gui.start();
		final String existing = tmp.newFile("a.ics").getPath();
		final JTextField inputText = Gui.field(frame, "inputText");
		final JLabel warnLabel = Gui.field(frame, "inputWarnLabel");
		assertEquals("File not found!", Gui.edt(() -> {
			// One missing entry among the semicolon-separated paths is enough to show the warning.
			// Setting only the existing path clears it back to "".
			inputText.setText(existing + ";" + new File(tmp.getRoot(), "missing.ics").getPath());
			return warnLabel.getText();
		}));
		assertEquals("", Gui.edt(() -> {
			inputText.setText(existing);
			return warnLabel.getText();
		}));
	}

	// Drops the files on the field through the DropTarget that the frame registers, and returns the field's text
	private String drop(final JTextField field, final File... files) throws Exception {
		// Offers only javaFileListFlavor and hands the files back as a List, the form in which
		// Java delivers a drop of files.
		final Transferable fileList = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		return Gui.edt(() -> {
			DropTarget target = field.getDropTarget();
			// No real drag stands behind this event. The event therefore serves the Transferable
			// itself, and acceptDrop and dropComplete do nothing instead of calling on a drag
			// session.
			target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return fileList.isDataFlavorSupported(flavor);
				}

				@Override
				public Transferable getTransferable() {
					return fileList;
				}

				@Override
				public void acceptDrop(int dropAction) {
				}

				@Override
				public void dropComplete(boolean success) {
				}
			});
			return field.getText();
		});
	}

	@Test
	public void droppedFilesGoIntoInputAndADroppedFolderIntoOutput() throws Exception {
		final GUIFrame frame = Gui.start();
		final File lsm = tmp.newFile("a.lsm");
		final File a = tmp.newFile("img_ch01t0001z001.tif");
		final File b = tmp.newFile("img_ch01t0001z002.tif");
		final JTextField inputText = Gui.field(frame, "inputText");
		// A lone .lsm file goes into Input as it is. When it is dropped together with .tif files,
		// only the two .tif paths stay. A folder dropped on Output gives its own path.
		assertEquals(lsm.getPath(), drop(inputText, lsm));
		assertEquals(a.getPath() + ";" + b.getPath(), drop(inputText, a, lsm, b));
		assertEquals(tmp.getRoot().getPath(), drop(Gui.<JTextField>field(frame, "outputText"), tmp.getRoot()));
	}

	@Test
	public void progressBarDemoShowsAndCancelDisposesIt() throws Exception {
		// Run with no arguments, the demo opens a window titled ProgressBarDemo. Its Cancel button
		// must dispose that window.
		MyProgressBar.main(new String[0]);
		final Window demo = Gui.window("ProgressBarDemo");
		Gui.answer("ProgressBarDemo", "Cancel");
		assertFalse(Gui.edt(() -> demo.isDisplayable()));
	}

	@Test
	public void progressBarCountsOnlyTheRealWorkAndClosingDisposesOnlyIt() throws Exception {
		final MyProgressBar bar = Gui.edt(() -> new MyProgressBar(null, 0, 100, 1));
		// Three calls to increaseProgress, then two seconds of checks every 100 ms. The progress
		// must stay at 3, so nothing else advances the bar.
		for(int i = 0; i < 3; i++) {
			bar.increaseProgress();
		}
		for(int i = 0; i < 20; i++) {
			Thread.sleep(100);
			assertEquals(3, bar.getProgress());
		}
		final Window window = Gui.window("ProgressBarDemo");
		// without DISPOSE_ON_CLOSE the whole program, and this test, would end here
		assertFalse(Gui.edt(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return window.isDisplayable();
		}));
	}
}
