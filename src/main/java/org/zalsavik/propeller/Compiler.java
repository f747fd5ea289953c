package org.zalsavik.propeller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

// This is where the action is

public class Compiler {
	
	/** The size of the COG in longs (currently hardcoded at 512, sorry) */
    public final int MAX_COG_LONGS = 512;

    /** Maximum size of a litteral argument (splits D & S fields in half) */
    protected final int MAX_LITERAL = 0x1ff;
    
    /** Instruction mask used to get just the instruction */
    protected final int MASK_INST = 0xfc000000;

    /** zero flag mask used to isolate/set zero flag */
    protected final int MASK_Z = 0x02000000;

    /** carry flag mask used to isolate/set carry flag */
    protected final int MASK_C = 0x01000000;

    /** result mask used to isolate/set destination write back */
    protected final int MASK_R = 0x00800000;
    
    /** immediate mask used to isolate/set immediate field */
    protected final int MASK_I = 0x00400000;
    
    /** condition mask used to isolate/set condition code */
    protected final int MASK_COND = 0x003c0000;
    
    
    /** D mask used to isolate/set the destination field */
    protected final int MASK_D = 0x0003fe00;

    /** S mask used to isolate/set the source field */
    protected final int MASK_S = 0x000001ff;
    
    /** IF_NEVER Never performs the instruction, no flags are changed */
    protected final int IF_NEVER = 0x0;
    
    /** IF_NC_AND_NZ Performs the instruction if the C flag is clear and the Z flag is clear. */
    protected final int IF_NC_AND_NZ = 0x1;
    
    /** IF_NC_AND_Z Performs the instruction if the C flag is clear and the Z flag is set. */
    protected final int IF_NC_AND_Z = 0x2;
    
    /** IF_NC Performs the instruction if the C flag is clear. */
    protected final int IF_NC = 0x3;
    
    /** IF_C_AND_NZ  Performs the instruction if the C flag is set and the Z flag is clear. */
    protected final int IF_C_AND_NZ = 0x4;
    
    /** IF_NZ Performs the instruction if the Z flag is clear (not 0 or equal, greater than or less than). */
    protected final int IF_NZ = 0x5;
    
    /** IF_C_NE_Z Performs the instruction if the C flag is not equal to the Z flag. */
    protected final int IF_C_NE_Z = 0x6;
    
    /** IF_NC_OR_NZ Performs the instruction if the C flag is clear or the Z flag is clear. */
    protected final int IF_NC_OR_NZ = 0x7;
    
    /** IF_C_AND_Z Performs the instruction if the C flag is set and the Z flag is set. */
    protected final int IF_C_AND_Z = 0x8;
    
    /** IF_C_EQ_Z Performs the instruction if the C flag is equal to the Z flag. */
    protected final int IF_C_EQ_Z = 0x9;
    
    /** IF_Z Performs the instruction if the Z flag is set (equal or 0). */
    protected final int IF_Z = 0xa;
    
    /** IF_NC_OR_Z Performs the instruction if the C flag is clear or the Z flag is set. */
    protected final int IF_NC_OR_Z = 0xb;
    
    /** IF_C Performs the instruction if the C flag is set (smaller than). */
    protected final int IF_C = 0xc;
    
    /** IF_C_OR_NZ Performs the instruction if the C flag is set or the Z flag is clear. */
    protected final int IF_C_OR_NZ = 0xd;
    
    /** IF_C_OR_Z Performs the instruction if the C flag is set or the Z flag is set. */
    protected final int IF_C_OR_Z = 0xe;
    
    /** IF_ALWAYS Always performs the instruction, no flags are changed. (default) */
    protected final int IF_ALWAYS = 0xf;
    
    /** First read-only register, can't be used as destination */
    protected final int REG_FORB0 = 0x1f0;
    
    /** Last read-only register, can't be used as destination */
    protected final int REG_FORB1 = 0x1f3;

    /** Address of the first special purpose register */
    protected final int REG_ADDR = 0x1f0;

    /** Mask to keep general purpose RAM area */
    protected final int MASK_RAM = 0x1ff;

    /** Mask to keep general purpose registers area */
    protected final int MASK_REGS = 0x0f;

    /**
     * List of Propeller opcodes, strictly the mnemonic.
     * This list is ordered to match the opcodes_mask[] array.
     */
    protected String[] opcodes = {
            "wrbyte",
            "rdbyte",
            "wrword",
            "rdword",
            "wrlong",
            "rdlong",
            "clkset",
            "cogid",
            "coginit",
            "cogstop",
            "locknew",
            "lockret",
            "lockset",
            "lockclr",
            "mul",
            "muls",
            "enc",
            "ones",
            "ror",
            "rol",
            "shr",
            "shl",
            "rcr",
            "rcl",
            "sar",
            "rev",
            "mins",
            "maxs",
            "min",
            "max",
            "movs",
            "movd",
            "movi",
            "jmp",
            "call",
            "ret",
            "test",
            "and",
            "testn",
            "andn",
            "or",
            "xor",
            "muxc",
            "muxnc",
            "muxz",
            "muxnz",
            "add",
            "cmp",
            "sub",
            "addabs",
            "subabs",
            "sumc",
            "sumnc",
            "sumz",
            "sumnz",
            "mov",
            "neg",
            "abs",
            "absneg",
            "negc",
            "negnc",
            "negz",
            "negnz",
            "cmps",
            "cmpsx",
            "addx",
            "cmpx",
            "subx",
            "adds",
            "subs",
            "addsx",
            "subsx",
            "cmpsub",
            "djnz",
            "tjnz",
            "tjz",
            "waitpeq",
            "waitpne",
            "waitcnt",
            "waitvid",
            "nop",
            "=",
            "long",
            "word",
            "byte",
            "string",
            "res",
            "preamble",
            "jmpret"
    };

    /** Directive declaring a global symbol */
    protected final String SDIR_GLOBAL = ".global";

    /** Directive switching the current section */
    protected final String SDIR_SECTION = ".section";

    /** Alignment directive, one arg, value 0-15 indicates 2^value alignment */
    protected final String SDIR_ALIGN = ".align";

    /** Directive starting a COG section */
    protected final String SDIR_DAT = "DAT";

    /** Directive value, signals a global directive */
    protected final int DIR_GLOBAL = 0x01;

    /** Directive value, signals a section directive */
    protected final int DIR_SECTION = 0x02;

    /** Directive value, signals a alignment is required */
    protected final int DIR_ALIGN = 0x03;

    /** Directive value, signals a prop data section is starting */
    protected final int DIR_DAT = 0x08;

    /** Opcode mask field: opcode number */
    protected final int OP_MASK_OP = 0;

    /** Opcode mask field: write result flag */
    protected final int OP_MASK_R = 1;

    /** Opcode mask field: compile class */
    protected final int OP_MASK_C = 2;

    /** Opcode mask field: source value */
    protected final int OP_MASK_S = 3;

    /**
     * Opcode masks, fields defined above
     * must be in the same order than opcodes[] array.
     */
    protected byte[][] opcodes_mask = {
    	// Field: OPCODE, R, C (compile class), S
            {0x00, 0, 1, 0x00},	// "wrbyte"
            {0x00, 1, 1, 0x00},	// "rdbyte"
            {0x01, 0, 1, 0x00},	// "wrword"
            {0x01, 1, 1, 0x00},	// "rdword"
            {0x02, 0, 1, 0x00},	// "wrlong"
            {0x02, 1, 1, 0x00},	// "rdlong"
            {0x03, 0, 3, 0x00},	// "clkset"
            {0x03, 1, 3, 0x01},	// "cogid"
            {0x03, 0, 3, 0x02},	// "coginit"
            {0x03, 0, 3, 0x03},	// "cogstop"
            {0x03, 0, 3, 0x04},	// "locknew"
            {0x03, 0, 3, 0x05},	// "lockret"
            {0x03, 0, 3, 0x06},	// "lockset"
            {0x03, 0, 3, 0x07},	// "lockclr"
            {0x04, 1, 1, 0x00},	// "mul"
            {0x05, 1, 1, 0x00},	// "muls"
            {0x06, 1, 1, 0x00},	// "enc"
            {0x07, 1, 1, 0x00},	// "ones"
            {0x08, 1, 1, 0x00},	// "ror"
            {0x09, 1, 1, 0x00},	// "rol"
            {0x0a, 1, 1, 0x00},	// "shr"
            {0x0b, 1, 1, 0x00},	// "shl"
            {0x0c, 1, 1, 0x00},	// "rcr"
            {0x0d, 1, 1, 0x00},	// "rcl"
            {0x0e, 1, 1, 0x00},	// "sar"
            {0x0f, 1, 1, 0x00},	// "rev"
            {0x10, 1, 1, 0x00},	// "mins"
            {0x11, 1, 1, 0x00},	// "maxs"
            {0x12, 1, 1, 0x00},	// "min"
            {0x13, 1, 1, 0x00},	// "max"
            {0x14, 1, 1, 0x00},	// "movs"
            {0x15, 1, 1, 0x00},	// "movd"
            {0x16, 1, 1, 0x00},	// "movi"
            {0x17, 0, 5, 0x00},	// "jmp"
            {0x17, 1, 4, 0x00},	// "call"
            {0x17, 0, 2, 0x00},	// "ret"
            {0x18, 0, 1, 0x00},	// "test"
            {0x18, 1, 1, 0x00},	// "and"
            {0x19, 0, 1, 0x00},	// "testn"
            {0x19, 1, 1, 0x00},	// "andn"
            {0x1a, 1, 1, 0x00},	// "or"
            {0x1b, 1, 1, 0x00},	// "xor"
            {0x1c, 1, 1, 0x00},	// "muxc"
            {0x1d, 1, 1, 0x00},	// "muxnc"
            {0x1e, 1, 1, 0x00},	// "muxz"
            {0x1f, 1, 1, 0x00},	// "muxnz"
            {0x20, 1, 1, 0x00},	// "add"
            {0x21, 0, 1, 0x00},	// "cmp"
            {0x21, 1, 1, 0x00},	// "sub"
            {0x22, 1, 1, 0x00},	// "addabs"
            {0x23, 1, 1, 0x00},	// "subabs"
            {0x24, 1, 1, 0x00},	// "sumc"
            {0x25, 1, 1, 0x00},	// "sumnc"
            {0x26, 1, 1, 0x00},	// "sumz"
            {0x27, 1, 1, 0x00},	// "sumnz"
            {0x28, 1, 1, 0x00},	// "mov"
            {0x29, 1, 1, 0x00},	// "neg"
            {0x2a, 1, 1, 0x00},	// "abs"
            {0x2b, 1, 1, 0x00},	// "absneg"
            {0x2c, 1, 1, 0x00},	// "negc"
            {0x2d, 1, 1, 0x00},	// "negnc"
            {0x2e, 1, 1, 0x00},	// "negz"
            {0x2f, 1, 1, 0x00},	// "negnz"
            {0x30, 0, 1, 0x00},	// "cmps"
            {0x31, 0, 1, 0x00},	// "cmpsx"
            {0x32, 1, 1, 0x00},	// "addx"
            {0x33, 0, 1, 0x00},	// "cmpx"
            {0x33, 1, 1, 0x00},	// "subx"
            {0x34, 1, 1, 0x00},	// "adds"
            {0x35, 1, 1, 0x00},	// "subs"
            {0x36, 1, 1, 0x00},	// "addsx"
            {0x37, 1, 1, 0x00},	// "subsx"
            {0x38, 1, 1, 0x00},	// "cmpsub"
            {0x39, 1, 1, 0x00},	// "djnz"
            {0x3a, 0, 1, 0x00},	// "tjnz"
            {0x3b, 0, 1, 0x00},	// "tjz"
            {0x3c, 0, 1, 0x00},	// "waitpeq"
            {0x3d, 0, 1, 0x00},	// "waitpne"
            {0x3e, 1, 1, 0x00},	// "waitcnt"
            {0x3f, 0, 1, 0x00},	// "waitvid"
            {0x00, 0, 0, 0x00},	// "nop"
            {0x00, 0, 6, 0x00},	// "="
            {0x00, 0, 7, 0x00},	// "long"
            {0x00, 0, 8, 0x00},	// "word"
            {0x00, 0, 9, 0x00},	// "byte"
            {0x00, 0, 10, 0x00},	// "string"
            {0x00, 0, 11, 0x00},	// "res"
            {0x00, 0, 12, 0x00},	// "preamble"
            {0x17, 1, 1, 0x00}	// "jmpret"
    };

