/*
 * Checks the Run menu and the breakpoint menus of a HUBFrame on HUBFrameTest.SOURCE, compiled into
 * cog 0 in setUp. The tests click menu items through Gui and read cog state back from f.hub: the
 * PC, cog longs such as the counter at address 5, breakpoint bits and the CNT clock. Runs go on in
 * the background, so tests poll with Gui.waitFor and waitForStop before checking. tearDown clicks
 * Stop before closing the windows so no run outlives its test.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Run menu and breakpoints on the program of HUBFrameTest, compiled to cog 0.
 */
public class RunTest {

    private HUBFrame f;

    @Before
    public void setUp() {
        f = Gui.start();
        HUBFrameTest.compile(f, HUBFrameTest.SOURCE, true);
    }

    @After
    public void tearDown() {
        Gui.click(f, "Stop");
        Gui.closeAll();
    }

    /**
     * PC of cog 0, the cog the program was compiled into.
     */
    private int pc() {
        return f.hub.cogGetPC(0);
    }

    /** Waits until a run has ended: the counter stands still. */
    private void waitForStop() {
        // The clock is read and 100 ms pass; the run counts as ended when the clock has not moved.
        Gui.waitFor("the run to end", () -> {
            long c = f.hub.getCnt();
            Gui.pause(100);
            return c == f.hub.getCnt();
        });
    }

    /** Right-click menu of a disassembly: the item acts on the selected row. */
    private void bkp(javax.swing.JTable table, int row, javax.swing.JMenuItem item) {
        Gui.edt(() -> {
            // The row is selected first because the menu item acts on the selection; both steps
            // happen on the event thread.
            table.setRowSelectionInterval(row, row);
            item.doClick();
        });
    }

    @Test
    public void stepIntoAndStepOverMoveThePCAndTheViewsFollow() {
        // One step runs the first instruction: the PC becomes 1, DIRA (0x1f6) is set to 1, and CNT
        // reads 4, which is four clocks for one instruction.
        Gui.click(f, "Step into");
        assertEquals(1, pc());
        assertEquals(1, f.hub.cogGetLong(0, 0x1f6));
        assertEquals(4, f.hub.getCnt());
        JLabel dira = Gui.find(f.cogPanels[0], JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("DIRA"));
        assertEquals("DIRA   00000001", dira.getText());
        Gui.click(f, "Step into");
        assertEquals(1, f.hub.cogGetLong(0, 0x1f4));
        // Step over runs in the background, hence the wait; after three instructions the CNT label
        // reads 12.
        Gui.click(f, "Step over");
        Gui.waitFor("step over", () -> pc() == 3);
        assertEquals(1, f.hub.cogGetLong(0, 5));
        JLabel cnt = Gui.find(f.cogPanels[0], JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("CNT "));
        Gui.waitFor("the CNT label", () -> "CNT          12".equals(cnt.getText()));
    }

    @Test
    public void runToCursorStopsAtTheCursorLine() {
        // Three downs and one up leave the cursor on row 2.
        for (int i = 0; i < 3; i++) {
            Gui.click(f, "Cursor Down");
        }
        Gui.click(f, "Cursor Up");
        assertEquals(2, f.cogPanels[0].asm_cursor);
        Gui.click(f, "Run to cursor");
        Gui.waitFor("run to cursor", () -> pc() == 2);
        waitForStop();
        assertEquals(2, pc());

        // The frame's cursor stops at 0x1ff, and a second down from there does not move it.
        f.asm_cursor = 0x1fe;
        Gui.click(f, "Cursor Down");
        Gui.click(f, "Cursor Down");
        assertEquals(0x1ff, f.asm_cursor);
    }

    @Test
    public void runGoesOnUntilStopAndResetsBringThePCBack() {
        COGPanel p = f.cogPanels[0];
        boolean[] offTheEventThread = { false };
        // Records whether any table update of the hub or cog views reaches a listener off the
        // event thread; that must not happen during the run.
        TableModelListener views = e -> offTheEventThread[0] |= !SwingUtilities.isEventDispatchThread();
        f.memdumpATM.addTableModelListener(views);
        p.memdumpATM.addTableModelListener(views);
        Gui.click(f, "Run");
        // The run is left going until CNT passes 800000, by which point the counter at cog long 5
        // has passed 1000.
        Gui.waitFor("a free run", () -> f.hub.getCnt() > 800000);
        Gui.click(f, "Stop");
        waitForStop();
        assertTrue(f.hub.cogGetLong(0, 5) > 1000);
        // Warm reset sets the PC back to 0 but keeps cog RAM; cold reset also clears cog RAM, hub
        // long 0 and CNT.
        Gui.click(f, "Warm reset");
        assertEquals(0, pc());
        assertTrue(f.hub.cogGetLong(0, 5) > 1000);
        Gui.click(f, "Cold reset");
        assertEquals(0, f.hub.cogGetLong(0, 5));
        assertEquals(0, f.hub.getLong(0));
        assertEquals(0, f.hub.getCnt());
        Gui.edt(() -> p.runActionPerformed(null));
        waitForStop();
        // An empty task on the event thread lets queued view updates run before the flag is
        // checked.
        Gui.edt(() -> { });
        assertFalse(offTheEventThread[0]);
    }

