/*
 * Exercises a Hub through its public methods: HUB RAM byte and long access, loading images from
 * binary files and listings, a cog image round trip through a file, the HUB and cog disassembly
 * views, symbol naming, warm and cold resets, and breakpoint bookkeeping. Each test gets a fresh
 * Hub from setUp and a temporary folder for its files.
 */
package org.zalsavik.propeller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalsavik.hex.BinReader;
import org.zalsavik.hex.BinaryReader;

/**
 * The Hub's memory, loads, names, views, resets and breakpoints.
 */
public class HubTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Hub hub;

    @Before
    public void setUp() {
        hub = new Hub();
    }

    @Test
    public void hubRAMIsLittleEndianWithSignedBytes() {
        // Byte 0 reads 0x10, so the low byte comes first, and byte 3 reads 0x80 as the signed
        // value -128; getLong(2) giving the first long shows the low two address bits are dropped.
        hub.loadToHUBRAM(new long[] { 0x80402010L, 0xffL });
        assertEquals(0x10, hub.getByte(0));
        assertEquals(-128, hub.getByte(3));
        assertEquals(0x80402010, hub.getLong(2));
        assertEquals(0xff, hub.getLong(4));
        // The byte lands at index 5 and keeps only 0xab, so the high address bits wrap away and
        // the value is cut to its low eight bits.
        hub.setByte(0x10005, 0x1ab);
        assertEquals((byte) 0xab, hub.getHUBMemory()[5]);
    }

    @Test
    public void aPropellerToolImageLoadsThroughBinaryReader() throws IOException {
        File f = folder.newFile("x.binary");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] { 0, 0x12, 0x34, 0x56, 0x78 });
        }
        // The byte at 0x7000 is set as a marker, so the later check shows that loading an image
        // clears memory beyond it.
        hub.setByte(0x7000, 9);
        BinaryReader r = new BinaryReader(f);
        hub.loadBytesToHUBRAM(r.readBytes());
        r.close();
        // In int arithmetic 0x78563412 << 8 drops the top byte and gives 0x56341200, the
        // little-endian long of the bytes 00 12 34 56.
        assertEquals(0x78563412 << 8, hub.getLong(0));
        assertEquals(0x78, hub.getByte(4));
        assertEquals(0, hub.getByte(0x7000));
    }

    @Test
    public void aBSTListingStoresItsDataBytesFromAClearedHub() throws IOException {
        File f = folder.newFile("x.list");
        try (Writer w = new FileWriter(f)) {
            // The four bytes 01 EC FF A0 at 0x18 read back as the long 0xa0ffec01, and 2A at 0x1c
            // as 42. The label line has no bytes, so 0x1d stays zero.
            w.write("Object \"x\" Interpreted\n"
                    + "0018(0000) 01 EC FF A0 | entry mov dira, #1\n"
                    + "001C(0001) 2A          | byte 42\n"
                    + "0020(0002)             | label\n"
                    + "|===========\n");
        }
        // The marker at 0x100 shows that a listing load starts from cleared memory.
        hub.setByte(0x100, 5);
        hub.loadBSTList(f);
        assertEquals(0xa0ffec01, hub.getLong(0x18));
        assertEquals(42, hub.getByte(0x1c));
        assertEquals(0, hub.getByte(0x1d));
        assertEquals(0, hub.getByte(0x100));
        // A null file and a missing file leave memory as it is, and the check at 0x1c proves it.
        hub.loadBSTList(null);
        hub.loadBSTList(new File(folder.getRoot(), "missing.list"));
        assertEquals(42, hub.getByte(0x1c));
    }

    @Test
    public void saveBinaryIsReadBackByOpenBinary() throws IOException {
        // 512 longs fill the cog, and the mask keeps each product within 32 bits.
        long[] code = new long[512];
        for (int i = 0; i < 512; i++) {
            code[i] = (0x01020304L * i) & 0xffffffffL;
        }
        hub.loadToCog0(code, null);
        File f = folder.newFile("x.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(hub.cogGetMemory(0));
        }
        // 512 longs of 4 bytes make 2048 bytes.
        assertEquals(2048, f.length());
        Hub other = new Hub();
        BinReader r = new BinReader(f);
        other.loadToCog0(r.read(), null);
        r.close();
        assertArrayEquals(hub.cogGetMemory(0), other.cogGetMemory(0));
        assertEquals((int) code[511], other.cogGetLong(0, 511));
    }

    @Test
    public void theHubDisassemblyFollowsHubRAM() {
        assertTrue(hub.getDisLine(1).startsWith("0004 00000000"));
        assertEquals(16384, hub.getDisLength());
        hub.setByte(4, 0x2a);
        assertTrue(hub.getDisLine(1).contains("long    $0000002a"));
    }

    @Test
    public void theCogViewNamesAddressesFromTheSymbols() {
        Vector<Symbol> symbols = new Vector<Symbol>();
        symbols.add(new Symbol("OUTA", 0x1f4, "DEF"));
        symbols.add(new Symbol("entry", 0, "COG"));
        symbols.add(new Symbol("count", 8, "COG"));
        symbols.add(new Symbol("table", 8, "HUB"));
        // 0xa0fc0401 has destination field 0x401 >> 9 = 2 and source 1 with the immediate bit set.
        // Address 2 is named count from its COG value 8, read as 8 / 4.
        hub.loadToCog0(new long[] { 0xa0fc0401L, 0 }, symbols);
        assertEquals("entry", hub.cogGetSymbolName(0, 0));
        assertEquals("count", hub.cogGetSymbolorAddr(0, 2));
        // Without a symbol the address comes back as three hex digits.
        assertEquals("008", hub.cogGetSymbolorAddr(0, 8));
        assertEquals("", hub.cogGetSymbolName(0, 8));
        assertEquals("VSCL", hub.cogGetSymbolName(0, 0x3ff));
        assertEquals("000 entry         mov     count,#1", hub.cogDisassemble(0, 0));
        assertEquals("001               nop", hub.cogDisassemble(0, 1));
    }

    @Test
    public void warmResetKeepsMemoryAndColdResetClearsAll() {
        // The breakpoint, the HUB byte and the stepped mov give both resets state to keep or
        // clear.
        hub.loadToCog0(new long[] { 0xa0fc0401L }, null);
        hub.cogSetBreakPoint(0, hub.BKP_EXE, 1, 0);
        hub.setByte(0x20, 1);
        hub.singleStep(0);
        hub.cogSetC(0, true);
        // The trace value is 1 for row 0 after the step, and an empty string for row 1.
        assertEquals(1, hub.cogGetTraceValue(0, 0));
        assertEquals("", hub.cogGetTraceValue(0, 1));
        // A warm reset clears the PC, the C flag and the trace, but keeps cog memory and
        // breakpoints.
        hub.cogWarmReset(0);
        assertEquals(0, hub.cogGetPC(0));
        assertFalse(hub.cogGetCFlag(0));
        assertEquals("", hub.cogGetTraceValue(0, 0));
        assertEquals(0xa0fc0401, hub.cogGetLong(0, 0));
        assertEquals(1, hub.cogGetBreakpoint(0, 1));
        // A cold reset clears cog memory, breakpoints, HUB RAM and the counter, but keeps the
        // built-in register names.
        hub.reset();
        assertEquals(0, hub.cogGetLong(0, 0));
        assertEquals(0, hub.cogGetBreakpoint(0, 1));
        assertEquals(0, hub.getByte(0x20));
        assertEquals(0, hub.getCnt());
        assertEquals("PAR", hub.cogGetSymbolName(0, 0x1f0));
        assertFalse(hub.runTo(0, 0x1f0, 3));
        assertTrue(hub.runTo(1, 0x1f0, 3));
    }

    @Test
    public void breakpointsAddUpAndKeepTheirValue() {
        // Address 0x205 is stored at 5, since 0x205 & 0x1ff = 5. The three kinds are ORed together
        // on that one address.
        hub.cogSetBreakPoint(2, hub.BKP_EXE, 0x205, 0);
        hub.cogSetBreakPoint(2, hub.BKP_RD, 5, 0);
        hub.cogSetBreakPoint(2, hub.BKP_EQ, 5, -1);
        assertEquals(hub.BKP_EXE | hub.BKP_RD | hub.BKP_EQ, hub.cogGetBreakpoint(2, 5));
        // The value -1 reads back as the unsigned 32-bit 0xffffffff.
        assertEquals(0xffffffffL, hub.cogGetBkpValue(2, 5));
        assertEquals(0, hub.cogGetBreakpoint(0, 5));
        // Clearing an address removes every kind set on it.
        hub.cogClearBreakpoint(2, 5);
        assertEquals(0, hub.cogGetBreakpoint(2, 5));
        hub.cogSetBreakPoint(2, hub.BKP_WR, 7, 0);
        hub.cogSetBreakPoint(2, hub.BKP_NE, 9, 3);
        hub.cogClearAllBreakpoints(2);
        assertEquals(0, hub.cogGetBreakpoint(2, 7) | hub.cogGetBreakpoint(2, 9));
    }
}