    /**
     * List of PropellerASM registers, strictly the name.
     * This list is ordered to match the register numbers.
     */
    protected String[] regs = {
            "PAR",
            "CNT",
            "INA",
            "INB",
            "OUTA",
            "OUTB",
            "DIRA",
            "DIRB",
            "CTRA",
            "CTRB",
            "FRQA",
            "FRQB",
            "PHSA",
            "PHSB",
            "VCFG",
            "VSCL"
    };
    
    /**
     * List of conditions.
     * This list is ordered to match the compiler (condmap) values.
     */
    protected String[] conds = {
            "if_always",
            "if_nc_and_nz",
            "if_nc_and_z",
            "if_nc",
            "if_c_and_nz",
            "if_nz",
            "if_c_ne_z",
            "if_nc_or_nz",
            "if_c_and_z",
            "if_c_eq_z",
            "if_z",
            "if_nc_or_z",
            "if_c",
            "if_c_or_nz",
            "if_c_or_z",
            "if_never",
            "if_e",
            "if_ne",
            "if_a",
            "if_b",
            "if_ae",
            "if_be",
            "if_z_eq_c",
            "if_z_ne_c",
            "if_z_and_c",
            "if_z_and_nc",
            "if_nz_and_c",
            "if_nz_and_nc",
            "if_z_or_c",
            "if_z_or_nc",
            "if_nz_or_c",
            "if_nz_or_nc"
    };
    
    /**
     * List of equivalent conditions.
     * This list is ordered to match the conds[] values.
     */
    protected int[] condmap = {
            IF_ALWAYS,
                IF_NC_AND_NZ,
                IF_NC_AND_Z,
                IF_NC,
                IF_C_AND_NZ,
                IF_NZ,
                IF_C_NE_Z,
                IF_NC_OR_NZ,
                IF_C_AND_Z,
                IF_C_EQ_Z,
                IF_Z,
                IF_NC_OR_Z,
                IF_C,
                IF_C_OR_NZ,
                IF_C_OR_Z,
                IF_NEVER,
            IF_Z,
            IF_NZ,
            IF_NC_AND_NZ,
            IF_C,
            IF_NC,
            IF_C_OR_Z,
            IF_C_EQ_Z,
            IF_C_NE_Z,
            IF_C_AND_Z,
            IF_NC_AND_Z,
            IF_C_AND_NZ,
            IF_NC_AND_NZ,
            IF_C_OR_Z,
            IF_NC_OR_Z,
            IF_C_OR_NZ,
            IF_NC_OR_NZ
    };

    /**
     * Symbol table, contains all the parsed symbols.
     */
    protected Vector<Symbol> symboltable;


    /**
     * Contains the full compiled code.
     */
    protected byte[] compiledCode;

    /**
     * The last address compiled.
     */
    protected int compiledCodeLength;

    /**
     * Compile error line.
     * Set -1 if error doesn't refer to a line.
     */
    protected int errorLine;

    /**
     * Last error returned, 0 if no error, negative otherwise.
     */
    protected int lastError;

    /**
     * Human readable last error string.
     */
    protected String lastErrorStr = "";

    /**
     * Unknown or even existing symbol mainly used to generate error message.
     */
    protected String notFoundSymbol = "";

    /**
     * Current section.
     */
    protected String currSection;

    /**
     * Current section name.
     */
    protected String currSectName;

    /**
     * Address of current section.
     */
    protected int sectAddr;

    /**
     * A set of error strings, the index matches the error code.
     */
    protected final String[] ERR_STR = {
            "Compilation sucessful",
            "Duplicated symbol",
            "Condition/effect not allowed here",
            "Instruction Unknown",
            "Symbol not found",
            "Symbol only line",
            "Duplicated wc or wz field",
            "Argument(s) missing",
            "Destination is read-only",
            "Garbage at end of line",
            "COG section exceeds 496 longs",
            "Duplicated section",
            "Too few arguments for directive",
            "Include file not found",
            "End of file reached",
            "Syntax error in expression",
            "Invalid expression",
			"I/O Error"
    };

    /**
     * Error code: OK, not error.
     */
    protected final int ERR_NONE = 0;

    /**
     * Error code: symbol already exists or duplicated.
     */
    protected final int ERR_SYMEXISTS = -1;

    /**
     * Error code: unknown or not allowed condition.
     */
    protected final int ERR_INVCE = -2;

    /**
     * Error code: unknown instruction.
     */
    protected final int ERR_UKNINST = -3;

    /**
     * Error code: symbol not found.
     */
    protected final int ERR_SYMNF = -4;

    /**
     * Error code: only symbol on line, no instruction.
     */
    protected final int ERR_EMPTY = -5;

    /**
     * Error code: duplicated wc or wz field.
     */
    protected final int ERR_DUPWX = -6;

    /**
     * Error code: to few arguments.
     */
    protected final int ERR_ARGMISS = -7;

    /**
     * Error code: used a read only register as destination.
     */
    protected final int ERR_RDONLY = -8;

    /**
     * Error code: junk after line is found.
     */
    protected final int ERR_GARBAGE = -9;

    /**
     * Error code: COG section is too long.
     */
    protected final int ERR_SECTTOOLONG = -10;

    /**
     * Error code: section already exists.
     */
    protected final int ERR_DUPSECT = -11;

    /**
     * Error code: directive has insufficient arguments.
     */
    protected final int ERR_DIRNOARGS = -12;

    /**
     * Error code: included file not found.
     */
    protected final int ERR_NOINC = -13;

    /**
     * Error code: End of file reached (can be a normal end or an error)
     */
    protected final int ERR_EOF = -14;

    /**
     * Error code: input/output error
     */
    protected final int ERR_IO = -17;

    /**
     * Indexes of the fields of a tokenized line.
     * <LI>IDX_SYM: symbol
     * <LI>IDX_COND: condition
     * <LI>IDX_INST: instruction
     * <LI>IDX_ARG1: first argument of the instruction
     * <LI>IDX_ARG2: second argumment of the instruction
     * <LI>IDX_WC: if string "wc"
     * <LI>IDX_WZ: if string "wz"
     */
    protected final int IDX_SYM = 0;
    protected final int IDX_COND = 1;
    protected final int IDX_INST = 2;
    protected final int IDX_ARG1 = 3;
    protected final int IDX_ARG2 = 4;
    protected final int IDX_WC = 5;
    protected final int IDX_WZ = 6;
    protected final String WC = "wc";
    protected final String WZ = "wz";

    /**
     * Internal Tokenized structure.
     */
    protected Vector<Tokenized> tokenizedCode;

    /**
     * Input files, the main input file first.
     */
    protected Vector<String> includeFiles;

    /**
     * Evaluator used for instruction and data arguments.
     */
    protected ArithmeticEvaluator evaluator = new ArithmeticEvaluator();


    /**
     * Keeps its own keyword tables. They add .include, .macro, .endm and nr to what the compiler
     * accepts, and the opcode list must stay in step with the compiler's.
     */
    private class CodeTokenizer {
        protected String symbol;
        protected String condition;
        protected String instruction;
        protected Vector<String> args;
        protected Vector<String> effects;
        protected String opcodes[] = {
                "wrbyte",
                "rdbyte",
                "wrword",
                "rdword",
                "wrlong",
                "rdlong",
                "clkset",
                "cogid",
                "coginit",
                "cogstop",
                "locknew",
                "lockret",
                "lockset",
                "lockclr",
                "mul",
                "muls",
                "enc",
                "ones",
                "ror",
                "rol",
                "shr",
                "shl",
                "rcr",
                "rcl",
                "sar",
                "rev",
                "mins",
                "maxs",
                "min",
                "max",
                "movs",
                "movd",
                "movi",
                "jmp",
                "call",
                "ret",
                "test",
                "and",
                "testn",
                "andn",
                "or",
                "xor",
                "muxc",
                "muxnc",
                "muxz",
                "muxnz",
                "add",
                "cmp",
                "sub",
                "addabs",
                "subabs",
                "sumc",
                "sumnc",
                "sumz",
                "sumnz",
                "mov",
                "neg",
                "abs",
                "absneg",
                "negc",
                "negnc",
                "negz",
                "negnz",
                "cmps",
                "cmpsx",
                "addx",
                "cmpx",
                "subx",
                "adds",
                "subs",
                "addsx",
                "subsx",
                "cmpsub",
                "djnz",
                "tjnz",
                "tjz",
                "waitpeq",
                "waitpne",
                "waitcnt",
                "waitvid",
                "nop",
                "=",
                "long",
                "word",
                "byte",
                "string",
                "res",
                "preamble",
                "jmpret"
        };
        protected String directives[] = {
                ".global",
                ".section",
                ".align",
                ".include",
                ".macro",
                ".endm",
                "DAT"
        };
        protected String conds[] = {
                "if_always",
                "if_nc_and_nz",
                "if_nc_and_z",
                "if_nc",
                "if_c_and_nz",
                "if_nz",
                "if_c_ne_z",
                "if_nc_or_nz",
                "if_c_and_z",
                "if_c_eq_z",
                "if_z",
                "if_nc_or_z",
                "if_c",
                "if_c_or_nz",
                "if_c_or_z",
                "if_never",
                "if_e",
                "if_ne",
                "if_a",
                "if_b",
                "if_ae",
                "if_be",
                "if_z_eq_c",
                "if_z_ne_c",
                "if_z_and_c",
                "if_z_and_nc",
                "if_nz_and_c",
                "if_nz_and_nc",
                "if_z_or_c",
                "if_z_or_nc",
                "if_nz_or_c",
                "if_nz_or_nc"
        };
        protected String effs[] = {
                "wc",
                "wz",
                "wr",
                "nr"
        };
        protected int err;
        protected int linenum;
        protected String line;
        protected String errSymbol;
        protected BufferedReader inputFile;
        protected final int ERR_NONE = 0;
        protected final int ERR_SYMEXISTS = -1;
        protected final int ERR_UKNCOND = -2;
        protected final int ERR_UKNINST = -3;
        protected final int ERR_SYMNF = -4;
        protected final int ERR_EMPTY = -5;
        protected final int ERR_DUPWX = -6;
        protected final int ERR_ARGMISS = -7;
        protected final int ERR_RDONLY = -8;
        protected final int ERR_GARBAGE = -9;
        protected final int ERR_SECTTOOLONG = -10;
        protected final int ERR_DUPSECT = -11;
        protected final int ERR_DIRNOARGS = -12;
        protected final int ERR_MISPCOMMA = -13;

