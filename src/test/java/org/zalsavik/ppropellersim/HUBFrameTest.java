/*
 * End-to-end tests of the main window. Each test starts a fresh HUBFrame through Gui, acts through
 * its menus, editor and file dialogs, and checks the result in the hub model, the editor text, the
 * status label or the saved settings. Settings live in a properties file under user.home, and
 * tearDown deletes it so one test's configuration does not reach the next. The exit test runs main
 * in a second JVM with the same user.home, then reads back what that JVM saved. SOURCE and compile
 * are also used by COGPanelTest.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's jobs: start, files, compile, loads, configuration and exit.
 */
public class HUBFrameTest {

    /**
     * Seven longs, entry at long 0 through n at long 6, which the status line reports as 7
     * long(s).
     */
    static final String SOURCE = "DAT\n"
            + "entry   mov     dira, #1\n"
            + "loop    xor     outa, #1\n"
            + "        add     count, #1\n"
            + "        djnz    n, #loop\n"
            + "        jmp     #entry\n"
            + "count   long    0\n"
            + "n       long    3\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HUBFrame f;

    @After
    public void tearDown() {
        Gui.closeAll();
        // Removes the settings that Exit or the configuration dialog's Ok wrote.
        new File(System.getProperty("user.home"), ".ppropellersim.properties").delete();
    }

    static String status(HUBFrame f) {
        // Finds the status label by its text, which starts with Compilation after a good compile
        // and with Line after an error.
        return Gui.find(f.getContentPane(), JLabel.class, l -> l.getText() != null
                && (l.getText().startsWith("Compilation") || l.getText().startsWith("Line"))).getText();
    }

    /** Puts the source in the editor and compiles it from the Run menu. */
    static void compile(HUBFrame f, String source, boolean toCog) {
        // Text and check box are set on the event thread before the menu click. The Compile to COG
        // box decides whether cog 0 is loaded as well as hub RAM.
        Gui.edt(() -> {
            f.asmEditor.asmEditor.setText(source);
            Gui.find(f.asmEditor.getContentPane(), JCheckBox.class,
                    k -> "Compile to COG".equals(k.getText())).setSelected(toCog);
        });
        Gui.click(f, "Compile");
    }

    @Test
    public void startOpensTheHubTabAndEightCogTabs() {
        f = Gui.start();
        // The outer pane is the one with nine tabs: HUB, then COG #0 to COG #7.
        JTabbedPane all = Gui.find(f.getContentPane(), JTabbedPane.class, t -> t.getTabCount() == 9);
        assertEquals("HUB", all.getTitleAt(0));
        for (int i = 0; i < 8; i++) {
            assertEquals("COG #" + i, all.getTitleAt(i + 1));
        }
        assertNotNull(Gui.find(f.getContentPane(), JTabbedPane.class,
                t -> t.getTabCount() == 2 && "HUB Memory Dump".equals(t.getTitleAt(1))));
        // The disassembly table has 16384 rows, the same count as the lines Copy to editor writes.
        assertEquals(16384, f.asmATM.getRowCount());
    }

    /**
     * Started in a JVM of its own by the exit test: opens the hub dump window, changes settings,
     * then File > Exit.
     */
    public static void main(String[] args) {
        // Runs in the child JVM, so this frame and its Exit are apart from the parent test's
        // windows.
        HUBFrame f = Gui.start();
        Gui.click(f, "Hub memory dump");
        Gui.edt(() -> {
            // Window location, the recent-files list and the last assembler folder are the
            // settings the parent test expects back.
            f.setLocation(123, 45);
            f.addFileToLOF(args[0]);
            f.curConfig.setLastASMDir(new File(args[0]).getParentFile());
        });
        // Exit must save the settings and end the process with status 0.
        Gui.click(f, "Exit");
    }

