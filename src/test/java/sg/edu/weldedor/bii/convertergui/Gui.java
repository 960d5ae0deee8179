package sg.edu.weldedor.bii.convertergui;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import sg.edu.weldedor.bii.convertergui.ui.GUIFrame;
import sg.edu.weldedor.bii.convertergui.util.Preference;

// Drives the real windows of the program from a test: starts it, finds components, answers its dialogs
public final class Gui {
	private Gui() {
	}

	// Starts the program as a user does and returns its new main window
	public static GUIFrame start(String... args) throws Exception {
		// Frames that already exist are excluded, so a second start returns the new frame and not
		// an earlier one.
		final List<Frame> before = Arrays.asList(Frame.getFrames());
		Main.main(args);
		return waitFor(() -> {
			for(Frame frame : Frame.getFrames()) {
				if(frame instanceof GUIFrame && frame.isShowing() && !before.contains(frame)) {
					return (GUIFrame)frame;
				}
			}
			return null;
		});
	}

	// Starts the program in debug mode with its converter paths set to the replacements in stubs/bin, and no input
	public static GUIFrame startWithConverters() throws Exception {
		// basedir when the build sets it, otherwise the working directory.
		File bin = new File(System.getProperty("basedir", "."), "stubs/bin");
		String[][] settings = {{"lsmheaderbin_dir", "LSMinfo.exe"}, {"converterbin_dir", "testproj.exe"}, {"ics_to_tiff_converterbin_dir", "ICStoTIFF.exe"},
				{"ics2_to_tiff_converterbin_dir", "ICS2toTIFF.exe"}, {"tiff2ics_converterbin_dir", "TIFFtoICS.exe"}, {"concatenatorbin_dir", "MultiLSMtoICS.exe"}};
		for(String[] setting : settings) {
			Preference.setProperty(setting[0], new File(bin, setting[1]).getAbsolutePath());
		}
		// An empty input_dir makes the frame start with no input.
		Preference.setProperty("input_dir", "");
		Preference.setProperty("is_convert_mode", "true");
		return start("-debug");
	}

	public static void disposeAll() throws Exception {
		edt(() -> {
			for(Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	/**
	 * Runs the callable on the event thread and waits for it, rethrowing its exception in the
	 * caller. On the event thread it calls directly, because invokeAndWait there throws an Error.
	 */
	public static <T> T edt(Callable<T> callable) throws Exception {
		if(SwingUtilities.isEventDispatchThread()) {
			return callable.call();
		}
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch(Exception e) {
				error.set(e);
			}
		});
		if(error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	// Polls on the event thread until the value is not null (60 s at most)
	public static <T> T waitFor(Callable<T> callable) throws Exception {
		// The callable runs on the event thread, so it reads component state on the thread that
		// owns it.
		for(int i = 0; i < 600; i++) {
			T value = edt(callable);
			if(value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static Window window(String title) throws Exception {
		return waitFor(() -> {
			for(Window window : Window.getWindows()) {
				// Only dialogs and frames have a title; other windows never match.
				String t = (window instanceof Dialog) ? ((Dialog)window).getTitle() : (window instanceof Frame) ? ((Frame)window).getTitle() : null;
				if(window.isShowing() && title.equals(t)) {
					return window;
				}
			}
			return null;
		});
	}

	// The file chooser of the dialog that shows one, once it is showing
	public static JFileChooser chooser() throws Exception {
		return waitFor(() -> {
			for(Window window : Window.getWindows()) {
				JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
				if(chooser != null) {
					return chooser;
				}
			}
			return null;
		});
	}

	// Chooses the files in the file chooser that shows, as a user does
	public static void choose(File... files) throws Exception {
		final JFileChooser chooser = chooser();
		edt(() -> {
			// With single selection, only the first file is used.
			if(chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
			return null;
		});
	}

	// Clicks a button of the window titled so, and returns the texts that the window showed
	public static String answer(String title, String button) throws Exception {
		final Window window = window(title);
		return edt(() -> {
			// The texts are read before the click, because the click closes the window.
			String texts = texts(window);
			find(window, AbstractButton.class, button).doClick();
			return texts;
		});
	}

	// Clicks without waiting, for a click that opens a modal dialog
	public static void clickLater(AbstractButton button) {
		// doClick would not return until the modal dialog closes, which would leave the test
		// unable to answer it.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	public static JMenuItem menuItem(GUIFrame frame, String menu, String item) throws Exception {
		return edt(() -> {
			for(int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				JMenu m = frame.getJMenuBar().getMenu(i);
				// Separators give null items, which are skipped. The method returns null if no
				// such item exists.
				for(int j = 0; menu.equals(m.getText()) && j < m.getItemCount(); j++) {
					if(m.getItem(j) != null && item.equals(m.getItem(j).getText())) {
						return m.getItem(j);
					}
				}
			}
			return null;
		});
	}

	// The first component of the type, and of the text where one is given, in the container's tree
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		// Depth-first, in component order, so the first match wins.
		for(Component c : container.getComponents()) {
			if(type.isInstance(c) && (text == null || text.equals(text(c)))) {
				return type.cast(c);
			}
			if(c instanceof Container) {
				T found = find((Container)c, type, text);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String texts(Container container) {
		StringBuilder sb = new StringBuilder();
		for(Component c : container.getComponents()) {
			if(text(c) != null) {
				sb.append(text(c)).append('\n');
			}
			if(c instanceof Container) {
				sb.append(texts((Container)c));
			}
		}
		return sb.toString();
	}

	/**
	 * Only buttons, labels and text components have a text; everything else gives null.
	 */
	private static String text(Component c) {
		return (c instanceof AbstractButton) ? ((AbstractButton)c).getText() : (c instanceof JLabel) ? ((JLabel)c).getText() : (c instanceof JTextComponent) ? ((JTextComponent)c).getText() : null;
	}

	// A private field of the frame, such as inputText
	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) throws Exception {
		// Only fields declared by the object's own class are found, not inherited ones. A null
		// value fails with the field's name.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		T value = (T)field.get(object);
		assertNotNull(name, value);
		return value;
	}
}
