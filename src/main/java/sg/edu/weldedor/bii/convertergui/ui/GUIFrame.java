/*
 * Builds the main Swing window for driving external image tools: the user points at header-reader
 * and converter executables, picks input images and an output path, and the window reads the image
 * header, fills the z, frame and channel controls, validates the choices and runs the chosen
 * executable as a child process. A Tools menu choice, read through isConvertMode, switches between
 * convert and concatenate controls. readImageHeaderInfo stores x, y, bitDepth and
 * intervalInSeconds, which ExecuteActionListener reads later to build commands. Running processes
 * report through the shared pm monitor, which Swing timers poll.
 */
package sg.edu.weldedor.bii.convertergui.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.utils.SubstanceConstants;
import org.jvnet.substance.watermark.SubstanceImageWatermark;

import sg.edu.weldedor.bii.convertergui.ManualFrame;
import sg.edu.weldedor.bii.convertergui.util.Preference;

/**
 * Every text field and toggle is a field so that listeners made in createMainPanel and the worker
 * threads in ExecuteActionListener can reach them. The constructor must run createMenuBar before
 * createMainPanel, because setting the default binary paths fires document listeners that call
 * isConvertMode, which needs the Tools button group to already hold a selection.
 */
public final class GUIFrame extends JFrame {

	/**
	 * Static, unlike the other keys, because the static initializer reads it before any instance
	 * exists; saveSetting stores the action command of the selected Look & Feel item under it.
	 */
	private static final String LOOKANDFEEL_CLASS = "lookandfeel_class";
	
	/**
	 * Keys under which saveSetting writes and loadProperties reads each setting; CHANNEL is only a
	 * prefix, so channel N is stored as channel1, channel2 and so on, with CHANNEL_COUNT saying
	 * how many were written.
	 */
	private final String LSMHEADERBIN_DIR = "lsmheaderbin_dir";
	private final String ICSHEADERBIN_DIR = "icsheaderbin_dir";
	private final String CONVERTERBIN_DIR = "converterbin_dir";
	private final String ICS_TO_TIFFCONVERTERBIN_DIR = "ics_to_tiff_converterbin_dir";
	private final String ICS2_TO_TIFFCONVERTERBIN_DIR = "ics2_to_tiff_converterbin_dir";
	private final String TIFF2ICSCONVERTERBIN_DIR = "tiff2ics_converterbin_dir";
	private final String CONCATENATORBIN_DIR = "concatenatorbin_dir";
	private final String INPUT_DIR = "input_dir";
	private final String OUTPUT_DIR = "output_dir";
	private final String ZSTART = "zstart";
	private final String ZEND = "zend";
	private final String TSTART = "tstart";
	private final String TEND = "tend";
	private final String WMODE = "wmode";
	private final String BATCHMODE = "batchmode";
	private final String INTERVAL = "interval";
	private final String CHANNEL_COUNT = "channel_count";
	private final String CHANNEL = "channel";
	private final String DEBUG = "debug";
	private final String START_FRAME = "start_frame";
	private final String INCREMENT = "increment";
	private final String MAX_FILE = "max_file";

	/**
	 * Upper bounds the spinners start with; updateZTChannelUIComponents replaces the z, frame and
	 * interval maxima with the totals from an image header, so these hold only until a header has
	 * been read.
	 */
	private final int MAX_ZSTART = 100;
	private final int MAX_ZEND = 100;
	private final int MAX_TSTART = 100;
	private final int MAX_TEND = 100;
	private final int MAX_INTERVAL = 100;
	