    @Test
    public void exitSavesTheSettingsEndsTheProgramAndTheNextStartRestoresThem() throws Exception {
        File src = folder.newFile("a.pasm");
        // Starts the same java with the same user.home and the test class path, preferring the one
        // Surefire passes. The child therefore writes the settings file this JVM reads.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                HUBFrameTest.class.getName(), src.getPath()).inheritIO().start();
        // Waits up to 60 s. destroyForcibly has no effect on a process that has ended and kills a
        // hung one before the assertions run.
        boolean ended = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("the program did not end", ended);
        assertEquals(0, p.exitValue());
        // A new window in this JVM must restore what the child saved.
        f = Gui.start();
        assertEquals(123, f.getX());
        assertEquals(45, f.getY());
        assertEquals(folder.getRoot(), f.curConfig.getLastASMDir());
        assertEquals(src.getPath(), ((javax.swing.JMenu) Gui.menu(f, "Open recent files ...")).getItem(0).getText());
    }

    @Test
    public void newAssemblerFileOpensTheTemplateWhichCompiles() {
        f = Gui.start();
        Gui.click(f, "New assembler file ...");
        assertTrue(f.asmEditor.isVisible());
        String template = f.asmEditor.asmEditor.getText();
        assertTrue(template.contains("djnz"));
        // The template is compiled exactly as it opens, to COG, and must report success.
        compile(f, template, true);
        assertTrue(status(f), status(f).startsWith("Compilation sucessful"));
    }

    @Test
    public void openAndSaveAssemblyGoThroughTheFileDialogs() throws IOException {
        f = Gui.start();
        File src = folder.newFile("blink.pasm");
        Files.write(src.toPath(), SOURCE.getBytes());
        Gui.choose(src, () -> Gui.menu(f, "Open assembly ...").doClick());
        assertEquals(SOURCE, f.asmEditor.asmEditor.getText());
        assertEquals(src, f.curConfig.getLastEditorFile());
        assertEquals(src.getPath(), ((javax.swing.JMenu) Gui.menu(f, "Open recent files ...")).getItem(0).getText());

        Gui.edt(() -> f.asmEditor.asmEditor.setText("' changed\n"));
        File out = new File(folder.getRoot(), "copy");
        // Saving as copy writes copy.pasm, so a missing extension is added.
        Gui.choose(out, () -> f.asmEditor.fireEventSaveActionListeners());
        assertEquals("' changed\n", new String(Files.readAllBytes(new File(folder.getRoot(), "copy.pasm").toPath())));
        assertEquals(new File(folder.getRoot(), "copy.pasm"), f.curConfig.getLastEditorFile());

        Gui.edt(() -> f.asmEditor.asmEditor.setText(""));
        // The save put copy.pasm first in the recent list, so item 1 is blink.pasm again and
        // reloads SOURCE.
        Gui.edt(() -> ((javax.swing.JMenu) Gui.menu(f, "Open recent files ...")).getItem(1).doClick());
        assertEquals(SOURCE, f.asmEditor.asmEditor.getText());
        Gui.choose(new File(folder.getRoot(), "menu"), () -> Gui.menu(f, "Save assembly ...").doClick());
        assertEquals(new File(folder.getRoot(), "menu.pasm"), f.curConfig.getLastEditorFile());
    }

    @Test
    public void compileLoadsHubRAMAndCog0WithCompileToCog() {
        f = Gui.start();
        compile(f, SOURCE, false);
        // A hub-only compile fills hub long 0, and cog 0's long 0 stays empty.
        assertEquals("Compilation sucessful, 7 long(s) used, 20 symbol(s) created", status(f));
        assertEquals(0xa0ffec01, f.hub.getLong(0));
        assertEquals(0, f.hub.cogGetLong(0, 0));
        // Hub addresses count bytes and cog addresses count longs: cog long 2 matches hub byte 8
        // (2 × 4), and cog long 5 carries the symbol count.
        compile(f, SOURCE, true);
        assertEquals(f.hub.getLong(8), f.hub.cogGetLong(0, 2));
        assertEquals("count", f.hub.cogGetSymbolName(0, 5));
    }

    @Test
    public void aCompileErrorSelectsItsLineInTheEditor() {
        f = Gui.start();
        compile(f, "DAT\nentry   mov     dira, #1\n        jmp     #nowhere\n", false);
        assertEquals("Line 3: Symbol not found(nowhere)", status(f));
        assertEquals("        jmp     #nowhere", f.asmEditor.asmEditor.getSelectedText());
    }

