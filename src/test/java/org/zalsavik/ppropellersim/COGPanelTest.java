/*
 * Drives cog 0's tab as a user would and reads each change back from f.hub. The first test types a
 * PC, presses the flag buttons, writes the memory dump through its table model and its cell
 * editor, then single-steps. The second test loads a raw .bin and then a .binary image through the
 * tab's file items. Every test starts a fresh main window, and tearDown disposes all windows so
 * nothing carries over to the next test.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A COG tab: PC field, flags, the memory dump and its trace.
 */
public class COGPanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HUBFrame f;

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    @Test
    public void pcFieldFlagsAndDumpEditTheCog() {
        f = Gui.start();
        // Compiles SOURCE into cog 0, so the dump has code and symbol names to show.
        HUBFrameTest.compile(f, HUBFrameTest.SOURCE, true);
        COGPanel p = f.cogPanels[0];
        JTextField pc = Gui.find(p, JTextField.class, k -> true);
        Gui.edt(() -> {
            pc.setText("1f");
            pc.postActionEvent();
        });
        assertEquals(0x1f, f.hub.cogGetPC(0));
        // 0x200 is 512. The field rejects it by turning red, and the PC keeps 0x1f.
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

        // Writes through the table model and through the cell editor must both reach cog memory.
        // Column 2 holds the value, read as hex until the decimal item is chosen.
        Gui.edt(() -> p.memdumpATM.setValueAt("ffffffff", 9, 2));
        assertEquals(-1, f.hub.cogGetLong(0, 9));
        Gui.enter(p.jt_cogmem, 8, 2, "a0fc0001");
        assertEquals(0xa0fc0001, f.hub.cogGetLong(0, 8));
        Gui.edt(() -> p.jmi_asDec.doClick());
        // In decimal mode 4294967295 (2^32 - 1) is stored as the 32-bit pattern that reads back as
        // int -1. A signed -2 is accepted too, and the editor shows it as -2.
        Gui.enter(p.jt_cogmem, 8, 2, "4294967295");
        assertEquals(-1, f.hub.cogGetLong(0, 8));
        Gui.edt(() -> p.memdumpATM.setValueAt("-2", 9, 2));
        assertEquals(-2, f.hub.cogGetLong(0, 9));
        assertEquals("-2", ((JTextField) p.jt_cogmem.getCellEditor(9, 2)
                .getTableCellEditorComponent(p.jt_cogmem, 9, false, 9, 2)).getText());

        // The steps start from PC 1. Long 5 is count (entry 0, loop 1, add 2, djnz 3, jmp 4, count
        // 5), so row 5 column 1 names it, and long 2 disassembles to the add.
        Gui.click(f, "Step into");
        Gui.click(f, "Step into");
        assertEquals(1, p.memdumpATM.getValueAt(1, 0));
        assertEquals("", p.memdumpATM.getValueAt(0, 0));
        assertEquals("count", p.memdumpATM.getValueAt(5, 1));
        assertTrue(p.asmATM.getRowCount() == 512 && f.hub.cogDisassemble(0, 2).contains("add     count,#1"));
    }

    @Test
    public void theTabsFileItemsLoadBinariesIntoCog0() throws IOException {
        f = Gui.start();
        COGPanel p = f.cogPanels[0];
        // The four bytes are read little-endian: 01 04 fc a0 becomes long 0xa0fc0401 at cog long
        // 0.
        File bin = folder.newFile("c.bin");
        Files.write(bin.toPath(), new byte[] { 1, 4, (byte) 0xfc, (byte) 0xa0 });
        // A .binary names its code by the high word of long 4 (+ 4) and its byte length in long 5.
        File binary = folder.newFile("p.binary");
        // Byte 24 is the only nonzero byte outside the header. So 42 landing in cog long 0 shows
        // the header picked that long and replaced the earlier .bin code.
        byte[] image = new byte[32];
        image[18] = 2;
        image[20] = 4;
        image[24] = 42;
        Files.write(binary.toPath(), image);
        Gui.edt(() -> {
            p.jmi_lof[0].setText(bin.getPath());
            p.jmi_lof[0].doClick();
        });
        assertEquals(0xa0fc0401, f.hub.cogGetLong(0, 0));
        Gui.edt(() -> {
            p.jmi_lof[0].setText(binary.getPath());
            p.jmi_lof[0].doClick();
        });
        assertEquals(42, f.hub.cogGetLong(0, 0));
    }
}
