/*
 * Builds the regext window on the Swing event thread, finds its parts by walking the component
 * tree, types a line into the first text field, clicks every button and reads back the text area.
 */
package org.zalsavik.propeller;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The regex window lists every match with its offsets.
 */
public class regextTest {

    /**
     * Walks the tree depth first and lists each parent before its children.
     */
    private static void all(Container c, java.util.List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) {
                all((Container) k, out);
            }
        }
    }

    @Test
    public void thePatternListsEveryMatch() throws Exception {
        // One-element arrays let the lambda hand out results, since it can only capture
        // effectively final locals.
        regext[] r = new regext[1];
        String[] result = new String[1];
        // invokeAndWait blocks until the lambda has run, so result[0] is set before the assertion.
        SwingUtilities.invokeAndWait(() -> {
            r[0] = new regext();
            java.util.List<Component> cs = new java.util.ArrayList<>();
            all(r[0].getContentPane(), cs);
            java.util.List<JTextField> fields = new java.util.ArrayList<>();
            for (Component k : cs) {
                if (k instanceof JTextField) {
                    fields.add((JTextField) k);
                }
            }
            fields.get(0).setText("mov $1f, %101");
            for (Component k : cs) {
                if (k instanceof JButton) {
                    ((JButton) k).doClick();
                }
            }
            for (Component k : cs) {
                if (k instanceof JTextArea) {
                    result[0] = ((JTextArea) k).getText();
                }
            }
            r[0].dispose();
        });
        // End offsets are exclusive: in "mov $1f, %101", "1f" covers 5 and 6 and ends at 7.
        assertEquals("1f at 5 ends at 7\n% at 9 ends at 10\n101 at 10 ends at 13\n", result[0]);
    }
}