        protected int mlcnt;
        protected int cccnt;

        /**
         * CodeTokenizer constructor.
         * Creates a code tokenizer ready to deliver tokenized lines.
         * @param inputFile - An opened BufferedReader to read lines from
         */
        public CodeTokenizer(BufferedReader inputFile) {
            errSymbol = "";
            linenum = 0;
            this.inputFile = inputFile;
            mlcnt = 0;
            cccnt = 0;
        }

        /**
         * Reads a full line from the #inputFile.
         * Breaks this line into #symbol, #condition, #instruction, #args & #effects.
         * Symbol is first item on the line if not a keyword.
         * see getSymbol(), getCondition(), getInstruction(), getArgs(), getEffects().
         * Line number can be get by calling getLineNum().
         * @return null if end of file or an empty line is reached, the tokenized line otherwise
         * output argument #err is set to ERR_NONE or an error code produced.
         * Note that if #err is not ERR_NONE and this method returns non null function can be called again to get the next line
         */
        public Tokenized tokenize() {
            // New vectors are made on every call because the Tokenized returned below keeps
            // references to them and stays in tokenizedCode. Clearing and reusing them would
            // rewrite earlier lines.
            err = ERR_NONE;
            errSymbol = null;
            symbol = null;
            condition = null;
            instruction = null;
            args = new Vector<String>();
            effects = new Vector<String>();

            separate();

            // End of file returns null with ERR_EOF.
            if (line == null) {
                err = ERR_EOF;
                return null;
            }
            // An empty line returns null with no error. A comment-only line is not empty and
            // yields a Tokenized with every field null.
            if (line.length() < 1) {
                err = ERR_NONE;
                return null;
            }

            // Tokens with no instruction are an error. The last assignment wins, so errSymbol
            // shows the condition over the args, and the args over the effects.
            if (instruction == null && (effects.size() > 0 || args.size() > 0 || condition != null)) {
                err = ERR_UKNINST;
                if (effects.size() > 0) {
                    errSymbol = effects.toString();
                }
                if (args.size() > 0) {
                    errSymbol = args.toString();
                }
                if (condition != null) {
                    errSymbol = condition;
                }
            }

            Tokenized toked = new Tokenized();
            toked.args = args;
            toked.condition = condition;
            toked.effects = effects;
            toked.instruction = instruction;
            toked.line = line;
            toked.linenum = linenum;
            toked.symbol = symbol;

            return toked;
        }

        /**
         * Symbol read when line was parsed.
         * @return null if none symbol, symbol otherwise.
         */
        public String getSymbol() {
            return symbol;
        }

        /**
         * Condition read when line was parsed.
         * @return null if none condition, condition otherwise.
         */
        public String getCondition() {
            return condition;
        }

        /**
         * Instruction read when line was parsed.
         * @return null if none instruction, instruction otherwise.
         */
        public String getInstruction() {
            return instruction;
        }

        /**
         * Arguments read when line was parsed.
         * @return empty String Vector if none arg available, arguments otherwise.
         */
        public Vector<String> getArgs() {
            return args;
        }

        /**
         * Effects (wc, wz, wr & nr) read when line was parsed.
         * @return empty String Vector if none effect available, effect otherwise.
         */
        public Vector<String> getEffects() {
            return effects;
        }

        /**
         * Number of the last line read.
         */
        public int getLineNum() {
            return linenum;
        }

        /**
         * Last line parsed.
         */
        public String getLine() {
            return line;
        }

        /**
         * The last error returned when tokenize() was called.
         * @return ERR_NONE or an error code
         */
        public int getLastError() {
            return err;
        }

        /**
         * The error symbol produced on last tokenize() call
         * @return Symbol producing the error if #err is not ERR_NONE, null otherwise
         */
        public String getLastErrSymbol() {
            return errSymbol;
        }

        /**
         * Separates the line into single tokens.
         * Uses output arguments symbol, condition, instruction, args & effects
         * to be sure arguments and effects are in the correct order
         * calling methods should cleanup these structures before calling this method.
         */
        protected void separate() {
            int idx = 0;
            boolean str = false; //True if string inside line
            boolean rtn = false;
            String nl;
            String part;

            do {
            	try {
                    linenum++;
                    // linenum counts before reading, so the first line is 1 and end of file
                    // reports one past the last line.
                    line = nl = inputFile.readLine();
            	} catch (IOException e) {
            		err = ERR_MISPCOMMA;
            		return;
            	}
                if (line == null) {
                    err = ERR_EOF;
                    return;
                }
                int ip = 0;
                int fp = 0;
                // Each line starts error-free.
                err = ERR_NONE;
                // ';', '{' and '\'' start a comment (unless inside a string)
                while ((fp < nl.length())
                        && (nl.charAt(fp) != ';')
                        && (nl.charAt(fp) != '{')
                        && ((nl.charAt(fp) != '\'') || str))
                {
                    // Spaces and tabs separate tokens only outside quotes.
                    switch (nl.charAt(fp)) {
                        case ' ':
                        case '\t':
                            if (!str) break;
                            fp++;
                            continue;
                        case '"':
                            // A closing quote is valid only after a token has been read; the
                            // argument keeps both quotes for addString.
                            if (str) {
                                if (idx > 0) {
                                    args.add(nl.substring(ip, fp + 1));
                                    // Steps past the closing quote and the character after it,
                                    // which is not examined, so a separator must follow the
                                    // string.
                                    fp += 2;
                                    ip = fp;
                                    str = false;
                                    continue;
                                } else { // String not in string arg
                                    err = ERR_GARBAGE;
                                    return;
                                }
                            } else {
                                str = true;
                                // ip marks the opening quote so it stays in the argument.
                                ip = fp++; //ip points to start of string
                                continue;
                            }
                        case ',':
                            if (str) {
                                fp++;
                                continue;
                            } else {
                                //Identical to the handling after the switch
                                if (ip >= fp) {
                                    // Consecutive separators give an empty token, which is
                                    // skipped.
                                    fp++;
                                    ip = fp; //Skip coma
                                    continue;
                                } else {
                                    part = nl.substring(ip, fp);
                                    // The else branches bind so that, when idx is 0, the first
                                    // token is sorted without duplicate checks into condition,
                                    // instruction, directive or symbol. Every later token takes
                                    // the checked chain that starts at the second isCondition
                                    // test.
                                    if (idx == 0) if (isCondition(part)) condition = part;
                                    else if (isInstruction(part)) instruction = part;
                                    else if (isDirective(part)) instruction = part;
                                    else {
                                        symbol = part;
                                    }
                                    else if (isCondition(part)) {
                                        if (condition == null) condition = part;
                                        else {
                                            // A second condition is reported as ERR_UKNINST and
                                            // the line is printed.
                                            err = ERR_UKNINST;
                                            errSymbol = part;
                                            System.out.println(line);
                                            return;
                                        }
                                    } else if (isInstruction(part)) {
                                        if (instruction != null) {
                                            // A second instruction or directive is ERR_ARGMISS.
                                            err = ERR_ARGMISS;
                                            return;
                                        } else {
                                            instruction = part;
                                        }
                                    } else if (isDirective(part)) {
                                        if (instruction != null) {
                                            err = ERR_ARGMISS;
                                            return;
                                        } else {
                                            instruction = part;
                                        }
                                    } else if (isEffect(part)) {
                                        if (instruction != null) effects.add(part);
                                        else {
                                            err = ERR_ARGMISS; //Effect before instruction
                                            return;
                                        }
                                    } else {
                                        // Before the instruction, a non-keyword token is the
                                        // symbol (the last one wins); after it, tokens are
                                        // arguments in order.
                                        if (instruction == null) symbol = part;
                                        else args.add(part);
                                    }
                                    idx++;
                                    fp++;
                                    ip = fp; //Move past coma (coma lost)
                                    continue;
                                }
                            }
                        case '=':
                            if (str) {
                                fp++;
                                continue;
                            } else {
                                if (ip > fp) {
                                    fp++;
                                    ip = fp;
                                    continue;
                                } else {
                                    part = nl.substring(ip, fp);
                                    // '=' becomes the instruction only if nothing but a symbol
                                    // came before. "x=5" and "x = 5" both give symbol x,
                                    // instruction "=" and args [5].
                                    if ((instruction == null) && (condition == null) && (effects.size() <= 0)) {
                                        instruction = "=";
                                        if (idx == 0) {
                                            symbol = part;
                                        }
                                        fp++;
                                        ip = fp; //Move past '='
                                        continue;
                                    } else {
                                        err = ERR_ARGMISS;
                                        return;
                                    }
                                }
                            }
                        default:
                            fp++;
                            continue;
                    }
                    if (str) {
                        fp++;
                        continue;
                    }

                    if (ip >= fp) {
                        fp++;
                        ip = fp; //Skip separator
                        continue;
                    } else {
                        part = nl.substring(ip, fp);
                        // As in the comma case, the first token (idx 0) is sorted without
                        // duplicate checks, and later tokens go through the checked else-if chain.
                        if (idx == 0) if (isCondition(part)) condition = part;
                        else if (isInstruction(part)) instruction = part;
                        else if (isDirective(part)) instruction = part;
                        else {
                            symbol = part;
                        }
                        else if (isCondition(part)) {
                            if (condition == null) condition = part;
                            else {
                                err = ERR_UKNINST;
                                errSymbol = part;
                                System.out.println(line);
                                return;
                            }
                        } else if (isInstruction(part)) {
                            if (instruction != null) {
                                err = ERR_ARGMISS;
                                return;
                            } else {
                                instruction = part;
                            }
                        } else if (isDirective(part)) {
                            if (instruction != null) {
                                err = ERR_ARGMISS;
                                return;
                            } else {
                                instruction = part;
                            }
                        } else if (isEffect(part)) {
                            if (instruction != null) effects.add(part);
                            else {
                                err = ERR_ARGMISS; //Effect before instruction
                                return;
                            }
                        } else {
                            if (instruction == null) symbol = part;
                            else args.add(part);
                        }
                        idx++;
                        fp++;
                        ip = fp; //Move past separator
                        continue;
                    }
                }
                // If data to be processed was there when comment detected, process it
                if (ip < fp) {
                    part = nl.substring(ip, fp);
                    if (isCondition(part)) {
                        if (condition == null) condition = part;
                        else {
                            err = ERR_UKNINST;
                            errSymbol = part;
                            System.out.println(line);
                            return;
                        }
                    } else if (isInstruction(part)) {
                        if (instruction != null) {
                            err = ERR_ARGMISS;
                            return;
                        } else {
                            instruction = part;
                        }
                    } else if (isDirective(part)) {
                        if (instruction != null) {
                            err = ERR_ARGMISS;
                            return;
                        } else {
                            instruction = part;
                        }
                    } else if (isEffect(part)) {
                        if (instruction != null) effects.add(part);
                        else {
                            err = ERR_ARGMISS; //Effect before instruction
                            return;
                        }
                    } else {
                        if (instruction == null) symbol = part;
                        else args.add(part);
                    }
                }
            } while (rtn);
        }

