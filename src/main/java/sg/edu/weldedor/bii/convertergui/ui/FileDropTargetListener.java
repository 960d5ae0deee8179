/*
 * Handles drops of file lists onto a text field and writes the accepted paths into the field that
 * owns the drop target. The two flags and the optional filter decide which dropped items count.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JTextField;

// Puts the absolute path of the file(s) dropped on a field into it, joined by ;
public class FileDropTargetListener extends DropTargetAdapter {
	private final boolean acceptFolder;
	private final boolean acceptSeveral;
	private final CustomFileFilter filter;

	/**
	 * The no-argument form accepts only one plain file, with no folders or lists.
	 */
	public FileDropTargetListener() {
		this(false, false, null);
	}

	public FileDropTargetListener(boolean acceptFolder, boolean acceptSeveral, CustomFileFilter filter) {
		this.acceptFolder = acceptFolder;
		this.acceptSeveral = acceptSeveral;
		this.filter = filter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent dtde) {
		if(!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<File> files = (List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			StringBuilder sb = new StringBuilder();
			// A single item is taken whole and the filter is not applied; a folder passes only if
			// acceptFolder is set.
			if(files.size() == 1 && (acceptFolder || !files.get(0).isDirectory())) {
				sb.append(files.get(0).getAbsolutePath());
			} else if(files.size() > 1 && acceptSeveral) {
				for(File file : files) {
					if(!file.isDirectory() && (filter == null || filter.accept(file))) {
						sb.append(sb.length() > 0 ? ";" : "").append(file.getAbsolutePath());
					}
				}
			}
			if(sb.length() > 0) {
				((JTextField)dtde.getDropTargetContext().getComponent()).setText(sb.toString());
			}
			// Reports success only when at least one path was written.
			dtde.dropComplete(sb.length() > 0);
		} catch(Exception e) {
			e.printStackTrace();
			dtde.dropComplete(false);
		}
	}
}
