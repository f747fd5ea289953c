/*
 * Exercises the assembler editor window through its toolbar and its search window: highlighting
 * and replacing matches, forward and backward search, font size steps, and the line and column
 * label. It also calls replace() directly with regular expressions, and loads the template
 * resource from inside a jar. Windows are found by type and buttons by text or tool tip, and
 * tearDown disposes all of them.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor window: find and replace, font size, line and column.
 */
public class EditorFormTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EditorForm e;

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    /**
     * Clicks the toolbar's component at index i. Index 2 opens the search window, and 4 and 5
     * change the font size.
     */
    private void toolbar(int i) {
        JToolBar tb = Gui.find(e.getContentPane(), JToolBar.class, k -> true);
        Gui.edt(() -> ((javax.swing.AbstractButton) tb.getComponent(i)).doClick());
    }

    @Test
    public void findReplaceFontAndCaretStatus() {
        Gui.edt(() -> {
            e = new EditorForm(new Config().getDefColors());
            e.asmEditor.setText("DAT\nloop    xor     outa, #1\n        jmp     #loop\n");
            e.asmEditor.setCaretPosition(0);
        });
        toolbar(2);
        SearchFrame sf = null;
        // The search window is not reached through the form; it is the last visible SearchFrame
        // among all open windows.
        for (Window w : Window.getWindows()) {
            if (w instanceof SearchFrame && w.isVisible()) {
                sf = (SearchFrame) w;
            }
        }
        assertNotNull(sf);
        SearchFrame s = sf;
        JTextField find = Gui.find(s.getContentPane(), JTextField.class, k -> true);
        Gui.edt(() -> find.setText("outa"));
        Gui.press(s.getContentPane(), "Find");
        StyledDocument d = e.asmEditor.getStyledDocument();
        // Offset 20 is the o of outa: DAT plus its newline is 4 characters and "loop    xor     "
        // is 16 more. A found match gets a white background.
        assertEquals(Color.WHITE, StyleConstants.getBackground(d.getCharacterElement(20).getAttributes()));

        // The replacement field is the first text field that is not the find field.
        JTextField[] fields = { find, Gui.find(s.getContentPane(), JTextField.class, k -> k != find) };
        Gui.edt(() -> {
            fields[0].setText("loop");
            fields[1].setText("again");
        });
        Gui.press(s.getContentPane(), "Find & Replace");
        // Both the label and the jump target change, so Find & Replace replaces every occurrence.
        assertEquals("DAT\nagain    xor     outa, #1\n        jmp     #again\n", e.asmEditor.getText());

        // The start of the "again" in the jmp line.
        int second = e.asmEditor.getText().lastIndexOf("again");
        Gui.edt(() -> {
            fields[0].setText("again");
            e.asmEditor.setCaretPosition(0);
        });
        // From caret 0 with All matches pressed, the second Find stops at second + 5, the end of
        // that five-letter match. Only that match stays white; the first match, at offset 4, has
        // lost its highlight.
        Gui.press(s.getContentPane(), "All matches");
        Gui.press(s.getContentPane(), "Find");
        Gui.press(s.getContentPane(), "Find");
        assertEquals(second + 5, e.asmEditor.getCaretPosition());
        assertEquals(Color.WHITE, StyleConstants.getBackground(d.getCharacterElement(second).getAttributes()));
        assertFalse(Color.WHITE.equals(StyleConstants.getBackground(d.getCharacterElement(4).getAttributes())));
        // Searching backwards from the end leaves the caret at the start of each match: second
        // first, then 4.
        Gui.press(s.getContentPane(), "Backwards");
        Gui.edt(() -> e.asmEditor.setCaretPosition(d.getLength()));
        Gui.press(s.getContentPane(), "Find");
        assertEquals(second, e.asmEditor.getCaretPosition());
        Gui.press(s.getContentPane(), "Find");
        assertEquals(4, e.asmEditor.getCaretPosition());

        // Two clicks on 4 and one on 5 leave the size one step up, and the editor's font is then
        // 14 points.
        int size = e.getFontSize();
        toolbar(4);
        toolbar(4);
        toolbar(5);
        assertEquals(size + 1, e.getFontSize());
        assertEquals(14, e.asmEditor.getFont().getSize());

        Gui.edt(() -> e.asmEditor.setCaretPosition(e.asmEditor.getText().indexOf("jmp") + 1));
        assertEquals("[3, 10]", Gui.find(e.getContentPane(), JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("[")).getText());
    }

    @Test
    public void replaceTakesWhatThePatternMatchedAndKeepsTheColors() {
        Color[] colors = new Config().getDefColors();
        Gui.edt(() -> {
            e = new EditorForm(colors);
            e.asmEditor.setText("        mov     dira, #1\nn       long    3\nabab:\n");
            // \b on both sides matches only the lone n label, so the n inside long is left alone.
            e.asmEditor.replace("\\bn\\b", "m", false, false, false, true);
            e.asmEditor.setCaretPosition(0);
            // The pattern decides how much is replaced: lo\w+ takes the whole of long, not just
            // "lo".
            e.asmEditor.replace("lo\\w+", "word", false, false, false, false);
            // With the last argument true, both ab in abab are removed, leaving only the colon.
            e.asmEditor.replace("ab", "", false, false, false, true);
        });
        assertEquals("        mov     dira, #1\nm       word    3\n:\n", e.asmEditor.getText());
        // Offset 8 is the m of mov. It still has colors[9] after the text around it changed.
        assertEquals(colors[9], StyleConstants.getForeground(
                e.asmEditor.getStyledDocument().getCharacterElement(8).getAttributes()));
    }

    @Test
    public void theTemplateLoadsFromInsideAnArchive() throws Exception {
        // Builds a jar that holds only the template resource, under the same path the class
        // expects.
        File jar = folder.newFile("t.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("org/zalsavik/resources/default.pasm"));
            out.write("DAT\n".getBytes());
        }
        // The loader has no parent and lists the jar before the class directory. EditorForm is
        // defined anew in it, and its resource lookup finds the jar's copy first. Reflection is
        // needed because this class is not the test's EditorForm type.
        Class<?> c = new URLClassLoader(new URL[] { jar.toURI().toURL(),
                EditorForm.class.getProtectionDomain().getCodeSource().getLocation() }, null)
                .loadClass(EditorForm.class.getName());
        Object[] loaded = new Object[1];
        Gui.edt(() -> {
            try {
                Object form = c.getConstructor(Color[].class).newInstance((Object) new Config().getDefColors());
                loaded[0] = c.getMethod("loadTemplate", String.class).invoke(form, "default.pasm");
            } catch (ReflectiveOperationException x) {
                throw new AssertionError(x);
            }
        });
        assertEquals("default.pasm loaded", loaded[0]);
    }
}