        /**
         * Checks if the token is a conditional token.
         * @return true if string is a conditional token
         */
        protected boolean isCondition(String s) {
            int l = conds.length;
            if (s == null) return false;
            for (int i = 0; i < l; i++) {
                if (s.equalsIgnoreCase(conds[i])) return true;
            }
            return false;
        }

        /**
         * Checks if the token is an instruction.
         * @return true if string is an instruction.
         */
        protected boolean isInstruction(String s) {
            int l = opcodes.length;
            if (s == null) return false;
            for (int i = 0; i < l; i++) {
                if (s.equalsIgnoreCase(opcodes[i])) return true;
            }
            return false;
        }

        /**
         * Checks if the token is an effect (wc, wz, wr or nr).
         * @return true if string is an effect
         */
        protected boolean isEffect(String s) {
            int l = effs.length;
            if (s == null) return false;
            for (int i = 0; i < l; i++) {
                if (s.equalsIgnoreCase(effs[i])) return true;
            }
            return false;
        }

        /**
         * Checks if the token is a directive.
         * @param s
         * @return true if string is 'directive'
         */
        protected boolean isDirective(String s) {
            if (s == null) return false;
            int l = directives.length;
            for (int i = 0; i < l; i++) {
                if (s.equalsIgnoreCase(directives[i])) return true;
            }

            return false;
        }
    }

    /**
     * Internal Tokenized line structure, contains the parts of the read line.
     */
    protected class Tokenized {
        /** Line number when parsed */
        public int linenum;
        /** Source line as read */
        public String line;
        /** null if none symbol available, symbol otherwise */
        public String symbol;
        /** null if none condition available, condition otherwise */
        public String condition;
        /** null if none instruction available, instruction otherwise */
        public String instruction;
        /** empty vector if none arg available, string vector with arguments otherwise */
        public Vector<String> args;
        /** empty vector if none effect available, string vector with args otherwise */
        public Vector<String> effects;
    }

    /**
     * Internal Instruction line structure, contains full instruction. that should be stored at addr.
     * A symbol is also stored if any symbol detected on the parsed line.
     *
     */
    protected class Instruction {
        /** Instruction data in byte format */
        protected byte[] data;
        /** Address where the data should be stored */
        protected int addr;
        /** Size of the data read in bytes */
        protected int size;
        /** Symbol created on this line (null if none) */
        protected Symbol sym;

        public Instruction() {
            super();
            // Starts with 32 bytes; the add methods grow the array to 32 bytes past the current
            // size.
            data = new byte[32];
            size = 0;
        }

        public void addLong(long o) {
            byte[] d;
            if ((size + 4) > data.length) {
                d = new byte[size + 32];
                System.arraycopy(data, 0, d, 0, size);
                data = null;
                data = d;
            }
            // Little-endian and only the low 32 bits: 0x12345678 is stored as 78 56 34 12.
            data[size + 3] = (byte) ((o >> 24) & 0xff);
            data[size + 2] = (byte) ((o >> 16) & 0xff);
            data[size + 1] = (byte) ((o >> 8) & 0xff);
            data[size] = (byte) (o & 0xff);
            size += 4;
        }

        public void addWord(int o) {
            byte[] d;
            if ((size + 2) > data.length) {
                d = new byte[size + 32];
                System.arraycopy(data, 0, d, 0, size);
                data = null;
                data = d;
            }
            // Little-endian, low 16 bits only.
            data[size + 1] = (byte) ((o >> 8) & 0xff);
            data[size] = (byte) (o & 0xff);
            size += 2;
        }

        public void addByte(int o) {
            byte[] d;
            if ((size + 1) > data.length) {
                d = new byte[size + 32];
                System.arraycopy(data, 0, d, 0, size);
                data = null;
                data = d;
            }
            // Low 8 bits only.
            data[size] = (byte) (o & 0xff);
            size += 1;
        }

        // Adds the characters between the enclosing quotes
        public void addString(String s) {
            byte[] d;
            int j;
            // Drops the first and last characters, the quotes. For "\"AB\"", the length is 4 and l
            // is 3, so 2 bytes are copied. Each char cast to byte keeps its low 8 bits.
            int l = s.length()-1;
            if ((size + s.length()) > data.length) {
                // The new array holds size + length + 2 bytes, enough for the whole quoted string.
                d = new byte[size + l+3];
                System.arraycopy(data, 0, d, 0, size);
                data = null;
                data = d;
            }
            for (j=1; j < l;j++) {
                data[size+j-1] = (byte) s.charAt(j);
            }
            size += l - 1;
        }

        /**
         * Adopts the array, and the whole array length becomes the size.
         */
        public void setData(byte[] d) {this.data = d; this.size = d.length;}
        public void setAddr(int a) {this.addr = a;}
        public void setSize(int s) {this.size = s;}
        public void setSymbol(Symbol s) {this.sym = s;}
        public byte[] getData() {return this.data;}
        public int getAddr() {return this.addr;}
        public int getSize() {return this.size;}
        public Symbol getSymbol() {return this.sym;}
        /**
         * Requires a symbol to be set.
         */
        public String getSymbolname() {return this.sym.getSymbolName();}
    }

    protected class ArithmeticEvaluator {
        int[] op_stack;
        long[] arg_stack;
        int op_sptr;
        int arg_sptr;
        int parens;
        int state;              // get_arg or get_op
        int err = 0;
        /**
         * op_token holds the first character of each op_tag, and do_op switches on it, so "<<" and
         * ">>" dispatch as '<' and '>'. All three arrays must stay index-aligned.
         */
        protected char op_token[] = {'+', '-', '*', '/', '<', '>', '|', '&', '^', '(', ')'};
        protected String op_tag[] = {"+", "-", "*", "/", "<<", ">>", "|", "&", "^", "(", ")"};
        /**
         * Indexes match op_token and op_tag. Here '-' (3) binds tighter than '+' (2), '*' and '/'
         * share 4 so they apply left to right, '|' and '^' share 7, and '&' is 8. "1+2*3" gives 7
         * and "6*4/8" gives 3. Precedence 0 marks '(' for parens counting and for the stop test in
         * do_paren.
         */
        protected int[] op_precedence = {2, 3, 4, 4, 6, 6, 7, 8, 7, 0, 99};      // higher value binds tighter
        protected final int ERR_PARSE = -15;
        protected final int ERR_INVEXPR = -16;

        /**
         * Removes the spaces in a string.
         * @param str String to remove spaces from
         * @return String without spaces
         */
        protected String removeWhite(String str) {
            StringBuffer r = new StringBuffer();
            if (str.lastIndexOf(' ') == -1) return str;
            for (int i = 0, l = str.length(); i < l; i++) {
                if (str.charAt(i) != ' ') {
                    r.append(str.charAt(i));
                }
            }
            return r.toString();
        }

        /**
         * Create an evaluator with empty stacks.
         */
        public ArithmeticEvaluator() {
            // Both stacks hold 256 entries, which bounds the operators and operands pending in one
            // expression.
            op_stack = new int[256];
            arg_stack = new long[256];
        }

        /**
         * Evaluates an argument.
         * @param line Argument string to parse
         * @param currAddr Current address, used for '$' (value unchanged on exit)
         * @return Long evaluation value.
         */
        public long evaluate(String line, int currAddr) {
            int ptr = 0;
            int ercode = 0;
            String str = "";
            int op;
            long arg = 0;

            removeWhite(line);
            // State is reset on each call, so one evaluator is shared by every argument in the
            // program.
            parens = 0;
            arg_sptr = 0;
            op_sptr = 0;
            state = 0;

            while (ptr < line.length()) {
                switch (state) {
                    case 0:        // expecting an argument
                        str = get_exp(line, ptr);
                        if (str != null) {
                            // An operator seen while expecting an operand is a prefix such as '('.
                            // State stays 0 for the operand that follows it. A leading '-' negates:
                            // it is read as 0 - operand.
                            if ((op = get_op(str)) != -1) {
                                if (op_token[op] == '-') push_arg(0);
                                push_op(op);
                                ptr = ptr + op_tag[op].length();
                                break;
                            }
                            if (str.equalsIgnoreCase("-")) {
                                push_op(op);
                                ptr++;
                                break;
                            }
                            if (str.equalsIgnoreCase("PI")) {
                                push_arg(314);
                            } else {
                                // getFullSymbolAddr handles both literals and symbols. Passing
                                // currAddr makes "$" the current section-relative address.
                                arg = getFullSymbolAddr(str, currAddr);
                                // lastError is the compiler's field, set by getFullSymbolAddr. The
                                // evaluator's own err is a separate field, and callers in
                                // compileTokenized test lastError.
                                if (lastError == ERR_SYMNF) {
                                    err = ERR_PARSE;
                                    return 0;
                                }
                                push_arg(arg);
                            }
                            ptr = ptr + str.length();
                            state++;
                            break;
                        } else {// error unknown start
                            err = 1;
                            return 0;
                        }
                    case 1:        // expecting an operator
                        if ((op = get_op(line.substring(ptr))) != -1) {
                            // A ')' keeps state 1, since after a closing paren another operator or
                            // ')' is expected.
                            if (line.charAt(ptr) == ')') {
                                ercode = do_paren();
                                if (ercode < 0) {
                                    err = lastError = ercode;
                                    return 0;
                                }
                            } else {
                                while ((op_sptr > 0) && (op_precedence[op] <= getTOSprec())) do_op();
                                push_op(op);
                                state = 0;
                            }
                            ptr = ptr + op_tag[op].length();
                            break;
                        } else {
                            err = lastError = ERR_PARSE;
                            return 0;
                        }
                }
            }
            // Reduces the remaining operators while two operands exist. "2+3" ends with one
            // argument, which is the result.
            while (arg_sptr > 1) {
                ercode = do_op();
                if (ercode < 0) {
                    err = lastError = ercode;
                    return 0;
                }
            }
            // Any operator left on the stack, such as an unclosed '(', makes the expression a
            // parse error, which the compiler reads from lastError.
            if (op_sptr == 0) return pop_arg();
            err = lastError = ERR_PARSE;
            return 0;
        }

        /**
         * Applies the operator on top of the stack to the two top arguments.
         * @return the operator applied, or a negative error code
         */
        protected int do_op() {
            int op;
            long arg1, arg2;

            op = pop_op();
            arg1 = pop_arg();
            arg2 = pop_arg();

            switch (op_token[op]) {
                case '+':
                    push_arg(arg2 + arg1);
                    break;
                case '-':
                    push_arg(arg2 - arg1);
                    break;
                case '*':
                    push_arg(arg2 * arg1);
                    break;
                case '/':
                    if (0 == arg1) return ERR_INVEXPR;
                    push_arg(arg2 / arg1);
                    break;
                case '<':
                    push_arg(arg2 << arg1);
                    break;
                case '>':
                    // ">>" is a logical shift: zeros come in from the top even for negative
                    // values.
                    push_arg(arg2 >>> arg1);
                    break;
                case '|':
                    push_arg(arg2 | arg1);
                    break;
                case '&':
                    push_arg(arg2 & arg1);
                    break;
                case '^':
                    push_arg(arg2 ^ arg1);
                    break;
                case '(':
                    // do_op popped two arguments before looking at the operator, but an open paren
                    // consumes none. Adding 2 puts them back, so do_paren can remove the '('
                    // without losing operands.
                    arg_sptr += 2;
                    break;
                default: return ERR_PARSE;
            }
            return op;
        }

