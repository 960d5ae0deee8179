/*
 * Shows a modal form that collects the header fields of an ICS image description and writes them
 * to a tab-separated text file. The constructor fills a table model with defaults built from the
 * bit depth and dimensions passed to showDialog. A key tree, built from the same row indexes, lets
 * the Load button map each tab-separated template line to its table row. Load resets the table,
 * copies template values through the model's validating setValueAt and renumbers the channel row.
 * OK refuses to save while an editable cell is empty, then writes every row in table order and
 * closes, and the caller learns the outcome only through the boolean showDialog returns.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;

import sg.edu.weldedor.bii.convertergui.util.Preference;

/**
 * Modal dialog whose table rows are fixed by the model's constants; the key tree and the model's
 * init must list rows for the same constants, or template values land in the wrong row.
 */
public class ICSTemplateDialog extends JDialog {
	/**
	 * Preference key under which the last chosen template file path is remembered between
	 * file-chooser sessions.
	 */
	private final String ICSTEMPLATE_FILE = "icstemplae_file";
	private JTable table;

	/**
	 * Result handed back by showDialog; it becomes true only after OK has written the file, so
	 * Cancel, the window close box or a failed write all leave it false.
	 */
	private boolean value = false;
	/**
	 * Key tree for search: each path of keys ends in a leaf whose user object is the Integer row
	 * index, e.g. root, sensor, s_params, Channels, then 16.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
	private JComboBox loadCB;
	/**
	 * Output path; it is shown in the filename row and is the file OK writes, so OK needs it to be
	 * non-null.
	 */
	private String filename;
	/**
	 * Image dimensions copied into the layout sizes row by the model's init; ch also sets how many
	 * channel columns are editable and numbered.
	 */
	private Integer bitDepth;
	private Integer x;
	private Integer y;
	private Integer ch;
	private Integer t;
	private Integer z;

	/**
	 * Blocks until the dialog is disposed, because the dialog is modal and setVisible(true) does
	 * not return before then; the returned flag tells whether the file was written.
	 */
	public static boolean showDialog(String filename, Integer bitDepth, Integer x, Integer y, Integer ch, Integer t, Integer z) {
		ICSTemplateDialog dialog = new ICSTemplateDialog(filename, bitDepth, x, y, ch, t, z);
		dialog.setVisible(true);

		return dialog.value;
	}

