package org.zalsavik.propeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The simulated P8X32A: 64 KB of hub RAM, the system counter CNT, eight locks and eight cogs that
 * execute PASM. The upper half of hub RAM, the chip's ROM, stays empty: it is not part of this
 * program.
 */
public class Hub {

    public final int ncogs = 8;
    /** Breakpoint types, a bit mask per cog address */
    public final int BKP_EXE = 1, BKP_RD = 2, BKP_WR = 4, BKP_EQ = 8, BKP_NE = 16;
    protected final int MAX_HUB_BYTES = 65536;
    protected final int REG_PAR = 0x1F0, REG_CNT = 0x1F1, REG_INA = 0x1F2, REG_INB = 0x1F3;
    protected final int REG_OUTA = 0x1F4, REG_DIRA = 0x1F6;
    protected final long MASK_32 = 0xFFFFFFFFL;

    protected byte[] hubRAM = new byte[MAX_HUB_BYTES];
    protected int cnt;
    protected boolean[] lockUsed = new boolean[8];
    protected boolean[] lockState = new boolean[8];
    protected Cog[] cogs = new Cog[ncogs];
    protected HUBDisassembler disassembler;
    /** Set by every write to hub RAM, so the HUB disassembly is rebuilt before it is read again */
    protected boolean hubChanged;

    public Hub() {
        for (int i = 0; i < ncogs; i++) {
            cogs[i] = new Cog();
        }
        reset();
    }

    // ------------------------
    // ** Hub RAM
    // ------------------------
    /**
     * The byte as a signed value, -128..127.
     */
    public int getByte(int addr) {
        return hubRAM[addr & 0xFFFF];
    }

    public void setByte(int addr, int value) {
        hubRAM[addr & 0xFFFF] = (byte) value;
        hubChanged = true;
    }

    /**
     * The little-endian long at byte address addr & 0xFFFC.
     */
    public int getLong(int addr) {
        int a = addr & 0xFFFC;
        return (hubRAM[a] & 0xFF) | (hubRAM[a + 1] & 0xFF) << 8 | (hubRAM[a + 2] & 0xFF) << 16
                | (hubRAM[a + 3] & 0xFF) << 24;
    }

    /**
     * Writes the little-endian long at byte address addr & 0xFFFC.
     */
    public void setLong(int addr, int value) {
        int a = addr & 0xFFFC;
        for (int i = 0; i < 4; i++) {
            hubRAM[a + i] = (byte) (value >> (8 * i));
        }
        hubChanged = true;
    }

    public byte[] getHUBMemory() {
        return hubRAM;
    }

    /**
     * The Compiler's longs from address 0.
     */
    public void loadToHUBRAM(long[] code) {
        for (int i = 0; i < code.length && i < MAX_HUB_BYTES / 4; i++) {
            setLong(i * 4, (int) code[i]);
        }
    }

    /**
     * A whole image from address 0.
     */
    public void loadBytesToHUBRAM(byte[] image) {
        System.arraycopy(image, 0, hubRAM, 0, Math.min(image.length, MAX_HUB_BYTES));
        hubChanged = true;
    }

