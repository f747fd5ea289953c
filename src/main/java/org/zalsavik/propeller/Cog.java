package org.zalsavik.propeller;

/**
 * The state of one cog of the Hub: 512 longs, PC, flags, breakpoints, trace counts and names.
 */
class Cog {

    protected static final String[] REGS = { "PAR", "CNT", "INA", "INB", "OUTA", "OUTB", "DIRA", "DIRB",
        "CTRA", "CTRB", "FRQA", "FRQB", "PHSA", "PHSB", "VCFG", "VSCL" };
    protected final int[] mem = new int[512];
    protected final byte[] bkp = new byte[512];
    protected final int[] bkpValue = new int[512];
    protected final int[] trace = new int[512];
    protected final String[] names = new String[512];
    protected int pc;
    protected boolean c, z;
    protected boolean running;
    /** Run > Single-step Interpreter: only recorded, the ROM interpreter is not part of this program */
    protected boolean hasInterpreter;
    /** Registers the last executed instruction read (D, S) and wrote, -1 for none */
    protected int readD = -1, readS = -1, written = -1;

    Cog() {
        clear();
    }

    /**
     * Memory, flags, breakpoints, trace and names cleared, the cog stopped at PC 0. The registers
     * keep their names.
     */
    void clear() {
        java.util.Arrays.fill(mem, 0);
        java.util.Arrays.fill(bkp, (byte) 0);
        java.util.Arrays.fill(bkpValue, 0);
        clearNames();
        warmReset();
        running = false;
    }

    void clearNames() {
        java.util.Arrays.fill(names, null);
        System.arraycopy(REGS, 0, names, 0x1F0, REGS.length);
    }

    void warmReset() {
        pc = 0;
        c = z = false;
        java.util.Arrays.fill(trace, 0);
        readD = readS = written = -1;
        running = true;
    }
}
