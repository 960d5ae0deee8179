/*
 * Listens to a text document and, on every insert, removal or attribute change, rechecks the whole
 * text against the file system and updates the label.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.Color;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

// Warns in red on the label while the field names a path (or a ;-separated list of paths) that does not exist
public class FileValidateDocumentListener implements DocumentListener {
	private final JLabel warnLabel;

	public FileValidateDocumentListener(JLabel warnLabel) {
		this.warnLabel = warnLabel;
		// The red colour is set once here; later checks change only the text.
		warnLabel.setForeground(Color.RED);
	}

	@Override
	public void changedUpdate(DocumentEvent de) {
		validate(de.getDocument());
	}

	@Override
	public void insertUpdate(DocumentEvent de) {
		validate(de.getDocument());
	}

	@Override
	public void removeUpdate(DocumentEvent de) {
		validate(de.getDocument());
	}

	private void validate(Document document) {
		String text = "";
		try {
			text = document.getText(0, document.getLength());
		} catch(BadLocationException ble) {
			ble.printStackTrace();
		}
		String warning = "";
		// Empty or blank text clears the warning instead of raising it.
		if(text.trim().length() > 0) {
			for(String filename : text.split(";")) {
				// Stops at the first missing entry; each entry is trimmed, so "a.ics ; b.ics"
				// checks both names without the spaces.
				if(!new File(filename.trim()).exists()) {
					warning = "File not found!";
					break;
				}
			}
		}
		warnLabel.setText(warning);
	}
}
