/*
 * Tests the ICS Parameters dialog that ICSTemplateDialog.showDialog opens for a header path and an
 * image's sizes. setUp starts the dialog from a queued task and stores its Boolean answer in
 * result. While the dialog is open, result stays null; a written header sets it to true and Cancel
 * sets it to false. Each test finds the dialog by its title and the table in it, then loads
 * templates, types into cells and presses buttons. It checks the table cells, the error messages
 * and the header file written to the temporary folder.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sg.edu.weldedor.bii.convertergui.Gui;
import sg.edu.weldedor.bii.convertergui.Images;

// The ICS Parameters dialog, for an image of 16 bits, 4 x 3 pixels, 2 channels, 5 frames and 6 slices
public class ICSTemplateDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by the task that runs showDialog and read by the test thread, so it is kept in an
	 * AtomicReference. A null value means the dialog has not returned yet.
	 */
	private final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
	/**
	 * The header path out.ics, where the dialog writes only when OK succeeds.
	 */
	private File header;
	private Window dialog;
	private JTable table;

	@Before
	public void setUp() throws Exception {
		header = new File(tmp.getRoot(), "out.ics");
		// Queued with invokeLater so that the test thread is not held while showDialog waits for
		// the dialog to close. The arguments are 16 bits, 4 x 3 pixels, 2 channels, 5 frames and 6
		// slices.
		SwingUtilities.invokeLater(() -> result.set(ICSTemplateDialog.showDialog(header.getPath(), 16, 4, 3, 2, 5, 6)));
		dialog = Gui.window("ICS Parameters");
		table = Gui.find(dialog, JTable.class, null);
	}

	@After
	public void tearDown() throws Exception {
		Gui.disposeAll();
	}

	// Loads a template as a user does, and waits until its last row is in the table
	private void load(String template) throws Exception {
		Gui.edt(() -> {
			Gui.find(dialog, JComboBox.class, null).setSelectedItem(template);
			return null;
		});
		// Only scheduled, because loading "<Choose from file>" opens a file chooser, which the
		// caller answers with Gui.choose.
		Gui.clickLater(Gui.find(dialog, JButton.class, "Load"));
	}

	private Object cell(int row, int column) throws Exception {
		return Gui.edt(() -> table.getValueAt(row, column));
	}

	@Test
	public void loadsEachBuiltInTemplateIntoEveryRowAndNumbersTheChannels() throws Exception {
		for(String template : new String[] {"gfp40x", "gfp63x", "rfp20x", "gfp20x"}) {
			load(template);
			// Waits until the last cell of the first channel's column is filled. Rows 10 to 15
			// hold their value in column 2, and rows 16 to 24 hold theirs in column 3.
			Gui.waitFor(() -> table.getValueAt(24, 3));
			for(int row = 10; row <= 24; row++) {
				assertNotNull(template + " row " + row, cell(row, (row < 16) ? 2 : 3));
			}
			// Row 18, column 3 is 558.0 for the rfp template and 488.0 for the gfp ones.
			assertEquals(template.startsWith("rfp") ? "558.0" : "488.0", cell(18, 3));
		}
		// After the loop, gfp20x is the template still loaded. These checks read its 0.8 in row 22
		// and the channel numbers 1 and 2 in row 16, columns 3 and 4.
		assertEquals("0.8", cell(22, 3));
		assertEquals("1 2", cell(16, 3) + " " + cell(16, 4));
	}

	@Test
	public void loadsATemplateFromAFile() throws Exception {
		File template = tmp.newFile("mine.ics");
		FileWriter writer = new FileWriter(template);
		// The template's own sizes (8, 9, 9) differ from the image's. The test expects its
		// LambdaEm values and the fifth units entry, ms, to be copied into the table.
		writer.write("\t\nics_version\t1.0\nlayout\tsizes\t8\t9\t9\nsensor\ts_params\tLambdaEm\t620.5\t630.5\nparameter\tunits\tbits\tnm\tnm\tnm\tms\tnone\n");
		writer.close();
		load("<Choose from file>");
		Gui.choose(template);
		Gui.waitFor(() -> table.getValueAt(19, 4));
		assertEquals("620.5 630.5 ms", cell(19, 3) + " " + cell(19, 4) + " " + cell(12, 6));
		// the image's own sizes stay
		assertEquals("4", cell(3, 3));
	}

	@Test
	public void refusesANonNumberInANumberCell() throws Exception {
		// Queued, because a refused value opens an error dialog. Row 11 takes a double and row 20
		// an integer, and each message names the type it expected.
		SwingUtilities.invokeLater(() -> table.setValueAt("wide", 11, 3));
		assertTrue(Gui.answer("Insert Error", "OK").contains("double"));
		SwingUtilities.invokeLater(() -> table.setValueAt("1.5", 20, 3));
		assertTrue(Gui.answer("Insert Error", "OK").contains("integer"));
		// A refused value leaves the cell as it was: row 11 stays empty and row 20 keeps 1.
		assertNull(cell(11, 3));
		assertEquals("1", cell(20, 3));
	}

	@Test
	public void okRefusesAnEmptyCellThenWritesTheTableRows() throws Exception {
		load("gfp20x");
		Gui.waitFor(() -> table.getValueAt(24, 3));
		// With gfp20x loaded, the second channel's cells are still empty, so OK shows an error and
		// no header is written.
		Gui.clickLater(Gui.find(dialog, JButton.class, "OK"));
		assertTrue(Gui.answer("Incomplete Template", "OK").contains("complete all the fields"));
		assertFalse(header.exists());
		// the second channel's cells, typed as for the first
		Gui.edt(() -> {
			for(int row = 17; row <= 24; row++) {
				table.setValueAt(table.getValueAt(row, 3), row, 4);
			}
			return null;
		});
		// a header that can't be written keeps the dialog open
		assertTrue(header.mkdir());
		// The header path is now a directory, so writing fails. The dialog stays open, result
		// stays null, and deleting the directory lets the next OK write.
		Gui.clickLater(Gui.find(dialog, JButton.class, "OK"));
		assertTrue(Gui.answer("Write Error", "OK").contains("Unable to write"));
		assertTrue(Gui.edt(() -> dialog.isShowing()) && result.get() == null && header.delete());
		Gui.clickLater(Gui.find(dialog, JButton.class, "OK"));
		assertTrue(Gui.waitFor(() -> result.get()));
		String text = new String(Images.read(header), "ISO-8859-1");
		// Each expected line begins with "\n", so it matches from the start of a line. The sizes
		// follow the order bits x y z t ch, giving 16 4 3 6 5 2. Both LambdaEx values are 488.0
		// because column 4 was copied from column 3.
		for(String row : new String[] {"\t\nics_version\t1.0\nfilename\t" + header.getPath() + "\n", "\nlayout\tsizes\t16\t4\t3\t6\t5\t2\n",
				"\nparameter\tscale\t1.0\t0.45\t0.45\t1.0\t1.0\t1.0\n", "\nsensor\ts_params\tLambdaEx\t488.0\t488.0\n", "\nsensor\ts_params\tChannels\t1\t2\n"}) {
			assertTrue(text, text.contains(row));
		}
	}

	@Test
	public void cancelDisposesTheDialogAndWritesNothing() throws Exception {
		// Cancel must make showDialog return false, dispose the dialog and leave no header file.
		Gui.answer("ICS Parameters", "Cancel");
		assertFalse(Gui.waitFor(() -> result.get()));
		assertFalse(Gui.edt(() -> dialog.isDisplayable()) || header.exists());
	}
}
