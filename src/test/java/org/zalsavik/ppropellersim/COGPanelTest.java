package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Test;

/**
 * A COG tab: PC field, flags, the memory dump and its trace.
 */
public class COGPanelTest {

    private HUBFrame f;

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    @Test
    public void pcFieldFlagsAndDumpEditTheCog() {
        f = Gui.start();
        HUBFrameTest.compile(f, HUBFrameTest.SOURCE, true);
        COGPanel p = f.cogPanels[0];
        JTextField pc = Gui.find(p, JTextField.class, k -> true);
        Gui.edt(() -> {
            pc.setText("1f");
            pc.postActionEvent();
        });
        assertEquals(0x1f, f.hub.cogGetPC(0));
        Gui.edt(() -> {
            pc.setText("200");
            pc.postActionEvent();
        });
        assertEquals(Color.RED, pc.getBackground());
        assertEquals(0x1f, f.hub.cogGetPC(0));
        Gui.edt(() -> {
            pc.setText("1");
            pc.postActionEvent();
        });
        assertEquals(1, f.hub.cogGetPC(0));
        assertTrue(pc.getBackground() != Color.RED);

        Gui.press(p, "Z");
        Gui.press(p, "C");
        assertTrue(f.hub.cogGetZFlag(0) && f.hub.cogGetCFlag(0));

        Gui.edt(() -> p.memdumpATM.setValueAt("ffffffff", 9, 2));
        assertEquals(-1, f.hub.cogGetLong(0, 9));
        Gui.enter(p.jt_cogmem, 8, 2, "a0fc0001");
        assertEquals(0xa0fc0001, f.hub.cogGetLong(0, 8));
        Gui.edt(() -> p.jmi_asDec.doClick());
        Gui.enter(p.jt_cogmem, 8, 2, "4294967295");
        assertEquals(-1, f.hub.cogGetLong(0, 8));
        Gui.edt(() -> p.memdumpATM.setValueAt("-2", 9, 2));
        assertEquals(-2, f.hub.cogGetLong(0, 9));
        assertEquals("-2", ((JTextField) p.jt_cogmem.getCellEditor(9, 2)
                .getTableCellEditorComponent(p.jt_cogmem, 9, false, 9, 2)).getText());

        Gui.click(f, "Step into");
        Gui.click(f, "Step into");
        assertEquals(1, p.memdumpATM.getValueAt(1, 0));
        assertEquals("", p.memdumpATM.getValueAt(0, 0));
        assertEquals("count", p.memdumpATM.getValueAt(5, 1));
        assertTrue(p.asmATM.getRowCount() == 512 && f.hub.cogDisassemble(0, 2).contains("add     count,#1"));
    }
}
