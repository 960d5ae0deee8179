/*
 * Runs end-to-end conversions through the real main window. Each test starts the program with its
 * converter paths set by Gui, fills the window's private fields as a user would, clicks Execute
 * and answers the dialog that follows. A fresh LSM test image is written before each test and
 * every window is disposed after it, so no state carries between tests. Expected bytes come from
 * Images, whose pixels all differ, so a wrong plane, channel or order shows up as a byte mismatch.
 * Later tests cover series concatenation, input validation, cancelling or closing during a slow
 * run, and spinner behaviour.
 */
package sg.edu.weldedor.bii.convertergui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sg.edu.weldedor.bii.convertergui.ui.CustomProgressMonitor;
import sg.edu.weldedor.bii.convertergui.ui.GUIFrame;

// Convert & Fragment through the GUI, with the converter replacements of stubs/bin
public class ConvertTest {
	// x, y, z, t, c of the test image
	private static final int[] SIZE = {4, 3, 3, 4, 2};

	/**
	 * A new temporary folder per test holds the input image and every output, so tests can count
	 * the files they leave.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GUIFrame frame;
	private File lsm;

	@Before
	public void setUp() throws Exception {
		// Seed 100 is the image's first pixel value. The two wavelengths make channel 1 488 nm and
		// channel 2 543 nm, which the checkbox texts and LambdaEx rows are checked against.
		lsm = Images.lsm(new File(tmp.getRoot(), "cell.lsm"), 100, SIZE, "2026:01:02 10:20:30", 488, 543);
		frame = Gui.startWithConverters();
	}

	@After
	public void tearDown() throws Exception {
		Gui.disposeAll();
	}

	private File out(String name) {
		return new File(tmp.getRoot(), name);
	}

	// Chooses as a user does: the input, the output format, the z and t ranges (none for TIFF planes: the program
	// sets them), the output and the channels (from 1)
	private void choose(String input, String format, int z0, int z1, int t0, int t1, String output, int... channels) throws Exception {
		// All field changes run on the event thread, where the window's listeners react to them.
		Gui.edt(() -> {
			Gui.<JTextField>field(frame, "inputText").setText(input);
			Gui.find(frame.getContentPane(), JRadioButton.class, format).doClick();
			// A z0 of 0 skips all four spinners, leaving the values the program set from the
			// input.
			for(int i = 0; z0 > 0 && i < 4; i++) {
				Gui.<JSpinner>field(frame, new String[] {"zstartSpinner", "zendSpinner", "tstartSpinner", "tendSpinner"}[i]).setValue(new int[] {z0, z1, t0, t1}[i]);
			}
			ArrayList<JCheckBox> channelCBList = Gui.field(frame, "channelCBList");
			// Checkbox i is ticked only when i + 1 is among the channels; an empty list unticks
			// all of them.
			for(int i = 0; i < channelCBList.size(); i++) {
				boolean chosen = false;
				for(int channel : channels) {
					chosen |= (channel == i + 1);
				}
				channelCBList.get(i).setSelected(chosen);
			}
			Gui.<JTextField>field(frame, "outputText").setText(output);
			return null;
		});
	}

	// Clicks Execute and answers the dialog that follows, returning its text
	private String execute(String title) throws Exception {
		// The click is queued rather than awaited because Execute opens a modal dialog, which
		// would block an edt call until it closed.
		Gui.clickLater(Gui.find(frame.getContentPane(), JButton.class, "Execute"));
		return Gui.answer(title, "OK");
	}

	@Test
	public void lsmInputShowsItsHeaderTheSpinnerLimitsAndItsChannels() throws Exception {
		choose(lsm.getPath(), "TIFF", 1, 1, 1, 1, "");
		// The label holds HTML, so tags are stripped before matching text.
		String info = Gui.edt(() -> Gui.<JLabel>field(frame, "imageInfoLabel").getText().replaceAll("<[^>]*>", ""));
		for(String expected : new String[] {"Total Z Slice :3", "Total Time Frames :4", "Time Interval :2.5 s", "Data Type :16 bits", "X = 0.2", "Y = 0.3", "Z = 1.5"}) {
			assertTrue(info, info.contains(expected));
		}
		// The spinner maxima follow the header: 3 slices and 4 frames.
		assertEquals(3, ((SpinnerNumberModel)Gui.<JSpinner>field(frame, "zendSpinner").getModel()).getMaximum());
		assertEquals(4, ((SpinnerNumberModel)Gui.<JSpinner>field(frame, "tstartSpinner").getModel()).getMaximum());
		assertEquals("ch1 (488nm) ch2 (543nm)", Gui.edt(() -> {
			StringBuilder sb = new StringBuilder();
			for(JCheckBox cb : Gui.<ArrayList<JCheckBox>>field(frame, "channelCBList")) {
				sb.append(sb.length() > 0 ? " " : "").append(cb.getText());
			}
			return sb.toString();
		}));
	}

	@Test
	public void lsmToIcs1KeepsTheChosenPlanes() throws Exception {
		// Slices 2–3, frames 2–3 and channel 2 only. The output has no extension, and part.ics and
		// part.ids are expected beside it.
		choose(lsm.getPath(), "ICS (version 1.0)", 2, 3, 2, 3, out("part").getPath(), 2);
		assertTrue(execute("Info").contains("Completed in"));
		CustomProgressMonitor pm = Gui.field(frame, "pm");
		// 2 slices by 2 frames of one channel make 4 planes, and the monitor must end with its
		// progress at its maximum of 4.
		assertEquals(Arrays.asList(4, 4), Arrays.asList(pm.getProgress(), pm.getMaximum()));
		String header = new String(Images.read(out("part.ics")), "ISO-8859-1");
		// The sizes row reads bits, x, y, z, t, ch: 16, 4, 3, then 2 slices, 2 frames and 1
		// channel. LambdaEx keeps only 543 because only the second channel was chosen.
		assertTrue(header, header.contains("layout\tsizes\t16\t4\t3\t2\t2\t1\n") && header.contains("scale\t1.0\t0.2\t0.3\t1.5\t2.5\t1.0\n") && header.contains("LambdaEx\t543\n"));
		assertArrayEquals(Images.planes(100, SIZE, new int[] {2}, 2, 3, 2, 3), Images.read(out("part.ids")));
	}

	@Test
	public void lsmToIcs2AndToTiffPlanes() throws Exception {
		choose(lsm.getPath(), "ICS (version 2.0)", 1, 1, 4, 4, out("two.ics").getPath(), 1, 2);
		assertTrue(execute("Info").contains("Completed in"));
		byte[] ics = Images.read(out("two.ics"));
		// In ICS 2.0 the header and pixels share one file; everything before the first "\nend\n"
		// is the header.
		String header = new String(ics, "ISO-8859-1").split("\nend\n")[0];
		assertTrue(header, header.startsWith("\t\nics_version\t2.0\n") && header.contains("layout\tsizes\t16\t4\t3\t1\t1\t2\n"));
		// Adding 5 skips the "\nend\n" separator itself, so the rest is slice 1 of frame 4 for
		// both channels.
		assertArrayEquals(Images.planes(100, SIZE, new int[] {1, 2}, 1, 1, 4, 4), Arrays.copyOfRange(ics, header.length() + 5, ics.length));

		choose(lsm.getPath(), "TIFF", 3, 3, 1, 2, out("planes.tif").getPath(), 1);
		assertTrue(execute("Info").contains("Completed in"));
		// Slice 3 of frames 1 and 2 in channel 1 gives exactly two plane files.
		assertEquals(2, tmp.getRoot().list((dir, name) -> name.startsWith("planes_")).length);
		for(int frame = 1; frame <= 2; frame++) {
			byte[] tiff = Images.read(out("planes_ch01t000" + frame + "z003.tif"));
			// Each plane is 4 × 3 pixels of 2 bytes, so the last 24 bytes of the TIFF are its
			// pixels. plane() takes zero-based channel, frame and slice, hence 0, frame − 1 and 2.
			assertArrayEquals(Images.plane(100, SIZE, 0, frame - 1, 2), Arrays.copyOfRange(tiff, tiff.length - 24, tiff.length));
		}
	}

	@Test
	public void batchModeWritesOneIcsPerBlockOfFrames() throws Exception {
		choose(lsm.getPath(), "ICS (version 1.0)", 1, 3, 1, 4, out("batch.ics").getPath(), 1);
		Gui.edt(() -> {
			Gui.<JCheckBox>field(frame, "batchModeCB").setSelected(true);
			// With an interval of 3 over frames 1–4, the run splits into frames 1–3 and frame 4
			// alone, each file named by its first and last frame.
			Gui.<JSpinner>field(frame, "intervalSpinner").setValue(3);
			return null;
		});
		assertTrue(execute("Info").contains("Completed in"));
		assertArrayEquals(Images.planes(100, SIZE, new int[] {1}, 1, 3, 1, 3), Images.read(out("batch0001-0003.ids")));
		// The last block may still be written after the Info dialog, so the test polls until it
		// reaches its full 72 bytes: 3 slices × 24 bytes.
		assertArrayEquals(Images.planes(100, SIZE, new int[] {1}, 1, 3, 4, 4), Gui.waitFor(() -> out("batch0004-0004.ids").length() == 72 ? Images.read(out("batch0004-0004.ids")) : null));
	}

	// An ICS of the test image, version 1.0 little-endian or version 2.0 big-endian
	private File ics(String name, boolean version2) throws Exception {
		// Seed 7 keeps these pixels apart from those of the LSM test image.
		byte[] data = Images.planes(7, SIZE, new int[] {1, 2}, 1, 3, 1, 4);
		// Swapping each byte pair turns the little-endian samples into big-endian ones for version
		// 2.0, matching its byte_order row of 2 1.
		for(int i = 0; version2 && i < data.length; i += 2) {
			byte b = data[i];
			data[i] = data[i + 1];
			data[i + 1] = b;
		}
		FileOutputStream header = new FileOutputStream(out(name + ".ics"));
		header.write(("\t\nics_version\t" + (version2 ? "2.0" : "1.0") + "\nlayout\tparameters\t6\nlayout\torder\tbits\tx\ty\tz\tt\tch\nlayout\tsizes\t16\t4\t3\t3\t4\t2\n"
				+ "representation\tbyte_order\t" + (version2 ? "2\t1\nend\n" : "1\t2\n")).getBytes("ISO-8859-1"));
		// For version 2.0 the pixels go into the header file right after "end"; for version 1.0
		// they go into a separate .ids file.
		FileOutputStream ids = version2 ? header : new FileOutputStream(out(name + ".ids"));
		ids.write(data);
		ids.close();
		header.close();
		return out(name + ".ics");
	}

	@Test
	public void icsInputsGoToTheConverterOfTheirVersion() throws Exception {
		for(String version : new String[] {"ICStoTIFF", "ICS2toTIFF"}) {
			choose(ics(version, version.equals("ICS2toTIFF")).getPath(), "TIFF", 2, 2, 3, 3, out(version + "_out.tif").getPath(), 2);
			assertTrue(execute("Info").contains("Completed in"));
			// The System Output shows the command line, which proves which converter the program
			// chose for each version.
			assertTrue(Gui.edt(() -> Gui.<JTextPane>field(frame, "outputTextPane").getText()).contains("/" + version + ".exe\" -i"));
			byte[] tiff = Images.read(out(version + "_out_ch02t0003z002.tif"));
			// Channel 2, frame 3, slice 2 in zero-based form.
			assertArrayEquals(Images.plane(7, SIZE, 1, 2, 1), Arrays.copyOfRange(tiff, tiff.length - 24, tiff.length));
		}
	}

	@Test
	public void tiffPlanesBecomeOneIcsWithTheHeaderOfTheDialog() throws Exception {
		// Slices 1–3, frames 1–2 and two channels write 12 plane files named p_….
		choose(lsm.getPath(), "TIFF", 1, 3, 1, 2, out("p.tif").getPath(), 1, 2);
		assertTrue(execute("Info").contains("Completed in"));
		String[] planes = tmp.getRoot().list((dir, name) -> name.startsWith("p_"));
		// Sorting puts the names in channel, then frame, then slice order, the order the expected
		// bytes use.
		Arrays.sort(planes);
		StringBuilder input = new StringBuilder();
		for(String plane : planes) {
			input.append(input.length() > 0 ? ";" : "").append(out(plane).getPath());
		}
		// Leaving out the first file makes 11 files, which the program refuses before running.
		choose(input.substring(input.indexOf(";") + 1), "ICS (version 1.0)", 0, 0, 0, 0, out("set.ics").getPath());
		assertTrue(execute("Validation Error").contains("TIF file set not tally!"));

		choose(input.toString(), "ICS (version 1.0)", 0, 0, 0, 0, out("set.ics").getPath());
		Gui.clickLater(Gui.find(frame.getContentPane(), JButton.class, "Execute"));
		Window dialog = Gui.window("ICS Parameters");
		JTable table = Gui.find(dialog, JTable.class, null);
		Gui.edt(() -> {
			// The preset is loaded into the table, then the values in column 3 of rows 17 to 24
			// are copied into column 4 before OK.
			Gui.find(dialog, JComboBox.class, null).setSelectedItem("gfp20x");
			Gui.find(dialog, JButton.class, "Load").doClick();
			for(int row = 17; row <= 24; row++) {
				table.setValueAt(table.getValueAt(row, 3), row, 4);
			}
			Gui.find(dialog, JButton.class, "OK").doClick();
			return null;
		});
		assertTrue(Gui.answer("Info", "OK").contains("Completed in"));
		String header = new String(Images.read(out("set.ics")), "ISO-8859-1");
		// The sizes come from the file set itself: 3 slices, 2 frames, 2 channels.
		assertTrue(header, header.contains("\nlayout\tsizes\t16\t4\t3\t3\t2\t2\n") && header.contains("\nsensor\ts_params\tLambdaEm\t509.0\t509.0\n"));
		assertArrayEquals(Images.planes(100, SIZE, new int[] {1, 2}, 1, 3, 1, 2), Images.read(out("set.ids")));
	}

	@Test
	public void concatenatesAnLsmSeriesAfterShowingItsIntervalAndDuration() throws Exception {
		File dir = tmp.newFolder("series");
		// Each file of the series holds one frame, seeded 1000, 2000 and 3000 so their planes
		// differ.
		int[] size = {4, 3, 3, 1, 2};
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for(int i = 1; i <= 3; i++) {
			// The timestamps are 30 s apart, from which the program derives the interval.
			Images.lsm(new File(dir, "series_00" + i + ".lsm"), 1000 * i, size, "2026:01:02 10:2" + new String[] {"0:00", "0:30", "1:00"}[i - 1], 488, 543);
			// Only channel 2, slices 2–3 are chosen below, so the expected bytes are those planes
			// of each file in turn.
			expected.write(Images.planes(1000 * i, size, new int[] {2}, 2, 3, 1, 1));
		}
		// another LSM of the same folder, not of the series
		Images.lsm(new File(dir, "overview.lsm"), 1, size, "2026:01:02 10:00:00", 488, 543);
		Gui.edt(() -> {
			Gui.menuItem(frame, "Tools", "Concatenate").doClick();
			Gui.<JTextField>field(frame, "startFrameText").setText("1");
			Gui.<JTextField>field(frame, "incrementText").setText("1");
			Gui.<JTextField>field(frame, "maxFileText").setText("");
			return null;
		});
		choose(new File(dir, "series_???.lsm").getPath(), "ICS (version 1.0)", 2, 3, 1, 1, out("joined.ics").getPath(), 2);
		String info = Gui.edt(() -> Gui.<JLabel>field(frame, "imageInfoLabel").getText().replaceAll("<[^>]*>", ""));
		// Three frames 30 s apart give a 30 s interval and a duration of (3 − 1) × 30 s = 1 min.
		assertTrue(info, info.contains("Total Time Frames :3") && info.contains("Time Interval :0 hr 0 min 30 s") && info.contains("Timelapse Duration :0 hr 1 min 0 s"));
		assertTrue(execute("Info").contains("Completed in"));
		String header = new String(Images.read(out("joined.ics")), "ISO-8859-1");
		// The files become the t axis: 3 frames with a scale of 30.
		assertTrue(header, header.contains("\nlayout\tsizes\t16\t4\t3\t2\t3\t1\n") && header.contains("\nparameter\tscale\t1.0\t0.2\t0.3\t1.5\t30\t1.0\n"));
		assertArrayEquals(expected.toByteArray(), Images.read(out("joined.ids")));

		// Start frame 7 names a file the series lacks, and the label reports it as soon as the
		// text changes.
		assertEquals("does not exist", Gui.edt(() -> {
			Gui.<JTextField>field(frame, "startFrameText").setText("7");
			return Gui.<JLabel>field(frame, "frameStartErrorLabel").getText();
		}));
		// a series of two files alone in its folder
		assertTrue(new File(dir, "series_003.lsm").delete() && new File(dir, "overview.lsm").delete());
		// Setting the start frame again rereads the series, now two files.
		assertTrue(Gui.edt(() -> {
			Gui.<JTextField>field(frame, "startFrameText").setText("1");
			return Gui.<JLabel>field(frame, "imageInfoLabel").getText().replaceAll("<[^>]*>", "");
		}).contains("Total Time Frames :2"));
	}

	@Test
	public void concatenateRefusesAnEmptyStartFrameAndAZeroInterval() throws Exception {
		File dir = tmp.newFolder("series");
		// One single-channel LSM suffices, since the run must stop at validation.
		Images.lsm(new File(dir, "series_001.lsm"), 1, new int[] {4, 3, 1, 1, 1}, "2026:01:02 10:20:00", 488);
		Gui.edt(() -> {
			Gui.menuItem(frame, "Tools", "Concatenate").doClick();
			Gui.<JTextField>field(frame, "startFrameText").setText("");
			return null;
		});
		choose(new File(dir, "series_???.lsm").getPath(), "ICS (version 1.0)", 1, 1, 1, 1, out("joined.ics").getPath(), 1);
		assertTrue(execute("Validation Error").contains("Start frame is mandatory"));
		Gui.edt(() -> {
			Gui.<JTextField>field(frame, "startFrameText").setText("1");
			Gui.<JTextField>field(frame, "incrementText").setText("0");
			return null;
		});
		// An increment of 0 is refused just as an empty start frame is.
		assertTrue(execute("Validation Error").contains("Increment is mandatory"));
	}

	@Test
	public void executeWithoutOutputOrChannelRunsNothing() throws Exception {
		// ICS 2.0 before any header is read
		choose("", "ICS (version 2.0)", 1, 1, 1, 1, out("none.ics").getPath(), 1);
		assertTrue(execute("Validation Error").contains("Input file not specified!"));
		choose(lsm.getPath(), "ICS (version 1.0)", 1, 3, 1, 4, "", 1);
		assertTrue(execute("Validation Error").contains("Output file not specified!"));
		choose(lsm.getPath(), "ICS (version 1.0)", 1, 3, 1, 4, out("none.ics").getPath());
		assertTrue(execute("Validation Error").contains("No channel selected!"));
		// Only the input image remains, so none of the three refusals wrote output.
		assertEquals(Arrays.asList("cell.lsm"), Arrays.asList(tmp.getRoot().list()));
	}

	// Runs a slow converter, one that writes the file done only after its last line, and closes the window during the
	// run; returns the time by which the script would have ended
	private long closeDuringASlowRun(File done) throws Exception {
		File script = out("slow.sh");
		FileWriter writer = new FileWriter(script);
		// Eight lines a second apart take about 8 s; done exists only if the script runs to its
		// end.
		writer.write("#!/bin/sh\nfor i in 1 2 3 4 5 6 7 8; do echo t0001z00$i ch01; sleep 1; done\necho complete\ntouch '" + done.getPath() + "'\n");
		writer.close();
		assertTrue(script.setExecutable(true));
		choose(lsm.getPath(), "ICS (version 1.0)", 1, 3, 1, 4, out("slow").getPath(), 1);
		Gui.edt(() -> {
			// The converter path is replaced by the script just for this run.
			Gui.<JTextField>field(frame, "converterBinText").setText(script.getPath());
			return null;
		});
		// 11 s covers the 8 s of sleeps plus a margin; waiting past it shows the script was
		// stopped rather than slow.
		long scriptEnd = System.currentTimeMillis() + 11000;
		Gui.clickLater(Gui.find(frame.getContentPane(), JButton.class, "Execute"));
		// Waiting for the progress dialog ensures the run has started before the close.
		Gui.window("Progress...");
		// The close is queued so the test thread stays free to answer the confirmation dialog it
		// opens.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		return scriptEnd;
	}

	@Test
	public void closingAsksWhileAConverterRunsAndCancelEndsIt() throws Exception {
		File done = out("done");
		long scriptEnd = closeDuringASlowRun(done);
		// Answering No must keep the window open while the run continues.
		assertTrue(Gui.answer("Exit Application", "No").contains("still running"));
		assertTrue(Gui.edt(() -> frame.isDisplayable()));
		// Cancel on the progress monitor ends the run, which still reports its elapsed time and
		// re-enables Execute.
		Gui.answer("Progress...", "Cancel");
		assertTrue(Gui.answer("Info", "OK").contains("Completed in"));
		assertTrue(Gui.edt(() -> Gui.find(frame.getContentPane(), JButton.class, "Execute").isEnabled()));
		Thread.sleep(Math.max(0, scriptEnd - System.currentTimeMillis()));
		// The script never reached its last line, so its process was ended rather than left
		// running.
		assertFalse(done.exists());
	}

	@Test
	public void closingDuringARunAndAnsweringYesEndsTheRunAndShowsNothingMore() throws Exception {
		File done = out("done");
		long scriptEnd = closeDuringASlowRun(done);
		// Yes must end the run and close every window, with no Info dialog after it.
		Gui.answer("Exit Application", "Yes");
		Thread.sleep(Math.max(0, scriptEnd - System.currentTimeMillis()));
		assertFalse(Gui.edt(() -> {
			boolean showing = frame.isDisplayable();
			for(Window window : Window.getWindows()) {
				showing |= window.isShowing();
			}
			return showing;
		}));
		assertFalse(done.exists());
	}

	@Test
	public void clearOutputEmptiesTheSystemOutput() throws Exception {
		choose(lsm.getPath(), "TIFF", 1, 1, 1, 1, "");
		JTextPane outputTextPane = Gui.field(frame, "outputTextPane");
		// Choosing an LSM input runs the header reader, whose command line appears in the System
		// Output.
		assertTrue(Gui.edt(() -> outputTextPane.getText()).contains("LSMinfo.exe"));
		assertEquals("", Gui.edt(() -> {
			Gui.find(frame.getContentPane(), JButton.class, "Clear Output").doClick();
			return outputTextPane.getText().trim();
		}));
	}

	@Test
	public void mouseWheelStepsASpinnerWithinTheNumberOfSlices() throws Exception {
		choose(lsm.getPath(), "TIFF", 1, 3, 1, 1, "");
		JSpinner zendSpinner = Gui.field(frame, "zendSpinner");
		assertEquals("3 2 3", Gui.edt(() -> {
			StringBuilder sb = new StringBuilder();
			for(int rotation : new int[] {-1, 1, -1}) {
				// A rotation of −1 from 3 stays at the maximum 3, +1 steps down to 2, and −1
				// returns to 3, so negative rotation counts up and the limit holds.
				zendSpinner.dispatchEvent(new MouseWheelEvent(zendSpinner, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
				sb.append(sb.length() > 0 ? " " : "").append(zendSpinner.getValue());
			}
			return sb.toString();
		}));
	}
}