    @Test
    public void fileLoadsLandInHubRAMAndCog0() throws IOException {
        f = Gui.start();
        File binary = folder.newFile("p.binary");
        try (FileOutputStream out = new FileOutputStream(binary)) {
            out.write(new byte[] { 1, 2, 3, 4, 5 });
        }
        Gui.choose(binary, () -> Gui.menu(f, "Open Propeller Tool binary ...").doClick());
        // The first four bytes, read little-endian, give 0x04030201. The disassembly line shows
        // them in file order after address 0000.
        assertEquals(0x04030201, f.hub.getLong(0));
        assertTrue(f.hub.getDisLine(0).startsWith("0000 01020304"));

        File bin = folder.newFile("c.bin");
        try (FileOutputStream out = new FileOutputStream(bin)) {
            out.write(new byte[] { 1, 4, (byte) 0xfc, (byte) 0xa0 });
        }
        Gui.choose(bin, () -> Gui.menu(f, "Open binary ...").doClick());
        assertEquals(0xa0fc0401, f.hub.cogGetLong(0, 0));
        assertTrue(f.hub.cogDisassemble(0, 0).contains("mov     002,#1"));

        File saved = new File(folder.getRoot(), "saved.bin");
        // Save binary writes cog 0's memory back byte for byte.
        Gui.choose(saved, () -> Gui.menu(f, "Save binary ...").doClick());
        assertArrayEquals(f.hub.cogGetMemory(0), Files.readAllBytes(saved.toPath()));

        File list = folder.newFile("p.list");
        try (Writer w = new FileWriter(list)) {
            w.write("0010(0000) 2A 00 00 00 | x long 42\n");
        }
        Gui.choose(list, () -> Gui.menu(f, "Open BST listing ...").doClick());
        // The listing line puts 2A 00 00 00 at hub byte 0x10. Long 0, which held 0x04030201, reads
        // 0 afterwards.
        assertEquals(42, f.hub.getLong(0x10));
        assertEquals(0, f.hub.getLong(0));
        assertEquals(folder.getRoot(), f.curConfig.getLastLSTDir());
    }

    @Test
    public void configurationAutoSaveMakesCompileSaveTheEditorFile() throws IOException {
        f = Gui.start();
        File src = folder.newFile("auto.pasm");
        Gui.edt(() -> f.curConfig.setLastEditorFile(src));
        compile(f, SOURCE, false);
        // With auto-save off, compiling leaves the chosen editor file empty.
        assertEquals(0, src.length());

        Gui.click(f, "Configuration ...");
        ConfigFrame cf = f.configFrame;
        // The dialog's first check box is the auto-save setting. Ok closes the dialog and clears
        // f.configFrame.
        Gui.edt(() -> Gui.find(cf.getContentPane(), JCheckBox.class, k -> true).setSelected(true));
        Gui.press(cf.getContentPane(), "Ok");
        assertNull(f.configFrame);
        assertTrue(f.curConfig.isAutoSave());
        compile(f, SOURCE, false);
        assertEquals(SOURCE, new String(Files.readAllBytes(src.toPath())));
        // A fresh Config read from disk shows that Ok also saved the setting.
        Config saved = new Config();
        saved.loadConfig();
        assertTrue(saved.isAutoSave());
    }

    @Test
    public void copyToEditorPutsTheHubDisassemblyInTheEditor() {
        f = Gui.start();
        f.hub.loadToHUBRAM(new long[] { 0x12345678L });
        Gui.click(f, "Copy to editor");
        assertTrue(f.asmEditor.isVisible());
        String[] lines = f.asmEditor.asmEditor.getText().split("\n");
        assertEquals(16384, lines.length);
        assertEquals(f.hub.getDisLine(0), lines[0]);
        assertTrue(lines[0].endsWith("long    $12345678"));
    }

    @Test
    public void singleStepInterpreterIsRecordedForCog0() {
        f = Gui.start();
        // The menu item turns the interpreter on for cog 0, and a second click turns it off.
        Gui.click(f, "Single-step Interpreter");
        assertTrue(org.zalsavik.propeller.HubProbe.hasInterpreter(f.hub, 0));
        Gui.click(f, "Single-step Interpreter");
        assertFalse(org.zalsavik.propeller.HubProbe.hasInterpreter(f.hub, 0));
    }
}
