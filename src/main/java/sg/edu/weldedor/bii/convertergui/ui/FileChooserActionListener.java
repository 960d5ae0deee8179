/*
 * Handles a button press by opening an open-file dialog set up from the stored filters and mode,
 * seeded with the first path already in the target field, and writes the selection back into that
 * field. It holds one or two filters, and null ones are skipped.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

// Opens a file chooser at the field's current path and puts the chosen absolute path(s), joined by ;, into the field
public class FileChooserActionListener implements ActionListener {
	private final JTextField field;
	private final CustomFileFilter[] filters;
	private final boolean filesOnly;
	private final boolean singleSelection;

	public FileChooserActionListener(JTextField field, CustomFileFilter filter, boolean filesOnly, boolean singleSelection) {
		this(field, filter, filesOnly, singleSelection, null);
	}

	public FileChooserActionListener(JTextField field, CustomFileFilter filter, boolean filesOnly, boolean singleSelection, CustomFileFilter filter2) {
		this.field = field;
		// Slot 0 is the filter the chooser starts on; slot 1 may be null.
		this.filters = new CustomFileFilter[] {filter, filter2};
		this.filesOnly = filesOnly;
		this.singleSelection = singleSelection;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(filesOnly ? JFileChooser.FILES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(!singleSelection);
		for(CustomFileFilter filter : filters) {
			if(filter != null) {
				fc.addChoosableFileFilter(filter);
			}
		}
		if(filters[0] != null) {
			fc.setFileFilter(filters[0]);
		}
		// Only the first entry of a ;-joined list seeds the chooser, so "a.ics;b.ics" opens at
		// a.ics.
		String text = field.getText().split(";")[0].trim();
		if(text.length() > 0) {
			fc.setSelectedFile(new File(text).getAbsoluteFile());
		}
		// Assumes the event source is a Swing component, whose window becomes the dialog's parent.
		if(fc.showOpenDialog(((JComponent)ae.getSource()).getTopLevelAncestor()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = fc.getSelectedFiles();
		// getSelectedFiles returns an empty array in single-selection mode, so the one selected
		// file is used instead.
		if(singleSelection || files.length == 0) {
			files = new File[] {fc.getSelectedFile()};
		}
		StringBuilder sb = new StringBuilder();
		for(File file : files) {
			sb.append(sb.length() > 0 ? ";" : "").append(file.getAbsolutePath());
		}
		field.setText(sb.toString());
	}
}
