/*
 * Reads the container's key-value settings from a properties file and answers lookups from the
 * last set that loaded. The file can be found through system properties, given directly, or found
 * in a configuration directory. Every constructor and reLoadProperties go through load, which
 * fills a fresh Properties object and only then swaps it in.
 */
package com.sun.cacao.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the container settings, read from the file cacao.properties of the
 * configuration directory.
 */
public class PropertiesManager {

    /**
     * Name of the settings file in the configuration directory.
     */
    public static final String PROPERTIES_FILE_NAME = "cacao.properties";

    /**
     * System property naming the configuration directory.
     */
    public static final String CONFIG_DIR_PROPERTY = "cacao.config.dir";

    /**
     * System property naming the settings file itself, used when no
     * configuration directory is given.
     */
    public static final String PROPERTIES_FILE_PROPERTY = "cacao.properties";

    /**
     * Replaced as a whole on each load, so readers never see a half-loaded
     * set.
     */
    private volatile Properties properties = new Properties();

    /**
     * Loads the settings of the directory named by the system property
     * cacao.config.dir or, when it is not set, the file named by the system
     * property cacao.properties.
     *
     * @throws Exception if neither property is set or the file cannot be read
     */
    public PropertiesManager() throws Exception {
        String dir = System.getProperty(CONFIG_DIR_PROPERTY);
        // The directory property wins when both are set. With cacao.config.dir set to conf,
        // conf/cacao.properties is read and the file property is ignored.
        if (dir != null) {
            load(new File(dir, PROPERTIES_FILE_NAME));
        } else {
            String file = System.getProperty(PROPERTIES_FILE_PROPERTY);
            if (file == null) {
                // With neither property there is nothing to load, so construction fails instead of
                // giving an empty set.
                throw new Exception("Neither " + CONFIG_DIR_PROPERTY + " nor "
                                    + PROPERTIES_FILE_PROPERTY + " is set");
            }
            load(new File(file));
        }
    }

    /**
     * Loads the settings of a file.
     *
     * @param file the settings file
     * @throws IOException if the file cannot be read
     */
    public PropertiesManager(File file) throws IOException {
        load(file);
    }

    /**
     * Loads the settings of a configuration directory.
     *
     * @param configDir the configuration directory
     * @throws IOException if the settings file cannot be read
     */
    public PropertiesManager(String configDir) throws IOException {
        load(new File(configDir, PROPERTIES_FILE_NAME));
    }

    /**
     * Replaces the settings with those of a configuration directory. On
     * failure the current settings are kept.
     *
     * @param configDir the configuration directory
     * @throws IOException if the settings file cannot be read
     */
    public void reLoadProperties(String configDir) throws IOException {
        // This uses the same file name as the directory constructor, so a reload reads
        // cacao.properties inside configDir.
        load(new File(configDir, PROPERTIES_FILE_NAME));
    }

    /**
     * @param key the setting name
     * @return the value, or null if the setting is absent
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String toString() {
        return properties.toString();
    }

    private void load(File file) throws IOException {
        // The settings are read into a new object, and a read error is thrown before the
        // assignment, so the previous settings stay in place.
        Properties loaded = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            loaded.load(in);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
        properties = loaded;
    }
}