    @Test
    public void warmResetDuringARunWaitsForTheRunToEnd() {
        // Repeated, so that the wait for the run's end is compiled, as in a long session.
        for (int i = 0; i < 20; i++) {
            Gui.click(f, "Run");
            long cnt = f.hub.getCnt();
            Gui.waitFor("a free run", () -> f.hub.getCnt() > cnt);
            // The PC must be 0 right after each click, so the warm reset waits for the run it
            // interrupts to end.
            Gui.click(f, "Warm reset");
            assertEquals(0, pc());
        }
    }

    @Test
    public void runStopsAtBreakpointsSetFromTheDisassembly() {
        COGPanel p = f.cogPanels[0];
        // An EXE breakpoint on row 3 stops the run with the PC at 3, after the counter at long 5
        // has been raised once.
        bkp(p.asmTable, 3, p.jmi_bkp_pc);
        Gui.click(f, "Run");
        Gui.waitFor("the EXE breakpoint", () -> pc() == 3);
        waitForStop();
        assertEquals(3, pc());
        assertEquals(1, f.hub.cogGetLong(0, 5));
        Gui.edt(() -> p.jmi_bkp_clrall.doClick());

        // A write breakpoint on long 5 stops the run after the next write, with the counter at 2
        // and the PC again at 3.
        bkp(p.asmTable, 5, p.jmi_bkp_wr);
        Gui.click(f, "Run");
        waitForStop();
        assertEquals(2, f.hub.cogGetLong(0, 5));
        assertEquals(3, pc());
        bkp(p.asmTable, 5, p.jmi_bkp_clr);
        assertEquals(0, f.hub.cogGetBreakpoint(0, 5));

        bkp(p.asmTable, 5, p.jmi_bkp_rd);
        // The EQ item opens a value dialog; its text a is read as hex 10, and Ok closes the dialog
        // and adds EQ to the RD bit already set.
        bkp(p.asmTable, 5, p.jmi_bkp_eq);
        ValueDialog eq = p.valueDialog;
        assertNotNull(eq);
        Gui.edt(() -> Gui.find(eq.getContentPane(), JTextField.class, k -> true).setText("a"));
        Gui.press(eq.getContentPane(), "Ok");
        assertNull(p.valueDialog);
        assertEquals(f.hub.BKP_RD | f.hub.BKP_EQ, f.hub.cogGetBreakpoint(0, 5));
        // The cog memory cell lists the breakpoint bits and the EQ value as eight hex digits.
        Component cell = p.jt_cogmem.prepareRenderer(p.jt_cogmem.getCellRenderer(5, 2), 5, 2);
        assertTrue(((JLabel) cell).getText(), ((JLabel) cell).getText().endsWith("  RD EQ(0000000a)"));
        bkp(p.asmTable, 5, p.jmi_bkp_clr);

        bkp(p.asmTable, 5, p.jmi_bkp_eq);
        Gui.edt(() -> Gui.find(p.valueDialog.getContentPane(), JTextField.class, k -> true).setText("a"));
        Gui.press(p.valueDialog.getContentPane(), "Ok");
        // With EQ 10 alone, the run goes on until the counter equals 10.
        Gui.click(f, "Run");
        waitForStop();
        assertEquals(10, f.hub.cogGetLong(0, 5));

        bkp(p.asmTable, 5, p.jmi_bkp_clr);
        bkp(p.asmTable, 5, p.jmi_bkp_ne);
        Gui.edt(() -> Gui.find(p.valueDialog.getContentPane(), JTextField.class, k -> true).setText("a"));
        Gui.press(p.valueDialog.getContentPane(), "Ok");
        assertEquals(f.hub.BKP_NE, f.hub.cogGetBreakpoint(0, 5));
        // NE 10, starting from a counter of 10, stops the run at the next value, 11.
        Gui.click(f, "Run");
        waitForStop();
        assertEquals(11, f.hub.cogGetLong(0, 5));
    }

    @Test
    public void theHubViewSetsBreakpointsOnTheCurrentCog() {
        // Row 0x203 of the hub view's disassembly is cog address 3 of the current cog, cog 0.
        bkp(f.asmTable, 0x203, f.jmi_bkp_pc);
        assertEquals(f.hub.BKP_EXE, f.hub.cogGetBreakpoint(0, 3));
        bkp(f.asmTable, 0x203, f.jmi_bkp_eq);
        ValueDialog eq = f.valueDialog;
        // Closing the EQ dialog by its window clears valueDialog and sets no EQ bit, while Ok with
        // no text entered still adds NE.
        Gui.edt(() -> eq.dispatchEvent(new WindowEvent(eq, WindowEvent.WINDOW_CLOSING)));
        assertNull(f.valueDialog);
        bkp(f.asmTable, 0x203, f.jmi_bkp_ne);
        Gui.press(f.valueDialog.getContentPane(), "Ok");
        assertEquals(f.hub.BKP_EXE | f.hub.BKP_NE, f.hub.cogGetBreakpoint(0, 3));
        bkp(f.asmTable, 0x203, f.jmi_bkp_clr);
        assertEquals(0, f.hub.cogGetBreakpoint(0, 3));
    }
}
