/*
 * Keeps the simulator's settings in fields and moves them to and from a java.util.Properties file
 * in the user's home. The fields hold Java defaults (zero, null, false) until loadConfig fills
 * them, so loadConfig has to run before anything reads them. loadConfig parses each key through
 * getInt or getFile, and those fall back to a default whenever a value is absent or unreadable.
 * saveConfig writes the same keys back, and setFile and getFile map a null File to "" and back
 * again. The getters and setters in between only read or replace one field.
 */
package org.zalsavik.ppropellersim;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The simulator's settings: window places, last folders and files, the recent files list, auto
 * save and the colours. They are kept in the properties file ".ppropellersim.properties" in the
 * user's home; a missing file or value gives the default.
 */
public class Config {

    /**
     * A bare file name that getConfigFile resolves against the home directory.
     */
    protected final String CONFIG_FILE = ".ppropellersim.properties";
    protected int initialX, initialY;
    protected int hubinitialX, hubinitialY;
    protected int editorInitialX, editorInitialY, editorWidth, editorHeight, editorFontSize;
    protected File lastASMDir, lastBINDir, lastLSTDir, lastHubBINDir, lastEditorFile;
    /**
     * Eight slots stored under the keys lastOpenFile0 to lastOpenFile7. They stay null until
     * loadConfig runs, and saveConfig writes a null slot as "".
     */
    protected String[] lastOpenFiles = new String[8];
    protected boolean autoSave;
    /**
     * Indexed as AsmEditorWithSyntaxHighlight.HighlightDocument's COLOR_* constants. The cog views
     * use 0 background, 1 value text, 2 breakpoint, 3 PC and changed values, 4 cursor and 5 PC on
     * the cursor line.
     */
    protected Color[] defColors = {
        Color.WHITE, Color.BLACK, new Color(255, 176, 176), new Color(230, 110, 0),
        new Color(0, 0, 200), new Color(160, 0, 160), new Color(240, 192, 168), Color.BLACK,
        new Color(0, 120, 0), new Color(0, 0, 160), new Color(128, 0, 0), new Color(110, 110, 110),
        new Color(160, 80, 0), new Color(128, 0, 128), new Color(0, 120, 120)
    };

    /**
     * Built again on each call from the user.home system property, so load and save point at the
     * same file.
     */
    protected File getConfigFile() {
        return new File(System.getProperty("user.home"), CONFIG_FILE);
    }

    /**
     * Reads every value from the settings file; anything missing keeps its default.
     */
    public void loadConfig() {
        Properties p = new Properties();
        // A missing file raises FileNotFoundException, which is an IOException and lands in the
        // catch. That leaves p empty, so every getInt and getFile below returns its default.
        try (InputStream in = new FileInputStream(getConfigFile())) {
            p.load(in);
        } catch (IOException e) {
            // no settings yet: the defaults below
        }
        initialX = getInt(p, "initialX", 20);
        initialY = getInt(p, "initialY", 20);
        hubinitialX = getInt(p, "hubinitialX", 60);
        hubinitialY = getInt(p, "hubinitialY", 60);
        editorInitialX = getInt(p, "editorInitialX", 100);
        editorInitialY = getInt(p, "editorInitialY", 40);
        editorWidth = getInt(p, "editorWidth", 456);
        editorHeight = getInt(p, "editorHeight", 574);
        editorFontSize = getInt(p, "editorFontSize", 7);
        lastASMDir = getFile(p, "lastASMDir");
        lastBINDir = getFile(p, "lastBINDir");
        lastLSTDir = getFile(p, "lastLSTDir");
        lastHubBINDir = getFile(p, "lastHubBINDir");
        lastEditorFile = getFile(p, "lastEditorFile");
        for (int i = 0; i < lastOpenFiles.length; i++) {
            lastOpenFiles[i] = p.getProperty("lastOpenFile" + i, "");
        }
        // Boolean.parseBoolean gives true only for "true", ignoring case, so a value like "yes"
        // loads as false.
        autoSave = Boolean.parseBoolean(p.getProperty("autoSave", "false"));
    }

