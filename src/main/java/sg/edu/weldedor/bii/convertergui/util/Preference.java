/*
 * Keeps one process-wide set of string properties that is loaded from, and saved to, an XML file
 * named relative to the working directory. A single instance is built and loaded when the class
 * initialises, the static getters and setters work on it in memory, and save writes it back. Input
 * and output errors are printed and not thrown, so a failed load leaves the properties empty.
 */
package sg.edu.weldedor.bii.convertergui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class Preference {

    private static final String FILENAME = "file_converter_gui.xml";
    private static final String FILE_DESCRIPTION = "This is File Converter GUI configuration file.";
    /**
     * Must be declared before the static block, because static initialisers run in text order and
     * load needs this instance to exist.
     */
    private static Preference pref = new Preference();
    private Properties properties;

    static {
        pref.load(FILENAME);
    }

    public static String getProperty(String key) {
        // Returns null for a key that is not in the file and has not been set.
        return pref.properties.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        pref.properties.setProperty(key, value);
    }

    public static void save() {
        pref.save(FILENAME);
    }

    public static void printProperties() {
        pref.properties.list(System.out);
    }

    private void save(String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            properties.storeToXML(fos, FILE_DESCRIPTION);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void load(String filename) {
        File file = new File(filename);
        properties = new Properties();
        // On first run an empty XML properties file is written, so the load below reads a valid
        // document instead of failing.
        if (!file.exists()) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                file.createNewFile();
                properties.storeToXML(fos, FILE_DESCRIPTION);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        try {
            properties.loadFromXML(new FileInputStream(file));
        } catch (InvalidPropertiesFormatException ipfe) {
            ipfe.printStackTrace();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
