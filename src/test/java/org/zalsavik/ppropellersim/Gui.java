/*
 * Helpers that drive the Swing windows as a user would. Each step that touches a component runs on
 * the event thread through edt. Components are located by a depth-first search of the container
 * tree or of the menu bar. A modal file dialog is answered from the test thread while a helper
 * thread waits inside it. Every wait has a time limit, so a stuck window ends the wait instead of
 * hanging the build.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the windows as a user does: menu items, buttons and file dialogs, on the event thread.
 */
final class Gui {

    private Gui() {
    }

    /** A new main window, as Main makes it, with an empty settings folder. */
    static HUBFrame start() {
        // The frame keeps its settings under user.home, so that folder must exist first. The
        // one-element array carries the frame out of the lambda.
        new File(System.getProperty("user.home")).mkdirs();
        HUBFrame[] f = new HUBFrame[1];
        edt(() -> f[0] = new HUBFrame());
        return f[0];
    }

    static void closeAll() {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    static void edt(Runnable r) {
        // Already on the event thread: running directly avoids queuing behind the caller and then
        // waiting on itself.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        // A frozen event thread fails the test, where invokeAndWait would wait for ever.
        FutureTask<Void> t = new FutureTask<>(r, null);
        SwingUtilities.invokeLater(t);
        try {
            // An exception thrown by r arrives as an ExecutionException and a timeout as a
            // TimeoutException. Both become an AssertionError in the calling test.
            t.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first: a component is tested before its children, and the first match in that order is
     * returned; null when none matches.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && p.test(type.cast(k))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Walks the top menus in order. A JMenu is itself a JMenuItem, so a submenu's own title can be
     * returned, which the tests then cast to JMenu.
     */
    static JMenuItem menu(JFrame f, String text) {
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
            JMenuItem m = menu(f.getJMenuBar().getMenu(i), text);
            if (m != null) {
                return m;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static JMenuItem menu(JMenu m, String text) {
        for (Component k : m.getMenuComponents()) {
            if (k instanceof JMenuItem && text.equals(((JMenuItem) k).getText())) {
                return (JMenuItem) k;
            }
            if (k instanceof JMenu) {
                JMenuItem i = menu((JMenu) k, text);
                if (i != null) {
                    return i;
                }
            }
        }
        return null;
    }

    static void click(JFrame f, String menuText) {
        JMenuItem m = menu(f, menuText);
        edt(m::doClick);
    }

    /** The button with that text or tool tip. */
    static void press(Container c, String text) {
        // Matching the tool tip too also finds buttons whose text differs from that name or is
        // empty.
        AbstractButton b = find(c, AbstractButton.class,
                k -> text.equals(k.getText()) || text.equals(k.getToolTipText()));
        assertTrue("no button " + text, b != null);
        edt(b::doClick);
    }

    /** Runs the action, which opens a file dialog, and chooses the file in that dialog. */
    static void choose(File file, Runnable action) {
        // The action opens a modal dialog and blocks until the dialog closes, so it runs on a
        // separate thread. This thread polls every 50 ms, for up to 10 s, for a showing
        // JFileChooser.
        Thread t = new Thread(() -> edt(action));
        t.start();
        long end = System.currentTimeMillis() + 10000;
        JFileChooser jfc = null;
        while (jfc == null && System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Container) {
                    jfc = find((Container) w, JFileChooser.class, k -> true);
                    if (jfc != null) {
                        break;
                    }
                }
            }
            pause(50);
        }
        if (jfc == null) {
            fail("no file dialog");
        }
        JFileChooser chooser = jfc;
        // invokeLater, not edt: the choice is made on the event thread without this thread
        // waiting. The join then lets the action finish after the dialog closes, for at most 10 s.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        try {
            t.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the text into the table's editor of that cell and presses Enter. */
    static void enter(JTable t, int row, int column, String text) {
        edt(() -> {
            // Enter goes through the editor's key bindings, which is how the table is told to stop
            // editing.
            t.editCellAt(row, column);
            JTextField e = (JTextField) t.getEditorComponent();
            e.setText(text);
            SwingUtilities.processKeyBindings(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        // A table still in editing means the editor refused the text; the text becomes the failure
        // message.
        assertFalse(text, t.isEditing());
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Checks the condition every 20 ms and fails after about 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
