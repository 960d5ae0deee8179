/*
 * Filters files by extension for both Swing file choosers and java.io directory listing, because
 * it implements both filter types through one accept method.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// Accepts folders and the files whose extension is one of those given, in any case
public class CustomFileFilter extends FileFilter implements java.io.FileFilter {
	private final String[] extensions;
	private final String description;

	public CustomFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		if(file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for(String extension : extensions) {
			// Matches only a suffix that starts with a dot: with extension "lsm", "a.LSM" passes
			// but "alsm" does not.
			if(name.endsWith(new StringBuilder(".").append(extension.toLowerCase()).toString())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
