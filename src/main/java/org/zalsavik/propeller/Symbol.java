package org.zalsavik.propeller;

/**
 * One entry of the Compiler's symbol table: a name, its address and the section it was made in
 * ("HUB", "COG", "LMM" or "DEF").
 */
public class Symbol {

    protected String name;
    protected int addr;
    protected String section;
    /** 1 for a .global symbol, 0 otherwise */
    protected int type;

    /**
     * The Compiler counts addresses in bytes. A COG label is kept as the long address the cog
     * uses, so a label 20 bytes into a COG section gets 5; HUB and DEF values stay as given.
     */
    public Symbol(String name, int addr, String section) {
        this.name = name;
        this.section = section;
        this.addr = "COG".equalsIgnoreCase(section) ? addr >> 2 : addr;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The Compiler's look-ups ignore case, so "Loop" matches "loop".
     */
    public boolean match(String s) {
        return name.equalsIgnoreCase(s);
    }

    public int getAddr() {
        return addr;
    }

    public String getSymbolName() {
        return name;
    }

    public String getSection() {
        return section;
    }

    /**
     * The address as 8 lowercase hex digits, as the listing writes addresses.
     */
    public String getHexAddr() {
        return String.format("%08x", addr);
    }
}