        protected int do_paren() {
            int op;

            // parens is decremented whether or not the test passes. A ')' with no open '(' gives
            // ERR_INVEXPR.
            if (1 > parens--) return ERR_INVEXPR;
            // Applies operators until the matching '(' is popped; its precedence of 0 ends the
            // loop. A negative error code from do_op also ends it.
            do {
                op = do_op();
            } while ((op >= 0) && (getprec(op) != 0));
            return op;
        }

        protected void push_op(int op) {
            if (getprec(op) == 0) parens++;
            op_stack[op_sptr++] = op;
        }

        protected void push_arg(long arg) {
            arg_stack[arg_sptr++] = arg;
        }

        /**
         * Popping an empty stack yields 0.
         */
        protected long pop_arg() {
            arg_sptr--;
            if (arg_sptr < 0) return 0;
            return arg_stack[arg_sptr];
        }

        protected int pop_op() {
            if (op_sptr == 0) return 0;
            return op_stack[--op_sptr];
        }

        protected String get_exp(String str, int ptr) {
            int j;
            String nstr[];

            // Splits at operator characters (and '!'), so nstr[0] is the leading operand text:
            // "foo+4" gives "foo". When the text starts with an operator, nstr[0] is empty and the
            // operator loop below runs instead.
            nstr = str.substring(ptr).split("[\\>\\<\\!\\&\\|\\^\\*\\/\\+\\-\\(\\)]");
            if (nstr[0].length() > 0) {
                j = findNumber(nstr[0]);
                // A lone "$" counts as a number here (findNumber returns 1) and later resolves to
                // the current address.
                if (j > 0) return nstr[0];
                j = findSymbol(nstr[0]);
                if (j > 0) return nstr[0];
            }
            // Tags are tried in array order. "<<" and ">>" match only when both characters are
            // present.
            for (j = 0; j < op_tag.length; j++) {
                if ((str.length() >= (ptr + op_tag[j].length())) &&
                        (str.substring(ptr, ptr + op_tag[j].length()).equalsIgnoreCase(op_tag[j]))
                        ) return op_tag[j];
            }

            return null;
        }