    /**
     * Hub RAM gets the data bytes of a BST listing, from a cleared RAM. Only lines of the form
     * "hhhh(cccc) xx xx xx xx | source" carry bytes; a null file or a read error changes nothing.
     */
    public void loadBSTList(File listing) {
        if (listing == null) {
            return;
        }
        Pattern p = Pattern.compile("^([0-9A-Fa-f]{4})\\(([0-9A-Fa-f]{4})\\)((?:\\s+[0-9A-Fa-f]{2}){1,4})\\s*\\|");
        byte[] image = new byte[MAX_HUB_BYTES];
        try (BufferedReader in = new BufferedReader(new FileReader(listing))) {
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (!m.find()) {
                    continue;
                }
                int addr = Integer.parseInt(m.group(1), 16);
                for (String b : m.group(3).trim().split("\\s+")) {
                    image[addr++ & 0xFFFF] = (byte) Integer.parseInt(b, 16);
                }
            }
        } catch (IOException e) {
            return;
        }
        loadBytesToHUBRAM(image);
    }

    protected HUBDisassembler getDisassembler() {
        if (disassembler == null) {
            hubChanged = false;
            disassembler = new HUBDisassembler(this);
        } else if (hubChanged) {
            hubChanged = false;
            disassembler.reprocess();
        }
        return disassembler;
    }

    public String getDisLine(int i) {
        return getDisassembler().codeLineToString(i);
    }

    public int getDisLength() {
        return getDisassembler().getLength();
    }

    public String get8Hex(int v) {
        return String.format("%08x", v);
    }

    public String get4Hex(int v) {
        return String.format("%04x", v & 0xFFFF);
    }

    public long getCnt() {
        return cnt & MASK_32;
    }

    /**
     * Cold reset: hub RAM, CNT, locks and every cog cleared, cog 0 running at PC 0.
     */
    public void reset() {
        Arrays.fill(hubRAM, (byte) 0);
        hubChanged = true;
        cnt = 0;
        Arrays.fill(lockUsed, false);
        Arrays.fill(lockState, false);
        for (Cog c : cogs) {
            c.clear();
        }
        cogs[0].warmReset();
    }

    // ------------------------
    // ** Cogs
    // ------------------------
    public void loadToCog0(long[] code, Vector<Symbol> symbols) {
        cogLoad(0, code, symbols);
    }

    public void cogLoadFromCompiled(int cog, Compiler c) {
        cogLoad(cog, c.getCompiledCode(), c.getSymbolTable());
    }

    /**
     * Up to 512 longs from address 0 and the names of the COG symbols, then a warm reset.
     */
    protected void cogLoad(int cog, long[] code, Vector<Symbol> symbols) {
        Cog c = cogs[cog];
        Arrays.fill(c.mem, 0);
        for (int i = 0; i < code.length && i < c.mem.length; i++) {
            c.mem[i] = (int) code[i];
        }
        c.clearNames();
        if (symbols != null) {
            for (Symbol s : symbols) {
                int a = s.getAddr() & 0x1FF;
                if ("COG".equalsIgnoreCase(s.getSection()) && c.names[a] == null) {
                    c.names[a] = s.getSymbolName();
                }
            }
        }
        c.warmReset();
    }

    /**
     * The cog's 512 longs as 2048 little-endian bytes.
     */
    public byte[] cogGetMemory(int cog) {
        byte[] b = new byte[2048];
        for (int i = 0; i < 2048; i++) {
            b[i] = (byte) (cogs[cog].mem[i >> 2] >> (8 * (i & 3)));
        }
        return b;
    }

    /**
     * The long as a source operand reads it: CNT and INA show the counter and the pins.
     */
    public int cogGetLong(int cog, int addr) {
        return readSource(cogs[cog], addr & 0x1FF);
    }

    public void cogSetLong(int cog, int addr, int value) {
        cogs[cog].mem[addr & 0x1FF] = value;
    }

    public int cogGetPC(int cog) {
        return cogs[cog].pc;
    }

    public void cogSetPC(int cog, int pc) {
        cogs[cog].pc = pc & 0x1FF;
    }

    public boolean cogGetCFlag(int cog) {
        return cogs[cog].c;
    }

    public boolean cogGetZFlag(int cog) {
        return cogs[cog].z;
    }

    public void cogSetC(int cog, boolean c) {
        cogs[cog].c = c;
    }

    public void cogSetZ(int cog, boolean z) {
        cogs[cog].z = z;
    }

    public void cogWarmReset(int cog) {
        cogs[cog].warmReset();
    }

    /**
     * The name of that address, "" when it has none.
     */
    public String cogGetSymbolName(int cog, int addr) {
        String s = cogs[cog].names[addr & 0x1FF];
        return s == null ? "" : s;
    }

    /**
     * The name of that address, or the address as 3 hex digits.
     */
    public String cogGetSymbolorAddr(int cog, int addr) {
        String s = cogs[cog].names[addr & 0x1FF];
        return s == null ? String.format("%03x", addr & 0x1FF) : s;
    }

    /**
     * The address and the instruction there, decoded by the HUB disassembler from the cog's long
     * with the cog's names.
     */
    public String cogDisassemble(final int cog, int addr) {
        final int a = addr & 0x1FF;
        HUBDisassembler.CodeLine line = getDisassembler().new CodeLine() {
            protected int getOpcode(int addr) {
                return cogs[cog].mem[addr & 0x1FF];
            }

            protected String getSymbolByAddr(int addr) {
                return cogGetSymbolorAddr(cog, addr);
            }

            protected String getOnlySymbol(int addr) {
                return cogs[cog].names[addr & 0x1FF];
            }
        };
        return String.format("%03x ", a) + line.disasm(a, false, false);
    }

    /**
     * How often the instruction there ran since the last load or reset, blank while 0.
     */
    public Object cogGetTraceValue(int cog, int addr) {
        int t = cogs[cog].trace[addr & 0x1FF];
        return t == 0 ? "" : Integer.valueOf(t);
    }

    /**
     * The chip's ROM Spin interpreter is not part of this program: the flag is only recorded.
     */
    public void cogSetHasInterpreter(int cog, boolean hasInterpreter) {
        cogs[cog].hasInterpreter = hasInterpreter;
    }

    // ------------------------
    // ** Breakpoints
    // ------------------------
    public void cogSetBreakPoint(int cog, int type, int addr, int value) {
        cogs[cog].bkp[addr & 0x1FF] |= type;
        if ((type & (BKP_EQ | BKP_NE)) != 0) {
            cogs[cog].bkpValue[addr & 0x1FF] = value;
        }
    }

    public byte cogGetBreakpoint(int cog, int addr) {
        return cogs[cog].bkp[addr & 0x1FF];
    }

    public long cogGetBkpValue(int cog, int addr) {
        return cogs[cog].bkpValue[addr & 0x1FF] & MASK_32;
    }

    public void cogClearBreakpoint(int cog, int addr) {
        cogs[cog].bkp[addr & 0x1FF] = 0;
        cogs[cog].bkpValue[addr & 0x1FF] = 0;
    }

    public void cogClearAllBreakpoints(int cog) {
        Arrays.fill(cogs[cog].bkp, (byte) 0);
        Arrays.fill(cogs[cog].bkpValue, 0);
    }

    // ------------------------
    // ** Execution
    // ------------------------
    /**
     * One step of the chip: every running cog executes its next instruction, in cog order, then
     * CNT advances by 4.
     */
    public void singleStep(int cog) {
        boolean[] running = new boolean[ncogs];
        for (int i = 0; i < ncogs; i++) {
            running[i] = cogs[i].running;
            cogs[i].readD = cogs[i].readS = cogs[i].written = -1;
        }
        for (int i = 0; i < ncogs; i++) {
            if (running[i]) {
                execute(i);
            }
        }
        cnt += 4;
    }

    /**
     * Steps at most maxSteps times. True when the cog's PC reaches addr, a breakpoint fires or the
     * cog stops; false when the steps ran out.
     */
    public boolean runTo(int cog, int addr, int maxSteps) {
        for (int n = 0; n < maxSteps; n++) {
            singleStep(cog);
            if (!cogs[cog].running || cogs[cog].pc == addr || breakpointHit()) {
                return true;
            }
        }
        return false;
    }

    protected boolean breakpointHit() {
        for (Cog c : cogs) {
            if (!c.running) {
                continue;
            }
            if ((c.bkp[c.pc] & BKP_EXE) != 0
                    || (c.readD >= 0 && (c.bkp[c.readD] & BKP_RD) != 0)
                    || (c.readS >= 0 && (c.bkp[c.readS] & BKP_RD) != 0)
                    || (c.written >= 0 && (c.bkp[c.written] & BKP_WR) != 0)) {
                return true;
            }
            for (int a = 0; a < c.bkp.length; a++) {
                if (((c.bkp[a] & BKP_EQ) != 0 && c.mem[a] == c.bkpValue[a])
                        || ((c.bkp[a] & BKP_NE) != 0 && c.mem[a] != c.bkpValue[a])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The pins: the OR over running cogs of OUTA & DIRA.
     */
    protected int getINA() {
        int ina = 0;
        for (Cog c : cogs) {
            if (c.running) {
                ina |= c.mem[REG_OUTA] & c.mem[REG_DIRA];
            }
        }
        return ina;
    }

    protected int readSource(Cog c, int s) {
        switch (s) {
            case REG_CNT:
                return cnt;
            case REG_INA:
                return getINA();
            case REG_INB:
                return 0;
            default:
                return c.mem[s];
        }
    }

    protected boolean parity(int v) {
        return (Integer.bitCount(v) & 1) != 0;
    }

    /**
     * True when t does not fit a signed 32-bit value.
     */
    protected boolean overflow(long t) {
        return t != (int) t;
    }

    /**
     * Executes the instruction at the cog's PC: checks its condition, then writes the result, Z and
     * C as its R, Z and C flags ask, and moves the PC on or jumps. A wait not yet met leaves the
     * PC where it is.
     */
    protected void execute(int id) {
        Cog c = cogs[id];
        int op = c.mem[c.pc];
        c.trace[c.pc]++;
        int cond = (op >> 18) & 0xF;
        if (((cond >> ((c.c ? 2 : 0) + (c.z ? 1 : 0))) & 1) == 0) {
            c.pc = (c.pc + 1) & 0x1FF;
            return;
        }
        boolean wz = (op & 0x02000000) != 0;
        boolean wc = (op & 0x01000000) != 0;
        boolean wr = (op & 0x00800000) != 0;
        boolean imm = (op & 0x00400000) != 0;
        int d = (op >> 9) & 0x1FF;
        int s = op & 0x1FF;
        int dv = c.mem[d];
        int sv = imm ? s : readSource(c, s);
        c.readD = d;
        c.readS = imm ? -1 : s;
        long ud = dv & MASK_32, us = sv & MASK_32;
        int cin = c.c ? 1 : 0;
        int next = (c.pc + 1) & 0x1FF;
        int r = dv;
        boolean zf = c.z, cf = c.c;
        int inst = op >>> 26;
        switch (inst) {
            case 0x00: // wrbyte / rdbyte
                if (wr) {
                    r = hubRAM[sv & 0xFFFF] & 0xFF;
                } else {
                    setByte(sv, dv);
                }
                zf = r == 0;
                break;
            case 0x01: // wrword / rdword
                if (wr) {
                    r = (hubRAM[sv & 0xFFFE] & 0xFF) | (hubRAM[(sv & 0xFFFE) + 1] & 0xFF) << 8;
                } else {
                    setByte(sv & 0xFFFE, dv);
                    setByte((sv & 0xFFFE) + 1, dv >> 8);
                }
                zf = r == 0;
                break;
            case 0x02: // wrlong / rdlong
                if (wr) {
                    r = getLong(sv);
                } else {
                    setLong(sv, dv);
                }
                zf = r == 0;
                break;
            case 0x03: // hub operations
                r = hubOp(id, s & 7, dv);
                cf = hubOpC;
                zf = r == 0;
                break;
            case 0x04: // mul
            case 0x05: // muls
                r = dv * sv;
                zf = r == 0;
                break;
            case 0x06: // enc
                r = 32 - Integer.numberOfLeadingZeros(sv);
                zf = r == 0;
                break;
            case 0x07: // ones
                r = Integer.bitCount(sv);
                zf = r == 0;
                break;
            case 0x08: // ror
                r = Integer.rotateRight(dv, sv & 31);
                cf = (dv & 1) != 0;
                zf = r == 0;
                break;
            case 0x09: // rol
                r = Integer.rotateLeft(dv, sv & 31);
                cf = dv < 0;
                zf = r == 0;
                break;
            case 0x0A: // shr
                r = dv >>> (sv & 31);
                cf = (dv & 1) != 0;
                zf = r == 0;
                break;
            case 0x0B: // shl
                r = dv << (sv & 31);
                cf = dv < 0;
                zf = r == 0;
                break;
            case 0x0C: // rcr
                r = (sv & 31) == 0 ? dv : (dv >>> (sv & 31)) | (c.c ? -1 << (32 - (sv & 31)) : 0);
                cf = (dv & 1) != 0;
                zf = r == 0;
                break;
            case 0x0D: // rcl
                r = (sv & 31) == 0 ? dv : (dv << (sv & 31)) | (c.c ? -1 >>> (32 - (sv & 31)) : 0);
                cf = dv < 0;
                zf = r == 0;
                break;
            case 0x0E: // sar
                r = dv >> (sv & 31);
                cf = (dv & 1) != 0;
                zf = r == 0;
                break;
            case 0x0F: // rev
                r = Integer.reverse(dv) >>> (sv & 31);
                cf = (dv & 1) != 0;
                zf = r == 0;
                break;
            case 0x10: // mins
                r = dv < sv ? sv : dv;
                cf = dv < sv;
                zf = sv == 0;
                break;
            case 0x11: // maxs
                r = dv > sv ? sv : dv;
                cf = dv < sv;
                zf = sv == 0;
                break;
            case 0x12: // min
                r = ud < us ? sv : dv;
                cf = ud < us;
                zf = sv == 0;
                break;
            case 0x13: // max
                r = ud > us ? sv : dv;
                cf = ud < us;
                zf = sv == 0;
                break;
            case 0x14: // movs
                r = (dv & ~0x1FF) | (sv & 0x1FF);
                zf = r == 0;
                break;
            case 0x15: // movd
                r = (dv & ~(0x1FF << 9)) | ((sv & 0x1FF) << 9);
                zf = r == 0;
                break;
            case 0x16: // movi
                r = (dv & 0x007FFFFF) | ((sv & 0x1FF) << 23);
                zf = r == 0;
                break;
            case 0x17: // jmp / jmpret (call)
                r = (dv & ~0x1FF) | next;
                next = sv & 0x1FF;
                zf = r == 0;
                break;
            case 0x18: // test / and
                r = dv & sv;
                cf = parity(r);
                zf = r == 0;
                break;
            case 0x19: // testn / andn
                r = dv & ~sv;
                cf = parity(r);
                zf = r == 0;
                break;
            case 0x1A: // or
                r = dv | sv;
                cf = parity(r);
                zf = r == 0;
                break;
            case 0x1B: // xor
                r = dv ^ sv;
                cf = parity(r);
                zf = r == 0;
                break;
            case 0x1C: // muxc
            case 0x1D: // muxnc
            case 0x1E: // muxz
            case 0x1F: // muxnz
                boolean bit = ((inst & 2) == 0 ? c.c : c.z) ^ ((inst & 1) != 0);
                r = (dv & ~sv) | (bit ? sv : 0);
                cf = parity(r);
                zf = r == 0;
                break;
            case 0x20: // add
                r = dv + sv;
                cf = ud + us > MASK_32;
                zf = r == 0;
                break;
            case 0x21: // cmp / sub
                r = dv - sv;
                cf = ud < us;
                zf = dv == sv;
                break;
            case 0x22: // addabs
                r = dv + Math.abs(sv);
                cf = sv < 0 ? ud < (Math.abs((long) sv)) : ud + us > MASK_32;
                zf = r == 0;
                break;
            case 0x23: // subabs
                r = dv - Math.abs(sv);
                cf = sv < 0 ? ud + Math.abs((long) sv) > MASK_32 : ud < us;
                zf = r == 0;
                break;
            case 0x24: // sumc
            case 0x25: // sumnc
            case 0x26: // sumz
            case 0x27: // sumnz
                boolean minus = ((inst & 2) == 0 ? c.c : c.z) ^ ((inst & 1) != 0);
                long t = minus ? (long) dv - sv : (long) dv + sv;
                r = (int) t;
                cf = overflow(t);
                zf = r == 0;
                break;
            case 0x28: // mov
                r = sv;
                cf = sv < 0;
                zf = r == 0;
                break;
            case 0x29: // neg
                r = -sv;
                cf = sv < 0;
                zf = r == 0;
                break;
            case 0x2A: // abs
                r = Math.abs(sv);
                cf = sv < 0;
                zf = r == 0;
                break;
            case 0x2B: // absneg
                r = -Math.abs(sv);
                cf = sv < 0;
                zf = r == 0;
                break;
            case 0x2C: // negc
            case 0x2D: // negnc
            case 0x2E: // negz
            case 0x2F: // negnz
                boolean negate = ((inst & 2) == 0 ? c.c : c.z) ^ ((inst & 1) != 0);
                r = negate ? -sv : sv;
                cf = sv < 0;
                zf = r == 0;
                break;
            case 0x30: // cmps
                r = dv - sv;
                cf = dv < sv;
                zf = dv == sv;
                break;
            case 0x31: // cmpsx
                r = dv - sv - cin;
                cf = (long) dv < (long) sv + cin;
                zf = c.z && (long) dv == (long) sv + cin;
                break;
            case 0x32: // addx
                r = dv + sv + cin;
                cf = ud + us + cin > MASK_32;
                zf = c.z && r == 0;
                break;
            case 0x33: // cmpx / subx
                r = dv - sv - cin;
                cf = ud < us + cin;
                zf = c.z && r == 0;
                break;
            case 0x34: // adds
                r = dv + sv;
                cf = overflow((long) dv + sv);
                zf = r == 0;
                break;
            case 0x35: // subs
                r = dv - sv;
                cf = overflow((long) dv - sv);
                zf = r == 0;
                break;
            case 0x36: // addsx
                r = dv + sv + cin;
                cf = overflow((long) dv + sv + cin);
                zf = c.z && r == 0;
                break;
            case 0x37: // subsx
                r = dv - sv - cin;
                cf = overflow((long) dv - sv - cin);
                zf = c.z && r == 0;
                break;
            case 0x38: // cmpsub
                cf = ud >= us;
                r = cf ? dv - sv : dv;
                zf = dv == sv;
                break;
            case 0x39: // djnz
                r = dv - 1;
                cf = dv == 0;
                zf = r == 0;
                if (r != 0) {
                    next = sv & 0x1FF;
                }
                break;
            case 0x3A: // tjnz
            case 0x3B: // tjz
                cf = false;
                zf = dv == 0;
                if ((dv != 0) == (inst == 0x3A)) {
                    next = sv & 0x1FF;
                }
                break;
            case 0x3C: // waitpeq
            case 0x3D: // waitpne
                if (((getINA() & sv) == dv) != (inst == 0x3C)) {
                    return;
                }
                break;
            case 0x3E: // waitcnt
                if (cnt - dv < 0) {
                    return;
                }
                r = dv + sv;
                cf = ud + us > MASK_32;
                zf = r == 0;
                break;
            default: // waitvid: no video generator, it completes at once
                break;
        }
        if (wr) {
            c.mem[d] = r;
            c.written = d;
        }
        if (wz) {
            c.z = zf;
        }
        if (wc) {
            c.c = cf;
        }
        c.pc = next;
    }

    /** The C result of the last hub operation */
    protected boolean hubOpC;

    /**
     * clkset, cogid, coginit, cogstop, locknew, lockret, lockset, lockclr; returns the id written
     * to D and sets hubOpC.
     */
    protected int hubOp(int id, int hop, int dv) {
        hubOpC = false;
        switch (hop) {
            case 0: // clkset
                return dv & 0xFF;
            case 1: // cogid
                return id;
            case 2: // coginit
                int target = dv & 7;
                if ((dv & 8) != 0) {
                    for (target = 0; target < ncogs && cogs[target].running; target++);
                    if (target == ncogs) {
                        hubOpC = true;
                        return 7;
                    }
                }
                Cog c = cogs[target];
                int code = ((dv >> 4) & 0x3FFF) << 2;
                for (int i = 0; i < 0x1F0; i++) {
                    c.mem[i] = getLong(code + i * 4);
                }
                Arrays.fill(c.mem, 0x1F0, 0x200, 0);
                c.mem[REG_PAR] = ((dv >>> 18) & 0x3FFF) << 2;
                c.warmReset();
                return target;
            case 3: // cogstop
                cogs[dv & 7].running = false;
                return dv & 7;
            case 4: // locknew
                for (int i = 0; i < lockUsed.length; i++) {
                    if (!lockUsed[i]) {
                        lockUsed[i] = true;
                        return i;
                    }
                }
                hubOpC = true;
                return 7;
            case 5: // lockret
                lockUsed[dv & 7] = false;
                return dv & 7;
            default: // lockset, lockclr
                hubOpC = lockState[dv & 7];
                lockState[dv & 7] = hop == 6;
                return dv & 7;
        }
    }
}