    /**
     * Writes every value to the settings file.
     */
    public void saveConfig() {
        Properties p = new Properties();
        p.setProperty("initialX", Integer.toString(initialX));
        p.setProperty("initialY", Integer.toString(initialY));
        p.setProperty("hubinitialX", Integer.toString(hubinitialX));
        p.setProperty("hubinitialY", Integer.toString(hubinitialY));
        p.setProperty("editorInitialX", Integer.toString(editorInitialX));
        p.setProperty("editorInitialY", Integer.toString(editorInitialY));
        p.setProperty("editorWidth", Integer.toString(editorWidth));
        p.setProperty("editorHeight", Integer.toString(editorHeight));
        p.setProperty("editorFontSize", Integer.toString(editorFontSize));
        setFile(p, "lastASMDir", lastASMDir);
        setFile(p, "lastBINDir", lastBINDir);
        setFile(p, "lastLSTDir", lastLSTDir);
        setFile(p, "lastHubBINDir", lastHubBINDir);
        setFile(p, "lastEditorFile", lastEditorFile);
        for (int i = 0; i < lastOpenFiles.length; i++) {
            // Writing "" for null keeps Properties.setProperty from failing on a null value, and
            // loadConfig reads that "" back unchanged.
            p.setProperty("lastOpenFile" + i, lastOpenFiles[i] == null ? "" : lastOpenFiles[i]);
        }
        p.setProperty("autoSave", Boolean.toString(autoSave));
        // FileOutputStream replaces the whole file, so every key is written each time. On failure
        // the values stay in memory and only a message is printed.
        try (OutputStream out = new FileOutputStream(getConfigFile())) {
            p.store(out, "pPropellerSim settings");
        } catch (IOException e) {
            System.out.println("Error saving " + getConfigFile());
        }
    }

    /**
     * The default goes in as a string and is parsed along with any stored value. A stored "abc"
     * under initialX throws NumberFormatException and returns the default 20.
     */
    protected int getInt(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, Integer.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * An empty or missing value gives null rather than new File(""), so callers can test for "no
     * folder remembered".
     */
    protected File getFile(Properties p, String key) {
        String s = p.getProperty(key, "");
        return s.length() > 0 ? new File(s) : null;
    }

    /**
     * The inverse of getFile: null becomes "", which getFile turns back into null.
     */
    protected void setFile(Properties p, String key, File f) {
        p.setProperty(key, f == null ? "" : f.getPath());
    }

    public int getInitialX() {
        return initialX;
    }

    public void setInitialX(int x) {
        initialX = x;
    }

    public int getInitialY() {
        return initialY;
    }

    public void setInitialY(int y) {
        initialY = y;
    }

    public int getHubinitialX() {
        return hubinitialX;
    }

    public void setHubinitialX(int x) {
        hubinitialX = x;
    }

    public int getHubinitialY() {
        return hubinitialY;
    }

    public void setHubinitialY(int y) {
        hubinitialY = y;
    }

    public int getEditorInitialX() {
        return editorInitialX;
    }

    public void setEditorInitialX(int x) {
        editorInitialX = x;
    }

    public int getEditorInitialY() {
        return editorInitialY;
    }

    public void setEditorInitialY(int y) {
        editorInitialY = y;
    }

    public int getEditorWidth() {
        return editorWidth;
    }

    public void setEditorWidth(int w) {
        editorWidth = w;
    }

    public int getEditorHeight() {
        return editorHeight;
    }

    public void setEditorHeight(int h) {
        editorHeight = h;
    }

    public void setEditorFontSize(int size) {
        editorFontSize = size;
    }

    public File getLastASMDir() {
        return lastASMDir;
    }

    public void setLastASMDir(File f) {
        lastASMDir = f;
    }

    public File getLastBINDir() {
        return lastBINDir;
    }

    public void setLastBINDir(File f) {
        lastBINDir = f;
    }

    public File getLastLSTDir() {
        return lastLSTDir;
    }

    public void setLastLSTDir(File f) {
        lastLSTDir = f;
    }

    public File getLastHubBINDir() {
        return lastHubBINDir;
    }

    public void setLastHubBINDir(File f) {
        lastHubBINDir = f;
    }

    public File getLastEditorFile() {
        return lastEditorFile;
    }

    public void setLastEditorFile(File f) {
        lastEditorFile = f;
    }

    /**
     * The list itself, newest first; HUBFrame shifts entries inside it. An unused slot is "".
     */
    public String[] getLastOpenFiles() {
        // Returns the field's own array rather than a copy, so entries a caller changes are what
        // saveConfig writes.
        return lastOpenFiles;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public String getFileSeparator() {
        return File.separator;
    }

    /**
     * The field's own array, so a colour changed through it also shows in getColor.
     */
    public Color[] getDefColors() {
        return defColors;
    }

    /**
     * defColors has 15 entries, so i must be 0 to 14 or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public Color getColor(int i) {
        return defColors[i];
    }
}