        /**
         * Returns how many characters of n form a $hex, %binary or decimal number, with '_'
         * skipped, or 0 when n does not start like a number. The value built in i is not returned.
         */
        protected int findNumber(String n) {
            int p, j;
            long i = 0;

            p = 0;
            n = n.toLowerCase();
            switch (n.charAt(0)) {
                case '$':
                    for (p = 1; p < n.length(); p++) {
                        switch (n.charAt(p)) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                j = n.charAt(p);
                                // The input was lowercased, so j is a digit or 'a' to 'f'. 'a'
                                // (97) minus 'W' (87) gives 10, and digits, which fall below 'I',
                                // subtract '0'. Example: "$1f" gives 0x1f.
                                i = (i << 4) | ((j > 'I') ? (j - 'W') : (j - '0'));
                                break;
                            case '_':
                                break;
                            default:
                                if (p > 1) return p;
                                break;
                        }
                    }
                    break;
                case '%':
                    for (p = 1; p < n.length(); p++) {
                        switch (n.charAt(p)) {
                            case '0':
                            case '1':
                                j = n.charAt(p);
                                i = (i << 1) | (j - '0');
                                break;
                            case '_':
                                break;
                            default:
                                if (p > 1) return p;
                                break;
                        }
                    }
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '_':
                    for (; p < n.length(); p++) {
                        switch (j = n.charAt(p)) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                i = (i * 10) + (j - '0');
                                break;
                            case '_':
                                break;
                            default:
                                if (p > 0) return p;
                                break;
                        }
                    }
                    break;
                default:
                    return 0;
            }
            if (p == 0) if ((n.charAt(0) != '$') && (n.charAt(0) != '%')) return 1;
            else return 0;
            else return p;
        }

        /**
         * Try to find a symbol in the symbol table.
         * @param str  string to find. The search is case insensitive.
         * @return String length if symbol is found, 0 if not found
         */
        protected int findSymbol(String str) {
            long i;

            // Success is read from lastError, which getFullSymbolAddr only sets on failure. A
            // found symbol therefore reports its length only while lastError is still ERR_NONE
            // from earlier.
            i = getFullSymbolAddr(str, 0);
            if (lastError == 0) return str.length();
            else return 0;
        }

        /**
         * Tries prefixes of growing length, so the shortest matching tag wins. A lone '<' or '>'
         * matches no tag and gives -1.
         */
        protected int get_op(String str) {
            int l = str.length();
            int j;
            int op;
            for (j = 1; j <= l; j++) {
                for (op = 0; op < op_token.length; op++) {
                    if (str.substring(0, j).equalsIgnoreCase(op_tag[op])) {
                        return op;
                    }
                }
            }
            return -1;
        }

        protected int getprec(int token) {
            return op_precedence[token];
        }

        /**
         * An empty stack reports 0, the same as '(', so the precedence loop in evaluate never
         * reduces past the bottom of the stack.
         */
        protected int getTOSprec() {
            if (op_sptr == 0) return 0;
            return getprec(op_stack[op_sptr - 1]);
        }
    }

    /** Create a Compiler object and compile the input file
     * into the binary and listing output files.
     * @param inputFileName Name of the input, PropellerASM, file to compile
     * @param outputBinFileName Name of the binary output file
     * @param outputListFileName Name of the listing output file
     */
    public Compiler(String inputFileName, String outputBinFileName, String outputListFileName) {
        int j;

        symboltable =  new Vector<Symbol>();
        tokenizedCode = new Vector<Tokenized>();
        includeFiles = new Vector<String>();
        includeFiles.add(inputFileName);
        // The hardware registers enter the table first as DEF symbols at 0x1f0 + index, PAR at
        // 0x1f0 up to VSCL at 0x1ff. Because they exist before pass 1, a user label with the same
        // name is reported as a duplicate.
        for (j = 0; j < regs.length; j++) symboltable.add(new Symbol(regs[j], REG_FORB0 + j, "DEF"));
        FileOutputStream outputBin;
        BufferedWriter outputList;
        BufferedReader inputFile;
        // All three files are opened together. Any failure stops before pass 1 with ERR_IO, and
        // nothing is compiled.
        try {
            inputFile = new BufferedReader(new FileReader(inputFileName));
            outputBin = new FileOutputStream(outputBinFileName);
            outputList = new BufferedWriter(new FileWriter(outputListFileName));
        } catch (IOException e) {
            System.out.println("Input/Output Error: >" + inputFileName +
                    "< >" + outputListFileName + "<");
            lastError = ERR_IO;
            return;
        }
        try {
            int res;
            outputList.write("; example LMM Assembler (c) 2007-2008 Example.Author\n\n");
            outputList.write("; input file : " + inputFileName +
                    ", output file : " + outputBinFileName + "\n");
            outputList.write("; this file : " + outputListFileName + "\n\n");

            // First pass: tokenize lines and create symbols
            res = 0;
            String mainSection = "HUB";
            // Both passes start in HUB with a section base of 0.
            currSection = "HUB";
            sectAddr = 0;
            int addr = 0;
            CodeTokenizer tokenizer = new CodeTokenizer(inputFile);

            // A positive result advances the address, 0 is a line that emits nothing, and a
            // negative result ends the pass. End of file arrives as ERR_EOF.
            do {
                res = compileLinePass1(tokenizer, addr, outputList);
                if (res > 0) addr += res;
            } while (res >= 0);
            inputFile.close();
            // Stop unless the first pass ended at end of file
            if ((res < 0) && (res != ERR_EOF)) return;

            // Second pass: generate code
            int l = tokenizedCode.size();
            // The buffer is sized from the pass 1 total, so pass 2 must produce exactly the same
            // size for every line. Any difference shifts later addresses and labels, and a larger
            // total no longer fits this array in compileLinePass2.
            compiledCode = new byte[addr];
            // Section state is reset so pass 2 replays the section directives with the same bases
            // as pass 1.
            mainSection = "HUB";
            currSection = "HUB";
            sectAddr = 0;
            addr = 0;

            for (int i = 0; i < l; i++) {
                // Pass 2 walks the stored lines only; blank lines were never stored.
                addr += compileLinePass2(tokenizedCode.get(i), addr, i, outputBin, outputList);
                // Stops at the first pass 2 error, whose message compileLinePass2 has already
                // written to the listing.
                if (lastError != ERR_NONE) return;
            }

            outputList.write("; Symbol table\n\n");
            for (int i = 0; i < symboltable.size(); i++) {
                outputList.write(symboltable.get(i).getHexAddr() + " = " +
                        symboltable.get(i).getSymbolName() + "\n");
            }

            outputBin.close();
            outputList.close();
        } catch (IOException e) {
            System.out.println("Input/Output Error: >" + inputFileName +
                    "< >" + outputListFileName + "<");
            lastError = ERR_IO;
            return;
        } finally {
            // Closing on every path, errors included, writes out the rest of the listing.
            try {
                outputBin.close();
                outputList.close();
            } catch (IOException e) {
            }
        }

        // After a full compile lastError is ERR_NONE, so this builds the summary message with
        // statistics.
        reportError(errorLine);
    }

    /**
     * Method to compile the source file, pass 1 (label creation phase)
     * @param tok Port to the next line to tokenize and create labels from it
     * @param addr Address of the line
     * @param list output stream where to write the listing
     * @return Size of the line, or <0 if an error occurred
     */
    private int compileLinePass1(CodeTokenizer tok, int addr, BufferedWriter list) {
        int codeLength = 0;
        // Reset for each line, so an error line number never carries over.
        errorLine = -1;

        Tokenized tokenized = tok.tokenize();
        lastError = tok.getLastError();
        // This also runs at end of file: ERR_EOF writes "End of file reached" into the listing and
        // its negative value ends the caller's loop.
        if (lastError != 0) {// Line could not be tokenized correctly
            notFoundSymbol = tok.getLastErrSymbol();
            reportError(tok.getLineNum());
            try {
                list.write(lastErrorStr + "\n");
            } catch (IOException e) {
            }
            return lastError;
        }
        // A blank line is not stored, so pass 2 never sees it.
        if (tokenized == null) return 0; //No need to report error, invisible to user
        lastError = prepareTokenized(tokenized, false);
        if (lastError != ERR_NONE) {
            reportError(tok.getLineNum());
            try {
                list.write(lastErrorStr + "\n");
            } catch (IOException e) {
            }
            return lastError;
        }
        // Stored before any included lines, so pass 2 meets them in source order.
        tokenizedCode.add(tokenized);

        // .include needs exactly one argument, the file path; a relative path resolves against the
        // working directory. Included lines are tokenized recursively and stored right after this
        // one, and their line numbers restart at 1. A missing file raises FileNotFoundException,
        // an IOException, which gives ERR_NOINC. The included code's size is added to this line's,
        // and an error in the included file ends the pass.
        if ((tokenized.instruction != null) && (tokenized.instruction.equalsIgnoreCase(".include")) &&
                (tokenized.args.size() == 1)) {
            int res;
            try {
                BufferedReader includeFile = new BufferedReader(new FileReader(tokenized.args.get(0)));
                CodeTokenizer newtok = new CodeTokenizer(includeFile);
                do {
                    res = compileLinePass1(newtok, addr, list);
                    if (res > 0) {
                        addr += res;
                        codeLength += res;
                    }
                } while (res >= 0);
                includeFile.close();
                newtok = null;
                if (res != ERR_EOF) return res;
            } catch (IOException e) {
                lastError = ERR_NOINC;
                return lastError;
            }
        }

        // Pass 1 compiles only to learn the size and create symbols; the bytes are discarded.
        Instruction i = compileTokenized(tokenized, addr, true);
        if (i != null) {
            addr += i.getSize();
            return codeLength + i.getSize();
        } else return codeLength;
    }

    /**
     * Method to compile the source file, pass 2 (code creation phase)
     *
     * @param tokenized Tokenized line to compile
     * @param addr Address where the code should be compiled
     * @param linenum Index of the tokenized line
     * @param bin Output stream where to write the binary
     * @param list Output stream where to write the listing
     * @return Size of the line, or <0 if an error occurred
     */
    private int compileLinePass2(Tokenized tokenized, int addr, int linenum, FileOutputStream bin, BufferedWriter list) {
        int j = 0;
        int codeLength = 0;
        errorLine = -1;
        // Reset so an error left by pass 1 does not stop this line.
        lastError = ERR_NONE;

        Instruction i = compileTokenized(tokenized, addr, false);
        if (i != null) {
            try {
                byte[] d = i.getData();
                int l = i.getSize();
                // The binary gets the bytes exactly as produced, with no padding between lines.
                for (j = 0; j < l; j++) bin.write(d[j]);
                // Copy compiled data in a single array, unaligned, to memory
                System.arraycopy(d, 0, compiledCode, addr, l);
                if (l >= 4) {
                    // Example: 10 bytes list as two longs (8 bytes), leaving 2 for the short line
                    // below.
                    int l1 = l & 0xfffc; //Round down to a multiple of 4
                    for (j=0;j<l1;j+=4) {
                        // Only the first long shows the address and the source; further longs are
                        // continuation lines.
                        if (j==0) list.write(String.format("%08x  %02x%02x%02x%02x  %s\n",
                                addr, d[0], d[1], d[2], d[3], tokenized.line));
                        else list.write(String.format("          %02x%02x%02x%02x\n",
                                 d[j], d[j+1], d[j+2], d[j+3]));
                    }
                    l -= l1;
                    if (l == 1) list.write(String.format("          %02x\n",
                                d[j]));
                    if (l == 2) list.write(String.format("          %02x%02x\n",
                                d[j], d[j+1]));
                    if (l == 3) list.write(String.format("          %02x%02x%02x\n",
                                d[j], d[j+1], d[j+2]));
                } else {
                    // Under 4 bytes fit on one line, and the spacing keeps the source text at
                    // column 20.
                    if (l == 1) list.write(String.format("%08x  %02x        %s\n",
                                addr, d[0], tokenized.line));
                    if (l == 2) list.write(String.format("%08x  %02x%02x      %s\n",
                                addr, d[0], d[1], tokenized.line));
                    if (l == 3) list.write(String.format("%08x  %02x%02x%02x    %s\n",
                                addr, d[0], d[1], d[2], tokenized.line));
                }
            }
            catch (IOException e) { };
            compiledCodeLength = addr;
            lastError = ERR_NONE;
            return i.getSize();
        }
        else if (lastError != ERR_NONE) {
            reportError(tokenized.linenum);
            try {
                list.write(lastErrorStr + "\n");
            } catch (IOException e) {
            }
            return lastError;
        }
        else
        {
            // 20 spaces match the width of "%08x  %02x%02x%02x%02x  ", so the source text stays
            // aligned.
            try { list.write(String.format("                    %s\n", tokenized.line));}
            catch (IOException e) { };
            return 0;
       }
    }

    /**
     * Retrieve the compiled code as computed during compilation.
     * @return long encoded array of code compiled.
     */
    public long[] getCompiledCode() {
        int i, k;
        long[] cc;

        // Bytes are packed little-endian into longs, with one extra slot for a trailing partial
        // long that stays 0 when the length is a multiple of 4. Example: 6 bytes give 2 entries,
        // the second holding bytes 4 and 5.
        int l = compiledCode.length >> 2;
        cc = new long[l + 1];

        for (i = 0, k = 0; i < l; i++, k = k + 4) {
            cc[i] = (compiledCode[k]&0xffL) |
                    (compiledCode[k + 1]&0xffL) << 8 |
                    (compiledCode[k + 2]&0xffL) << 16 |
                    (compiledCode[k + 3]&0xffL) << 24;
        }
        // Remaining bytes of an incomplete last long
        switch (compiledCode.length - k) {
            case 1:
                cc[i] = compiledCode[k]&0xffL;
                break;
            case 2:
                cc[i] = (compiledCode[k]&0xffL) |
                        ((compiledCode[k + 1]&0xffL) << 8);
                break;
            case 3:
                cc[i] = (compiledCode[k]&0xffL) |
                        ((compiledCode[k + 1]&0xffL) << 8) |
                        ((compiledCode[k + 2]&0xffL) << 16);
                break;
        }
        return cc;
    }

    /**
     * Retrieve the count of symbols parsed.
     * @return Number of symbols in the symbol table.
     */
    public int getSymbolCount() {
        return symboltable.size();
    }

    /**
     * Retrieve the size of the compiled code.
     * @return Number of longs used by the compiled code.
     */
    public int getCodeSize() {
        // Rounds up: 6 bytes count as 2 longs.
        return (compiledCode.length + 3) >> 2;
    }

    /**
     * Error line can be set to the line of the error.
     * @return line where the error occurred, -1 if error doesn't refer to a line
     */
    public int getErrorLine() {
        return errorLine;
    }

    /**
     * Retrieve the last error code.
     * @return return code, 0 if no error, <0 if an error occurred.
     */
    public int getErrorCode() {
        return lastError;
    }

    /**
     * Retrieve a human friendly string explaining the last error.
     * @return error string of the last compilation.
     */
    public String getErrorString() {
        return lastErrorStr;
    }

    /**
     * Accessor of the symbol table.
     * @param symbolTable (new) symbol table
     */
    public void setSymbolTable(Vector<Symbol> symbolTable) {
        symboltable = symbolTable;
    }

    /**
     * Accessor of the symbol table.
     * @return symbol table
     */
    public Vector<Symbol> getSymbolTable() {
        return symboltable;
    }

    /**
     * Builds the human readable string for the last error.
     * @param linenum Line number, -1 if the error doesn't refer to a line.
     * @return Latest error code, 0 if no error detected, negative otherwise.
     */
    protected int reportError(int linenum) {
        errorLine = linenum;
        // Math.abs(lastError) indexes ERR_STR, so each negative code needs an entry at its
        // absolute value; ERR_IO (-17) uses "I/O Error".
        if (linenum == -1) {
            lastErrorStr = ERR_STR[Math.abs(lastError)];
        } else {
            lastErrorStr = "Line " + linenum + ": " + ERR_STR[Math.abs(lastError)];
        }
        // A null notFoundSymbol is printed as "*Unknown*".
        if (notFoundSymbol == null) notFoundSymbol = "*Unknown*";
        switch (lastError) {
            case ERR_SYMEXISTS:
                lastErrorStr += "(" + notFoundSymbol + ")";
                break;
            case ERR_INVCE:
                break;
            case ERR_UKNINST:
                lastErrorStr += "(" + notFoundSymbol + ")";
                break;
            case ERR_SYMNF:
                lastErrorStr += "(" + notFoundSymbol + ")";
                break;
            case ERR_EMPTY:
                break;
            case ERR_DUPWX:
                break;
            case ERR_ARGMISS:
                break;
            case ERR_RDONLY:
                break;
            case ERR_GARBAGE:
                break;
            case ERR_SECTTOOLONG:
                lastErrorStr += "(" + currSection + ")";
                break;
            case ERR_DUPSECT:
                break;
            case ERR_DIRNOARGS:
                lastErrorStr += "(" + notFoundSymbol + ")";
                break;
            case ERR_NOINC:
                break;
            case ERR_EOF: //Normal condition not an error if ocurrs
                break;
            case ERR_NONE://This is normal case, not an error, add the code statistics
                // On success this appends the size in longs and the symbol count, which includes
                // the 16 preloaded registers.
                lastErrorStr += ", " + getCodeSize() + " long(s) used, " +
                        getSymbolCount() + " symbol(s) created";
        }

        return lastError;
    }



    /**
     * Validates the Tokenized structure.
     * Generates lastError and fills notFoundSymbol in case of an error.
     * @param tokenized Structure to extract opcode info from
     * @param ignoreSyms Avoid to test existing symbols
     * @return ERR_NONE if line is acceptable, code otherwise.
     */
    protected int prepareTokenized(Tokenized tokenized, boolean ignoreSyms) {
        int err = ERR_NONE;
        int stage = 0;
        // Lines with neither symbol nor instruction, such as comment-only lines, are accepted.
        if ((tokenized.symbol == null) && (tokenized.instruction == null))
            return ERR_NONE; //line is just an garbage, do nothing
        // Argument counts required: .global 1, .section 2, .align 1, DAT any. Stage 999 marks an
        // accepted count; anything else is ERR_DIRNOARGS, with the directive name in
        // notFoundSymbol.
        if (isDirective(tokenized.instruction)) {
            notFoundSymbol = tokenized.instruction;
            stage = getDirective(tokenized.instruction);
            switch (stage) {
                case DIR_GLOBAL:
                    if (tokenized.args.size() == 1) {
                        // .global of an existing name is a duplicate unless ignoreSyms is set.
                        if (symbolExists(tokenized.args.get(0)) && (!ignoreSyms)) {
                            notFoundSymbol = tokenized.args.get(0);
                            return ERR_SYMEXISTS;
                        }
                        else stage = 999;
                    }
                    break;
                case DIR_SECTION:
                    if (tokenized.args.size() == 2) stage = 999;
                    break;
                case DIR_ALIGN:
                    if (tokenized.args.size() == 1) stage = 999;
                    break;
                case DIR_DAT:
                    stage = 999;
                    break;
            }
            if (stage != 999) return ERR_DIRNOARGS;
        } else
        if (symbolExists(tokenized.symbol) && (!ignoreSyms)) {
            notFoundSymbol = tokenized.symbol;
            return ERR_SYMEXISTS;
        }
        // Only 'effect' left to check
        if((isConstant(tokenized.instruction)) &&
           ((isCondition(tokenized.condition)) ||
           (isEffect(tokenized.effects)))) err = ERR_INVCE;

        return err;
    }


    /**
     * Check if string is a string containing a directive.
     * @param s String containing the directive
     * @return true if 's' is a recognized directive, false otherwise.
     */
    protected boolean isDirective(String s) {
        // Only these four are compiled as directives. The tokenizer also accepts .include, .macro
        // and .endm. .include is handled in compileLinePass1, and the other two find no opcode
        // mask and produce no output.
        if (s == null) return false;
        if (s.equalsIgnoreCase(SDIR_ALIGN)) return true;
        if (s.equalsIgnoreCase(SDIR_SECTION)) return true;
        if (s.equalsIgnoreCase(SDIR_GLOBAL)) return true;
        if (s.equalsIgnoreCase(SDIR_DAT)) return true;
        return false;
    }

    /**
     * Get the directive code from a directive string.
     * @param s String containing the directive
     * @return 0 if 's' is an unknown directive or the directive code.
     */
    protected int getDirective(String s) {
        // s must be non-null; callers test isDirective first.
        if (s.equalsIgnoreCase(SDIR_ALIGN)) return DIR_ALIGN;
        if (s.equalsIgnoreCase(SDIR_SECTION)) return DIR_SECTION;
        if (s.equalsIgnoreCase(SDIR_GLOBAL)) return DIR_GLOBAL;
        if (s.equalsIgnoreCase(SDIR_DAT)) return DIR_DAT;
        return 0;
    }


    /**
     * Compile a Tokenized to the specified address.
     * Label declaration is actually done only if createSymbol is true.
     * @param tokenized Structure to extract opcode info from
     * @param addr Address where to assemble the opcode
     * @param createSymbol Only create the symbols if true
     * @return The Instruction (opcode data with encoded info) compiled
     */
    protected Instruction compileTokenized(Tokenized tokenized, int addr, boolean createSymbol) {
        Instruction i = new Instruction();
        long op, tmp;
        byte op_mask[];
        int cond = IF_ALWAYS;
        boolean dataSet = false; //True when data was added instead of an opcode
        Symbol sym = null;

        // An unknown condition string falls back to IF_ALWAYS.
        if (tokenized.condition != null) cond = getConditionMask(tokenized.condition);
        if (tokenized.instruction == null) {
            if ((tokenized.symbol != null) && (createSymbol)) {
                // A label alone on a line takes the current section-relative address and emits
                // nothing.
                sym = new Symbol(tokenized.symbol, addr - sectAddr, currSection);
                symboltable.add(sym);
            }
            return null; // not a data line
        }
        lastError = ERR_NONE;
        if (isDirective(tokenized.instruction)) {
            int stage = getDirective(tokenized.instruction);
            switch (stage) {
                case DIR_GLOBAL:
                    if (createSymbol) {
                        if (!symbolExists(tokenized.args.get(0))) {
                            // .global stores the absolute address under "HUB", unlike labels,
                            // which are section-relative. A name that already exists is left
                            // untouched.
                            sym = new Symbol(tokenized.args.get(0), addr, "HUB");
                            sym.setType(1);
                            symboltable.add(sym);
                        }
                    }
                    return null;
                case DIR_SECTION:
                    if (tokenized.args.get(0).equalsIgnoreCase("COG")) {
                        // In a COG section later labels are counted from here, so the first label
                        // after the directive has the value 0.
                        sectAddr = addr;
                        currSectName = tokenized.args.get(1);
                        currSection = tokenized.args.get(0);
                        return null;
                    } else if (tokenized.args.get(0).equalsIgnoreCase("HUB")) {
                        // In HUB the base is 0, so labels hold absolute addresses.
                        sectAddr = 0;
                        currSection = tokenized.args.get(0);
                        currSectName = tokenized.args.get(1);
                        return null;
                    } else if (tokenized.args.get(0).equalsIgnoreCase("LMM")) {
                        sectAddr = addr;
                        currSection = tokenized.args.get(0);
                        currSectName = tokenized.args.get(1);
                        return null;
                    }
                    break;
                case DIR_ALIGN:
                    tmp = evaluator.evaluate(tokenized.args.get(0), addr - sectAddr);
                    if(lastError != ERR_NONE)  return null;
                    if (tmp < 0) return null;
                    // Exponents above 15 are clamped, so the largest alignment is 32768 bytes. A
                    // negative value emits nothing.
                    if (tmp > 15) tmp = 15;
                    // Round addr up to the next multiple of 2^tmp
                    tmp = (addr + (1 << tmp) - 1) & ((0x00ffffff >> tmp) << tmp);
                    // An address already aligned gets no padding but still gets its label.
                    if (tmp >= addr) {
                        i = new Instruction();
                        // The padding is the zero-filled gap between addr and the aligned address.
                        // setData takes the array length as the size.
                        i.setData(new byte[(int) (tmp - addr)]);
                        i.setAddr(addr);
                        // A label on an .align line gets the address before the padding.
                        if ((tokenized.symbol != null) && (createSymbol)) {
                            sym = new Symbol(tokenized.symbol, addr - sectAddr, currSection);
                            symboltable.add(sym);
                        }
                        i.setSymbol(sym);
                        return i;
                    } else return null;
                case DIR_DAT:
                    // DAT opens a COG section at the current address, named "cog_" plus the
                    // address in decimal, e.g. "cog_256".
                    sectAddr = addr;
                    currSectName = "cog_" + addr;
                    currSection = "COG";
                    return null;
            }
        }

        op_mask = getOpcodeMask(tokenized.instruction);
        if (op_mask == null) return null;
        // Opcode is valid from here on
        op = op_mask[OP_MASK_OP] << 26;
        // Every compile class except 0 (nop) and 2 (ret) needs at least one argument. Checking
        // here keeps args.get(0) below from throwing.
        if((tokenized.args.size() == 0) && (op_mask[OP_MASK_C] !=0) && (op_mask[OP_MASK_C] !=2))
        {
            lastError = ERR_ARGMISS;
            return null;
        }
        switch (op_mask[OP_MASK_C]) //Based on compile class
        {
            case 1: //R, D, S
                // The condition occupies bits 18 to 21 (MASK_COND); IF_ALWAYS (0xf) gives
                // 0x003c0000.
                op |= cond << 18; //Condition at bit 18
                // R is set when the table marks the opcode as writing, or when wr is given. nr is
                // not consulted, so it cannot clear R.
                op |= ((op_mask[OP_MASK_R] == 1) | isEffectWR(tokenized.effects)) ? MASK_R : 0; // set r bit
                op |= isEffectWC(tokenized.effects) ? MASK_C : 0; //set c bit
                op |= isEffectWZ(tokenized.effects) ? MASK_Z : 0; //set z bit
                // Destinations 0x1f0 to 0x1f3 are rejected; these are PAR, CNT, INA and INB as
                // registered in the constructor. The encoded D field comes from getFullSymbolAddr,
                // which takes no expressions, so D must be a single symbol or literal; otherwise
                // pass 2 drops the line with ERR_SYMNF.
                if(((evaluator.evaluate(tokenized.args.get(0), addr - sectAddr) & MASK_S) < REG_FORB0) ||
                        ((evaluator.evaluate(tokenized.args.get(0), addr - sectAddr) & MASK_S) > REG_FORB1)
                ) op |= (getFullSymbolAddr(tokenized.args.get(0), addr - sectAddr) & MASK_S) << 9;
                else
                {
                    lastError = ERR_RDONLY;
                    return null;
                }
                if ((tokenized.args.size() >= 2) && (tokenized.args.get(1) != null)) {
                    // '#' marks an immediate source
                    if (tokenized.args.get(1).charAt(0) == '#')
                        op |= (evaluator.evaluate(tokenized.args.get(1).substring(1), addr - sectAddr) & MASK_S)
                                | MASK_I;
                    else
                        op |= evaluator.evaluate(tokenized.args.get(1), addr - sectAddr) & MASK_S;
                } else {
                    lastError = ERR_ARGMISS;
                    return null;
                }
                break;
            case 2:  //R, D, S=1 (imm)
                op |= cond << 18; //Condition at bit 18
                op |= ((op_mask[OP_MASK_R] == 1) | isEffectWR(tokenized.effects)) ? MASK_R : 0; // set r bit
                op |= isEffectWC(tokenized.effects) ? MASK_C : 0; //set c bit
                op |= isEffectWZ(tokenized.effects) ? MASK_Z : 0; //set z bit
                op |= MASK_I;
                break;
            case 3: //R, D=arg1, S=hub operation (imm)
                op |= cond << 18; //Condition at bit 18
                op |= ((op_mask[OP_MASK_R] == 1) | isEffectWR(tokenized.effects)) ? MASK_R : 0; // set r bit
                op |= isEffectWC(tokenized.effects) ? MASK_C : 0; //set c bit
                op |= isEffectWZ(tokenized.effects) ? MASK_Z : 0; //set z bit
                op |= (evaluator.evaluate(tokenized.args.get(0), addr - sectAddr) & MASK_S) << 9;
                op |= op_mask[OP_MASK_S]; //Hub operation number in source
                op |= MASK_I;
                break;
            case 4: //R, D=<symbol>_ret, S=#symbol (imm)
                op |= cond << 18; //Condition at bit 18
                op |= ((op_mask[OP_MASK_R] == 1) | isEffectWR(tokenized.effects)) ? MASK_R : 0; // set r bit
                op |= isEffectWC(tokenized.effects) ? MASK_C : 0; //set c bit
                op |= isEffectWZ(tokenized.effects) ? MASK_Z : 0; //set z bit

                // call requires "#name". S becomes the routine address and D the address of
                // "name_ret", which must be defined.
                if (tokenized.args.get(0).charAt(0) != '#') {
                    lastError = ERR_ARGMISS;
                    return null;
                }
                op |= getFullSymbolAddr(tokenized.args.get(0).substring(1), addr - sectAddr) & MASK_S
                        | MASK_I;
                //Return address is the matching _ret label
                op |= (getFullSymbolAddr(tokenized.args.get(0).substring(1) + "_ret", addr - sectAddr) & MASK_S) << 9;
                break;
            case 5: //R, D=off, S=arg (imm or not)
                op |= cond << 18; //Condition at bit 18
                op |= ((op_mask[OP_MASK_R] == 1) | isEffectWR(tokenized.effects)) ? MASK_R : 0; // set r bit
                op |= isEffectWC(tokenized.effects) ? MASK_C : 0; //set c bit
                op |= isEffectWZ(tokenized.effects) ? MASK_Z : 0; //set z bit
                // jmp fills only S and leaves D at 0. A leading '#' sets I, and either way S keeps
                // 9 bits.
                if (tokenized.args.get(0).charAt(0) == '#') {
                    tmp = evaluator.evaluate(tokenized.args.get(0).substring(1), addr - sectAddr)
                            & MASK_S;
                    op |= tmp | MASK_I;
                } else {
                    tmp = evaluator.evaluate(tokenized.args.get(0), addr - sectAddr) & MASK_S;
                    op |= tmp;
                }
                break;
            case 6: //=
                // '=' defines its symbol in pass 1 only. In pass 2 it returns null with no error,
                // so the listing shows just the source line.
                if (!createSymbol)
                    return null;
                if ((tokenized.symbol != null) && (tokenized.args.get(0) != null)) {
                    // The symbol's value is the evaluated expression, filed under "DEF" rather
                    // than a section.
                    sym = new Symbol(tokenized.symbol, (int) evaluator.evaluate(tokenized.args.get(0),
                        addr - sectAddr), "DEF");
                    symboltable.add(sym);
                    return null;
                }
                break;
            case 7: //long
                for (int j = 0; j < tokenized.args.size(); j++) {
                    // One little-endian long per argument: "long 1, 2" emits 8 bytes.
                    i.addLong(evaluator.evaluate(tokenized.args.get(j), addr - sectAddr));
                }
                dataSet = true;
                break;
            case 8: //word
                for (int j = 0; j < tokenized.args.size(); j++) {
                    // addWord keeps the low 16 bits of each value.
                    i.addWord((int) evaluator.evaluate(tokenized.args.get(j), addr - sectAddr));
                }
                dataSet = true;
                break;
            case 9: //byte
                for (int j = 0; j < tokenized.args.size(); j++) {
                    // addByte keeps the low 8 bits of each value.
                    i.addByte((int) evaluator.evaluate(tokenized.args.get(j), addr - sectAddr));
                }
                dataSet = true;
                break;
            case 10: //string
                for (int j = 0; j < tokenized.args.size(); j++) {
                    // Quoted arguments are copied as characters without their quotes, and any
                    // other argument adds one byte. Example: "string "AB", 0" emits 41 42 00.
                    if ((tokenized.args.get(j).charAt(0) != '"') &&
                        (tokenized.args.get(j).charAt(0) != '\'')	) {
                        i.addByte((int) evaluator.evaluate(tokenized.args.get(j), addr - sectAddr));
                    } else {
                        i.addString(tokenized.args.get(j));
                    }
                }
                dataSet = true;
                break;
            case 11: //res
                // The reserved longs are emitted as zeros, so later labels count them.
                tmp = evaluator.evaluate(tokenized.args.get(0), addr - sectAddr);
                for (int j = 0; j < tmp; j++) i.addLong(0);
                dataSet = true;
                break;
            default:
                break;
        }

        // Labels are created only in pass 1, at the section-relative address where this line's
        // data starts.
        if ((tokenized.symbol != null) && (createSymbol)) {
            sym = new Symbol(tokenized.symbol, addr - sectAddr, currSection);
            symboltable.add(sym);
        }
        // In pass 1 errors are ignored, so a line that uses a label defined further down still
        // returns its size; the unresolved symbol sets ERR_SYMNF and encodes as 0. In pass 2 the
        // same error drops the line.
        if ((lastError != ERR_NONE) && (!createSymbol)) return null;
        // Instruction lines emit exactly one long; data lines have already filled i.
        if (!dataSet) i.addLong(op);

        i.setAddr(addr);
        i.setSymbol(sym);

        return i;
    }

    /**
     * Check if symbol exists, return TRUE if so
     * @param s String of symbol to test
     * @return true if symbol name is in the table
     */
    protected boolean symbolExists(String s) {
        int i;
        int l;
        Symbol sym;

        // A null name never exists.
        if (s == null) return false;
        l = symboltable.size();
        for (i = 0; i < l; i++) {
            sym = symboltable.elementAt(i);
            if (sym.match(s)) return true;
        }
        return false;
    }

    /**
     * Return TRUE if string is a condition.
     * @param s String containing the condition
     * @return True if string is a conditional token, false otherwise
     */
    protected boolean isCondition(String s) {
        int l = conds.length;
        if (s == null) return false;
        for (int i = 0; (i < l); i++) {
            if (s.equalsIgnoreCase(conds[i])) return true;
        }
        return false;
    }

    /**
     * Check if a string is some known instruction.
     * @param s String containing instruction to evaluate
     * @return true if string contains an assembly instruction like 'mov' or 'call'.
     */
    protected boolean isInstruction(String s) {
        int l = opcodes.length;
        if (s == null) return false;
        for (int i = 0; i < l; i++) {
            if (s.equalsIgnoreCase(opcodes[i])) return true;
        }
        return false;
    }

    /**
     * Check if string is an effect token.
     * @param s Vector containing the effects (wc, wz or wr only)
     * @return true if all effects are wc, wz or wr and at least one of them appears exactly once
     */
    protected boolean isEffect(Vector<String> s) {
        // True when every entry is wc, wz or wr and at least one of them appears exactly once.
        // "nr", or only duplicates such as wc wc, give false.
        int wc, wz, wr;
        int l = s.size();
        wc = wz = wr = 0;
        String str;
        if (l == 0) return false;
        for (int i = 0; i < l; i++) {
            str = s.get(i);
            if (str.equalsIgnoreCase(WC)) wc++;
            else if (str.equalsIgnoreCase(WZ)) wz++;
            else if (str.equalsIgnoreCase("wr")) wr++;
            else return false;
        }
        if ((wc != 1) && (wz != 1) && (wr != 1)) return false;
        return true;
    }

    /**
     * Check if string is an effect token containing wc.
     * @param s Vector containing the effect to check
     * @return true if s holds 'wc'
     */
    protected boolean isEffectWC(Vector<String> s) {
        // Any occurrence of wc counts; duplicates do not matter here.
        int l = s.size();
        String str;
        if (l == 0) return false;
        for (int i = 0; i < l; i++) {
            str = s.get(i);
            if (str.equalsIgnoreCase(WC)) return true;
        }
        return false;
    }

    /**
     * Check if string is an effect token containing wz.
     * @param s Vector containing the effect to check
     * @return true if s holds 'wz'
     */
    protected boolean isEffectWZ(Vector<String> s) {
        // Any occurrence of wz counts; duplicates do not matter here.
        int l = s.size();
        String str;
        if (l == 0) return false;
        for (int i = 0; i < l; i++) {
            str = s.get(i);
            if (str.equalsIgnoreCase(WZ)) return true;
        }
        return false;
    }

    /**
     * Check if string is an effect token containing wr.
     * @param s Vector containing the effect to check
     * @return true if s holds 'wr'
     */
    protected boolean isEffectWR(Vector<String> s) {
        // Any occurrence of wr counts; duplicates do not matter here.
        int l = s.size();
        String str;
        if (l == 0) return false;
        for (int i = 0; i < l; i++) {
            str = s.get(i);
            if (str.equalsIgnoreCase("wr")) return true;
        }
        return false;
    }

    /**
     * Check if given string is one of the assembly contants:
     * <li> long
     * <li> word
     * <li> byte
     * <li> string
     * <li> res
     * @param cnt - String to test as an assembly constant
     * @return true if cnt is one of the assembly constants
     */
    protected boolean isConstant(String cnt) {
        // "preamble" and "=" are not counted as constants.
        if (cnt == null) return false;
        if (cnt.equalsIgnoreCase("long")) return true;
        if (cnt.equalsIgnoreCase("word")) return true;
        if (cnt.equalsIgnoreCase("byte")) return true;
        if (cnt.equalsIgnoreCase("string")) return true;
        if (cnt.equalsIgnoreCase("res")) return true;
        return false;
    }

    /**
     * Retrieve the opcode mask for the given instruction.
     * @param s Instruction to evaluate.
     * @return The 4 byte O/R/C/S mask or null if the instruction is not a known opcode
     */
    protected byte[] getOpcodeMask(String s) {
        // Index i is shared by opcodes and opcodes_mask, so the two arrays must stay aligned; the
        // first match wins.
        int l = opcodes.length;
        if (s == null) return null;
        for (int i = 0; i < l; i++) {
            if (s.equalsIgnoreCase(opcodes[i])) return opcodes_mask[i];
        }
        return null;
    }

    /**
     * Retrieve the symbol condition mask, if not known the default value is returned.
     * @param s String containing the symbol to test.
     * @return Condition mapping the condition value to insert into the opcode.
     */
    protected int getConditionMask(String s) {
        int l = conds.length;
        if (s == null) return IF_ALWAYS;
        for (int i = 0; (i < l); i++) {
            // condmap is aligned with conds by index, not by code value. if_always (index 0) maps
            // to 0xf and if_never (index 15) to 0, and aliases such as if_e map to IF_Z.
            if (s.equalsIgnoreCase(conds[i])) return condmap[i];
        }
        return IF_ALWAYS;
    }

    /**
     * Retrieve an address for a symbol.
     * If a literal is specified instead of symbol it is translated to a number.
     * If a symbol appears twice in the table, only the first appearance is returned.
     * @param s Symbol or literal to translate to an absolute address.
     * @return 9 Bits attached to the given symbol (0-0x1ff) or 0 if symbol does not exists or can't be decoded.
     */
    protected long getSymbolAddr(String s) {
        long i;
        int l;

        if (s == null) return 0;
        try {
            // With currAddr 0, a lone "$" gives 0. Results keep only 9 bits, so "$3ff" gives
            // 0x1ff.
            i = parseNumber(s,0);
            return i & MASK_S;
        } catch (NumberFormatException e) {
            // Not a valid number, look in symbol table
            l = symboltable.size();
            for (i = 0; i < l; i++) {
                Symbol sym = symboltable.elementAt((int) i);
                if (sym.match(s)) return sym.getAddr() & MASK_S;
            }
        }
        notFoundSymbol = s;
        lastError = ERR_SYMNF;
        return 0;
    }

    /**
     * Retrieve an address for a symbol.
     * If a literal is specified instead of symbol it is translated to a number.
     * If a symbol appears twice in the table, only the first appearance is returned.
     * @param s Symbol or literal to translate to an absolute address.
     * @param currAddr - Current address
     * @return Value attached to the given symbol or 0 if symbol does not exists or can't be decoded.
     */
    protected long getFullSymbolAddr(String s, int currAddr) {
        long i;
        int l;

        if (s == null) return 0;
        try {
            // Number parsing comes first, so a name spelled like a literal can never be found as a
            // symbol. Among duplicate names, the earliest table entry wins. Failure sets
            // notFoundSymbol and ERR_SYMNF and returns 0, and lastError is never cleared here.
            i = parseNumber(s, currAddr);
            return i;
        } catch (NumberFormatException e) {
            // Not a valid number, look in symbol table
            l = symboltable.size();
            for (i = 0; i < l; i++) {
                Symbol sym = symboltable.elementAt((int) i);
                if (sym.match(s)) return sym.getAddr();
            }
        }
        notFoundSymbol = s;
        lastError = ERR_SYMNF;
        return 0;
    }

    /**
     * Parse a number from propellerASM: $hex, %binary or decimal,
     * a lone '$' is the current address.
     * Returns converted number
     */
    protected long parseNumber(String n, int currAddr) throws NumberFormatException {
        // Throws NumberFormatException on any character outside the chosen base; callers use this
        // to fall back to a symbol lookup. '_' is skipped anywhere after the prefix, so
        // "%1010_0001" gives 0xa1, and a decimal may even start with '_'.
        long i;
        int p, j;

        i = 0;
        p = 0;
        n = n.toLowerCase();
        switch (n.charAt(0)) {
            case '$':
                for (p = 1; p < n.length(); p++) {
                    switch (n.charAt(p)) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            j = n.charAt(p);
                            // Same conversion as findNumber: after lowercasing, 'a' (97) minus 'W'
                            // (87) is 10 and 'f' gives 15, so "$ff" yields 255.
                            i = (i << 4) | ((j > 'I') ? (j - 'W') : (j - '0'));
                            break;
                        case '_':
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                }
                // A lone "$" with no digits stands for the current address.
                if (p == 1) i = currAddr;
                break;
            case '%':
                for (p = 1; p < n.length(); p++) {
                    switch (j = n.charAt(p)) {
                        case '0':
                        case '1':
                            i = (i << 1) | (j - '0');
                            break;
                        case '_':
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                }
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '_':
                for (; p < n.length(); p++) {
                    switch (j = n.charAt(p)) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            i = (i * 10) + (j - '0');
                            break;
                        case '_':
                            break;
                        default:
                            throw new NumberFormatException();
                    }
                }
                break;
            default:
                throw new NumberFormatException();
        }
        return i;
    }

    protected void emitPreamble(FileOutputStream bin) {
        long t = getFullSymbolAddr("CLKFREQ", 0);

        if (t == 0)  t = 80000000;
        try {
            bin.write((int) ((t >> 24) & 0xff));
            bin.write((int) ((t >> 16) & 0xff));
            bin.write((int) ((t >> 8) & 0xff));
            bin.write((int) (t & 0xff));
            if (symbolExists("CLKMODE")) t = getFullSymbolAddr("CLKMODE", 0);
            else t = 0x4f;
            bin.write((int) t & 0xff);
            bin.write(0);
        } catch (IOException e) { }
    }
}
