/*
 * Drives the hub views of a started HUBFrame through Gui and checks the hub memory behind them.
 * The views covered are the long table in the main window, the byte dump window with its save,
 * load, fill and search, the bitmap window, and the copy from hub longs into cog RAM. Each test
 * starts a fresh frame in setUp, and tearDown stops the updaters of the hub windows that were
 * opened before closing all windows. Edits are made on the event thread through Gui.edt and then
 * read back from f.hub, so each check ties a view action to the memory it leaves.
 */
package org.zalsavik.ppropellersim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub views: the HUB Memory Dump tab, the hub dump window, the bitmap and the copy to cog.
 */
public class HubViewsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The frame under test, started anew for each test.
     */
    private HUBFrame f;

    @Before
    public void setUp() {
        f = Gui.start();
    }

    @After
    public void tearDown() {
        // Runs on the event thread; the dump and bitmap windows exist only when a test opened
        // them, so each updater is ended only when its window field is set.
        Gui.edt(() -> {
            if (f.hubMemDump != null) {
                f.hubMemDump.updater.end();
            }
            if (f.hubBitmap != null) {
                f.hubBitmap.updater.end();
            }
        });
        Gui.closeAll();
    }

    @Test
    public void theHubMemoryDumpTabEditsTheHubLong() {
        // The main tab shows one long per row: row 1 is the long at byte address 4, with its hex
        // address in column 0 and its value in column 1.
        assertEquals("0004", f.memdumpATM.getValueAt(1, 0));
        Gui.edt(() -> f.memdumpATM.setValueAt("12345678", 1, 1));
        assertEquals(0x12345678, f.hub.getLong(4));
        // Writing the hub long leaves cog 0's RAM unchanged, and both the hub disassembly line and
        // the cell editor pick up the new value.
        assertEquals(0, f.hub.cogGetLong(0, 1));
        assertTrue(f.hub.getDisLine(1).contains("$12345678"));
        assertEquals("12345678", ((JTextField) f.jt.getCellEditor(1, 1)
                .getTableCellEditorComponent(f.jt, 1, false, 1, 1)).getText());
        // Typing into row 2 writes the long at byte address 8.
        Gui.enter(f.jt, 2, 1, "a0fc0001");
        assertEquals(0xa0fc0001, f.hub.getLong(8));
    }

    @Test
    public void theHubDumpWindowEditsLoadsSavesAndFills() throws IOException {
        Gui.click(f, "Hub memory dump");
        HubMemoryDump d = f.hubMemDump;
        // The dump window shows sixteen bytes per row with the address in column 0, so row 0
        // column 2 is byte 1; column 17 holds the row as text, where 0x41 shows as A.
        Gui.edt(() -> d.memdumpATM.setValueAt("41", 0, 2));
        assertEquals(0x41, f.hub.getByte(1));
        assertEquals(" A ", d.memdumpATM.getValueAt(0, 17).toString().substring(0, 3));

        File dump = new File(folder.getRoot(), "dump");
        // The chooser is given a name without extension, and the save writes dump.bin holding all
        // 32768 bytes of hub memory.
        Gui.choose(dump, () -> Gui.press(d.getContentPane(), "Save memory dump"));
        byte[] saved = Files.readAllBytes(new File(folder.getRoot(), "dump.bin").toPath());
        assertEquals(32768, saved.length);
        assertEquals(0x41, saved[1]);

        Gui.press(d.getContentPane(), "Fill memory ...");
        Gui.edt(() -> {
            // Fill bytes 0 up to 0x2000 with 0xaa, fill type 2; the end address itself is not
            // filled, so 0x1fff gets 0xaa and 0x2000 stays 0.
            d.fillHubMem.setInit(0);
            d.fillHubMem.setEnd(0x2000);
            d.fillHubMem.setPatt(0xaa);
            d.fillHubMem.setFillType(2);
        });
        Gui.press(d.fillHubMem.getContentPane(), "Apply");
        assertEquals((byte) 0xaa, f.hub.getByte(0x1fff));
        assertEquals(0, f.hub.getByte(0x2000));

        Gui.press(d.getContentPane(), "Fill memory ...");
        FillHubMem form = d.fillHubMem;
        // Clear all memory zeroes the hub at once, while Apply on the same form fills again with
        // the settings still in it, so byte 1 comes back as 0xaa.
        Gui.press(form.getContentPane(), "Clear all memory");
        assertEquals(0, f.hub.getByte(1));
        Gui.press(form.getContentPane(), "Apply");
        assertEquals((byte) 0xaa, f.hub.getByte(1));

        // Loading the saved file restores byte 1 to 0x41.
        Gui.choose(new File(folder.getRoot(), "dump.bin"), () -> Gui.press(d.getContentPane(), "Load "));
        assertEquals(0x41, f.hub.getByte(1));
    }

    @Test
    public void theHubDumpSearchFindsTextAndHexBytes() {
        Gui.click(f, "Hub memory dump");
        HubMemoryDump d = f.hubMemDump;
        // Byte 0x123 lands at row 0x12 and column 1 + 3 = 4, since column 0 holds the address.
        f.hub.setByte(0x123, 0x41);
        JTextField search = Gui.find(d.getContentPane(), JTextField.class, k -> k.getToolTipText() != null);
        // A plain character and a $-prefixed hex byte must find the same cell.
        for (String s : new String[] { "A", "$41" }) {
            Gui.edt(() -> {
                d.jt.clearSelection();
                search.setText(s);
            });
            Gui.press(d.getContentPane(), "Search");
            assertEquals(s, 0x12, d.jt.getSelectedRow());
            assertEquals(s, 4, d.jt.getSelectedColumn());
        }
        // The hex bytes 41 42 appear nowhere, so the search leaves no row selected.
        Gui.edt(() -> {
            d.jt.clearSelection();
            search.setText("$4142");
        });
        Gui.press(d.getContentPane(), "Search");
        assertEquals(-1, d.jt.getSelectedRow());

        f.hub.setByte(0x1c0, 'Q');
        f.hub.setByte(0x1c1, 'Q');
        f.hub.setByte(0x20f, 'Z');
        Gui.edt(() -> search.setText("Q"));
        // The second press goes on past the match at 0x1c0 (column 1) and selects 0x1c1 in column
        // 2.
        Gui.press(d.getContentPane(), "Search");
        Gui.press(d.getContentPane(), "Search");
        assertEquals(0x1c, d.jt.getSelectedRow());
        assertEquals(2, d.jt.getSelectedColumn());
        Gui.edt(() -> search.setText("Z"));
        Gui.press(d.getContentPane(), "Search");
        // 0x20f is the last byte of row 0x20, in column 16, and exactly one cell is selected.
        assertArrayEquals(new int[] { 16 }, d.jt.getSelectedColumns());
        assertArrayEquals(new int[] { 0x20 }, d.jt.getSelectedRows());

        for (int i = 0; i < 7; i++) {
            f.hub.setByte(0x4000 + i, "FARAWAY".charAt(i));
        }
        Gui.edt(() -> search.setText("FARAWAY"));
        Gui.press(d.getContentPane(), "Search");
        // A match far down the table is scrolled into view up to its last byte, 0x4006 in column
        // 7, and the selection still holds after more than a second.
        assertTrue(d.jt.getVisibleRect().contains(d.jt.getCellRect(0x400, 7, true)));
        Gui.pause(1100);
        assertEquals(0x400, d.jt.getSelectedRow());

        f.hub.setByte(0x500, 0xa2);
        f.hub.setByte(0x600, 0xa2);
        f.hub.setByte(0x601, 0x01);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < alphabet.length(); i++) {
            f.hub.setByte(0x700 + i, alphabet.charAt(i));
        }
        // $A2 1 is two hex bytes, a2 then 01: the lone a2 at 0x500 does not match, but the pair at
        // 0x600 does. The 26 letters at 0x700 run over two rows, and the first row is selected.
        // The scroll bar is reset so each search starts from the top.
        for (String s : new String[] { "$A2 1", alphabet }) {
            Gui.edt(() -> {
                d.jt.clearSelection();
                d.jsp.getVerticalScrollBar().setValue(0);
                search.setText(s);
            });
            Gui.press(d.getContentPane(), "Search");
            assertEquals(s, alphabet.equals(s) ? 0x70 : 0x60, d.jt.getSelectedRow());
        }
    }

    @Test
    public void theBitmapShowsHubMemoryAndFollowsItsChanges() {
        Gui.click(f, "Hub memory as bitmap");
        HubBitmapForm b = f.hubBitmap;
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // The default bitmap is 320 by 240 from byte 0x5a80 at one bit per pixel: once 0x5a80 is
        // 0xff, pixels 0 to 7 of row 0 are white and pixel 8 stays black.
        Gui.edt(() -> b.hubBitmap.paint(img.getGraphics()));
        assertEquals(0xff000000, b.hubBitmap.bim.getRGB(0, 0));
        f.hub.setByte(0x5a80, 0xff);
        Gui.edt(() -> b.hubBitmap.paint(img.getGraphics()));
        assertEquals(0xffffffff, b.hubBitmap.bim.getRGB(0, 0));
        assertEquals(0xffffffff, b.hubBitmap.bim.getRGB(7, 0));
        assertEquals(0xff000000, b.hubBitmap.bim.getRGB(8, 0));
        // Painting onto a larger graphics keeps the same pixels in the top-left corner.
        BufferedImage resized = new BufferedImage(340, 260, BufferedImage.TYPE_INT_RGB);
        Gui.edt(() -> b.hubBitmap.paint(resized.getGraphics()));
        assertEquals(0xffffffff, resized.getRGB(7, 0));
        assertEquals(0xff000000, resized.getRGB(8, 0));

        f.hub.setByte(0x5a80, 0x80);
        JTextField start = Gui.find(b.getContentPane(), JTextField.class, k -> "5a80".equals(k.getText()));
        Gui.edt(() -> {
            // The text fields are found by the values they show; the form takes new size and
            // bits-per-pixel values asynchronously, hence the waits on nw, nh and nbpp.
            Gui.find(b.getContentPane(), JTextField.class, k -> "320".equals(k.getText())).setText("64");
            Gui.find(b.getContentPane(), JTextField.class, k -> "240".equals(k.getText())).setText("32");
        });
        Gui.waitFor("64 x 32 read", () -> b.nw == 64 && b.nh == 32);
        Gui.edt(() -> Gui.find(b.getContentPane(), JComboBox.class, k -> true).setSelectedItem("8"));
        Gui.waitFor("8 bpp read", () -> b.nbpp == 8);
        Gui.edt(() -> b.hubBitmap.paint(img.getGraphics()));
        // At 8 bits per pixel the byte 0x80 becomes a gray pixel with 0x80 in each colour channel.
        assertEquals(0xff808080, b.hubBitmap.bim.getRGB(0, 0));
        // A start of 0xff00 lies past the 32768-byte hub, and the field is put back to 5a80.
        Gui.edt(() -> start.setText("ff00"));
        Gui.waitFor("the start shown", () -> "5a80".equals(start.getText()));
    }

    @Test
    public void copyHubRAMToCogRAMCopiesTheLongs() {
        // Hub longs 0 to 4 hold 1 to 5, at byte addresses 0, 4, 8, 12 and 16.
        f.hub.loadToHUBRAM(new long[] { 1, 2, 3, 4, 5 });
        Gui.click(f, "Copy HUB RAM to COG RAM");
        CopyDataFrame c = f.copyDataFrame;
        // The fields in order are hub address, cog address and count of longs; the copy fills cog
        // 0x10 to 0x13 and leaves 0x14 alone.
        setFields(c, "0", "10", "4");
        Gui.press(c.getContentPane(), "Copy");
        assertEquals(1, f.hub.cogGetLong(0, 0x10));
        assertEquals(4, f.hub.cogGetLong(0, 0x13));
        assertEquals(0, f.hub.cogGetLong(0, 0x14));
        Gui.click(f, "Copy HUB RAM to COG RAM");
        // Hub byte address 4 is the second long, value 2, copied into cog 0x1f0, which cog 0's
        // panel shows as PAR.
        setFields(f.copyDataFrame, "4", "1f0", "1");
        Gui.press(f.copyDataFrame.getContentPane(), "Copy");
        assertEquals("PAR    00000002", Gui.find(f.cogPanels[0], javax.swing.JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("PAR")).getText());

        Gui.click(f, "Copy HUB RAM to COG RAM");
        // Three longs from 0x1fe would run past cog address 0x1ff: nothing is written at 0x1fe and
        // the frame is hidden.
        setFields(f.copyDataFrame, "4", "1fe", "3");
        Gui.press(f.copyDataFrame.getContentPane(), "Copy");
        assertEquals(0, f.hub.cogGetLong(0, 0x1fe));
        assertTrue(!f.copyDataFrame.isVisible());
    }

    /**
     * Fills the copy form's text fields one value each, in the order Gui.find visits them. The
     * predicate sets the text and returns true only once the last value is used, which ends the
     * search. The counter is an array so the lambda can change it.
     */
    private void setFields(CopyDataFrame c, String... values) {
        Gui.edt(() -> {
            int[] i = { 0 };
            Gui.find(c.getContentPane(), JTextField.class, k -> {
                k.setText(values[i[0]++]);
                return i[0] == values.length;
            });
        });
    }
}