	private ICSTemplateDialog(String filename, Integer bitDepth, Integer x, Integer y, Integer ch, Integer t, Integer z) {
		// Fields are assigned before the table is built because the model's init reads bitDepth,
		// x, y, z, t and ch; a null among them would throw there.
		this.filename = filename;
		this.bitDepth = bitDepth;
		this.x = x;
		this.y = y;
		this.ch = ch;
		this.t = t;
		this.z = z;
		constructTreeNode();

		this.setModal(true);
		this.setTitle("ICS Parameters");

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		table = createTemplateTable();
		mainPanel.add(table, BorderLayout.CENTER);

		// The filename row starts empty, so the path is copied in here; the model ignores a blank
		// string.
		if (this.filename != null) {
			table.setValueAt(this.filename, CustomTableModel.FILENAME_ROW, 1);
		}

		// Entries 1 to 4 name bundled templates and entry 5 opens a file chooser; the index tests
		// in the Load listener depend on this order.
		loadCB = new JComboBox(new String[] {"", "gfp20x", "gfp40x", "gfp63x", "rfp20x", "<Choose from file>"});
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Index 0 is the empty entry and -1 means nothing is selected; both do nothing.
				if (loadCB.getSelectedIndex() < 1) {
					return;
				}

				InputStream is;
				// Bundled templates are read from the classpath, the resource name being the combo
				// entry plus .ics, e.g. gfp40x becomes .../resource/gfp40x.ics.
				if (loadCB.getSelectedIndex() < 5) {
					is = getClass().getResourceAsStream("/sg/edu/weldedor/bii/convertergui/resource/" + loadCB.getSelectedItem() + ".ics");
					if (is == null) {
						JOptionPane.showMessageDialog(ICSTemplateDialog.this, "Failed to load the default template " + loadCB.getSelectedItem() + "!", "File not found", JOptionPane.WARNING_MESSAGE);
						return;
					}
				} else {
					JFileChooser fc = new JFileChooser();
					fc.setFileFilter(new CustomFileFilter(new String[] {"ics"}, "*.ics"));
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

					// This local shadows the filename field; it is the remembered template path,
					// not the output path, which is why the field is reached through
					// ICSTemplateDialog.this below.
					String filename = Preference.getProperty(ICSTEMPLATE_FILE);
					if (filename != null) {
						fc.setSelectedFile(new File(filename));
					}

					// The chooser is parented to the window holding the Load button; any answer
					// other than Select ends the action.
					if (fc.showDialog(((JComponent) ae.getSource()).getTopLevelAncestor(), "Select") != JFileChooser.APPROVE_OPTION) {
						return;
					}
					// Only an existing file is remembered, so a typed name that does not exist
					// leaves the stored path unchanged; opening it then fails and the load is
					// abandoned.
					if (fc.getSelectedFile().exists()) {
						Preference.setProperty(ICSTEMPLATE_FILE, fc.getSelectedFile().getAbsolutePath());
					}

					try {
						is = new FileInputStream(fc.getSelectedFile());
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
						return;
					}
				}

				if (is == null) {
					JOptionPane.showMessageDialog(ICSTemplateDialog.this, "Unable to locate the ics file, please try again!", "File not found", JOptionPane.WARNING_MESSAGE);
					return;
				}

				String line;
				// Try-with-resources closes the reader and with it the stream from either branch,
				// also when reading fails.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					((CustomTableModel) table.getModel()).init();

					// The init call just above rebuilds all rows from the constructor defaults,
					// wiping earlier edits and the filename, so the filename is restored before
					// template values are applied.
					if (ICSTemplateDialog.this.filename != null) {
						table.setValueAt(ICSTemplateDialog.this.filename, CustomTableModel.FILENAME_ROW, 1);
					}

					while ((line = br.readLine()) != null) {
						// A line of only tabs splits to an empty array, because split drops
						// trailing empty strings; the single-tab header line that OK writes is
						// skipped this way.
						String[] args = line.split("\t");
						// layout, representation and filename lines are skipped, so those rows
						// keep the values derived from the image and this dialog's filename rather
						// than the template's.
						if (args.length == 0 || "layout".equals(args[0]) || "representation".equals(args[0]) || "filename".equals(args[0])) {
							continue;
						}

						// For "parameter\tscale\t1\t1" the path parameter, scale reaches leaf 11
						// at depth 2, giving {11, 2}; values then go to row 11, columns 2 and 3,
						// the same columns they had in the file. Unknown keys give null and the
						// line is dropped.
						int[] indexes = search(root, 0, args);
						if (indexes != null) {
							for (int i = indexes[1]; i < args.length; i++) {
								// Values go through the model's setValueAt, so blanks are ignored
								// and non-numeric text in a numeric cell raises a message and
								// keeps the old value.
								table.setValueAt(args[i], indexes[0], i);
							}
						}
					}

					// Channel numbers overwrite whatever the template held: with ch = 2, columns 3
					// and 4 get "1" and "2". Column 2 + ch must stay within the eight model
					// columns.
					for (int i = 1; i <= ICSTemplateDialog.this.ch; i++) {
						table.setValueAt(String.valueOf(i), CustomTableModel.SENSOR_SPARAMS_CHANNELS_ROW, 2 + i);
					}

					// The model changes its data without firing table events, so the view is
					// refreshed by hand.
					table.updateUI();
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					JOptionPane.showMessageDialog(ICSTemplateDialog.this, "Unable to read the ics file, please try again!", "Read Error", JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Every editable cell must be filled, including all ch columns of each s_params
				// row and columns 2 to 7 of the parameter rows; the first empty one is selected
				// and opened for editing.
				for (int i = 0; i < table.getRowCount(); i++) {
					for (int j = 0; j < table.getColumnCount(); j++) {
						if (table.isCellEditable(i, j) && table.getValueAt(i, j) == null) {
							JOptionPane.showMessageDialog(ICSTemplateDialog.this, "Please complete all the fields in the template and try again!", "Incomplete Template", JOptionPane.WARNING_MESSAGE);

							table.changeSelection(i, j, false, false);
							table.editCellAt(i, j);
							return;
						}
					}
				}

				File file = new File(filename);
				// FileWriter replaces any existing file at this path.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
					// Output begins with a line holding a single tab and a version line, followed
					// by one line per table row in row order.
					bw.write("\t\n");
					bw.write("ics_version\t1.0\n");
					for (Vector<String> rowVector : ((CustomTableModel) table.getModel()).getTableData()) {
						for (int i = 0; i < rowVector.size(); i++) {
							String s = rowVector.get(i);
							if (s != null) {
								// Null cells are skipped together with their separator, so values
								// after a gap close up; the byte_order row representation,
								// byte_order, 1, 2 becomes representation\tbyte_order\t1\t2.
								if (i > 0) {
									bw.write('\t');
								}
								bw.write(s);
							}
						}
						bw.write('\n');
					}
					// The history line stamps the save time using the default locale and time
					// zone.
					bw.write("history\tdate\t" + new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss z").format(new Date()) + '\n');
				} catch (IOException ioe) {
					ioe.printStackTrace();
					JOptionPane.showMessageDialog(ICSTemplateDialog.this, "Unable to write the ics file, please try again!", "Write Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Set only after the writer has closed without error, so showDialog reports true
				// just for a completed file.
				value = true;
				ICSTemplateDialog.this.dispose();
			}
		});

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				// Leaves the result false and ends the modal wait in showDialog.
				value = false;
				ICSTemplateDialog.this.dispose();
			}
		});

		JPanel southPanel = new JPanel();
		// A single-column grid stacks the load row above the OK and Cancel row.
		southPanel.setLayout(new GridLayout(0, 1));

		JPanel southSub1Panel = new JPanel();
		southSub1Panel.add(new JLabel("Load from template : "));
		southSub1Panel.add(loadCB);
		southSub1Panel.add(loadButton);
		JPanel southSub2Panel = new JPanel();
		southSub2Panel.add(okButton);
		southSub2Panel.add(cancelButton);
		southPanel.add(southSub1Panel);
		southPanel.add(southSub2Panel);
		mainPanel.add(southPanel, BorderLayout.SOUTH);

		add(mainPanel);
		pack();
	}

	/**
	 * Builds the key tree that search walks; each key path matches columns 0 and 1 (and 2 for
	 * s_params) of the row init creates for the same constant, and keys are matched
	 * case-sensitively.
	 */
	private void constructTreeNode() {
		DefaultMutableTreeNode nodeLvl1;
		DefaultMutableTreeNode nodeLvl2;
		DefaultMutableTreeNode nodeLvl3;

		nodeLvl1 = new DefaultMutableTreeNode("filename");
		// The leaf holds the row index as an Integer, which search casts back when it reaches a
		// leaf.
		nodeLvl1.add(new DefaultMutableTreeNode(CustomTableModel.FILENAME_ROW));
		root.add(nodeLvl1);

		nodeLvl1 = new DefaultMutableTreeNode("layout");
		nodeLvl2 = new DefaultMutableTreeNode("parameters");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.LAYOUT_PARAMETERS_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("order");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.LAYOUT_ORDER_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("sizes");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.LAYOUT_SIZES_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("coordinates");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.LAYOUT_COORDINATES_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("significant_bits");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.LAYOUT_SIGNIFICANT_BITS_ROW));
		nodeLvl1.add(nodeLvl2);
		root.add(nodeLvl1);

		nodeLvl1 = new DefaultMutableTreeNode("representation");
		nodeLvl2 = new DefaultMutableTreeNode("format");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.REPRESENTATION_FORMAT_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("sign");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.REPRESENTATION_SIGN_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("compression");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.REPRESENTATION_COMPRESSION_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("byte_order");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.REPRESENTATION_BYTE_ORDER_ROW));
		nodeLvl1.add(nodeLvl2);
		root.add(nodeLvl1);

		nodeLvl1 = new DefaultMutableTreeNode("parameter");
		nodeLvl2 = new DefaultMutableTreeNode("origin");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.PARAMETER_ORIGIN_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("scale");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.PARAMETER_SCALE_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("units");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.PARAMETER_UNITS_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("labels");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.PARAMETER_LABELS_ROW));
		nodeLvl1.add(nodeLvl2);
		root.add(nodeLvl1);

		nodeLvl1 = new DefaultMutableTreeNode("sensor");
		nodeLvl2 = new DefaultMutableTreeNode("type");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_TYPE_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("model");
		nodeLvl2.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_MODEL_ROW));
		nodeLvl1.add(nodeLvl2);
		nodeLvl2 = new DefaultMutableTreeNode("s_params");

		nodeLvl3 = new DefaultMutableTreeNode("Channels");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_CHANNELS_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("PinholeRadius");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_PINHOLERADIUS_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("LambdaEx");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_LAMBDAEX_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("LambdaEm");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_LAMBDAEM_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("ExPhotonCnt");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_EXPHOTONCNT_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("RefrInxMedium");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_REFRINXMEDIUM_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("NumAperture");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_NUMAPERTURE_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("RefrInxLensMedium");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_REFRINXLENSMEDIUM_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl3 = new DefaultMutableTreeNode("PinholeSpacing");
		nodeLvl3.add(new DefaultMutableTreeNode(CustomTableModel.SENSOR_SPARAMS_PINHOLESPACING_ROW));
		nodeLvl2.add(nodeLvl3);
		nodeLvl1.add(nodeLvl2);
		root.add(nodeLvl1);
	}

	// Follows the keys in args down the tree; returns {row, first value column} or null if no match
	private int[] search(DefaultMutableTreeNode node, int index, String... args) {
		// The first child that is a leaf ends the walk, so a key node must hold its row leaf as
		// its only child.
		Enumeration<DefaultMutableTreeNode> children = node.children();
		DefaultMutableTreeNode child;
		while (children.hasMoreElements()) {
			child = children.nextElement();
			if (child.isLeaf()) {
				return new int[] {(Integer) child.getUserObject(), index};
			}
			// A matching key descends one level and moves to the next token; a non-matching key
			// tries the next sibling.
			if (args[index].equals(child.getUserObject())) {
				return search(child, index + 1, args);
			}
		}
		return null;
	}

	/**
	 * Builds the table over a fresh model, with dropdown editors for three fixed-choice cells and
	 * one renderer per column that tints editable cells.
	 */
	private JTable createTemplateTable() {
		JTable table = new JTable(new CustomTableModel()) {

			// Editors are created once per table and reused each time their cell is edited.
			private DefaultCellEditor repFormatCE = new DefaultCellEditor(new JComboBox(new String[] {"integer", "float"}));
			private DefaultCellEditor repSignCE = new DefaultCellEditor(new JComboBox(new String[] {"signed", "unsigned"}));
			private DefaultCellEditor repCompressionCE = new DefaultCellEditor(new JComboBox(new String[] {"compressed", "uncompressed"}));

			// Column 2 of the format, sign and compression rows is edited with a dropdown,
			// limiting it to the two listed words; other cells use the default text editor.
			public TableCellEditor getCellEditor(int row, int column) {
				if (row == CustomTableModel.REPRESENTATION_FORMAT_ROW && column == 2) {
					return repFormatCE;
				} else if (row == CustomTableModel.REPRESENTATION_SIGN_ROW && column == 2) {
					return repSignCE;
				} else if (row == CustomTableModel.REPRESENTATION_COMPRESSION_ROW && column == 2) {
					return repCompressionCE;
				}

				return super.getCellEditor(row, column);
			}
		};

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setCellSelectionEnabled(false);
		table.setShowVerticalLines(false);
		table.setBackground(new Color(230, 230, 255));

		// Auto-resize is off so the preferred widths hold: 100 + 150 + 6 × 125 gives a
		// 1000-pixel-wide table.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(125);
		table.getColumnModel().getColumn(3).setPreferredWidth(125);
		table.getColumnModel().getColumn(4).setPreferredWidth(125);
		table.getColumnModel().getColumn(5).setPreferredWidth(125);
		table.getColumnModel().getColumn(6).setPreferredWidth(125);
		table.getColumnModel().getColumn(7).setPreferredWidth(125);

		table.setIntercellSpacing(new Dimension(0, 1));
		table.setRowHeight(20);

		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(new CustomTableCellRenderer(JLabel.LEFT));
		}

		return table;
	}

	/**
	 * Holds a fixed 25-row grid of strings; the row constants below must equal the position of the
	 * matching insertRow call in init, and each row is padded to eight columns with nulls.
	 */
	private class CustomTableModel extends AbstractTableModel {
		private final int COLUMN_SIZE = 8;
		public static final int FILENAME_ROW = 0;
		public static final int LAYOUT_PARAMETERS_ROW = 1;
		public static final int LAYOUT_ORDER_ROW = 2;
		public static final int LAYOUT_SIZES_ROW = 3;
		public static final int LAYOUT_COORDINATES_ROW = 4;
		public static final int LAYOUT_SIGNIFICANT_BITS_ROW = 5;
		public static final int REPRESENTATION_FORMAT_ROW = 6;
		public static final int REPRESENTATION_SIGN_ROW = 7;
		public static final int REPRESENTATION_COMPRESSION_ROW = 8;
		public static final int REPRESENTATION_BYTE_ORDER_ROW = 9;
		public static final int PARAMETER_ORIGIN_ROW = 10;
		public static final int PARAMETER_SCALE_ROW = 11;
		public static final int PARAMETER_UNITS_ROW = 12;
		public static final int PARAMETER_LABELS_ROW = 13;
		public static final int SENSOR_TYPE_ROW = 14;
		public static final int SENSOR_MODEL_ROW = 15;
		public static final int SENSOR_SPARAMS_CHANNELS_ROW = 16;
		public static final int SENSOR_SPARAMS_PINHOLERADIUS_ROW = 17;
		public static final int SENSOR_SPARAMS_LAMBDAEX_ROW = 18;
		public static final int SENSOR_SPARAMS_LAMBDAEM_ROW = 19;
		public static final int SENSOR_SPARAMS_EXPHOTONCNT_ROW = 20;
		public static final int SENSOR_SPARAMS_REFRINXMEDIUM_ROW = 21;
		public static final int SENSOR_SPARAMS_NUMAPERTURE_ROW = 22;
		public static final int SENSOR_SPARAMS_REFRINXLENSMEDIUM_ROW = 23;
		public static final int SENSOR_SPARAMS_PINHOLESPACING_ROW = 24;
		/**
		 * Replaced wholesale by init, so a reference taken from getTableData before a Load no
		 * longer reflects the table afterwards.
		 */
		private Vector<Vector<String>> dataVector;

		public CustomTableModel() {
			init();
		}

		/**
		 * Resets every row to its default: fixed labels in columns 0 to 2, sizes and significant
		 * bits from the constructor arguments, and empty cells for values the user must supply.
		 */
		public void init() {
			dataVector = new Vector<Vector<String>>();
			insertRow("filename");
			// 6 is the number of entries listed after order in the next row: bits, x, y, z, t, ch.
			insertRow("layout", "parameters", "6");
			insertRow("layout", "order", "bits", "x", "y", "z", "t", "ch");
			// Sizes sit under the order labels column by column, e.g. 16, 512, 512, 1, 1, 1 for
			// the call in main.
			insertRow("layout", "sizes", bitDepth.toString(), x.toString(), y.toString(), z.toString(), t.toString(), ch.toString());
			insertRow("layout", "coordinates", "video");
			insertRow("layout", "significant_bits", bitDepth.toString());
			insertRow("representation", "format", "integer");
			insertRow("representation", "sign", "unsigned");
			insertRow("representation", "compression", "uncompressed");
			insertRow("representation", "byte_order", "1", "2");
			insertRow("parameter", "origin");
			insertRow("parameter", "scale");
			insertRow("parameter", "units");
			insertRow("parameter", "labels");
			insertRow("sensor", "type");
			insertRow("sensor", "model");
			insertRow("sensor", "s_params", "Channels");
			insertRow("sensor", "s_params", "PinholeRadius");
			insertRow("sensor", "s_params", "LambdaEx");
			insertRow("sensor", "s_params", "LambdaEm");
			insertRow("sensor", "s_params", "ExPhotonCnt", "1");
			insertRow("sensor", "s_params", "RefrInxMedium");
			insertRow("sensor", "s_params", "NumAperture");
			insertRow("sensor", "s_params", "RefrInxLensMedium");
			insertRow("sensor", "s_params", "PinholeSpacing");
		}

		public Vector<Vector<String>> getTableData() {
			return dataVector;
		}

		/**
		 * setSize(COLUMN_SIZE) pads with nulls so every row has exactly eight cells; a call may
		 * pass at most eight values.
		 */
		private void insertRow(String... datas) {
			Vector<String> rowVector = new Vector<String>();

			rowVector.setSize(COLUMN_SIZE);
			for (int i = 0; i < datas.length; i++) {
				rowVector.set(i, datas[i]);
			}
			dataVector.add(rowVector);
		}

		public int getColumnCount() {
			return COLUMN_SIZE;
		}

		public int getRowCount() {
			return dataVector.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Indexes outside the grid read as null rather than throwing.
			if (dataVector.size() > rowIndex && dataVector.get(rowIndex).size() > columnIndex) {
				return dataVector.get(rowIndex).get(columnIndex);
			} else {
				return null;
			}
		}

		/**
		 * Validates before storing: out-of-grid indexes show an error, blank or null input is
		 * ignored, and the cells listed below must parse as an integer or a double; anything else
		 * is stored as given.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (dataVector.size() > rowIndex && dataVector.get(rowIndex).size() > columnIndex) {
				if (value == null || ((String) value).trim().length() == 0) {
					return;
				}

				// Integer cells: "512" is accepted in the sizes row while "512.0" is rejected;
				// parsing only checks the text, which is stored unchanged.
				if ((rowIndex == LAYOUT_PARAMETERS_ROW && columnIndex == 2) ||
						(rowIndex == LAYOUT_SIZES_ROW && columnIndex >= 2) ||
						(rowIndex == LAYOUT_SIGNIFICANT_BITS_ROW && columnIndex == 2) ||
						(rowIndex == REPRESENTATION_BYTE_ORDER_ROW && columnIndex >= 2) ||
						(rowIndex == SENSOR_SPARAMS_CHANNELS_ROW && columnIndex == 3) ||
						(rowIndex == SENSOR_SPARAMS_EXPHOTONCNT_ROW && columnIndex == 3)) {
					try {
						Integer.parseInt((String) value);
					} catch (NumberFormatException nfe) {
						JOptionPane.showMessageDialog(null, "Please enter integer value!", "Insert Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else if ((rowIndex == PARAMETER_ORIGIN_ROW && columnIndex >= 2) ||
						(rowIndex == PARAMETER_SCALE_ROW && columnIndex >= 2) ||
						(rowIndex == SENSOR_SPARAMS_PINHOLERADIUS_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_LAMBDAEX_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_LAMBDAEM_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_REFRINXMEDIUM_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_NUMAPERTURE_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_REFRINXLENSMEDIUM_ROW && columnIndex >= 3) ||
						(rowIndex == SENSOR_SPARAMS_PINHOLESPACING_ROW && columnIndex >= 3)) {
					// Double cells: origin and scale from column 2, and the numeric s_params rows
					// from column 3, where the per-channel values start.
					try {
						Double.parseDouble((String) value);
					} catch (NumberFormatException nfe) {
						JOptionPane.showMessageDialog(null, "Please enter double value!", "Insert Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				// No table event is fired here, which is why the Load listener refreshes the view
				// afterwards.
				dataVector.get(rowIndex).set(columnIndex, (String) value);
			} else {
				JOptionPane.showMessageDialog(null, "Data out of range", "Insert Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Editable windows: column 1 for filename, column 2 for single-value rows, columns 2
			// and 3 for byte_order, columns 2 to 7 for the parameter rows, and columns 3 to 2 + ch
			// for s_params rows, e.g. 3 and 4 when ch = 2. Labels and the parameters, order and
			// sizes rows stay read-only.
			if ((rowIndex == FILENAME_ROW && columnIndex > 0 && columnIndex < 2) ||
					(rowIndex == LAYOUT_COORDINATES_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == LAYOUT_SIGNIFICANT_BITS_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == REPRESENTATION_FORMAT_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == REPRESENTATION_SIGN_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == REPRESENTATION_COMPRESSION_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == REPRESENTATION_BYTE_ORDER_ROW && columnIndex > 1 && columnIndex < 4) ||
					(rowIndex == PARAMETER_ORIGIN_ROW && columnIndex > 1) ||
					(rowIndex == PARAMETER_SCALE_ROW && columnIndex > 1) ||
					(rowIndex == PARAMETER_UNITS_ROW && columnIndex > 1) ||
					(rowIndex == PARAMETER_LABELS_ROW && columnIndex > 1) ||
					(rowIndex == SENSOR_TYPE_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == SENSOR_MODEL_ROW && columnIndex > 1 && columnIndex < 3) ||
					(rowIndex == SENSOR_SPARAMS_CHANNELS_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_PINHOLERADIUS_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_LAMBDAEX_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_LAMBDAEM_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_EXPHOTONCNT_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_REFRINXMEDIUM_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_NUMAPERTURE_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_REFRINXLENSMEDIUM_ROW && columnIndex > 2 && columnIndex < 3 + ch) ||
					(rowIndex == SENSOR_SPARAMS_PINHOLESPACING_ROW && columnIndex > 2 && columnIndex < 3 + ch)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Left-aligns text, pads it by five pixels on each side, shows the full value as a tooltip and
	 * tints cells the user can edit.
	 */
	private class CustomTableCellRenderer extends DefaultTableCellRenderer {

		public CustomTableCellRenderer(int alignment) {
			setHorizontalAlignment(alignment);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			((JLabel) c).setToolTipText(value == null ? null : value.toString());

			// Both branches set the background because one renderer component is reused for every
			// cell; without the else branch a tint would carry into later cells. Selected cells
			// also get the table background here.
			if (!isSelected && table.isCellEditable(row, column)) {
				c.setBackground(new Color(255, 235, 255));
			} else {
				c.setBackground(table.getBackground());
			}

			return c;
		}
	}

	/**
	 * Opens the dialog for a 16-bit 512 × 512 image with ch, t and z all 1, and prints whether
	 * sample.ics was written in the working directory.
	 */
	public static void main(String[] args) {
		System.out.println(ICSTemplateDialog.showDialog("sample.ics", 16, 512, 512, 1, 1, 1));
	}
}