	static {
		// Runs once when the class loads, before any component is created, so the saved look and
		// feel applies to the whole window; with no saved value the platform default stays. The
		// watermark calls run only after setLookAndFeel succeeds, since any exception jumps
		// straight to the catches below.
		String value = Preference.getProperty(LOOKANDFEEL_CLASS);
		if(value != null) {
			try {
				UIManager.setLookAndFeel(value);
				SubstanceLookAndFeel.setImageWatermarkKind(SubstanceConstants.ImageWatermarkKind.APP_TILE);
				SubstanceLookAndFeel.setImageWatermarkOpacity(0.055f);
				SubstanceLookAndFeel.setCurrentWatermark(new SubstanceImageWatermark("sg/edu/weldedor/bii/convertergui/resource/bii.gif"));
			} catch(ClassNotFoundException cnfe) {
				// A missing look-and-feel class is reported on standard output and startup carries
				// on with the default look.
				System.out.println("Unable to load substance.jar!");
			} catch(InstantiationException ie) {
				ie.printStackTrace();
			} catch(IllegalAccessException iae) {
				iae.printStackTrace();
			} catch(UnsupportedLookAndFeelException ulaf) {
				ulaf.printStackTrace();
			} catch(Exception e) {
				System.out.println("Error setting up the look & feel!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Accepts a name ending in ch plus 2 digits, t plus 4 digits, z plus 3 digits and .tif or
	 * .tiff, in any letter case, e.g. cellch01t0012z005.TIF; ExecuteActionListener parses the
	 * matched tail with parseIntegers into channel, time point and z-slice, here 1, 12 and 5.
	 */
	private final Pattern tifPattern = Pattern.compile("[Cc][Hh]\\d\\d[Tt]\\d\\d\\d\\d[Zz]\\d\\d\\d[.][Tt][Ii][Ff]([Ff]??)$");
	
	/**
	 * Default executable locations are the working directory at launch joined with fixed file
	 * names; they seed the bin text fields in createMainPanel and are replaced by any paths
	 * loadProperties restores.
	 */
	private final String CURRENT_DIR = System.getProperty("user.dir");
	private final String LSM_HEADER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("LSMinfo.exe").toString();
	private final String ICS_HEADER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("ICSinfo.exe").toString();
	private final String LSM_CONVERTER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("testproj.exe").toString();
	private final String ICS_TO_TIF_CONVERTER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("ICStoTIFF.exe").toString();
	private final String ICS2_TO_TIF_CONVERTER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("ICS2toTIFF.exe").toString();
	private final String TIF2ICS_CONVERTER_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("TIFFtoICS.exe").toString();
	private final String LSM_CONCATENATOR_BINARY = new StringBuilder(CURRENT_DIR).append(File.separator).append("MultiLSMtoICS.exe").toString();
	
	/**
	 * Preference key for the Tools choice; loadProperties uses it to reselect the mode item and
	 * the header text.
	 */
	private final String IS_CONVERT_MODE = "is_convert_mode";
	
	// Variables declaration
	private final ButtonGroup lafButtonGroup = new ButtonGroup();
	
	/**
	 * Executable paths; each field is disabled for typing and gets its value from a file chooser
	 * button, a dropped file or saved settings, and each has a FileValidateDocumentListener
	 * updating its warn label.
	 */
	private final JTextField lsmHeaderBinText = new JTextField(60);
	
	private final JTextField converterBinText = new JTextField(60);
	private final JTextField icsToTiffConverterBinText = new JTextField(60);
	private final JTextField ics2ToTiffConverterBinText = new JTextField(60);
	private final JTextField tiff2icsConverterBinText = new JTextField(60);
	
	private final JTextField concatenatorBinText = new JTextField(60);
	/**
	 * inputText holds an .lsm or .ics path, one or more TIFF paths joined by ';', a directory of
	 * TIFFs, or in concatenate mode an .lsm path whose sequence number is written as a run of '?',
	 * e.g. run_???.lsm.
	 */
	private final JTextField inputText = new JTextField(60);
	private final JTextField outputText = new JTextField(60);
	
	/**
	 * Concatenate-mode start number and step for the '?' sequence; integer formatted so commitEdit
	 * rejects text that is not a number. maxFileText is a plain field limited to typed digits,
	 * where blank means the highest sequence number found on disk.
	 */
	private final JFormattedTextField startFrameText = new JFormattedTextField(NumberFormat.getIntegerInstance());
	private final JFormattedTextField incrementText = new JFormattedTextField(NumberFormat.getIntegerInstance());
	private final JTextField maxFileText = new JTextField();
	
	/**
	 * z-slice and frame ranges, 1-based and inclusive at both ends; their maxima follow the last
	 * header read.
	 */
	private final JSpinner zstartSpinner = new JSpinner();
	private final JSpinner zendSpinner = new JSpinner();
	private final JSpinner tstartSpinner = new JSpinner();
	private final JSpinner tendSpinner = new JSpinner();
	
	/**
	 * Output format choice; the buttons' action commands ics1, ics2 and tiff are what
	 * updateUIComponents, saveSetting and the command builder compare against.
	 */
	private final ButtonGroup wmodeBtnGrp = new ButtonGroup();
	private final ButtonGroup toolsButtonGroup = new ButtonGroup();
	/**
	 * Mode selector items, both in toolsButtonGroup; isConvertMode compares the selected action
	 * command with "Convert & Fragment", so that string must match the command set on cvtMenuItem.
	 */
	private JRadioButtonMenuItem cvtMenuItem = new JRadioButtonMenuItem("Convert & Fragment", true);
	private JRadioButtonMenuItem cncMenuItem = new JRadioButtonMenuItem("Concatenate", false);
	private final JLabel imageInfoLabel = new JLabel();
	private final JLabel lsmWarnLabel = new JLabel();
	private final JLabel icsWarnLabel = new JLabel();
	private final JLabel converterWarnLabel = new JLabel();
	private final JLabel icsToTiffWarnLabel = new JLabel();
	private final JLabel ics2ToTiffWarnLabel = new JLabel();
	private final JLabel tiff2icsWarnLabel = new JLabel();
	private final JLabel concatenatorWarnLabel = new JLabel();
	private final JLabel inputWarnLabel = new JLabel();
	/**
	 * Red labels beside the concatenate fields; readImageHeaderInfo clears each before its check
	 * and writes "does not exist" when the file for that sequence number is missing.
	 */
	private JLabel frameStartErrorLabel = new JLabel();
	private JLabel frameIntervalErrorLabel = new JLabel();
	private JLabel frameEndErrorLabel = new JLabel();
	private final JLabel headerLabel = new JLabel("Convert & Fragment");
	
	private final JButton clearButton = new JButton("Clear Output");
	
	/**
	 * Returning false keeps the pane from being squeezed to the viewport width, so long process
	 * output lines stay on one line and the scroll pane scrolls sideways instead of wrapping.
	 */
	private final JTextPane outputTextPane = new JTextPane() {
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
	};
	
	private final JPanel sub4Panel = new JPanel();
	/**
	 * channelCBList holds one checkbox per channel of the current image and is rebuilt on every
	 * header read. channelCBListRef keeps the previous boxes, or placeholders built from saved
	 * settings, so the new boxes can copy their ticks by position.
	 */
	private final ArrayList<JCheckBox> channelCBList = new ArrayList<JCheckBox>();
	private ArrayList<JCheckBox> channelCBListRef = new ArrayList<JCheckBox>();
	private final JPanel channelCBPanel = new JPanel();
	private final JCheckBox batchModeCB = new JCheckBox("Batch Mode : ");
	private final JSpinner intervalSpinner = new JSpinner();
	
	private final JCheckBoxMenuItem debugCBMI = new JCheckBoxMenuItem("Debug");
	/**
	 * sasi styles normal output lines in plain black and sase errors and echoed commands in bold
	 * red; updateText applies one per line.
	 */
	private final SimpleAttributeSet sasi = new SimpleAttributeSet();
	private final SimpleAttributeSet sase = new SimpleAttributeSet();
	
	/**
	 * Components grouped so showDebugUI can hide or show a whole executable row at once, and so
	 * updateUIComponents can swap the converter-only and concatenator-only parameter rows by mode.
	 */
	private final ArrayList<JComponent> lsmBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> icsBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> converterBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> icsToTiffBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> ics2ToTiffBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> tiff2icsBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> concatenatorBinComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> converterParamComponentList = new ArrayList<JComponent>();
	private final ArrayList<JComponent> concatenatorParamComponentList = new ArrayList<JComponent>();

	private final ImageIcon openIcon = new ImageIcon(getClass().getResource("/sg/edu/weldedor/bii/convertergui/resource/open.gif"));
	
	/**
	 * Fixed by the constructor argument; showDebugUI shows the executable rows and the output
	 * panel only when this is true.
	 */
	private boolean inDebugMode = false;
	/**
	 * pm is the progress monitor of the current run, replaced on each Execute and read by the
	 * close handler, the reader threads and both timers; thread is the worker that built that run.
	 */
	private Thread thread;
	private Timer pmTimer;
	private CustomProgressMonitor pm;
	
	/**
	 * Header values from the last read: bits per sample, then width and height. x and y stay null
	 * until a header with size data has been read, which the ICS 2 size estimate counts as size 0.
	 */
	private Integer bitDepth = 0;

	private Integer x;

	private Integer y;

	/**
	 * Seconds between the first two files of a concatenate sequence, taken from their header
	 * timestamps and passed to the concatenator after -t.
	 */
	private long intervalInSeconds;
	// End of variables declaration
	
	public GUIFrame(boolean inDebugMode) {
		// The build order matters: createMenuBar puts cvtMenuItem, created selected, into
		// toolsButtonGroup, and only then can createMainPanel set text fields whose listeners call
		// isConvertMode.
		this.inDebugMode = inDebugMode;
		
		// Tooltips appear after half a second and stay up to thirty seconds, long enough to read
		// the drag-and-drop hint on the bin fields.
		ToolTipManager.sharedInstance().setInitialDelay(500);
		ToolTipManager.sharedInstance().setDismissDelay(30000);
		
		// Both styles share an empty family name and size 12; the bold weight and red colour are
		// what tell error lines apart.
		StyleConstants.setFontFamily(sasi, "");
		StyleConstants.setFontSize(sasi, 12);
		StyleConstants.setForeground(sasi, Color.BLACK);
		
		StyleConstants.setFontFamily(sase, "");
		StyleConstants.setBold(sase, true);
		StyleConstants.setFontSize(sase, 12);
		StyleConstants.setForeground(sase, Color.RED);
		
		// add the menu bar to the GUI frame
		setJMenuBar(createMenuBar());
		
		// add the main panel to the GUI frame
		getContentPane().add(createMainPanel());
		
		// The frame is not closed automatically; windowClosing decides, so a running conversion
		// can prompt the user first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Asks only when a monitor exists and is neither cancelled nor finished; choosing
				// No keeps the window open and the run going. Otherwise settings are saved before
				// the About dialog and the frame are disposed.
				if(pm != null && !pm.isCanceled() && !pm.isTerminated()) {
					if(JOptionPane.showConfirmDialog(GUIFrame.this, "The process is still running, are you sure you want to exit?", "Exit Application", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
						return;
					}
				}
				saveSetting();
				AboutDialog.getInstance().dispose();
				dispose();
			}
		});
		
		// loadProperties restores the saved fields and refreshes the mode controls once; after the
		// frame is shown they and the header display are refreshed again from the restored input
		// path.
		loadProperties();
		setTitle("TLM-Converter");
		setVisible(true);
		updateUIComponents("");
		readImageHeaderInfo(inputText.getText(), true);
	}

	/**
	 * Builds the File, Tools and Help menus. The Look & Feel menu's group holds only the Default
	 * item, which stays unselected unless loadProperties finds a matching saved class name, and
	 * saveSetting stores a look and feel only when an item is selected.
	 */
	private JMenuBar createMenuBar() {
		final JMenuBar menuBar = new JMenuBar();
		
		final JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		final JMenuItem saveMenuItem = new JMenuItem("Remember My Setting");
		// Alt+S saves without closing. Exit below also saves and disposes the About dialog and
		// frame, but unlike the window's close button it asks nothing about a running process.
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
		saveMenuItem.getAccessibleContext().setAccessibleDescription("Save your current setting");
		saveMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				saveSetting();
			}
		});
		fileMenu.getAccessibleContext().setAccessibleDescription("File");
		fileMenu.add(saveMenuItem);
		fileMenu.addSeparator();
		final JMenuItem exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				saveSetting();
				AboutDialog.getInstance().dispose();
				dispose();
			}
		});
		fileMenu.add(exitMenuItem);
		
		// Create tools menu
		final JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
				
		cvtMenuItem.setActionCommand("Convert & Fragment");
		cvtMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK));
		// Switching to convert mode clears the concatenate error labels, whose checks do not run
		// in this mode, then reapplies the mode controls and rereads the header of the current
		// input.
		cvtMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				frameStartErrorLabel.setText("");
				frameEndErrorLabel.setText("");
				frameIntervalErrorLabel.setText("");
				headerLabel.setText("Convert & Fragment");
				updateUIComponents("");
				readImageHeaderInfo(inputText.getText(), true);
			}
		});
		
		cncMenuItem.setActionCommand("Concatenate");
		cncMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
		// Switching to concatenate mode reapplies the controls and rereads the header, so the '?'
		// sequence checks and their error labels run at once.
		cncMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				headerLabel.setText("Concatenate");
				updateUIComponents("");
				readImageHeaderInfo(inputText.getText(), true);
			}
		});
		
		toolsButtonGroup.add(cvtMenuItem);
		toolsButtonGroup.add(cncMenuItem);
		toolsMenu.add(cvtMenuItem);
		toolsMenu.add(cncMenuItem);
		//End of create tools menu
		
		// Create Look & Feel menu (not added to the menu bar)
		final JMenu lafMenu = new JMenu("Look & Feel");
		lafMenu.setMnemonic(KeyEvent.VK_L);

		JRadioButtonMenuItem defaultMenuItem = new JRadioButtonMenuItem("Default");
		// The item's action command is the class name saveSetting stores, and its listener applies
		// that same class.
		defaultMenuItem.addActionListener(new LookAndFeelActionListener(UIManager.getSystemLookAndFeelClassName()));
		defaultMenuItem.setActionCommand(UIManager.getSystemLookAndFeelClassName());
		lafMenu.add(defaultMenuItem);
		lafButtonGroup.add(defaultMenuItem);
		//End of create Look & Feel menu
		
		// Create Help Menu
		final JMenu helpMenu = new JMenu("Help");
		
        final JMenuItem manualMenuItem = new JMenuItem("Manual");
        // Opens a new manual window on every click; any failure building it is printed and the
        // main window carries on.
        manualMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try{
					ManualFrame manualFrame = new ManualFrame();
					manualFrame.setVisible(true);
				}catch (Exception e){
					e.printStackTrace();
				}
				
			}
		});
        helpMenu.add(manualMenuItem);
        helpMenu.addSeparator();
		final JMenuItem aboutMenuItem = new JMenuItem("About");
		aboutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Places the shared About dialog at half the width and height difference between
				// the frame and the dialog, then shows it.
				AboutDialog dialog = AboutDialog.getInstance();
				AboutDialog.getInstance().setLocation((GUIFrame.this.getWidth() - dialog.getWidth()) / 2, (GUIFrame.this.getHeight() - dialog.getHeight()) / 2);
				AboutDialog.getInstance().setVisible(true);
			}
		});
		helpMenu.add(aboutMenuItem);
		
		//end of Create Help Menu
		
		// Add all the menu items into the menu bar
		menuBar.add(fileMenu);
	    menuBar.add(toolsMenu);
	 	menuBar.add(helpMenu);
	 	
	    return menuBar;
	}
	
	/**
	 * Stacks four panels vertically: executable and path rows, image parameters beside the header
	 * box, the action buttons, and the process output pane. One GridBagConstraints object is
	 * reused, so every row resets gridx, anchor and weightx before adding; any setting not reset
	 * carries over to the next add.
	 */
	private JPanel createMainPanel() {
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		// Constraints for the gridbaglayout
		GridBagConstraints c = new GridBagConstraints();
		c.ipadx = 0;
		c.ipady = 0;
		c.weighty = 0.0;
		c.insets = new Insets(1,1,1,1);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		
		JPanel sub1Panel = new JPanel();
		sub1Panel.setLayout(new GridBagLayout());
		
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 4;//length
		headerLabel.setFont(new Font("DEFAULT", Font.BOLD, 12));
		sub1Panel.add(headerLabel, c);
		
		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.2;
		// Every component of this row goes into lsmBinComponentList so showDebugUI can hide it as
		// a unit.
		JLabel label = new JLabel("LSM Header Bin : ");
		sub1Panel.add(label, c);
		lsmBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		lsmHeaderBinText.setEnabled(false);
		// Dropping a file on the field sets its path, as the chooser button does.
		new DropTarget(lsmHeaderBinText, new FileDropTargetListener());
		// A new header executable means the header can now be read, so inserts reread the current
		// input while removals do nothing; since setText removes and then inserts, each setText
		// rereads exactly once.
		lsmHeaderBinText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent arg0) {
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
			}
		});
		// Added before setText so the warn label checks the default path from the start.
		lsmHeaderBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(lsmWarnLabel));
		lsmHeaderBinText.setText(LSM_HEADER_BINARY);
		lsmHeaderBinText.setToolTipText("Do you know that you can also drag a file and drop here to set the value?");
		sub1Panel.add(lsmHeaderBinText, c);
		lsmBinComponentList.add(lsmHeaderBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton lsmHeaderBinButton = new JButton(openIcon);
		lsmHeaderBinButton.setMargin(new Insets(2, 3, 2, 3));
		lsmHeaderBinButton.addActionListener(new FileChooserActionListener(lsmHeaderBinText, null, true, true));
		sub1Panel.add(lsmHeaderBinButton, c);
		lsmBinComponentList.add(lsmHeaderBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(lsmWarnLabel, c);
		lsmBinComponentList.add(lsmWarnLabel);
		//
		c.gridx++;
		// Filler labels with large weights absorb spare width so the real columns stay packed to
		// the left; icsWarnLabel sits between them and is registered in icsBinComponentList for
		// showDebugUI.
		c.weightx = 8.8;
		sub1Panel.add(new JLabel(), c);
		//
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(icsWarnLabel, c);
		icsBinComponentList.add(icsWarnLabel);
		//
		c.gridx++;
		c.weightx = 8.8;
		sub1Panel.add(new JLabel(), c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		label = new JLabel("LSM-ICS/TIFFConverter Bin : ");
		sub1Panel.add(label, c);
		converterBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		converterBinText.setEnabled(false);
		converterBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(converterWarnLabel));
		new DropTarget(converterBinText, new FileDropTargetListener());
		converterBinText.setText(LSM_CONVERTER_BINARY);
		sub1Panel.add(converterBinText, c);
		converterBinComponentList.add(converterBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton converterBinButton = new JButton(openIcon);
		converterBinButton.setMargin(new Insets(2, 3, 2, 3));
		converterBinButton.addActionListener(new FileChooserActionListener(converterBinText, null, true, true));
		sub1Panel.add(converterBinButton, c);
		
		converterBinComponentList.add(converterBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(converterWarnLabel, c);
		converterBinComponentList.add(converterWarnLabel);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		label = new JLabel("ICS-TIFF Converter Bin : ");
		sub1Panel.add(label, c);
		icsToTiffBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		icsToTiffConverterBinText.setEnabled(false);
		icsToTiffConverterBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(icsToTiffWarnLabel));
		new DropTarget(icsToTiffConverterBinText, new FileDropTargetListener());
		icsToTiffConverterBinText.setText(ICS_TO_TIF_CONVERTER_BINARY);
		sub1Panel.add(icsToTiffConverterBinText, c);
		icsToTiffBinComponentList.add(icsToTiffConverterBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton icsToTiffConverterBinButton = new JButton(openIcon);
		icsToTiffConverterBinButton.setMargin(new Insets(2, 3, 2, 3));
		icsToTiffConverterBinButton.addActionListener(new FileChooserActionListener(icsToTiffConverterBinText, null, true, true));
		sub1Panel.add(icsToTiffConverterBinButton, c);
		icsToTiffBinComponentList.add(icsToTiffConverterBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(icsToTiffWarnLabel, c);
		icsToTiffBinComponentList.add(icsToTiffWarnLabel);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		label = new JLabel("ICS2-TIFF Converter Bin : ");
		sub1Panel.add(label, c);
		ics2ToTiffBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		ics2ToTiffConverterBinText.setEnabled(false);
		ics2ToTiffConverterBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(ics2ToTiffWarnLabel));
		new DropTarget(ics2ToTiffConverterBinText, new FileDropTargetListener());
		ics2ToTiffConverterBinText.setText(ICS2_TO_TIF_CONVERTER_BINARY);
		sub1Panel.add(ics2ToTiffConverterBinText, c);
		ics2ToTiffBinComponentList.add(ics2ToTiffConverterBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton ics2ToTiffConverterBinButton = new JButton(openIcon);
		ics2ToTiffConverterBinButton.setMargin(new Insets(2, 3, 2, 3));
		ics2ToTiffConverterBinButton.addActionListener(new FileChooserActionListener(ics2ToTiffConverterBinText, null, true, true));
		sub1Panel.add(ics2ToTiffConverterBinButton, c);
		ics2ToTiffBinComponentList.add(ics2ToTiffConverterBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(ics2ToTiffWarnLabel, c);
		ics2ToTiffBinComponentList.add(ics2ToTiffWarnLabel);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		label = new JLabel("TIFF-ICS Converter Bin : ");
		sub1Panel.add(label, c);
		tiff2icsBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		tiff2icsConverterBinText.setEnabled(false);
		tiff2icsConverterBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(tiff2icsWarnLabel));
		new DropTarget(tiff2icsConverterBinText, new FileDropTargetListener());
		tiff2icsConverterBinText.setText(TIF2ICS_CONVERTER_BINARY);
		sub1Panel.add(tiff2icsConverterBinText, c);
		tiff2icsBinComponentList.add(tiff2icsConverterBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton tiff2icsConverterBinButton = new JButton(openIcon);
		tiff2icsConverterBinButton.setMargin(new Insets(2, 3, 2, 3));
		tiff2icsConverterBinButton.addActionListener(new FileChooserActionListener(tiff2icsConverterBinText, null, true, true));
		sub1Panel.add(tiff2icsConverterBinButton, c);
		tiff2icsBinComponentList.add(tiff2icsConverterBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(tiff2icsWarnLabel, c);
		tiff2icsBinComponentList.add(tiff2icsWarnLabel);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		label = new JLabel("LSM Concatenator Bin : ");
		sub1Panel.add(label, c);
		concatenatorBinComponentList.add(label);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		concatenatorBinText.setEnabled(false);
		concatenatorBinText.getDocument().addDocumentListener(new FileValidateDocumentListener(concatenatorWarnLabel));
		new DropTarget(concatenatorBinText, new FileDropTargetListener());
		concatenatorBinText.setText(LSM_CONCATENATOR_BINARY);
		sub1Panel.add(concatenatorBinText, c);
		concatenatorBinComponentList.add(concatenatorBinText);
		c.gridx++;
		c.weightx = 0.1;
		final JButton concatenatorBinButton = new JButton(openIcon);
		concatenatorBinButton.setMargin(new Insets(2, 3, 2, 3));
		concatenatorBinButton.addActionListener(new FileChooserActionListener(concatenatorBinText, null, true, true));
		sub1Panel.add(concatenatorBinButton, c);
		concatenatorBinComponentList.add(concatenatorBinButton);
		c.gridx++;
		c.weightx = 0.1;
		sub1Panel.add(concatenatorWarnLabel, c);
		concatenatorBinComponentList.add(concatenatorWarnLabel);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		sub1Panel.add(new JLabel("Input : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		// Drops onto the input field are filtered to .tif and .tiff files.
		new DropTarget(inputText, new FileDropTargetListener(true, true, new CustomFileFilter(new String[]{"tif", "tiff"}, "")));
		// On each insert the mode controls are set from the whole document text, which is the new
		// input path, and then the header is reread; as with the bin fields, removals alone
		// trigger nothing.
		inputText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent de) {
			}

			@Override
			public void insertUpdate(DocumentEvent de) {
				try {
					updateUIComponents(de.getDocument().getText(0, de.getDocument().getLength()));
				} catch(BadLocationException ble) {
					ble.printStackTrace();
				}
				readImageHeaderInfo(inputText.getText(), true);
			}

			@Override
			public void removeUpdate(DocumentEvent de) {
			}
		});
		inputText.getDocument().addDocumentListener(new FileValidateDocumentListener(inputWarnLabel));
		sub1Panel.add(inputText, c);
		c.gridx++;
		c.weightx = 0.2;
		final JButton inputButton = new JButton(openIcon);
		inputButton.setMargin(new Insets(2, 3, 2, 3));
		// The chooser offers all four image types under one filter, with a TIFF-only filter passed
		// as well.
		inputButton.addActionListener(new FileChooserActionListener(inputText, new CustomFileFilter(new String[] { "lsm", "ics", "tif", "tiff" }, "All image files (*.lsm,*.ics,*.tif,*.tiff)"), false, false, new CustomFileFilter(new String[] { "tif", "tiff" }, "TIFF files (*.tif,*.tiff)")));
		sub1Panel.add(inputButton, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridy++;
		c.gridx = 0;
		c.weightx = 0.2;
		sub1Panel.add(new JLabel("Output : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.weightx = 0.6;
		new DropTarget(outputText, new FileDropTargetListener(true, false, null));
		sub1Panel.add(outputText, c);
		c.gridx++;
		c.weightx = 0.1;
		final JButton outputButton = new JButton(openIcon);
		outputButton.setMargin(new Insets(2, 3, 2, 3));
		outputButton.addActionListener(new FileChooserActionListener(outputText, null, false, true));
		sub1Panel.add(outputButton, c);
		
		//end of Sub Panel 1
		
		// Content of Sub Panel 2
		JPanel sub2Panel = new JPanel();
		sub2Panel.setLayout(new GridBagLayout());
		
		// A fresh constraints object for the second panel; weights of 1.0 spread its cells evenly.
		c = new GridBagConstraints();
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(1,1,1,1);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		
		// Display the header information of an image
		c.anchor = GridBagConstraints.CENTER;
		// The header box spans columns 4 to 7 and eight rows so it stands to the right of all
		// parameter rows.
		c.gridx = 4;
		c.gridheight = 8;
		c.gridwidth = 4;
		final JPanel imageInfoPanel = new JPanel();
		final TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Image Header Information");
		titledBorder.setTitleJustification(TitledBorder.CENTER);
		// A fixed preferred size keeps the box from resizing as header tables of different lengths
		// are shown.
		imageInfoLabel.setPreferredSize(new Dimension(250, 180));//width & height
		imageInfoLabel.setHorizontalAlignment(JLabel.CENTER);//JLabel.LEFT, CENTER, RIGHT, LEADING or TRAILING
		imageInfoLabel.setVerticalAlignment(JLabel.TOP);
		imageInfoPanel.setBorder(titledBorder);
		imageInfoPanel.add(imageInfoLabel);
		sub2Panel.add(imageInfoPanel, c);
		//end of display the header information of an image
		
		final JRadioButton ics1Button = new JRadioButton("ICS (version 1.0)");
		// ICS 1.0 starts selected, so the group has a selection from the start; saveSetting and
		// the command builder read that selection without a null check.
		ics1Button.setActionCommand("ics1");
		ics1Button.setSelected(true);
		final JRadioButton ics2Button = new JRadioButton("ICS (version 2.0)");
		ics2Button.setActionCommand("ics2");
		final JRadioButton tifButton = new JRadioButton("TIFF");
		tifButton.setActionCommand("tiff");
		wmodeBtnGrp.add(ics1Button);
		wmodeBtnGrp.add(ics2Button);
		wmodeBtnGrp.add(tifButton);
		
		final JPanel wmodePanel = new JPanel();
		wmodePanel.add(ics1Button);
		wmodePanel.add(ics2Button);
		wmodePanel.add(tifButton);

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		sub2Panel.add(new JLabel("Output Format : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridwidth = 3;
		sub2Panel.add(wmodePanel, c);

		//
		c.gridx = 0;
		c.gridy++;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		sub2Panel.add(new JLabel("Start z-slice : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		// All spinners start at 1 within 1..100; header reads later lower the maxima to the
		// image's totals.
		zstartSpinner.setModel(new SpinnerNumberModel(1, 1, MAX_ZSTART, 1));
		zstartSpinner.addMouseWheelListener(new NumberSpinnerMouseWheelListener());
		sub2Panel.add(zstartSpinner, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.gridx++;
		sub2Panel.add(new JLabel("End z-slice : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		zendSpinner.setModel(new SpinnerNumberModel(1, 1, MAX_ZEND, 1));
		zendSpinner.addMouseWheelListener(new NumberSpinnerMouseWheelListener());
		sub2Panel.add(zendSpinner, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		// The frame range belongs to convert mode only, so its labels and spinners go into
		// converterParamComponentList and are hidden in concatenate mode, while the z range shows
		// in both.
		label = new JLabel("Start Frame : ");
		converterParamComponentList.add(label);
		sub2Panel.add(label, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		tstartSpinner.setModel(new SpinnerNumberModel(1, 1, MAX_TSTART, 1));
		tstartSpinner.addMouseWheelListener(new NumberSpinnerMouseWheelListener());
		converterParamComponentList.add(tstartSpinner);
		sub2Panel.add(tstartSpinner, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.gridx++;
		label = new JLabel("End Frame : ");
		converterParamComponentList.add(label);
		sub2Panel.add(label, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		tendSpinner.setModel(new SpinnerNumberModel(1, 1, MAX_TEND, 1));
		tendSpinner.addMouseWheelListener(new NumberSpinnerMouseWheelListener());
		converterParamComponentList.add(tendSpinner);
		sub2Panel.add(tendSpinner, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		sub2Panel.add(new JLabel("Channels : "), c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.gridwidth = 3;
		// updateZTChannelUIComponents refills channelCBPanel with one checkbox per channel.
		sub2Panel.add(channelCBPanel, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		// Concatenate-only rows. Every change to these fields rereads the header, which checks
		// that the start, start-plus-interval and end files exist and recomputes interval and
		// duration.
		label = new JLabel("Start frame : ");
		concatenatorParamComponentList.add(label);
		sub2Panel.add(label, c);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx++;
		startFrameText.setColumns(5);
		startFrameText.setText("1");
		// All three document events reread here, so deleting digits also refreshes, unlike the
		// path fields that react only to inserts.
		startFrameText.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void insertUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void removeUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}
		});
		concatenatorParamComponentList.add(startFrameText);
		sub2Panel.add(startFrameText, c);
		
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.gridwidth = 1;
		frameStartErrorLabel.setForeground(Color.RED);
		sub2Panel.add(frameStartErrorLabel, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		label = new JLabel("Frame interval : ");
		concatenatorParamComponentList.add(label);
		sub2Panel.add(label, c);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx++;
		incrementText.setColumns(5);
		incrementText.setText("1");
		incrementText.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void insertUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void removeUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}
		});
		concatenatorParamComponentList.add(incrementText);
		sub2Panel.add(incrementText, c);
		
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.gridwidth = 1;
		frameIntervalErrorLabel.setForeground(Color.RED);
		sub2Panel.add(frameIntervalErrorLabel, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		label = new JLabel("End frame (blank for unlimited) : ");
		concatenatorParamComponentList.add(label);
		sub2Panel.add(label, c);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx++;
		maxFileText.setColumns(5);
		// Swallows any typed character outside '0' to '9'; an empty field is treated as no end by
		// both ExecuteActionListener and readImageHeaderInfo.
		maxFileText.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if((e.getKeyChar() < '0' || e.getKeyChar() > '9')) {
					e.consume();
				}
			}
		});
		maxFileText.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void insertUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}

			public void removeUpdate(DocumentEvent arg0) {
				readImageHeaderInfo(inputText.getText(), true);
			}
		});
		concatenatorParamComponentList.add(maxFileText);
		sub2Panel.add(maxFileText, c);
		
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.gridwidth = 1;
		frameEndErrorLabel.setForeground(Color.RED);
		sub2Panel.add(frameEndErrorLabel, c);
		//
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		converterParamComponentList.add(batchModeCB);
		sub2Panel.add(batchModeCB, c);
		
		c.anchor = GridBagConstraints.WEST;
		c.gridx++;
		c.gridwidth = 3;
		// Frames per batch output file, 1..100 until a header sets the frame count as the maximum.
		intervalSpinner.setModel(new SpinnerNumberModel(1, 1, MAX_INTERVAL, 1));
		intervalSpinner.addMouseWheelListener(new NumberSpinnerMouseWheelListener());
		final JPanel batchModePanel = new JPanel();
		// The interval spinner is editable only while batch mode is ticked.
		batchModeCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.DESELECTED) {
					intervalSpinner.setEnabled(false);
				} else if(e.getStateChange() == ItemEvent.SELECTED) {
					intervalSpinner.setEnabled(true);
				}
			}
		});
		batchModePanel.add(intervalSpinner);
		batchModePanel.add(new JLabel("time frames per ICS file"));
		converterParamComponentList.add(batchModePanel);
		
		sub2Panel.add(batchModePanel, c);
		//End of Sub Panel 2
		
		//Content of Sub Panel 3
		JPanel sub3Panel = new JPanel();
		
		final JButton executeButton = new JButton("Execute");
		
		final JButton resetButton = new JButton("Reset Setting");
		final JButton showOutputDirButton = new JButton("Show Output Dir");
		
		// Add all the action listeners
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Clearing refills the pane with its starting row of tabs rather than leaving it
				// empty.
				outputTextPane.setText("\t\t\t\t\t\t\t\t\t\t\t\t\t \n");
			}
		});
		
		// The listener instance is made once here; its constructor installs its glass pane on the
		// frame.
		executeButton.addActionListener(new ExecuteActionListener());
		
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// After confirmation every path goes blank and the spinners return to 1, with all
				// channel ticks cleared; mode, output format, the concatenate fields and the
				// spinner maxima stay as they are. Clearing the path fields triggers no header
				// read, because only inserts reread.
				if(JOptionPane.showConfirmDialog(GUIFrame.this, "All the setting will be reset, are you sure you want to continue?", "Confirm Reset Setting", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
					return;
				}
				
				lsmHeaderBinText.setText("");
				converterBinText.setText("");
				icsToTiffConverterBinText.setText("");
				ics2ToTiffConverterBinText.setText("");
				tiff2icsConverterBinText.setText("");
				concatenatorBinText.setText("");
				inputText.setText("");
				outputText.setText("");
				zstartSpinner.setValue(1);
				zendSpinner.setValue(1);
				tstartSpinner.setValue(1);
				tendSpinner.setValue(1);
				imageInfoLabel.setText("");
				for(int i = 0; i < channelCBList.size(); i++) {
					channelCBList.get(i).setSelected(false);
				}
				batchModeCB.setSelected(false);
				intervalSpinner.setValue(1);
				intervalSpinner.setEnabled(false);
			}
		});
		showOutputDirButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Walks up from the output path to its nearest existing directory, e.g.
				// /data/out/result.ics with only /data existing opens /data; a blank path is a
				// File with no parent and is reported as not found.
				if(Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if(desktop.isSupported(Desktop.Action.BROWSE)) {
						try {
							// Find an existing output dir
							File file = new File(outputText.getText());
							while(!file.isDirectory() && file.getParentFile() != null) {
								file = file.getParentFile();
							}
							if(file.isDirectory()) {
								desktop.browse(file.toURI());
							} else {
								JOptionPane.showMessageDialog(GUIFrame.this, "Unable to locate output directory!", "Open Directory Error", JOptionPane.ERROR_MESSAGE);
							}
						} catch(IOException ioe) {
							ioe.printStackTrace();
						}
					}
				} else {
					JOptionPane.showMessageDialog(GUIFrame.this, "File browsing not supported in your operating system!", "Desktop API Not Supported", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// Add the buttons to the panel
		sub3Panel.add(executeButton);
		sub3Panel.add(clearButton);
		sub3Panel.add(resetButton);
		sub3Panel.add(showOutputDirButton);
		//End of Sub Panel 3
		
		//Content of Sub Panel 4
		sub4Panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("System Output"), BorderFactory.createEmptyBorder(5,5,5,5)));
		// The pane is read-only to the user; process output arrives only through updateText.
		final JScrollPane js = new JScrollPane(outputTextPane);
		js.setPreferredSize(new Dimension(800, 210));
		outputTextPane.setText("\t\t\t\t\t\t\t\t\t\t\t\t\t \n");
		outputTextPane.setEditable(false);
		outputTextPane.setBackground(Color.WHITE);
		outputTextPane.setCaretPosition(0);
		sub4Panel.setLayout(new BorderLayout());
		sub4Panel.add(js, BorderLayout.CENTER);
		//end of Sub Panel 4
		
		// Add the panels into the main panel
		mainPanel.add(sub1Panel);
		mainPanel.add(sub2Panel);
		mainPanel.add(sub3Panel);
		mainPanel.add(sub4Panel);
		
		return mainPanel;
	}
	
	/**
	 * Sets which output formats the given input allows and shows the parameter rows of the current
	 * mode. ButtonGroup.setSelected with false does nothing, so the selection expressions only
	 * ever force a choice. For TIFF input, ICS 2 and TIFF are disabled and ICS 1 forced; for LSM,
	 * ICS or empty text all three stay enabled and the previous choice stands.
	 */
	private void updateUIComponents(String text) {
		if(isConvertMode()) {
			boolean enableICS1 = true;
			boolean enableICS2 = true;
			boolean enableTIF = true;
			boolean enableOthers = true;
			// The extension patterns are anchored at the end and only the last match counts, so a
			// ';' list of TIFF names is judged by its final name.
			if(getLastMatchingString(text, Pattern.compile("[.][Ll][Ss][Mm]$")).length() > 0) {
				// LSM
			} else if(getLastMatchingString(text, Pattern.compile("[.][Ii][Cc][Ss]$")).length() > 0) {
				// ICS
			} else if(getLastMatchingString(text, Pattern.compile("[.][Tt][Ii][Ff]([Ff]??)$")).length() > 0) {
				// TIFF
				enableTIF = false;
				enableICS2 = false;
			}
			
			for(Enumeration<AbstractButton> e = wmodeBtnGrp.getElements(); e.hasMoreElements();) {
				AbstractButton ab = e.nextElement();
				
				if("ics1".equals(ab.getActionCommand())) {
					ab.setEnabled(enableICS1);
					// True only when some other format is disabled: with all three enabled,
					// enableICS1 && !(true && true) is false and the current choice is left alone.
					wmodeBtnGrp.setSelected(ab.getModel(), enableICS1 && !(enableICS2 && enableTIF));
				} else if("ics2".equals(ab.getActionCommand())) {
					ab.setEnabled(enableICS2);
					wmodeBtnGrp.setSelected(ab.getModel(), enableICS2 && !enableICS1);
				} else if("tiff".equals(ab.getActionCommand())) {
					ab.setEnabled(enableTIF);
					
					if(!enableICS1) {
						wmodeBtnGrp.setSelected(ab.getModel(), enableTIF);
					}
				}
			}
			
			zstartSpinner.setEnabled(enableOthers);
			zendSpinner.setEnabled(enableOthers);
			tstartSpinner.setEnabled(enableOthers);
			tendSpinner.setEnabled(enableOthers);
			for(JCheckBox cb : channelCBList) {
				cb.setEnabled(enableOthers);
			}
			batchModeCB.setEnabled(enableOthers);
			// The interval spinner follows the batch box, so a ticked box restored from settings
			// keeps it editable.
			intervalSpinner.setEnabled(batchModeCB.isEnabled() && batchModeCB.isSelected());
		} else {
			// Concatenate output is ICS: version 1 is enabled and selected, TIFF disabled, and the
			// ICS 2 button left as it was.
			for(Enumeration<AbstractButton> e = wmodeBtnGrp.getElements(); e.hasMoreElements();) {
				AbstractButton ab = e.nextElement();
				
				if("ics1".equals(ab.getActionCommand())) {
					ab.setEnabled(true);
					wmodeBtnGrp.setSelected(ab.getModel(), true);
				} else if("tiff".equals(ab.getActionCommand())) {
					ab.setEnabled(false);
				}
			}
		}
		
		// Visibility is applied after the mode branch so both groups switch together on every
		// call.
		for(int i = 0; i < converterParamComponentList.size(); i++) {
			converterParamComponentList.get(i).setVisible(isConvertMode());
		}
		for(int i = 0; i < concatenatorParamComponentList.size(); i++) {
			concatenatorParamComponentList.get(i).setVisible(!isConvertMode());
		}
	}
	
	/**
	 * Drains one output stream of a child process line by line into the output pane, tagging each
	 * line with the thread's name. Given a monitor it also turns recognised lines into progress;
	 * without one it only echoes. Reading each stream on its own thread keeps the child from
	 * stalling on a full pipe while ProcessThread waits for it to exit.
	 */
	private class UpdateTextThread extends Thread {
		/**
		 * Progress lines start with 't', digits, then ',' or 'z' and digits, e.g. t12z3 or t12,3;
		 * completion and out-of-memory are found as the substrings complete and no memory anywhere
		 * in the trimmed line.
		 */
		private final Pattern pattern = Pattern.compile("^[t](\\d*)[,z](\\d*)");
		private final Pattern completionPattern = Pattern.compile("complete");
		private final Pattern outOfMemoryPattern = Pattern.compile("no memory");
		
		private CustomProgressMonitor pm;
		private BufferedReader br;
		private SimpleAttributeSet sas;
		private String name;
		
		public UpdateTextThread(String name, BufferedReader br, SimpleAttributeSet sas) {
			this(name, br, sas, null);
		}
		
		public UpdateTextThread(String name, BufferedReader br, SimpleAttributeSet sas, CustomProgressMonitor pm) {
			this.pm = pm;
			this.br = br;
			this.sas = sas;
			this.name = name;
		}
		
		public void run() {
			String line;
			
			try {
				int count = 0;
				
				while((line = br.readLine()) != null) {
					updateText(new StringBuilder(name).append(" - ").append(line).toString(), sas);
					
					if(pm != null) {
						// Running out of memory closes the monitor, flags it for pmTimer and stops
						// reading, leaving the rest of the stream unread.
						if(outOfMemoryPattern.matcher(line.trim()).find()) {
							pm.close();
							pm.setHitOutOfMemory();
							break;
						}
						
						// count counts every line, not only progress lines, so with subTasks 10 a
						// progress line moves the bar only when the running line count is a
						// multiple of 10. Progress stops one short of the maximum so the last step
						// is left for the completion line, which also marks the monitor terminated
						// and so ends the run for pmTimer.
						count++;
						if(pattern.matcher(line.trim()).find() && (count % pm.getSubTasks()) == 0 && pm.getProgress() < (pm.getMaximum() - 1)) {
							pm.increaseProgress();
							pm.setNote(new StringBuilder("Completed ").append(pm.getProgress()).append(" of ").append(pm.getMaximum()).toString());
						}
						if(completionPattern.matcher(line.trim()).find()) {
							pm.increaseProgress();
							pm.setNote(new StringBuilder("Completed ").append(pm.getProgress()).append(" of ").append(pm.getMaximum()).toString());
							pm.setTerminated();
						}
					}
				}
				// Reached at end of stream, when the process has closed its output.
				br.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Runs one command as a child process and waits for it to exit. Runs flagged as batch, which
	 * the caller also uses for TIFF input, count one monitor step per finished process in the
	 * finally block instead of counting output lines.
	 */
	private class ProcessThread extends Thread {
		private StringBuffer commandStrBuf;
		private boolean isBatchMode;
		private Process process = null;
		
		public ProcessThread(String name, StringBuffer commandStrBuf, boolean isBatchMode) {
			super(name);
			this.commandStrBuf = commandStrBuf;
			this.isBatchMode = isBatchMode;
		}
		
		public void run() {
			// Start the converter process
			final Runtime runtime = Runtime.getRuntime();

			try {
				// splitCommand turns the quoted command string into an argument array so paths
				// containing spaces reach the program whole; the exec(String) overload would split
				// them at every space.
				process = runtime.exec(splitCommand(commandStrBuf));
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				InputStream es = process.getErrorStream();
				InputStreamReader esr = new InputStreamReader(es);
				BufferedReader ebr = new BufferedReader(esr);
				
				// A divider line and the command echoed in the error style mark where each
				// process's output begins.
				updateText("_________________________________________________________________________________________________________________________", sasi);
				updateText(new StringBuilder("Executing command : ").append(commandStrBuf).toString(), sase);
				
				// In batch mode stdout gets no monitor, so progress is not counted twice; the
				// finally block counts the process instead. The error stream is echoed in the
				// error style without progress in both cases.
				if(isBatchMode) {
					new UpdateTextThread(getName(), br, sasi).start();
				} else {
					new UpdateTextThread(getName(), br, sasi, pm).start();
				}
				new UpdateTextThread(getName(), ebr, sase).start();
				
				// Blocks this worker thread, not the event thread, until the program exits; only a
				// non-zero exit code is reported.
				int rc = process.waitFor();
				
				if(rc != 0) {
					updateText(new StringBuilder("Process terminated (").append(getName()).append(") : Return code = ").append(rc).append(" !").toString(), sasi);
				}
			} catch(IOException ioe) {
				updateText(new StringBuilder("Error (").append(getName()).append(") : IO exception!").toString(), sase);
				updateText(ioe.toString(), sase);
			} catch(InterruptedException ie) {
				updateText(new StringBuilder("Error (").append(getName()).append(") : Interrupted exception!").toString(), sase);
				updateText(ie.toString(), sase);
			} finally {
				// Runs even after an exec failure, so a batch chunk that could not start still
				// advances the monitor by one step.
				if(isBatchMode) {
					pm.increaseProgress();
					pm.setNote(new StringBuilder("Completed ").append(pm.getProgress()).append(" of ").append(pm.getMaximum()).toString());
				}
			}
		}
		
		/**
		 * Does nothing until run has created the process; afterwards it destroys that process.
		 */
		public void stopThread() {
			if(process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Handles Execute: validates the form, gathers every problem into one dialog, then starts a
	 * worker that builds the command lines, opens the progress monitor and queues one
	 * ProcessThread per output chunk. The Execute button stays disabled from the click until a
	 * validation failure returns or pmTimer sees the run end.
	 */
	private class ExecuteActionListener implements ActionListener {
		/**
		 * An empty component installed as the frame's glass pane; its do-nothing mouse listener
		 * makes it take mouse events, so while it is visible clicks do not reach the form beneath.
		 */
		private final JComponent glassPane = new JComponent() {
		};
		private AbstractButton button;
		
		public ExecuteActionListener() {
			glassPane.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
				}
			});
			
			setGlassPane(glassPane);
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The source button is kept so every exit path, including pmTimer at the end of a run,
			// can re-enable it.
			button = (AbstractButton)ae.getSource();
			button.setEnabled(false);
			
			StringBuffer strBuf = new StringBuffer();
			
			// Each executable path must be non-blank whatever the mode or input type; messages
			// accumulate in strBuf rather than stopping at the first.
			if(lsmHeaderBinText.getText().trim().length() == 0) {
				strBuf.append("LSM header bin file not specified!").append('\n');
			}
			if(converterBinText.getText().trim().length() == 0) {
				strBuf.append("LSM-ICS/TIFF Converter bin file not specified!").append('\n');
			}
			if(icsToTiffConverterBinText.getText().trim().length() == 0) {
				strBuf.append("ICS-TIFF Converter bin file not specified!").append('\n');
			}
			if(ics2ToTiffConverterBinText.getText().trim().length() == 0) {
				strBuf.append("ICS2-TIFF Converter bin file not specified!").append('\n');
			}
			if(tiff2icsConverterBinText.getText().trim().length() == 0) {
				strBuf.append("TIFF-ICS Converter bin file not specified!").append('\n');
			}
			if(concatenatorBinText.getText().trim().length() == 0) {
				strBuf.append("Concatenator bin file not specified!").append('\n');
			}
			if(inputText.getText().trim().length() == 0) {
				strBuf.append("Input file not specified!").append('\n');
			}
			if(outputText.getText().trim().length() == 0) {
				strBuf.append("Output file not specified!").append('\n');
			}

			// Channel, time and z bounds of a TIFF set; they stay 0 for other inputs, which gives
			// counts of 1 if they are used later.
			int chMin = 0;
			int chMax = 0;
			int tMin = 0;
			int tMax = 0;
			int zMin = 0;
			int zMax = 0;
			
			// Check the estimated output size for ICS version 2
			if("ics2".equals(wmodeBtnGrp.getSelection().getActionCommand())){
				// Rereads the header without touching the UI, only to refresh x, y and bitDepth
				// for the current input.
				readImageHeaderInfo(inputText.getText(), false); 
				int zstart =(Integer)zstartSpinner.getValue();
				int zend = (Integer)zendSpinner.getValue();
				int userDefinedTotalZslices = zend-zstart+1;
				
				int tstart = (Integer)tstartSpinner.getValue();
				int tend = (Integer)tendSpinner.getValue();
				int userDefinedTotalTimeframes = tend-tstart+1;
				
				int channelCount = 0;
				for(JCheckBox cb : channelCBList) {
					if(cb.isSelected()) {
						channelCount++;
					}
				}
				updateText(new StringBuilder("x: ").append(x).toString(), sasi);
				updateText(new StringBuilder("y: ").append(y).toString(), sasi);
				updateText(new StringBuilder("userDefinedTotalZslices: ").append(userDefinedTotalZslices).toString(), sasi);
				updateText(new StringBuilder("userDefinedTotalTimeframes: ").append(userDefinedTotalTimeframes).toString(), sasi);
				updateText(new StringBuilder("channelCount: ").append(channelCount).toString(), sasi);
				updateText(new StringBuilder("bitDepth: ").append(bitDepth).toString(), sasi);

				// Size in bits: width x height x z-slices x frames x ticked channels x bits, with
				// x cast to long first so the product does not overflow int. E.g. 1024 x 1024 x 50
				// x 200 x 2 x 16 = 335,544,320,000, over the 16,000,000,000-bit
				// (2,000,000,000-byte) limit, so the run is refused; 512 x 512 x 10 x 100 x 1 x 8
				// = 2,097,152,000 passes. An unknown size counts as 0 and passes.
				long fileSize = (x == null || y == null || bitDepth == null) ? 0 : (long)x*y*userDefinedTotalZslices*userDefinedTotalTimeframes*channelCount*bitDepth;
				updateText(new StringBuilder("filesize: ").append(fileSize).toString(), sasi);
				long limit = 16000000000L;
				if(fileSize > limit) {
					String errorText = "The specified output file size exceeds 2 GB.\n"
							+ "Saving in ICS (version 1) is recommended to avoid loss of data.";
					JTextArea ta = new JTextArea(errorText);
					ta.setRows(10);
					ta.setColumns(50);
					ta.setEditable(false);
					JScrollPane spane = new JScrollPane(ta);
					ta.setBackground(spane.getBackground());
					spane.setBorder(null);
					JOptionPane.showMessageDialog(GUIFrame.this, spane, "Validation Error", JOptionPane.ERROR_MESSAGE);
					button.setEnabled(true);
					return;
				}
			}

			// Concatenate checks: the input must be a single .lsm name carrying its sequence
			// number as '?' characters.
			if(!isConvertMode()) {
				if(!inputText.getText().trim().toLowerCase().endsWith(".lsm")) {
					strBuf.append("Invalid input file type, must be LSM only!").append('\n');
				}
				if(((Integer)zstartSpinner.getValue()).compareTo((Integer)zendSpinner.getValue()) > 0) {
					strBuf.append("Start z-slice must not greater than End z-slice!").append('\n');
				}
				boolean hasSelected = false;
				for(int i = 0; i < channelCBList.size(); i++) {
					if(channelCBList.get(i).isSelected()) {
						hasSelected = true;
						break;
					}
				}
				if(!hasSelected) {
					strBuf.append("No channel selected!").append('\n');
				}
				// commitEdit moves the typed text into the fields' values; text that does not
				// parse is only printed, leaving the old value, possibly null, for the checks
				// below.
				try {
					startFrameText.commitEdit();
					incrementText.commitEdit();
				} catch(ParseException pe) {
					pe.printStackTrace();
				}
				if(startFrameText.getValue() == null || ((Number)startFrameText.getValue()).intValue() < 1) {
					strBuf.append("Start frame is mandatory and cannot be smaller than 1!").append('\n');
				}
				if(incrementText.getValue() == null || ((Number)incrementText.getValue()).intValue() < 1) {
					strBuf.append("Increment is mandatory and cannot be smaller than 1!").append('\n');
				}
				if(maxFileText.getText() != null && maxFileText.getText().trim().length() > 0 && Integer.parseInt(maxFileText.getText()) < 1) {
					strBuf.append("Max files cannot be smaller than 1!").append('\n');
				}
				// Check whether there are missing input files
				String[] splitFilename = inputText.getText().split("\\?+");
				int start = (startFrameText.getValue() == null) ? 0 : ((Number)startFrameText.getValue()).intValue();
				int increment = (incrementText.getValue() == null) ? 0 : ((Number)incrementText.getValue()).intValue();
				// A blank end searches up to 999 and stops quietly at the first missing file; a
				// typed end reports every missing file between start and end.
				int maxFiles = (maxFileText.getText() == null || maxFileText.getText().trim().length() == 0) ? 999 : Integer.parseInt(maxFileText.getText());
				boolean unlimited = (maxFileText.getText() == null || maxFileText.getText().trim().length() == 0);
				
				// Splitting on runs of '?' must give exactly two parts: /d/run_???.lsm gives
				// /d/run_ and .lsm. A name without '?' gives one part, and so does one ending in
				// '?', because split drops the trailing empty piece.
				if(splitFilename.length != 2) {
					strBuf.append("Unable to identify the symbol (?) used to indicate file sequence number!").append('\n');
				} else if(start >= 1 && increment >= 1) {
					// The '?' run becomes a zero-padded MessageFormat number of the same width:
					// three '?' give /d/run_{0,number,000}.lsm, so 7 formats as /d/run_007.lsm.
					String formatStr = (new StringBuilder(splitFilename[0])).append("{0,number,").toString();
					int seqLength = inputText.getText().length() - splitFilename[0].length() - splitFilename[1].length();
					// Build the format string
					for(int j = 0; j < seqLength; j++) {
						formatStr = (new StringBuilder(formatStr)).append('0').toString();
					}
					formatStr = (new StringBuilder(formatStr)).append("}").append(splitFilename[1]).toString();
					
					MessageFormat ms = new MessageFormat(formatStr);
					
					// Checks start, start+increment and so on up to maxFiles; start 1, increment 2
					// and end 7 check 1, 3, 5 and 7.
					for(int i = start; i <= maxFiles; i += increment) {
						Object[] o = {new Integer(i)};
						
						File newFile = new File(ms.format(o));
						if(!newFile.exists()) {
							if(unlimited) {
								break;
							}
							strBuf.append("Missing file ").append(newFile.getName()).append("!").append('\n');
						}
					}
				}
			} else {
			
				// Validation
				if(inputText.getText().trim().toLowerCase().endsWith(".lsm") || inputText.getText().trim().toLowerCase().endsWith(".ics")) {
					// Convert checks for LSM and ICS: ranges must not be reversed, a channel must
					// be ticked, and in batch mode the interval must fit the frame range; frames
					// 3..10 span 8, so an interval of 10 is refused.
					if(((Integer)zstartSpinner.getValue()).compareTo((Integer)zendSpinner.getValue()) > 0) {
						strBuf.append("Start z-slice must not greater than End z-slice!").append('\n');
					}
					if(((Integer)tstartSpinner.getValue()).compareTo((Integer)tendSpinner.getValue()) > 0) {
						strBuf.append("Start frame must not greater than End frame!").append('\n');
					}
					boolean hasSelected = false;
					for(int i = 0; i < channelCBList.size(); i++) {
						if(channelCBList.get(i).isSelected()) {
							hasSelected = true;
							break;
						}
					}
					if(!hasSelected) {
						strBuf.append("No channel selected!").append('\n');
					}
					if(batchModeCB.isSelected() && ((((Integer)tendSpinner.getValue()).intValue() - ((Integer)tstartSpinner.getValue()).intValue()) + 1) < ((Integer)intervalSpinner.getValue()).intValue()) {
						strBuf.append("The interval value is larger than time frame start/end!").append('\n');
					}
				}
				
				// TIFF input is a ';' list of names, or a single directory replaced by the .tif
				// and .tiff files listed in it.
				if(inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")) {
					String[] filenames = inputText.getText().split(";");
					// Check whether the input is a directory
					if(filenames.length == 1 && new File(filenames[0]).isDirectory()) {
						File[] files = new File(filenames[0]).listFiles(new CustomFileFilter(new String[] {"tif", "tiff"}, ""));
						filenames = new String[files.length];
						for(int i = 0; i < files.length; i++) {
							filenames[i] = files[i].getAbsolutePath();
						}
					}
					// Every name must end in the ch##t####z###.tif[f] form; the first that does
					// not adds one message and ends the check.
					boolean isAllTIFMatched = true;
					for(String filename : filenames) {
						if(!tifPattern.matcher(filename).find()) {
							strBuf.append("For ICS output format, all the TIF filename(s) must match the pattern *ch##t####z###.tif[f]!").append('\n');
							isAllTIFMatched = false;
							break;
						}
					}
					
					if(isAllTIFMatched) {
						//Check for max or min or channel, time point and z-slice
						ArrayList<String> parsedStrings = new ArrayList<String>();
						// Records the minimum and maximum channel, time point and z over all
						// names, parsed from each matched tail; the first name seeds all six
						// bounds.
						for(int i = 0; i < filenames.length; i++) {
							String s = getLastMatchingString(filenames[i], tifPattern);
							parsedStrings.add(s);
							
							Integer[] parsedInts = parseIntegers(s, "\\d+");
							if(i == 0) {
								chMax = chMin = parsedInts[0];
								tMax = tMin = parsedInts[1];
								zMax = zMin = parsedInts[2];
							} else {
								chMax = Math.max(chMax, parsedInts[0]);
								chMin = Math.min(chMin, parsedInts[0]);
								tMax = Math.max(tMax, parsedInts[1]);
								tMin = Math.min(tMin, parsedInts[1]);
								zMax = Math.max(zMax, parsedInts[2]);
								zMin = Math.min(zMin, parsedInts[2]);
							}
						}
						
						// A complete set has one file per combination: channels 1-2, time points
						// 1-3 and z 1-4 need 2 x 3 x 4 = 24 files, and any other count is refused
						// without the walk below.
						if((1 + chMax - chMin) * (1 + tMax - tMin) * (1 + zMax - zMin) != parsedStrings.size()) {
							strBuf.append("TIF file set not tally!").append('\n');
						} else {
							// With the count right, the tails are sorted; fixed digit widths make
							// string order the same as channel, then time, then z order, so
							// walking the three nested ranges must meet each tail in turn. A
							// duplicate standing in for a missing file passes the count but fails
							// this walk.
							Collections.sort(parsedStrings);
							int counter = 0;
							boolean isMatched = true;
							for(int ch = chMin; ch <= chMax && isMatched; ch++) {
								for(int j = tMin; j <= tMax && isMatched; j++) {
									for(int k = zMin; k <= zMax && isMatched; k++) {
										Integer[] parsedInts = parseIntegers(parsedStrings.get(counter++), "\\d+");
										// Comparing an Integer with an int unboxes it, so these
										// compare by number rather than by object.
										if(parsedInts[0] != ch || parsedInts[1] != j || parsedInts[2] != k) {
											isMatched = false;
										}
									}
								}
							}

							if(!isMatched) {
								strBuf.append("TIF file set contains unmatched number of channel, time point or z-slice!").append('\n');
							}
						}
					}
				}
			}
			
			// Applies in both modes: only .lsm, .ics, .tif and .tiff endings are accepted, in any
			// case, after trimming.
			if(!inputText.getText().trim().toLowerCase().endsWith(".lsm") && !inputText.getText().trim().toLowerCase().endsWith(".ics")
					&& !inputText.getText().trim().toLowerCase().endsWith(".tif") && !inputText.getText().trim().toLowerCase().endsWith(".tiff")) {
				strBuf.append("Invalid input file type, must be either LSM, ICS or TIFF!").append('\n');
			}
			
			// All collected problems appear in one scrollable read-only dialog; the button is
			// re-enabled and nothing runs.
			if(strBuf.length() > 0) {
				JTextArea ta = new JTextArea(strBuf.toString());
				ta.setRows(10);
				ta.setColumns(50);
				ta.setEditable(false);
				JScrollPane spane = new JScrollPane(ta);
				ta.setBackground(spane.getBackground());
				spane.setBorder(null);
				JOptionPane.showMessageDialog(GUIFrame.this, spane, "Validation Error", JOptionPane.ERROR_MESSAGE);
				button.setEnabled(true);
				return;
			}
			
			// For TIFF input the ICS template dialog gets the output path cut at its first .ics
			// and given .ics again, so out/a.ics and out/a both become out/a.ics, plus the last
			// header's bit depth and size and the channel, time and z counts; a false return
			// cancels the run.
			if((inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")) && !ICSTemplateDialog.showDialog((new StringBuilder(outputText.getText().split("\\.ics")[0])).append(".ics").toString(), bitDepth, x, y, (chMax - chMin + 1), (tMax - tMin + 1), (zMax - zMin + 1))) {
				button.setEnabled(true);
				return;
			}

			// Command building and launching run on this separate thread, so actionPerformed
			// returns while directories are scanned and processes queued.
			thread = new Thread() {
				// Every process of this run in creation order; pmTimer destroys them on cancel and
				// processTimer starts them.
				ArrayList<ProcessThread> processThreadList = new ArrayList<ProcessThread>();
				long startTime;
				
				public void run() {
					StringBuffer sb = new StringBuffer();
					// tasks becomes the monitor maximum and subTasks the number of output lines
					// per step; tstart and tend hold the first frame chunk.
					int tasks = 1;
					int subTasks = 1;
					int tstart = 1;
					int tend = 1;
					
					// Concatenate command: one process covering the whole '?' sequence.
					if(!isConvertMode()) {
						String[] splitFilename = inputText.getText().split("\\?+");
						int start = ((Number)startFrameText.getValue()).intValue();
						int increment = ((Number)incrementText.getValue()).intValue();
						int seqLength = inputText.getText().length() - splitFilename[0].length() - splitFilename[1].length();
						
						// Find out what is the maximum file suffix from the seq
						File[] files = (new File(splitFilename[0].substring(0, splitFilename[0].lastIndexOf(File.separator)))).listFiles();
						String[] filenames = new String[files.length];
						int end = 0;
						// The highest sequence number present is found by listing the input's
						// directory and matching prefix, exactly seqLength digits and suffix, so
						// run_001.lsm to run_045.lsm give end 45; Pattern.quote keeps path
						// characters such as '.' literal.
						for(int i = 0; i < files.length; i++) {
							if(files[i].getAbsolutePath().matches(Pattern.quote(splitFilename[0]) + "\\d{" + seqLength + "}" + Pattern.quote(splitFilename[1]))) {
								String seqStr = files[i].getAbsolutePath().substring(splitFilename[0].length(), splitFilename[0].length() + seqLength);
								
								int seq = Integer.parseInt(seqStr);
								if(seq > end) {
									end = seq;
								}
							}
						}
						// Use the user defined value if provided
						int maxFiles = (maxFileText.getText() == null || maxFileText.getText().trim().length() == 0) ? end : Integer.parseInt(maxFileText.getText());
						
						// Build the format string
						String formatStr = (new StringBuilder(splitFilename[0])).append("{0,number,").toString();
						
						for(int j = 0; j < seqLength; j++) {
							formatStr = (new StringBuilder(formatStr)).append('0').toString();
						}
						formatStr = (new StringBuilder(formatStr)).append("}").append(splitFilename[1]).toString();
						
						MessageFormat ms = new MessageFormat(formatStr);
						
						StringBuffer filenamesSB = new StringBuffer();
						int inputFileCount = 0;
						// Counts consecutive existing files from start by increment, up to the
						// typed or scanned end; the first gap ends the count, and the count
						// becomes the number of monitor tasks.
						for(int i = start; i <= maxFiles; i += increment) {
							Object[] o = {new Integer(i)};
							
							File newFile = new File(ms.format(o));
							if(!newFile.exists()) {
								break;
							}
							filenamesSB.append('"').append(newFile.getAbsolutePath()).append("\" ");
							inputFileCount++;
						}
						
						// The resulting command looks like "bin" -s 1 -j 1 -e 45 "/d/run_???.lsm"
						// -z 1 5 -c 1 2 -t 30: the pattern path is passed unexpanded, channels are
						// the 1-based action commands of ticked boxes, and -t is the interval from
						// the last header read.
						sb.append("\"").append(concatenatorBinText.getText()).append("\"");
						sb.append(" -s ").append(start);
						sb.append(" -j ").append(increment);
						sb.append(" -e ").append(maxFiles).append(' ').append("\"").append(inputText.getText()).append("\"");
						sb.append(" -z ").append(zstartSpinner.getValue()).append(" ").append(zendSpinner.getValue());
						sb.append(" -c ");
						for(int i = 0; i < channelCBList.size(); i++) {
							if(channelCBList.get(i).isSelected()) {
								sb.append(channelCBList.get(i).getActionCommand()).append(' ');
							}
						}
						sb.append(" -t ").append(intervalInSeconds);
						
						// Tasks -> number of lsm files
						tasks = inputFileCount;
						// SubTasks -> number of z-slices times number of channels
						int channelCount = 0;
						for(JCheckBox cb : channelCBList) {
							if(cb.isSelected()) {
								channelCount++;
							}
						}
						if(channelCount == 0) {
							channelCount = 1;
						}
						// Each input file is one task made of z-slices x channels progress lines:
						// z 1..5 with 2 channels gives subTasks 10; an empty channel selection
						// counts as 1 so the channel factor is not 0.
						subTasks = (((Integer)zendSpinner.getValue()).intValue() - ((Integer)zstartSpinner.getValue()).intValue() + 1) * channelCount;
					} else {//main converter 
						// LSM or ICS input: the executable is chosen by input type and, for ICS,
						// by the version ICSReader reports; a version other than 1 or 2 puts no
						// executable at the front of the command.
						if(inputText.getText().trim().toLowerCase().endsWith(".lsm") || inputText.getText().trim().toLowerCase().endsWith(".ics")) {
							// Find out whether the input is ICS version 1/2
							ICSReader icsReader = new ICSReader(inputText.getText());

							//debug purpose
							System.out.println("icsReader.getVersion(): "+icsReader.getVersion());
							System.out.println("icsReader.getVersion(): "+icsReader.getVersion().equals(1));
							System.out.println("icsReader.getVersion(): "+icsReader.getVersion().equals(2));
							
							if(inputText.getText().trim().toLowerCase().endsWith(".lsm")) {
								sb.append("\"").append(converterBinText.getText()).append("\"");
							} else if(icsReader.getVersion().equals(1)){
								sb.append("\"").append(icsToTiffConverterBinText.getText()).append("\"");								
							}
							else if(icsReader.getVersion().equals(2)){
								sb.append("\"").append(ics2ToTiffConverterBinText.getText()).append("\"");
							}
							sb.append(" -i ").append("\"").append(inputText.getText()).append("\"");
							sb.append(" -z ").append(zstartSpinner.getValue()).append(" ").append(zendSpinner.getValue());
							
							// The selected output format adds exactly one flag: -tif, -s1 or -s2.
							if("tiff".equals(wmodeBtnGrp.getSelection().getActionCommand())) {
								sb.append(" -tif ");
							}
							if("ics1".equals(wmodeBtnGrp.getSelection().getActionCommand())){
								sb.append(" -s1 ");
							}
							if("ics2".equals(wmodeBtnGrp.getSelection().getActionCommand())){
								sb.append(" -s2 ");
							}
							
							sb.append(" -c ");
							for(int i = 0; i < channelCBList.size(); i++) {
								if(channelCBList.get(i).isSelected()) {
									sb.append(channelCBList.get(i).getActionCommand()).append(' ');
								}
							}
						} else if(inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")) {
							// TIFF input: the executable gets the file count followed by every
							// quoted name, then the z range and the ticked channels after -ch.
							String[] filenames = inputText.getText().split(";");
							
							// Check whether the input is a directory
							if(filenames.length == 1 && new File(filenames[0]).isDirectory()) {
								File[] files = new File(filenames[0]).listFiles(new CustomFileFilter(new String[] {"tif", "tiff"}, ""));
								filenames = new String[files.length];
								for(int i = 0; i < files.length; i++) {
									filenames[i] = files[i].getAbsolutePath();
								}
							}
							
							StringBuffer filenamesSB = new StringBuffer();
							for(String filename: filenames) {
								filenamesSB.append('"').append(filename).append("\" ");
							}
							
							sb.append("\"").append(tiff2icsConverterBinText.getText()).append("\"");
							sb.append(" -i ").append(filenames.length).append(' ').append(filenamesSB.toString());
							sb.append(" -z ").append(zstartSpinner.getValue()).append(" ").append(zendSpinner.getValue());
							sb.append(" -ch ");
							
							for(int i = 0; i < channelCBList.size(); i++) {
								if(channelCBList.get(i).isSelected()) {
									sb.append(channelCBList.get(i).getActionCommand()).append(' ');
								}
							}
						}
						
						// Batch mode applies to LSM and ICS only: the first chunk runs from the
						// start frame for interval frames, capped at the end frame, so start 1,
						// end 10 and interval 4 give 1..4.
						if(batchModeCB.isSelected() && (inputText.getText().trim().toLowerCase().endsWith(".lsm") || inputText.getText().trim().toLowerCase().endsWith(".ics"))) {
							tstart = ((Integer)tstartSpinner.getValue()).intValue();
							tend = (tstart + ((Integer)intervalSpinner.getValue()).intValue()) - 1;
							if(tend > ((Integer)tendSpinner.getValue()).intValue()) {
								tend = ((Integer)tendSpinner.getValue()).intValue();
							}
						} else {
							tstart = ((Integer)tstartSpinner.getValue()).intValue();
							tend = ((Integer)tendSpinner.getValue()).intValue();
						}
						
						// Monitor maximum: TIFF is one task; LSM or ICS without batch counts
						// z-slices x frames x channels, e.g. z 1..5, frames 1..10 and 2 channels
						// give 100; with batch it is the chunk count rounded up, so 10 frames at 4
						// per file give 2 remainder 2, hence 3.
						if(inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")) {
							tasks = 1;
						} else {
							if(!batchModeCB.isSelected()) {
								int channelCount = 0;
								for(JCheckBox cb : channelCBList) {
									if(cb.isSelected()) {
										channelCount++;
									}
								}
								if(channelCount == 0) {
									channelCount = 1;
								}
								tasks = (((Integer)zendSpinner.getValue()).intValue() - ((Integer)zstartSpinner.getValue()).intValue() + 1) * (tend - tstart + 1) * channelCount;
							} else {
								int timeFrame = ((Integer)tendSpinner.getValue()).intValue() - tstart + 1;
								int interval = ((Integer)intervalSpinner.getValue()).intValue();
								tasks = (timeFrame / interval);
								if((timeFrame % interval) > 0) {
									tasks++;
								}
							}
						}
					}
					
					// Blocks mouse input to the form while the run is active; pmTimer hides it
					// again at the end.
					glassPane.setVisible(true);
					
					System.out.println("sb: " + sb);
					
					// A new monitor for each run, popped up at once, with its note starting at
					// "Completed 0 of N".
					pm = new CustomProgressMonitor(GUIFrame.this, "", new StringBuilder("Completed 0 of ").append(tasks).toString(), 0, tasks, subTasks);
					pm.setMillisToDecideToPopup(0);
					pm.setMillisToPopup(0);
					pm.setProgress(0);
					
					startTime = Calendar.getInstance().getTimeInMillis();
					// Polls every 500 ms for the end of the run: a cancel destroys each process of
					// the run, and any end re-enables Execute, stops polling, unblocks the form
					// and reports out-of-memory or the elapsed whole seconds.
					pmTimer = new Timer(500, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
							if(pm.isCanceled() || pm.isTerminated() || pm.hitOutOfMemory()) {
								if(pm.isCanceled()) {
									for(int i = 0; i < processThreadList.size(); i++) {
										ProcessThread thread = processThreadList.get(i);
										thread.stopThread();
									}
								}
								button.setEnabled(true);
								pmTimer.stop();
								glassPane.setVisible(false);
								
								if(!isConvertMode()) {
									String outputFilename = outputText.getText();
									
									if(!outputFilename.toLowerCase().endsWith(".ics")) {
										outputFilename = (new StringBuilder(outputFilename)).append(".ics").toString();
									}
								}
								
								// Once the frame has been disposed no dialog is shown.
								if(!isDisplayable()) {
									return;
								}
								if(pm.hitOutOfMemory()) {
									JOptionPane.showMessageDialog(GUIFrame.this, "Out of memory. Saving in ICS (version 1) is recommended.", "Error", JOptionPane.INFORMATION_MESSAGE);
								} else {
									JOptionPane.showMessageDialog(GUIFrame.this, new StringBuilder("Completed in ").append((Calendar.getInstance().getTimeInMillis() - startTime) / 1000).append('s').toString(), "Info", JOptionPane.INFORMATION_MESSAGE);
								}
							}
						}
					});
					
					// One ProcessThread per chunk. Without batch the loop runs once, as tstart
					// moves past the end frame; with batch, frames 1..10 at interval 4 give chunks
					// 1-4, 5-8 and 9-10.
					if(isConvertMode()) {
						int threadCounter = 1;
						do {
							String outputFilename = outputText.getText();
							// Batch output names get the chunk's frame range, zero-padded to four
							// digits, before the extension: out/result.ics becomes
							// out/result0001-0004.ics, and a name without a dot gets the range
							// appended.
							if(batchModeCB.isSelected()) {
								File file = new File(outputText.getText());
								DecimalFormat outputFileSuffix = new DecimalFormat("0000");
								
								int idx = file.getName().lastIndexOf('.');
								if(idx != -1 && idx <= file.getName().length()) {
									outputFilename = new StringBuilder(file.getPath().substring(0, file.getPath().indexOf(file.getName()))).append(file.getName().substring(0, idx)).append(outputFileSuffix.format(tstart)).append("-").append(outputFileSuffix.format(tend)).append(file.getName().substring(idx)).toString();
								} else {
									outputFilename = (new StringBuilder(outputFilename)).append(outputFileSuffix.format(tstart)).append("-").append(outputFileSuffix.format(tend)).toString();
								}
							}
							
							// Each chunk copies the shared command and adds its own -t range and
							// -o output; TIFF runs write to the output text unchanged.
							StringBuffer tempSB = new StringBuffer(sb);
							
							tempSB.append(" -t ").append(tstart).append(" ").append(tend);
							
							if(inputText.getText().trim().toLowerCase().endsWith(".lsm") || inputText.getText().trim().toLowerCase().endsWith(".ics")) {
								tempSB.append(" -o ").append("\"").append(outputFilename).append("\"");
							} else if(inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")) {
								tempSB.append(" -o ").append("\"").append(outputText.getText()).append("\"");
							}
							
							// Threads are named Thread 1, Thread 2 and so on, which prefixes their
							// output lines; TIFF runs are flagged as batch so the monitor counts
							// the finished process.
							ProcessThread processThread = new ProcessThread((new StringBuilder("Thread ").append(threadCounter++).toString()), tempSB, (batchModeCB.isSelected() || inputText.getText().trim().toLowerCase().endsWith(".tif") || inputText.getText().trim().toLowerCase().endsWith(".tiff")));
							processThreadList.add(processThread);
							
							tstart = tend + 1;
							tend = Math.min(tend + ((Integer)intervalSpinner.getValue()).intValue(), ((Integer)tendSpinner.getValue()).intValue());
						} while(tstart <= ((Integer)tendSpinner.getValue()).intValue() && !pm.isCanceled());
					} else {
						// Concatenate runs as one process writing to the output text as given,
						// with progress counted from its stdout lines.
						StringBuffer tempSB = new StringBuffer(sb);
						tempSB.append(" -o ").append("\"").append(outputText.getText()).append("\"");

						ProcessThread processThread = new ProcessThread("Thread 1", tempSB, false);
						processThreadList.add(processThread);
					}

					pmTimer.start();
					// The following is to start all the threads
					final Timer processTimer = new Timer(1000, new ActionListener() {
						// Starts the queued processes in order, at most threadSize (1) at a time:
						// each tick drops finished threads and starts pending ones into free
						// slots. Delay 0 makes it tick as often as the event queue allows; it
						// stops once nothing is pending or the run is cancelled or terminated.
						ArrayList<ProcessThread> activeThreadList = new ArrayList<ProcessThread>();
						ArrayList<ProcessThread> pendingThreadList = new ArrayList<ProcessThread>(processThreadList);
						int threadSize = 1;
						
						@Override
						public void actionPerformed(ActionEvent ae) {
							if(pendingThreadList.isEmpty() || pm.isCanceled() || pm.isTerminated()) {
								((Timer)ae.getSource()).stop();
								return;
							}
							
							// Check whether a thread is completed
							for(int i = 0; i < activeThreadList.size(); i++) {
								if(!activeThreadList.get(i).isAlive()) {
									// i-- keeps the index on the element that slid into the
									// removed slot.
									activeThreadList.remove(i--);
								}
							}
							// Start the inactive threads
							for(int i = activeThreadList.size(); i < threadSize; i++) {
								if(pendingThreadList.isEmpty()) {
									break;
								}
								ProcessThread thread = pendingThreadList.remove(0);
								thread.start();
								activeThreadList.add(thread);
							}
						}
					});
					processTimer.setDelay(0);
					processTimer.setInitialDelay(0);
					processTimer.start();
				}
			};
			thread.start();
		}
	}

	/**
	 * Fits the z, frame and interval spinners to an image's totals and rebuilds the channel
	 * checkboxes. Values above a total are pulled back before the maximum is lowered: a start
	 * drops to the minimum, 1, and an end or interval to the total, so z end 30 with a 20-slice
	 * image becomes 20 with maximum 20. A null total leaves that pair alone; wavelength must not
	 * be null.
	 */
	private void updateZTChannelUIComponents(Integer zstack, Integer timeFrame, Integer[] wavelength) {
		if(zstack != null) {
			if(((Integer)zstartSpinner.getValue()).compareTo(zstack) > 0) {
				zstartSpinner.setValue(((SpinnerNumberModel)zstartSpinner.getModel()).getMinimum());
			}
			if(((Integer)zendSpinner.getValue()).compareTo(zstack) > 0) {
				zendSpinner.setValue(zstack);
			}
			
			((SpinnerNumberModel)zstartSpinner.getModel()).setMaximum(zstack);
			((SpinnerNumberModel)zendSpinner.getModel()).setMaximum(zstack);
		}
		
		if(timeFrame != null) {
			if(((Integer)tstartSpinner.getValue()).compareTo(timeFrame) > 0) {
				tstartSpinner.setValue(((SpinnerNumberModel)tstartSpinner.getModel()).getMinimum());
			}
			if(((Integer)tendSpinner.getValue()).compareTo(timeFrame) > 0) {
				tendSpinner.setValue(timeFrame);
			}
			if(((Integer)intervalSpinner.getValue()).compareTo(timeFrame) > 0) {
				intervalSpinner.setValue(timeFrame);
			}
			
			((SpinnerNumberModel)tstartSpinner.getModel()).setMaximum(timeFrame);
			((SpinnerNumberModel)tendSpinner.getModel()).setMaximum(timeFrame);
			((SpinnerNumberModel)intervalSpinner.getModel()).setMaximum(timeFrame);
		}
		
		// Boxes are labelled chN (wavelength nm) with action command N, 1-based, which is what -c
		// and -ch receive; ticks are copied by position from channelCBListRef, so channel 2 keeps
		// its tick when the new image also has a second channel.
		channelCBPanel.removeAll();
		channelCBList.clear();
		for(int i = 0; i < wavelength.length; i++) {
			JCheckBox cb = new JCheckBox(new StringBuilder("ch").append(i+1).append(" (").append(wavelength[i]).append("nm)").toString());
			cb.setActionCommand(Integer.toString(i+1));
			channelCBList.add(cb);
			channelCBPanel.add(cb);
			
			if(channelCBListRef.size() > 0 && i < channelCBListRef.size()) {
				JCheckBox cbRef = channelCBListRef.get(i);
				cb.setSelected(cbRef.isSelected());
			}
		}
		// Refreshes the panel after its children were replaced.
		channelCBPanel.updateUI();
	}
	
	/**
	 * Copies every field into Preference under its key and writes the file. Spinner edits are
	 * committed first; on a ParseException the editor text is reset to the last valid value, which
	 * is then the one saved. The output format is read from its group without a null check,
	 * relying on its starting selection. Returns true on every path.
	 */
	private boolean saveSetting() {
		if(lafButtonGroup.getSelection() != null) {
			Preference.setProperty(LOOKANDFEEL_CLASS, lafButtonGroup.getSelection().getActionCommand());
		}
		Preference.setProperty(LSMHEADERBIN_DIR, lsmHeaderBinText.getText());
		Preference.setProperty(CONVERTERBIN_DIR, converterBinText.getText());
		
		Preference.setProperty(ICS_TO_TIFFCONVERTERBIN_DIR, icsToTiffConverterBinText.getText());
		Preference.setProperty(ICS2_TO_TIFFCONVERTERBIN_DIR, ics2ToTiffConverterBinText.getText());
		Preference.setProperty(TIFF2ICSCONVERTERBIN_DIR, tiff2icsConverterBinText.getText());		
		
		Preference.setProperty(CONCATENATORBIN_DIR, concatenatorBinText.getText());
		Preference.setProperty(INPUT_DIR, inputText.getText());
		Preference.setProperty(OUTPUT_DIR, outputText.getText());
		try {
			zstartSpinner.commitEdit();
		} catch(ParseException pe) {
			((JSpinner.DefaultEditor)zstartSpinner.getEditor()).getTextField().setValue(zstartSpinner.getValue());
		}
		Preference.setProperty(ZSTART, zstartSpinner.getValue().toString());
		try {
			zendSpinner.commitEdit();
		} catch(ParseException pe) {
			((JSpinner.DefaultEditor)zendSpinner.getEditor()).getTextField().setValue(zendSpinner.getValue());
		}
		Preference.setProperty(ZEND, zendSpinner.getValue().toString());
		try {
			tstartSpinner.commitEdit();
		} catch(ParseException pe) {
			((JSpinner.DefaultEditor)tstartSpinner.getEditor()).getTextField().setValue(tstartSpinner.getValue());
		}
		Preference.setProperty(TSTART, tstartSpinner.getValue().toString());
		try {
			tendSpinner.commitEdit();
		} catch(ParseException pe) {
			((JSpinner.DefaultEditor)tendSpinner.getEditor()).getTextField().setValue(tendSpinner.getValue());
		}
		Preference.setProperty(TEND, tendSpinner.getValue().toString());
		Preference.setProperty(WMODE, wmodeBtnGrp.getSelection().getActionCommand());
		Preference.setProperty(BATCHMODE, Boolean.toString(batchModeCB.isSelected()));
		Preference.setProperty(DEBUG, Boolean.toString(debugCBMI.isSelected()));
		Preference.setProperty(INTERVAL, intervalSpinner.getValue().toString());
		// Saves the channel count, then one boolean per channel as channel1 to channelN, which
		// loadProperties turns back into placeholder boxes.
		Preference.setProperty(CHANNEL_COUNT, Integer.toString(channelCBList.size()));
		for(int i = 0; i < channelCBList.size(); i++) {
			Preference.setProperty((new StringBuilder(CHANNEL)).append(i+1).toString(), Boolean.toString(channelCBList.get(i).isSelected()));
		}
		if(startFrameText.getValue() != null) {
			Preference.setProperty(START_FRAME, startFrameText.getValue().toString());
		}
		if(incrementText.getValue() != null) {
			Preference.setProperty(INCREMENT, incrementText.getValue().toString());
		}
		if(maxFileText.getText() != null) {
			Preference.setProperty(MAX_FILE, maxFileText.getText());
		}
		
		Preference.setProperty(IS_CONVERT_MODE, Boolean.toString(isConvertMode()));
		
		// Save the setting into file
		Preference.save();
		return true;
	}

	/**
	 * Restores saved settings in an order that matters: executable paths, then channel ticks into
	 * channelCBListRef, then the input path, whose listener reads the header, builds channel boxes
	 * copying those ticks and sets the spinner maxima; only then are spinner values restored,
	 * checked against those maxima.
	 */
	private void loadProperties() {
		String value = Preference.getProperty(LOOKANDFEEL_CLASS);
		if(value != null) {
			for(Enumeration<AbstractButton> e = lafButtonGroup.getElements(); e.hasMoreElements();) {
				AbstractButton ab = e.nextElement();
				if(ab.getActionCommand().equals(value)) {
					ab.setSelected(true);
					break;
				}
			}
		}
		value = Preference.getProperty(LSMHEADERBIN_DIR);
		if(value != null) {
			lsmHeaderBinText.setText(value);
		}
		value = Preference.getProperty(CONVERTERBIN_DIR);
		if(value != null) {
			converterBinText.setText(value);
		}
		
		value = Preference.getProperty(ICS_TO_TIFFCONVERTERBIN_DIR);
		if(value != null) {
			icsToTiffConverterBinText.setText(value);
		}
		value = Preference.getProperty(ICS2_TO_TIFFCONVERTERBIN_DIR);
		if(value != null) {
			ics2ToTiffConverterBinText.setText(value);
		}
		value = Preference.getProperty(TIFF2ICSCONVERTERBIN_DIR);
		if(value != null) {
			tiff2icsConverterBinText.setText(value);
		}
		
		value = Preference.getProperty(CONCATENATORBIN_DIR);
		if(value != null) {
			concatenatorBinText.setText(value);
		}
		// Placeholder boxes carry only the saved ticks; a missing channelN entry is skipped, which
		// moves the later ticks down one position.
		value = Preference.getProperty(CHANNEL_COUNT);
		if(value != null) {
			int channelCount = Integer.parseInt(value);
			channelCBListRef = new ArrayList<JCheckBox>();
			for(int i = 0; i < channelCount; i++) {
				value = Preference.getProperty((new StringBuilder(CHANNEL)).append(i+1).toString());
				if(value != null) {
					JCheckBox cb = new JCheckBox((new StringBuilder("ch").append(i+1).toString()));
					channelCBListRef.add(cb);
					cb.setSelected(Boolean.parseBoolean(value));
				}
			}
		}
		value = Preference.getProperty(INPUT_DIR);
		if(value != null) {
			inputText.setText(value);
		}
		value = Preference.getProperty(OUTPUT_DIR);
		if(value != null) {
			outputText.setText(value);
		}
		value = Preference.getProperty(ZSTART);
		if(value != null) {
			// A saved value outside the current range falls back: start spinners to their minimum
			// and end spinners to their maximum, so the whole range is selected.
			Integer i = new Integer(value);
			if(((SpinnerNumberModel)zstartSpinner.getModel()).getMinimum().compareTo(i) <= 0 && ((SpinnerNumberModel)zstartSpinner.getModel()).getMaximum().compareTo(i) >= 0) {
				zstartSpinner.setValue(i);
			} else {
				zstartSpinner.setValue(((SpinnerNumberModel)zstartSpinner.getModel()).getMinimum());
			}
		}
		value = Preference.getProperty(ZEND);
		if(value != null) {
			Integer i = new Integer(value);
			if(((SpinnerNumberModel)zendSpinner.getModel()).getMinimum().compareTo(i) <= 0 && ((SpinnerNumberModel)zendSpinner.getModel()).getMaximum().compareTo(i) >= 0) {
				zendSpinner.setValue(i);
			} else {
				zendSpinner.setValue(((SpinnerNumberModel)zendSpinner.getModel()).getMaximum());
			}
		}
		value = Preference.getProperty(TSTART);
		if(value != null) {
			Integer i = new Integer(value);
			if(((SpinnerNumberModel)tstartSpinner.getModel()).getMinimum().compareTo(i) <= 0 && ((SpinnerNumberModel)tstartSpinner.getModel()).getMaximum().compareTo(i) >= 0) {
				tstartSpinner.setValue(i);
			} else {
				tstartSpinner.setValue(((SpinnerNumberModel)tstartSpinner.getModel()).getMinimum());
			}
		}
		value = Preference.getProperty(TEND);
		if(value != null) {
			Integer i = new Integer(value);
			if(((SpinnerNumberModel)tendSpinner.getModel()).getMinimum().compareTo(i) <= 0 && ((SpinnerNumberModel)tendSpinner.getModel()).getMaximum().compareTo(i) >= 0) {
				tendSpinner.setValue(i);
			} else {
				tendSpinner.setValue(((SpinnerNumberModel)tendSpinner.getModel()).getMaximum());
			}
		}
		value = Preference.getProperty(WMODE);
		if(value != null) {
			for(Enumeration<AbstractButton> e = wmodeBtnGrp.getElements(); e.hasMoreElements();) {
				AbstractButton ab = e.nextElement();
				if(ab.getActionCommand().equals(value)) {
					ab.setSelected(true);
					break;
				}
			}
		}
		value = Preference.getProperty(BATCHMODE);
		// A missing key parses as false, so batch mode starts off with the interval spinner
		// disabled.
		batchModeCB.setSelected(Boolean.parseBoolean(value));
		intervalSpinner.setEnabled(batchModeCB.isSelected());
		value = Preference.getProperty(INTERVAL);
		if(value != null) {
			intervalSpinner.setValue(Integer.parseInt(value));
		}
		value = Preference.getProperty(IS_CONVERT_MODE);
		if(value != null) {
			if(Boolean.parseBoolean(value)) {
				cvtMenuItem.setSelected(true);
				cncMenuItem.setSelected(false);
				headerLabel.setText("Convert & Fragment");
			} else {
				cvtMenuItem.setSelected(false);
				cncMenuItem.setSelected(true);
				headerLabel.setText("Concatenate");
			}
		}
		
		// Reapplies the mode controls and rereads the header now the mode is restored; the
		// concatenate fields set afterwards reread it again through their listeners.
		updateUIComponents("");
		readImageHeaderInfo(inputText.getText(), true);

		value = Preference.getProperty(START_FRAME);
		if(value != null) {
			startFrameText.setText(value);
		}
		value = Preference.getProperty(INCREMENT);
		if(value != null) {
			incrementText.setText(value);
		}
		value = Preference.getProperty(MAX_FILE);
		if(value != null) {
			maxFileText.setText(value);
		}
		value = Preference.getProperty(DEBUG);
		debugCBMI.setSelected((value == null)?false:Boolean.parseBoolean(value));
		// Whether the executable rows show depends on the constructor flag, see showDebugUI; the
		// call also packs the frame to its content.
		showDebugUI(debugCBMI.isSelected());
	}

	/**
	 * Applies the look-and-feel class given at construction, falling back to the system one when
	 * it is unsupported; other failures are printed and the current look stays. The frame and
	 * About dialog are then refreshed and the frame repacked, since a new look can change
	 * component sizes.
	 */
	private class LookAndFeelActionListener implements ActionListener {
		private String name;
		
		public LookAndFeelActionListener(String name) {
			this.name = name;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				UIManager.setLookAndFeel(name);
			} catch(UnsupportedLookAndFeelException ulafe) {
				ulafe.printStackTrace();
				
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch(Exception e) {
					//ignore it
				}
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			} catch(InstantiationException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			} catch(NoClassDefFoundError ncdfe) {
				ncdfe.printStackTrace();
			}
			
			SwingUtilities.updateComponentTreeUI(GUIFrame.this);
			SwingUtilities.updateComponentTreeUI(AboutDialog.getInstance());
			GUIFrame.this.pack();
		}
	}

	
	/**
	 * The argument does not change the outcome: the output panel, the Clear button and every
	 * executable row are shown only when inDebugMode is true. The frame is then packed to its new
	 * content.
	 */
	private void showDebugUI(boolean isDebug) {
		isDebug =false; // hide the debug part no matter what 
		//check whether this is running in debug mode
		if(inDebugMode) {
			isDebug = true; 
		}
		
		clearButton.setVisible(isDebug);
		sub4Panel.setVisible(isDebug);
		
		for(int i = 0; i < lsmBinComponentList.size(); i++) {
			lsmBinComponentList.get(i).setVisible(isDebug);
		}
		for(int i = 0; i < icsBinComponentList.size(); i++) {
			icsBinComponentList.get(i).setVisible(isDebug);
		}
		for(int i = 0; i < converterBinComponentList.size(); i++) {
			converterBinComponentList.get(i).setVisible(isDebug);
		}
		for(int i = 0; i < icsToTiffBinComponentList.size(); i++) {
			icsToTiffBinComponentList.get(i).setVisible(isDebug);
		}
		
		for(int i = 0; i < ics2ToTiffBinComponentList.size(); i++) {
			ics2ToTiffBinComponentList.get(i).setVisible(isDebug);
		}		
		for(int i = 0; i < tiff2icsBinComponentList.size(); i++) {
			tiff2icsBinComponentList.get(i).setVisible(isDebug);
		}
		for(int i = 0; i < concatenatorBinComponentList.size(); i++) {
			concatenatorBinComponentList.get(i).setVisible(isDebug);
		}
		
		GUIFrame.this.requestFocus();
		GUIFrame.this.pack();
	
	}

	// Common Methods
	private void showErrorMessage(String message) {
		// Same scrollable read-only 10 x 50 text area as the validation dialog, with its
		// background matched to the scroll pane so it reads as a message.
		JTextArea ta = new JTextArea(message);
		ta.setRows(10);
		ta.setColumns(50);
		ta.setEditable(false);
		JScrollPane spane = new JScrollPane(ta);
		ta.setBackground(spane.getBackground());
		spane.setBorder(null);
		JOptionPane.showMessageDialog(this, spane, "Validation Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Reads the header of the given input and stores x, y and bitDepth; with changeUI it also
	 * fills the info box, spinners and channel boxes. .ics files are read through ICSReader;
	 * anything else goes through the header executable, run on the first file and, in concatenate
	 * mode, also on the start+increment and end files of the '?' sequence.
	 */
	private void readImageHeaderInfo(String filename, boolean changeUI) {
		if(changeUI){
			// Starts from enabled spinners and an empty info box; the TIFF paths below disable the
			// spinners again when file names fix the ranges. Current boxes go into
			// channelCBListRef only when there are some, so an empty list does not wipe ticks kept
			// from an earlier image or from saved settings.
			tstartSpinner.setEnabled(true);
			zstartSpinner.setEnabled(true);
			tendSpinner.setEnabled(true);
			zendSpinner.setEnabled(true);
			
			imageInfoLabel.setText("");
			if(channelCBList.size() > 0) {
				channelCBListRef = new ArrayList<JCheckBox>();
				for(int i = 0; i < channelCBList.size(); i++) {
					JCheckBox cb = channelCBList.get(i);
					channelCBListRef.add(cb);
				}
			}
			//
			channelCBPanel.removeAll();
			channelCBList.clear();			
		}
		

		// Concatenate mode goes on without the file existing, since its name holds '?', and a ';'
		// list also passes; otherwise a missing path stops after the resets above.
		if(filename != null && (!isConvertMode() || (new File(filename)).exists() || filename.contains(";"))) {
			if(getLastMatchingString(filename, Pattern.compile("[.][Ii][Cc][Ss]$")).length() > 0) {
				// ICS file
				ICSReader icsReader = new ICSReader(filename);
				x = icsReader.getX();
				y = icsReader.getY();
				bitDepth = icsReader.getBits();
				// A missing time interval shows as 0.0 s.
				Double ti = (icsReader.getTimeInterval() == null)?0.0:icsReader.getTimeInterval().doubleValue();
				if(changeUI) {
					updateImageInfoLabel(icsReader.getZ(),
						icsReader.getTimePoint(),
						ti + " s",
						"",
						icsReader.getBits(),
						icsReader.getVoxelX(),
						icsReader.getVoxelY(),
						icsReader.getVoxelZ());
				}
				if(isConvertMode() || filename.equals(inputText.getText())) {
					if(changeUI) {
						updateZTChannelUIComponents(icsReader.getZ(), icsReader.getTimePoint(), icsReader.getChannels().toArray(new Integer[0]));
					}
				}
				
				
			} else {
			Runtime runtime = Runtime.getRuntime();
			BufferedReader br=null;
			BufferedReader br2=null;
			BufferedReader br_last=null;
			try {
				String[] filenames;

				// Convert mode: for a directory of TIFFs, the first and last files in listFiles
				// order fix the start and end spinners, which are then locked.
				if(isConvertMode()) {
					filenames = filename.split(";");
					// Check whether the input is a directory
					if(filenames.length == 1 && new File(filenames[0]).isDirectory()) {
						File[] files1 = new File(filenames[0]).listFiles(new CustomFileFilter(new String[] {"tif", "tiff"}, ""));
						filenames = new String[files1.length];
						for(int i = 0; i < files1.length; i++) {
							filenames[i] = files1[i].getAbsolutePath();
							
							// t is the four digits after a 't' followed by z, three digits and
							// then only non-digits; z is the three digits after a 'z' followed
							// only by non-digits. /d/ch01t0012z005.tif gives t 12 and z 5, and a
							// name without them gives -1.
							Matcher matcher = Pattern.compile("t\\d\\d\\d\\d(?=z\\d\\d\\d\\D*$)").matcher(filenames[i]);
							int t = -1;
							if(matcher.find()) {
								t = Integer.valueOf(filenames[i].substring(matcher.start()+1, matcher.end()));
							}
							int z = -1;
							matcher = Pattern.compile("z\\d\\d\\d(?=\\D*$)").matcher(filenames[i]);
							if(matcher.find()) {
								z = Integer.valueOf(filenames[i].substring(matcher.start()+1, matcher.end()));
							}
							if(changeUI) {
							if(i == 0) {
								tstartSpinner.setValue(t);
								zstartSpinner.setValue(z);
								tstartSpinner.setEnabled(false);
								zstartSpinner.setEnabled(false);
							}
							if(i == files1.length-1) {
								tendSpinner.setValue(t);
								zendSpinner.setValue(z);
								tendSpinner.setEnabled(false);
								zendSpinner.setEnabled(false);
							}
							}
						}
					} else if(filenames.length > 0) {
						// In a ';' list only .tif and .tiff names count: the first sets the starts
						// and each one overwrites the ends, so the last TIFF in the list gives the
						// end values. An .lsm path passes through unchanged as filenames[0].
						boolean starterDone = false;
						for(int i = 0; i < filenames.length; i++) {
						
							if(getLastMatchingString(filenames[i], Pattern.compile("[.][Tt][Ii][Ff]([Ff]??)$")).length() > 0) {
								Matcher matcher = Pattern.compile("t\\d\\d\\d\\d(?=z\\d\\d\\d\\D*$)").matcher(filenames[i]);
								int t = -1;
								if(matcher.find()) {
									t = Integer.valueOf(filenames[i].substring(matcher.start()+1, matcher.end()));
								}
								int z = -1;
								matcher = Pattern.compile("z\\d\\d\\d(?=\\D*$)").matcher(filenames[i]);
								if(matcher.find()) {
									z = Integer.valueOf(filenames[i].substring(matcher.start()+1, matcher.end()));
								}
								if(changeUI) {
								if(!starterDone) {
									tstartSpinner.setValue(t);
									zstartSpinner.setValue(z);
									tstartSpinner.setEnabled(false);
									zstartSpinner.setEnabled(false);
									starterDone = true;
								}
								tendSpinner.setValue(t);
								zendSpinner.setValue(z);
								tendSpinner.setEnabled(false);
								zendSpinner.setEnabled(false);
								}
							}
						}
					}
				} else {//concatenator gui mode
					// Concatenate mode: filenames holds the start file, the start+increment file
					// and the end file, checked in that order; a missing one sets its red label
					// and stops, leaving x, y and bitDepth from the previous read.
					if(startFrameText.getText() == null) {
						return;
					}
					if(incrementText.getText() == null) {
						return;
					}
					if(maxFileText.getText() == null) {
						return;
					}
					
					filenames = new String[3];
					String[] splitFilename = filename.split("\\?+");
					
					// One part means the name has no '?'; then the path itself is read and no
					// interval or duration can be computed.
					if(splitFilename.length != 1){//if "?" in filename
						String formatStr = (new StringBuilder(splitFilename[0])).append("{0,number,").toString();
						int start, increment, end;
						try {
							start = Integer.parseInt(startFrameText.getText());
						} catch(NumberFormatException nfe) {
							return;
						}
						try {
							increment = Integer.parseInt(incrementText.getText());
							end = 0;
						} catch(NumberFormatException nfe) {
							return;
						}
						if(increment < 1) {
							return;
						}
						// A blank or non-numeric end falls back to the highest sequence number
						// present in the directory; if none matches, end stays 0.
						try {
							end = Integer.parseInt(maxFileText.getText());
						} catch(NumberFormatException nfe) {
							try {
								int seqLength = filename.length() - splitFilename[0].length() - splitFilename[1].length();
								String dir = splitFilename[0].substring(0, splitFilename[0].lastIndexOf(File.separator));
								// A two-character directory such as the drive C: gets a trailing
								// slash so its root is listed.
								if(dir.length() == 2) {
									dir = (new StringBuilder(dir)).append("/").toString();
								}
								File[] files1 = new File(dir).listFiles();
								filenames = new String[Math.max(files1.length, filenames.length)];
								for(int i = 0; i < files1.length; i++) {
									if(files1[i].getAbsolutePath().matches(Pattern.quote(splitFilename[0]) + "\\d{" + seqLength + "}" + Pattern.quote(splitFilename[1]))) {
										String seqStr = files1[i].getAbsolutePath().substring(splitFilename[0].length(), splitFilename[0].length() + seqLength);
										int seq = Integer.parseInt(seqStr);
										if(seq > end) {
											end = seq;
										}
									}
								}
							} catch(NumberFormatException nfe1) {
								return;
							}
						}
						
						int seqLength = filename.length() - splitFilename[0].length() - splitFilename[1].length();
						for(int j = 0; j < seqLength; j++) {
							formatStr = (new StringBuilder(formatStr)).append('0').toString();
						}
						formatStr = (new StringBuilder(formatStr)).append("}").append(splitFilename[1]).toString();
						
						MessageFormat ms = new MessageFormat(formatStr);
						Object[] o = {new Integer(start)};
						
						File newFile = new File(ms.format(o));
						frameStartErrorLabel.setText("");
						if(!newFile.exists()) {
							frameStartErrorLabel.setText("does not exist");
							return;
						}
						filenames[0] = newFile.getAbsolutePath();
						
						
						//check for the start + increment file
						Object[] oIncrement = {new Integer(start + increment)};
						
						File newFileincrement = new File(ms.format(oIncrement));
						frameIntervalErrorLabel.setText("");
						if(!newFileincrement.exists()) {
							frameIntervalErrorLabel.setText("does not exist");
							return;
						}
						filenames[1] = newFileincrement.getAbsolutePath();
						
						//check for the end file
						Object[] oEnd = {new Integer(end)};
						
						File newFileEnd = new File(ms.format(oEnd));
						frameEndErrorLabel.setText("");
						if(!newFileEnd.exists()) {
							frameEndErrorLabel.setText("does not exist");
							return;
						}
						filenames[2] = newFileEnd.getAbsolutePath();
						
					}
					else{//if "?" not in filename
						filenames[0] = filename;
					}
				}

				// Nothing more happens without the header executable or the first file.
				if(!(new File(lsmHeaderBinText.getText())).exists()) {
					return;
				}
				
				if(filenames.length == 0) {
					return;
				}
				if(!(new File(filenames[0])).exists()) {
					return;
				}
				
				// Runs the header executable on the first file and keeps only its first output
				// line, e.g. 512 512 16 for a plain TIFF; the exit is awaited after that line is
				// read.
				Process readerProcess = runtime.exec(splitCommand((new StringBuilder("\"")).append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[0]).append("\"")));
				InputStream is = readerProcess.getInputStream();
				
				
				InputStreamReader isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				
				String[] args;
				String line = br.readLine();
				int rc = readerProcess.waitFor();
				
				// Process the header information
				updateText((new StringBuilder("Executing command : ")).append("\"").append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[0]).append("\"").toString(), sase);
				updateText((new StringBuilder("Image header : ")).append(line).append(" !\n").toString(), sasi);
				
				// A non-zero exit code or no output ends the read; the command and line have been
				// echoed either way.
				if(rc != 0) {
					updateText((new StringBuilder("Process terminated : Return code = ")).append(rc).append("!").toString(), sasi);
					is.close();
					isr.close();
					br.close();
					return;
				}
				if(line == null) {
					updateText("Unable to read the LSM/TIFF header!", sase);
					is.close();
					isr.close();
					br.close();
					return;
				}
				args = line.split(" ");

				String[] argsIncrement= null ;
				// Concatenate mode repeats the read for the start+increment file, whose timestamp
				// gives the frame interval.
				if(!isConvertMode() && filenames[1] != null) {
					Process readerProcessIncrement = runtime.exec(splitCommand((new StringBuilder("\"")).append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[1]).append("\"")));
					InputStream isIncrement = readerProcessIncrement.getInputStream();
					
					
					InputStreamReader isrIncrement = new InputStreamReader(isIncrement);
					br2 = new BufferedReader(isrIncrement);
					
					String lineIncrement = br2.readLine();
					int rcIncrement = readerProcessIncrement.waitFor();
					
					// Process the header information
					updateText((new StringBuilder("Executing command : ")).append("\"").append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[1]).append("\"").toString(), sase);
					updateText((new StringBuilder("Image header : ")).append(lineIncrement).append(" !\n").toString(), sasi);
					
					if(rcIncrement != 0) {
						updateText((new StringBuilder("Process terminated : Return code = ")).append(rcIncrement).append("!").toString(), sasi);
						isIncrement.close();
						isrIncrement.close();
						br2.close();
						return;
					}
					if(lineIncrement == null) {
						updateText("Unable to read the LSM/TIFF header!", sase);
						isIncrement.close();
						isrIncrement.close();
						br2.close();
						return;
					}
					argsIncrement = lineIncrement.split(" ");
				}
				
				String[] argsEnd= null ;
				// And again for the end file, whose timestamp gives the total duration.
				if(!isConvertMode() && filenames[2] != null) {
					Process readerProcessEnd = runtime.exec(splitCommand((new StringBuilder("\"")).append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[2]).append("\"")));
					InputStream isEnd = readerProcessEnd.getInputStream();
					
					
					InputStreamReader isrEnd = new InputStreamReader(isEnd);
					br_last = new BufferedReader(isrEnd);
					
					String lineEnd = br_last.readLine();
					int rcEnd = readerProcessEnd.waitFor();
					
					// Process the header information
					updateText((new StringBuilder("Executing command : ")).append("\"").append(lsmHeaderBinText.getText()).append("\" \"").append(filenames[2]).append("\"").toString(), sase);
					updateText((new StringBuilder("Image header : ")).append(lineEnd).append(" !\n").toString(), sasi);
					
					if(rcEnd != 0) {
						updateText((new StringBuilder("Process terminated : Return code = ")).append(rcEnd).append("!").toString(), sasi);
						isEnd.close();
						isrEnd.close();
						br_last.close();
						return;
					}
					if(lineEnd == null) {
						updateText("Unable to read the LSM/TIFF header!", sase);
						isEnd.close();
						isrEnd.close();
						br_last.close();
						return;
					}
					argsEnd = lineEnd.split(" ");
				}
				
				
				// Three tokens are width, height and bits; such an image has no channel list, so
				// its checkboxes are removed.
				if(args.length == 3) {
					x = Integer.parseInt(args[0]);
					y = Integer.parseInt(args[1]);
					bitDepth = Integer.parseInt(args[2]);
					
					imageInfoLabel.setText((new StringBuilder(
						"<HTML><TABLE><TR><TD NOWRAP>X :</TD><TD align=\"right\">")).append(x).append(
						"</TD></TR><TR><TD NOWRAP>Y :</TD><TD align=\"right\">").append(y).append(
						"</TD></TR><TR><TD NOWRAP>Data Type :</TD><TD align=\"right\">").append(bitDepth).append(
						" bits</TD></TR></TABLE></HTML>").toString());

					// Remove all the channel checkboxes
					channelCBPanel.removeAll();
					channelCBList.clear();
					channelCBPanel.updateUI();
				} else if(args.length >= 9) {//LSM file
					Integer zstack = Integer.parseInt(args[0]);
					Integer timeFrame = Integer.parseInt(args[1]);
					bitDepth = Integer.parseInt(args[2]);
					x = Integer.parseInt(args[args.length-2]);
					y = Integer.parseInt(args[args.length-1]);
					
					String duraString = "";
					String intervalString = "";
					
					// In concatenate mode any exception in this block, such as from the missing
					// second header when the name has no '?', is caught and ignored, so the info
					// box falls back to the header's own interval and frame count.
					if(!isConvertMode()){
		
						// Timestamps use the year:month:day:hour:minute:second form; the interval
						// is the start file's stamp subtracted from the start+increment file's,
						// kept in whole seconds in intervalInSeconds and shown split up, e.g. 3725
						// s as 1 hr 2 min 5 s. Milliseconds are dropped.
						try {
							// Get time interval
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy:M:d:H:m:s");
							String stringStart = args[args.length-3];
							// The second header is indexed with the first header's token count, so
							// both files must report the same number of channels.
							String stringIncrement = argsIncrement[args.length-3];
							Date dateStart = sdf.parse(stringStart);
							Date dateIncrement = sdf.parse(stringIncrement);
							long interval = dateIncrement.getTime() - dateStart.getTime();
							long millis = interval %1000;
							interval = interval/1000;
							intervalInSeconds = interval;
							long s = interval %60;
							interval = interval /60;
							long m = interval %60;
							interval = interval /60;			
							long h = interval;
							intervalString = String.format("%d hr %d min %d s", h,m,s);
							// Get total duration
							String stringEnd = argsEnd[args.length-3];
							Date dateEnd = sdf.parse(stringEnd);
							
							// The duration is the end stamp minus the start stamp, split the same
							// way.
							long duration = dateEnd.getTime() - dateStart.getTime();
				
							millis = duration %1000;
							duration = duration/1000;
							s = duration %60;
							duration = duration /60;
							m = duration %60;
							duration = duration /60;
							h = duration;
							duraString = String.format("%d hr %d min %d s", h,m,s);
							
							String[] splitFilename = filename.split("\\?+");
							
							// Total frames become the number of consecutive existing files from
							// start by increment, up to a typed end or 999.
							if(splitFilename.length > 1){
								//start loop according to START increment END
								int start = Integer.parseInt(startFrameText.getText());
								int increment = Integer.parseInt(incrementText.getText());
								int maxFiles = (maxFileText.getText() == null || maxFileText.getText().trim().length() == 0) ? 999 : Integer.parseInt(maxFileText.getText());
								
								// Build the format string
								String formatStr = (new StringBuilder(splitFilename[0])).append("{0,number,").toString();
								int seqLength = inputText.getText().length() - splitFilename[0].length() - splitFilename[1].length();
								
								for(int j = 0; j < seqLength; j++) {
									formatStr = (new StringBuilder(formatStr)).append('0').toString();
								}
								formatStr = (new StringBuilder(formatStr)).append("}").append(splitFilename[1]).toString();
								
								MessageFormat ms = new MessageFormat(formatStr);
								
								int inputFileCount = 0;
								for(int i = start; i <= maxFiles; i += increment) {
									Object[] o = {new Integer(i)};
									
									File newFile = new File(ms.format(o));
									if(!newFile.exists()) {
										break;
									}
									inputFileCount++;
								}
								timeFrame = inputFileCount;
							}
						} catch (Exception openButNoText) {
							
						}
					}
					
					// The box first shows the header's interval text; when the timestamps gave an
					// interval it is rebuilt with that value instead.
					if(changeUI) {
					updateImageInfoLabel(zstack, timeFrame, new StringBuilder(args[3]).append(" s").toString(), duraString, bitDepth, Double.parseDouble(args[4]), Double.parseDouble(args[5]), Double.parseDouble(args[6]));
					}
					if(!intervalString.equals("")) {
						if(changeUI) {
						updateImageInfoLabel(zstack, timeFrame, intervalString, duraString, bitDepth, Double.parseDouble(args[4]), Double.parseDouble(args[5]), Double.parseDouble(args[6]));
						}
					}
					
					// The wavelengths become the channel checkboxes; their count comes from token
					// 7.
					Integer[] wavelength = new Integer[Integer.parseInt(args[7])];
					for(int i = 0; i < wavelength.length; i++) {
						wavelength[i] = Integer.parseInt(args[i+8]);
					}
					if(changeUI) {
					updateZTChannelUIComponents(zstack, timeFrame, wavelength);
					}
				} else {
					updateText("Invalid LSM/TIFF header output!", sase);
				}
				
				is.close();
				isr.close();
				br.close();
				if(br2 != null) {
					br2.close();
				}
				if(br_last != null) {
					br_last.close();
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}}
	}
	
	/**
	 * Renders the header values as an HTML table, with an extra Timelapse Duration row in
	 * concatenate mode, and shows '?' for a null frame total. It also moves the z and frame end
	 * spinners to the totals so a new image starts with its full range selected; the callers lower
	 * the maxima afterwards.
	 */
	private void updateImageInfoLabel(Integer zSlide, Integer timePoint, String intervalString, String duraString, Integer bits, Double x, Double y, Double z) {
		if (!isConvertMode()){ //add total duration info to LABEL for concatenator GUI
			imageInfoLabel.setText((new StringBuilder(
				"<HTML><TABLE><TR><TD NOWRAP>Total Z Slice :</TD><TD align=\"right\">")).append(zSlide).append(
				"</TD></TR><TR><TD NOWRAP>Total Time Frames :</TD><TD align=\"right\">").append(timePoint == null?"?":timePoint).append(
				"</TD></TR><TR><TD NOWRAP>Time Interval :</TD><TD align=\"right\">").append(intervalString).append(
				"</TD></TR><TR><TD NOWRAP>Timelapse Duration :</TD><TD align=\"right\">").append(duraString).append(
				"</TD></TR><TR><TD NOWRAP>Data Type :</TD><TD align=\"right\">").append(bits).append(
				" bits</TD></TR><TR><TD NOWRAP COLSPAN=1>Voxel Dimension (&#181;m):</TD><TD align=\"left\">X = ").append(x).append(
				"</TD><TR><TD></TD><TD align=\"left\">Y = ").append(y).append(
				"</TD></TR><TR><TD></TD><TD align=\"left\">Z = ").append(z).append("</TD></TR></TABLE></HTML>").toString());				
		} else{
			imageInfoLabel.setText((new StringBuilder(
				"<HTML><TABLE><TR><TD NOWRAP>Total Z Slice :</TD><TD align=\"right\">")).append(zSlide).append(
				"</TD></TR><TR><TD NOWRAP>Total Time Frames :</TD><TD align=\"right\">").append(timePoint == null?"?":timePoint).append(
				"</TD></TR><TR><TD NOWRAP>Time Interval :</TD><TD align=\"right\">").append(intervalString).append(
				"</TD></TR><TR><TD NOWRAP>Data Type :</TD><TD align=\"right\">").append(bits).append(
				" bits</TD></TR><TR><TD NOWRAP COLSPAN=1>Voxel Dimension (&#181;m):</TD><TD align=\"left\">X = ").append(x).append(
				"</TD><TR><TD></TD><TD align=\"left\">Y = ").append(y).append(
				"</TD></TR><TR><TD></TD><TD align=\"left\">Z = ").append(z).append("</TD></TR></TABLE></HTML>").toString());				
		}
		zendSpinner.setValue(zSlide);
		tendSpinner.setValue(timePoint);
	}

	/**
	 * Appends one line in the given style at the end of the output pane and moves the caret there
	 * so the pane scrolls to the newest line; both the event thread and the process reader threads
	 * call it.
	 */
	private void updateText(String line, SimpleAttributeSet sas) {
		StyledDocument doc = outputTextPane.getStyledDocument();
		
		try {
			doc.insertString(doc.getLength(), (new StringBuilder(line)).append("\n").toString(), sas);
		} catch(BadLocationException ble) {
			ble.printStackTrace();
		}
		
		outputTextPane.setCaretPosition(doc.getLength());
	}
	
	// Splits a command line into its arguments; a double-quoted path is one argument, without its quotes
	private String[] splitCommand(CharSequence command) {
		// For "/opt/a" -i "/d/my data/x.lsm" -z 1 5 the result is /opt/a, -i, /d/my data/x.lsm,
		// -z, 1, 5. An unmatched quote falls to the second branch, so the quote stays part of its
		// token.
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
		ArrayList<String> args = new ArrayList<String>();
		while(matcher.find()) {
			args.add((matcher.group(1) != null) ? matcher.group(1) : matcher.group(2));
		}
		return args.toArray(new String[0]);
	}
	
	/**
	 * Returns the text of the last match, or an empty string when nothing matches; callers test
	 * length > 0 for presence and, with end-anchored patterns, get the file-name tail.
	 */
	private String getLastMatchingString(String input, Pattern pattern) {
		Matcher matcher = pattern.matcher(input);
		String result = "";
		
		while(matcher.find()) {
			result = input.substring(matcher.start(), matcher.end());
		}
		
		return result;
	}
	
	/**
	 * Collects every match as an Integer in order: with \d+, ch01t0012z005.tif gives 1, 12 and 5.
	 * A digit run too large for an int throws NumberFormatException.
	 */
	private Integer[] parseIntegers(String input, String regexp) {
		Matcher matcher = Pattern.compile(regexp).matcher(input);
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		while(matcher.find()) {
			list.add(Integer.valueOf(input.substring(matcher.start(), matcher.end())));
		}
		
		return list.toArray(new Integer[0]);
	}
	
	private boolean isConvertMode() {
		// Reads the selected Tools item; this works once cvtMenuItem, created selected, has joined
		// the group, which is why the menu bar is built before the main panel.
		return toolsButtonGroup.getSelection().getActionCommand().equals("Convert & Fragment");
	}
}
