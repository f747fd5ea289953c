/*
 * Checks, instruction by instruction, what a cog does. Each test compiles a small DAT program with
 * the project's Compiler, loads it into a fresh Hub and cog 0, then single-steps or runs it and
 * reads registers, flags, the PC and CNT. load compiles and loads the program, and addr finds a
 * label's cog address by scanning the symbol names of all 512 cog longs. reg reads the long at
 * that address, step calls singleStep on cog 0, and flags asserts Z and C together.
 */
package org.zalsavik.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a cog does with each instruction, through the project's Compiler and the Hub.
 */
public class HubExecuteTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Hub hub;

    @Before
    public void setUp() {
        hub = new Hub();
    }

    /** Compiles a DAT block into hub RAM and cog 0, as Compile to COG does. */
    private void load(String... lines) throws IOException {
        File src = folder.newFile();
        try (Writer w = new FileWriter(src)) {
            w.write("DAT\n" + String.join("\n", lines) + "\n");
        }
        Compiler c = new Compiler(src.getPath(), src.getPath() + ".bin", src.getPath() + ".lst");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        hub.loadToHUBRAM(c.getCompiledCode());
        hub.cogLoadFromCompiled(0, c);
    }

    private int addr(String name) {
        // Names are matched ignoring case, and a missing name fails the test instead of returning
        // an address.
        for (int a = 0; a < 512; a++) {
            if (hub.cogGetSymbolName(0, a).equalsIgnoreCase(name)) {
                return a;
            }
        }
        throw new AssertionError("no " + name);
    }

    private int reg(String name) {
        return hub.cogGetLong(0, addr(name));
    }

    private void step(int n) {
        for (int i = 0; i < n; i++) {
            hub.singleStep(0);
        }
    }

    private void flags(boolean z, boolean c) {
        assertEquals("Z", z, hub.cogGetZFlag(0));
        assertEquals("C", c, hub.cogGetCFlag(0));
    }

    @Test
    public void arithmeticSetsCarryZeroAndOverflow() throws IOException {
        load("        sub     a, #7 wc, wz",
             "        add     b, #1 wc, wz",
             "        cmps    a, #1 wc",
             "        adds    m, #1 wc",
             "        cmpsub  d, #4 wc, wz",
             "        cmpsub  e, #4 wc",
             "a       long    5",
             "b       long    $ffffffff",
             "m       long    $7fffffff",
             "d       long    4",
             "e       long    3");
        // 5 - 7 = -2 borrows, so C is set and Z is clear.
        step(1);
        assertEquals(-2, reg("a"));
        flags(false, true);
        // 0xffffffff + 1 wraps to 0, setting both Z and C.
        step(1);
        assertEquals(0, reg("b"));
        flags(true, true);
        // cmps compares -2 with 1 as signed values, so C is set; Z was not requested and stays
        // set.
        step(1);
        flags(true, true);
        // adds overflows 0x7fffffff + 1 as signed: the result is 0x80000000 and C signals the
        // overflow.
        step(1);
        assertEquals(0x80000000, reg("m"));
        assertTrue(hub.cogGetCFlag(0));
        // cmpsub subtracts only when the destination is at least the source: 4 - 4 = 0 with C and
        // Z set, while 3 stays 3 and C clears.
        step(1);
        assertEquals(0, reg("d"));
        flags(true, true);
        step(1);
        assertEquals(3, reg("e"));
        assertFalse(hub.cogGetCFlag(0));
    }

    @Test
    public void extendedArithmeticChainsCarryAndZero() throws IOException {
        load("        add     lo, #1 wc, wz",
             "        addx    hi, #0 wc, wz",
             "        sub     lo, #1 wc, wz",
             "        subx    hi, #0 wc, wz",
             "        cmpsx   hi, #0 wc, wz",
             "lo      long    $ffffffff",
             "hi      long    0");
        // lo 0xffffffff + 1 carries into hi, giving 0 and 1; Z ends clear because hi is nonzero.
        step(2);
        assertEquals(0, reg("lo"));
        assertEquals(1, reg("hi"));
        flags(false, false);
        // Subtracting back borrows from hi, giving lo -1 and hi 0. Z stays clear even though hi is
        // 0, because sub left Z clear on lo = -1 and subx keeps Z only when it was already set.
        step(2);
        assertEquals(-1, reg("lo"));
        assertEquals(0, reg("hi"));
        flags(false, false);
        // cmpsx finds 0 equal to 0 with C clear, but keeps Z clear for the same reason.
        step(1);
        flags(false, false);
    }

    @Test
    public void negAbsSumAndLimitsFollowTheirSource() throws IOException {
        load("        neg     a, m wc",
             "        abs     b, m wc, wz",
             "        sumc    c, #5",
             "        maxs    d, #10 wc",
             "        min     e, #10 wc",
             "        negnz   f, #3",
             "m       long    $fffffff9",
             "a       long    0",
             "b       long    0",
             "c       long    20",
             "d       long    $ffffffec",
             "e       long    2",
             "f       long    0");
        // neg takes -7 from m and gives 7; wc sets C from the sign of the source.
        step(1);
        assertEquals(7, reg("a"));
        assertTrue(hub.cogGetCFlag(0));
        // abs of -7 is 7, which is nonzero so Z is clear, and C again comes from the negative
        // source.
        step(1);
        assertEquals(7, reg("b"));
        flags(false, true);
        // sumc subtracts when C is set: 20 - 5 = 15.
        step(1);
        assertEquals(15, reg("c"));
        // maxs leaves -20 under the signed limit 10 and sets C because -20 < 10; min then raises 2
        // to 10, with C set because 2 < 10.
        step(1);
        assertEquals(-20, reg("d"));
        assertTrue(hub.cogGetCFlag(0));
        step(1);
        assertEquals(10, reg("e"));
        assertTrue(hub.cogGetCFlag(0));
        // negnz negates because Z has been clear since abs, so f = -3.
        step(1);
        assertEquals(-3, reg("f"));
    }

    @Test
    public void shiftsRotateAndSetCarryFromTheOutgoingBit() throws IOException {
        load("        ror     a, #4 wc",
             "        rol     b, #1 wc",
             "        shr     c, #1 wc",
             "        sar     d, #4",
             "        rcr     e, #4",
             "        rcl     f, #4",
             "        rev     g, #28",
             "        shl     h, #31 wc, wz",
             "a       long    $00000012",
             "b       long    $80000001",
             "c       long    3",
             "d       long    $80000000",
             "e       long    0",
             "f       long    0",
             "g       long    1",
             "h       long    2");
        // ror by 4 turns 0x12 into 0x20000001, and C takes bit 0 of the original, 0.
        step(1);
        assertEquals(0x20000001, reg("a"));
        assertFalse(hub.cogGetCFlag(0));
        // rol moves bit 31 into bit 0, so 0x80000001 becomes 3 with C = 1; shr of 3 by 1 gives 1,
        // with C = the bit shifted out, 1.
        step(1);
        assertEquals(3, reg("b"));
        assertTrue(hub.cogGetCFlag(0));
        step(1);
        assertEquals(1, reg("c"));
        assertTrue(hub.cogGetCFlag(0));
        // sar copies the sign bit in: 0x80000000 shifted right by 4 is 0xf8000000.
        step(1);
        assertEquals(0xf8000000, reg("d"));
        // rcr and rcl shift in C, still 1 from shr, four times, giving 0xf0000000 and 0xf.
        step(1);
        assertEquals(0xf0000000, reg("e"));
        step(1);
        assertEquals(0xf, reg("f"));
        // rev by 28 reverses the low 32 - 28 = 4 bits and clears the rest: 0001 becomes 1000,
        // which is 8.
        step(1);
        assertEquals(8, reg("g"));
        // shl of 2 by 31 pushes its only set bit out, giving 0 with Z set; C comes from the
        // original bit 31, which is 0.
        step(1);
        assertEquals(0, reg("h"));
        flags(true, false);
    }

    @Test
    public void logicSetsParityAndMovesFields() throws IOException {
        load("        and     a, #$0f wc, wz",
             "        test    a, #$10 wz",
             "        or      b, #$101 wc",
             "        xor     b, #1",
             "        andn    b, #$100 wz",
             "        muxc    c, #$0c",
             "        movs    d, #$1ff",
             "        movd    d, #3",
             "        movi    d, #$100",
             "        mul     e, #3",
             "        enc     f, e",
             "        ones    g, #$1ff",
             "a       long    $73",
             "b       long    0",
             "c       long    $ff",
             "d       long    0",
             "e       long    7",
             "f       long    0",
             "g       long    0");
        // 0x73 AND 0x0f = 3; with wc, C is the parity of the result, and two set bits leave C
        // clear.
        step(1);
        assertEquals(3, reg("a"));
        flags(false, false);
        // 3 AND 0x10 is 0, so test sets Z without writing a.
        step(1);
        assertTrue(hub.cogGetZFlag(0));
        // 0x101 has two bits set, so parity is even. xor then andn bring b to 0 and set Z, and
        // muxc with C clear clears bits 2 and 3 of 0xff, giving 0xf3.
        step(1);
        assertEquals(0x101, reg("b"));
        step(3);
        assertEquals(0, reg("b"));
        assertTrue(hub.cogGetZFlag(0));
        assertEquals(0xf3, reg("c"));
        // movs, movd and movi write bits 0-8, 9-17 and 23-31, so 0x1ff | 3 << 9 | 0x100 << 23 =
        // 0x800007ff.
        step(3);
        assertEquals(0x800007ff, reg("d"));
        // mul gives 7 * 3 = 21; enc of 21 (10101b) is 5, one more than the position of the highest
        // set bit; ones counts the 9 bits of 0x1ff.
        step(3);
        assertEquals(21, reg("e"));
        assertEquals(5, reg("f"));
        assertEquals(9, reg("g"));
    }

    @Test
    public void jumpsCallsAndLoops() throws IOException {
        load("        call    #rout",
             "        djnz    n, #loop2",
             "loop2   tjz     z0, #skip",
             "        mov     x, #1",
             "skip    tjnz    n, #done",
             "        mov     x, #2",
             "done    jmp     #done",
             "rout    mov     x, #9",
             "rout_ret ret",
             "n       long    2",
             "x       long    0",
             "z0      long    0");
        // call jumps to rout, and rout_ret returns to the long after the call, at PC 1.
        step(1);
        assertEquals(addr("rout"), hub.cogGetPC(0));
        step(2);
        assertEquals(9, reg("x"));
        assertEquals(1, hub.cogGetPC(0));
        // djnz lowers n from 2 to 1 and jumps; tjz then jumps because z0 is 0, and tjnz jumps
        // because n is 1.
        step(1);
        assertEquals(1, reg("n"));
        assertEquals(addr("loop2"), hub.cogGetPC(0));
        step(1);
        assertEquals(addr("skip"), hub.cogGetPC(0));
        step(1);
        assertEquals(addr("done"), hub.cogGetPC(0));
        // jmp #done keeps the PC on done; both mov x lines were jumped over, so x stays 9.
        step(3);
        assertEquals(addr("done"), hub.cogGetPC(0));
        assertEquals(9, reg("x"));
    }

    @Test
    public void conditionsSkipAnInstructionButMoveThePC() throws IOException {
        load("        cmp     a, #5 wc, wz",
             "if_nz   mov     x, #1",
             "if_z    mov     y, #1",
             "if_c    mov     x, #2",
             "if_nc_and_z mov w, #1",
             "a       long    5",
             "x       long    0",
             "y       long    0",
             "w       long    0");
        // cmp of 5 with 5 sets Z and clears C, so only the if_z and if_nc_and_z lines run. Skipped
        // instructions still advance the PC and take 4 clocks each: 5 steps give PC 5 and CNT 20.
        step(5);
        assertEquals(0, reg("x"));
        assertEquals(1, reg("y"));
        assertEquals(1, reg("w"));
        assertEquals(5, hub.cogGetPC(0));
        assertEquals(20, hub.getCnt());
    }

    @Test
    public void hubReadsAndWritesReachHubRAM() throws IOException {
        load("        wrlong  v, a",
             "        rdbyte  b, a wz",
             "        rdword  w, a",
             "        wrbyte  v, c",
             "        rdlong  l, c",
             "v       long    $12345678",
             "a       long    $1000",
             "b       long    0",
             "w       long    0",
             "c       long    $1002",
             "l       long    0");
        // wrlong stores at hub byte 0x1000, and the hub's disassembly of long 0x400 shows the
        // value.
        step(1);
        assertEquals(0x12345678, hub.getLong(0x1000));
        assertTrue(hub.getDisLine(0x1000 / 4).contains("12345678"));
        // Hub longs are little endian: the byte at 0x1000 is 0x78 (nonzero, so Z is clear) and the
        // word is 0x5678.
        step(2);
        assertEquals(0x78, reg("b"));
        assertFalse(hub.cogGetZFlag(0));
        assertEquals(0x5678, reg("w"));
        // wrbyte stores only the low byte 0x78 at 0x1002, replacing 0x34 and giving 0x12785678.
        step(2);
        assertEquals(0x12785678, reg("l"));
    }

    @Test
    public void hubOpsStartAndStopCogsAndTakeLocks() throws IOException {
        load("        cogid   id",
             "        coginit start",
             "        locknew lk wc, wr",
             "        lockset lk wc",
             "        lockset lk wc",
             "        lockclr lk wc",
             "        lockret lk",
             "        cogstop one",
             "id      long    5",
             "start   long    $0404_0101",
             "lk      long    0",
             "one     long    1");
        hub.setByte(0x100, 0);
        // cogid writes 0 for cog 0, with Z clear.
        step(1);
        assertEquals(0, reg("id"));
        assertFalse(hub.cogGetZFlag(0));
        // coginit splits $0404_0101 into fields. Bits 31-18 give PAR 0x101 << 2 = 0x404, bits 17-4
        // give code address 0x10 << 2 = 0x40, and bits 2-0 select cog 1. Cog 1 starts at PC 0 with
        // hub long 0x40 as its long 0.
        step(1);
        assertEquals(0, hub.cogGetPC(1));
        assertEquals(0x404, hub.cogGetLong(1, 0x1f0));
        assertEquals(hub.getLong(0x40), hub.cogGetLong(1, 0));
        // locknew returns lock 0 with C clear. The first lockset finds the lock clear (C clear),
        // the second finds it set (C set), and lockclr reports that it was set.
        step(1);
        assertEquals(0, reg("lk"));
        assertFalse(hub.cogGetCFlag(0));
        step(1);
        assertFalse(hub.cogGetCFlag(0));
        step(1);
        assertTrue(hub.cogGetCFlag(0));
        step(1);
        assertTrue(hub.cogGetCFlag(0));
        // After lockret, cogstop one stops cog 1, whose PC no longer moves when cog 0 steps; runTo
        // on the stopped cog returns true.
        step(2);
        int pc1 = hub.cogGetPC(1);
        step(1);
        assertEquals(pc1, hub.cogGetPC(1));
        assertTrue(hub.runTo(1, 100, 10));
    }

    @Test
    public void coginitNewTakesTheFirstStoppedCogAndReportsNoneFree() throws IOException {
        load("        coginit new wc, wr",
             "        mov     id, new",
             "loop    mov     new, newv",
             "        coginit new wc, wr",
             "        djnz    n, #loop",
             "stop    jmp     #stop",
             "new     long    $408",
             "newv    long    $408",
             "id      long    0",
             "n       long    7");
        // With bit 3 set in $408, coginit takes the first free cog, 1, and writes its id back; C
        // clear means a cog was free.
        step(2);
        assertEquals(1, reg("id"));
        assertFalse(hub.cogGetCFlag(0));
        // The loop starts cogs 2 to 7, and the seventh coginit finds none free, sets C and leaves
        // 7 in new. Cog 7 was loaded from hub byte 0x100, past the program, so its long 0 is 0.
        assertTrue(hub.runTo(0, addr("stop"), 100));
        assertEquals(7, reg("new"));
        assertTrue(hub.cogGetCFlag(0));
        assertEquals(0, hub.cogGetLong(7, 0));
    }

    @Test
    public void waitsHoldThePCUntilTheirConditionHolds() throws IOException {
        load("        mov     t, cnt",
             "        add     t, #40",
             "        waitcnt t, #100",
             "        waitpeq one, one",
             "        waitvid t, t",
             "        mov     x, ina",
             "t       long    0",
             "one     long    1",
             "x       long    0");
        // mov t, cnt reads 0 at the first instruction, so t = 40 and waitcnt holds the PC at 2
        // until CNT reaches 40; it then adds 100 to t, giving 140.
        step(3);
        assertEquals(2, hub.cogGetPC(0));
        assertTrue(hub.runTo(0, 3, 20));
        assertTrue(hub.getCnt() >= 40);
        assertEquals(140, reg("t"));
        // waitpeq waits for INA pin 0 to go high, so the PC stays at 3. Setting bit 0 of DIRA and
        // OUTA makes INA read 1, which releases the wait, and mov x, ina then stores 1.
        step(5);
        assertEquals(3, hub.cogGetPC(0));
        hub.cogSetLong(0, 0x1f6, 1);
        hub.cogSetLong(0, 0x1f4, 1);
        step(3);
        assertEquals(1, reg("x"));
    }

    @Test
    public void waitcntEndsWhenTheTargetWasPassedBetweenSteps() throws IOException {
        load("        mov     t, cnt",
             "        add     t, #2",
             "        waitcnt t, #0",
             "        mov     x, #1",
             "t       long    0",
             "x       long    0");
        // t = 0 + 2, yet CNT is already past 2 when waitcnt runs; the wait still ends, so the
        // fourth step sets x.
        step(4);
        assertEquals(1, reg("x"));
    }

    @Test
    public void eachBreakpointTypeStopsARun() throws IOException {
        load("loop    add     count, #1",
             "        mov     tmp, src",
             "        jmp     #loop",
             "count   long    0",
             "tmp     long    0",
             "src     long    0");
        // runTo's target 0x1f0 is never reached by the loop, so each run ends at a breakpoint. The
        // EXE breakpoint stops the run with the PC on 2. A second run goes past it and stops there
        // again, with the loop having run twice.
        hub.cogSetBreakPoint(0, hub.BKP_EXE, 2, 0);
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(2, hub.cogGetPC(0));
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(2, hub.cogGetPC(0));
        assertEquals(2, reg("count"));
        hub.cogClearAllBreakpoints(0);

        // A read of src by mov stops the run with the PC at 2, and a write to count stops it at PC
        // 1, just after add.
        hub.cogSetBreakPoint(0, hub.BKP_RD, addr("src"), 0);
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(2, hub.cogGetPC(0));
        hub.cogClearBreakpoint(0, addr("src"));

        hub.cogSetBreakPoint(0, hub.BKP_WR, addr("count"), 0);
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(1, hub.cogGetPC(0));
        hub.cogClearBreakpoint(0, addr("count"));

        // EQ stops the run when count becomes 10, and NE starting from 10 stops it at 11.
        hub.cogSetBreakPoint(0, hub.BKP_EQ, addr("count"), 10);
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(10, reg("count"));
        hub.cogClearBreakpoint(0, addr("count"));

        hub.cogSetBreakPoint(0, hub.BKP_NE, addr("count"), 10);
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(11, reg("count"));
    }

    @Test
    public void runToEndsAtTheAddressWhenTheCogStopsOrWhenStepsRunOut() throws IOException {
        load("loop    add     count, #1",
             "        djnz    n, #loop",
             "        cogid   id",
             "        cogstop id",
             "count   long    0",
             "n       long    3",
             "id      long    0");
        // Running to address 2 ends after the three passes of the djnz loop, with count at 3.
        assertTrue(hub.runTo(0, 2, 1000));
        assertEquals(2, hub.cogGetPC(0));
        assertEquals(3, reg("count"));
        // The cog stops itself with cogstop at long 3, leaving the PC at 4, and runTo still
        // returns true.
        assertTrue(hub.runTo(0, 0x1f0, 1000));
        assertEquals(4, hub.cogGetPC(0));
        long cnt = hub.getCnt();
        // After a warm reset, a limit of one step ends runTo short of 0x1f0, so it returns false
        // after one instruction of 4 clocks.
        hub.cogWarmReset(0);
        assertFalse(hub.runTo(0, 0x1f0, 1));
        assertEquals(cnt + 4, hub.getCnt());
    }
}
