/*
 * Copies the 64 KB starting at hub address 0 into 16384 four-byte data lines and renders them as
 * text listing rows. The constructor stores the Hub and calls reprocess, which reads every byte
 * through hub.getByte, so later memory changes show only after reprocess runs again. Each row is
 * an inner CodeLine whose toString joins a 16-column hex byte field with an assembler-style
 * directive. CodeLine also holds bit masks, mnemonic tables and disasm, which decodes a long read
 * through getOpcode into instruction text using symbol hooks that here return null or do nothing.
 */
package org.zalsavik.propeller;

import java.util.Vector;

public class  HUBDisassembler
{
	/**
	 * One entry per long of hub memory, in address order, so index i holds hub address i*4.
	 */
	protected Vector<CodeLine> codeLines;

	/**
	 * Source for both the byte reads in reprocess and the long reads in getOpcode.
	 */
	protected Hub					hub;

	/**
	 * Disassembler
	 * 
	 */
	public HUBDisassembler( Hub leHub )
	{
		hub= leHub;
		codeLines= new Vector<CodeLine>();
		reprocess();
	}

	public void reprocess()
	{
		// Clearing first keeps the list at exactly 16384 entries on repeated calls, which
		// row-indexed callers such as codeLineToString rely on.
		codeLines.clear();
		// 16384 longs cover byte addresses 0 to 65535; for example i=3 gives hubAddr 12 and reads
		// bytes 12 through 15.
		for ( int i= 0; i < 16384; i++ )
		{
			CodeLine cl= new CodeLine();
			cl.hubAddr= i * 4;
			cl.len= 4;
			cl.type= cl.TYPE_DATA;
			cl.data= new byte[4];
			// The cast keeps the low eight bits of what getByte returns; formatting later prints
			// each byte as two hex digits even when it is negative as a Java byte.
			cl.data[0]= (byte) hub.getByte( i * 4 );
			cl.data[1]= (byte) hub.getByte( ( i * 4 ) + 1 );
			cl.data[2]= (byte) hub.getByte( ( i * 4 ) + 2 );
			cl.data[3]= (byte) hub.getByte( ( i * 4 ) + 3 );
			codeLines.add( cl );
		}
	}

	public int getLength()
	{
		return codeLines.size();
	}

	public String codeLineToString( int i )
	{
		// The address is padded to four hex digits, enough for the highest row address 0xfffc, and
		// is followed by the byte and directive columns.
		return String.format( "%04x ", codeLines.get( i ).hubAddr ) + codeLines.get( i ).toString();
	}

	public String codeLineAddr( int i )
	{
		return String.format( "%04x ", codeLines.get( i ).hubAddr );
	}

	/**
	 * Non-static, so its methods reach the enclosing hub. The type field picks the layout, and
	 * len, from 1 to 5, says how many entries of data are shown.
	 */
	protected class CodeLine
	{
		public int		hubAddr, cogAddr;
		public byte[]	data;
		public String	opcode;
		public String	symbol;

		public int		len;

		public int		type;
		/**
		 * Final with constant initialisers, so they can serve as case labels in the switches
		 * below.
		 */
		public final int	TYPE_SPIN= 1, TYPE_PASM= 2, TYPE_DATA= 3;

		/**
		 * ws14 pads the label column and ws16 the byte column to fixed widths.
		 */
		protected String		ws14= "              ";

		protected String		ws16= "                ";

		/**
		 * Returns null here, so operands built from it appear as the text null after string
		 * concatenation.
		 */
		protected String getSymbolByAddr( int addr )
		{
			return null;
		};

		protected String getOnlySymbol( int addr )
		{
			return null;
		};

		protected void addSymbolByName( String Name, int addr )
		{
		}

		/**
		 * The long disasm decodes; a cog's view reads it from the cog instead of hub RAM.
		 */
		protected int getOpcode( int addr )
		{
			return hub.getLong( addr );
		}

		protected String get3Hex( int v )
		{
			// Masking with MASK_RAM keeps nine bits, so 0x25 gives "025" and 0x3FF gives "1ff".
			String r= Integer.toHexString( v & MASK_RAM );
			if ( r.length() == 1 )
				return "00" + r;
			else if ( r.length() == 2 )
				return "0" + r;
			else
				return r;
		}
		protected String getP3Hex( int v )
		{
			String r= Integer.toHexString( v & MASK_RAM );
			if ( r.length() == 1 )
				return "00" + r;
			else if ( r.length() == 2 )
				return "0" + r;
			else
				return r;
		}

		protected String get2Hex( int v )
		{
			// Same nine-bit mask with only one digit of padding, so 0x5 gives "05" while values
			// above 0xFF come out as three digits.
			String r= Integer.toHexString( v & MASK_RAM );
			if ( r.length() == 1 )
				return "0" + r;
			else
				return r;
		}

		protected String get8Hex( int v )
		{
			// Pads to eight digits; a negative value already yields eight digits from toHexString
			// and passes through unchanged.
			String r= Integer.toHexString( v );
			if ( r.length() == 1 )
				return "0000000" + r;
			else if ( r.length() == 2 )
				return "000000" + r;
			else if ( r.length() == 3 )
				return "00000" + r;
			else if ( r.length() == 4 )
				return "0000" + r;
			else if ( r.length() == 5 )
				return "000" + r;
			else if ( r.length() == 6 )
				return "00" + r;
			else if ( r.length() == 7 )
				return "0" + r;
			else
				return r;
		}

		protected String prepSymA( String symbol )
		{
			// Always yields 14 characters: "loop" gets ten spaces, while a 20-character name keeps
			// its first and last six characters around "~" plus a trailing space.
			if ( symbol == null ) return ws14;
			if ( symbol.length() < 13 )
			{
				return symbol.concat( ws14.substring( symbol.length() ) );
			}
			else
			{
				return symbol.substring( 0, 6 ) + "~" + symbol.substring( symbol.length() - 6 )+" ";
			}
		}
		protected String prepSymB( String symbol )
		{
			// Long names shrink to 8 characters (3, "~", 3, space), so with a 6-character conds2
			// entry label and condition still total 14; short names are padded to 14 as in
			// prepSymA.
			if ( symbol == null ) return ws14;
			if ( symbol.length() < 13 )
			{
				return symbol.concat( ws14.substring( symbol.length() ) );
			}
			else
			{
				return symbol.substring( 0, 3 ) + "~" + symbol.substring( symbol.length() - 3 )+" ";
			}
		}

		protected String formatData()
		{
			// len must be 1 to 5; otherwise s stays null and the padding step on the last line
			// throws.
			String s= null;
			switch ( type )
			{
			case TYPE_PASM:
				s= String.format( "%02x%02x%02x%02x", data[0], data[1], data[2], data[3] );
				break;
			// Data longs show bytes in memory order with no spaces, e.g. bytes 78 56 34 12 give
			// "78563412", eight digits then eight padding spaces.
			case TYPE_DATA:
				switch ( len )
				{
				case 1:
					s= String.format( "%02x", data[0] );
					break;
				case 2:
					s= String.format( "%02x%02x", data[0], data[1] );
					break;
				case 3:
					s= String.format( "%02x %02x %02x", data[0], data[1], data[2] );
					break;
				case 4:
					s= String.format( "%02x%02x%02x%02x", data[0], data[1], data[2], data[3] );
					break;
				case 5:
					s= String.format( "%02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4] );
					break;
				}
				break;
			default:
				switch ( len )
				{
				case 1:
					s= String.format( "%02x", data[0] );
					break;
				case 2:
					s= String.format( "%02x %02x", data[0], data[1] );
					break;
				case 3:
					s= String.format( "%02x %02x %02x", data[0], data[1], data[2] );
					break;
				case 4:
					s= String.format( "%02x %02x %02x %02x", data[0], data[1], data[2], data[3] );
					break;
				case 5:
					s= String.format( "%02x %02x %02x %02x %02x", data[0], data[1], data[2], data[3], data[4] );
					break;
				}
				break;
			}
			// Pads to the 16-column byte field; the longest case, five spaced bytes, is 14
			// characters.
			return s + ws16.substring( s.length() );
		}

		/**
		 * Indexed by the six-bit instruction field, so it has 64 entries; each "?" index (0-3,
		 * 23-25, 33, 51) has its own case in disasm, so the default branch never prints "?".
		 */
		protected String[]	opcodes= { "?", "?", "?", "?", "mul     ", "muls    ", "enc     ", "ones    ", "ror     ",
				"rol     ", "shr     ", "shl     ", "rcr     ", "rcl     ", "sar     ", "rev     ", "mins    ", "maxs    ",
				"min     ", "max     ", "movs    ", "movd    ", "movi    ", "?", "?", "?", "or      ", "xor     ",
				"muxc    ", "muxnc   ", "muxz    ", "muxnz   ", "add     ", "?", "addabs  ", "subabs  ", "sumc    ",
				"sumnc   ", "sumz    ", "sumnz   ", "mov     ", "neg     ", "abs     ", "absneg  ", "negc    ",
				"negnc   ", "negz    ", "negnz   ", "cmps    ", "cmpsx   ", "addx    ", "?", "adds    ", "subs    ",
				"addsx   ", "subsx   ", "cmpsub  ", "djnz    ", "tjnz    ", "tjz     ", "waitpeq ", "waitpne ",
				"waitcnt ", "waitvid " };
		protected String[]	regs= { "PAR ", "CNT ", "INA ", "INB ", "OUTA", "OUTB", "DIRA", "DIRB", "CTRA", "CTRB",
				"FRQA", "FRQB", "PHSA", "PHSB", "VCFG", "VSCL" };
		/**
		 * Indexed by the four-bit condition field; entries 0 and 15 are not reached by disasm
		 * because IF_NEVER and IF_ALWAYS have their own cases.
		 */
		protected String[]	conds= { "?", " if_nc_and_nz ", " if_nc_and_z  ", " if_nc        ", " if_c_and_nz  ",
				" if_nz        ", " if_c_ne_z    ", " if_nc_or_nz  ", " if_c_and_z   ", " if_c_eq_z    ",
				" if_z         ", " if_nc_or_z   ", " if_c         ", " if_c_or_nz   ", " if_c_or_z    ",
								"              " };
		protected String[]	conds2= { "?", "nc&nz ", "nc&z  ", "nc    ", "c&nz  ",
				"nz    ", "c!=z  ", "nc|nz ", "c&z   ", "c==z  ",
				"z     ", "nc|z  ", "c     ", "c|nz  ", "c|z   ",
								"      " };
		/**
		 * Field layout of a long: instruction bits 31-26, Z 25, C 24, R 23, I 22, condition 21-18,
		 * D 17-9, S 8-0.
		 */
		protected final int	MASK_INST= 0xFC000000;
		protected final int	MASK_Z= 0x02000000;
		protected final int	MASK_C= 0x01000000;
		protected final int	MASK_R= 0x00800000;
		protected final int	MASK_I= 0x00400000;
		protected final int	MASK_COND= 0x003C0000;
		protected final int	MASK_D= 0x0003FE00;
		protected final int	MASK_S= 0x000001FF;
		protected final int	IF_NEVER= 0x0;
		protected final int	IF_NC_AND_NZ= 0x1;
		protected final int	IF_NC_AND_Z= 0x2;
		protected final int	IF_NC= 0x3;
		protected final int	IF_C_AND_NZ= 0x4;
		protected final int	IF_NZ= 0x5;
		protected final int	IF_C_NE_Z= 0x6;
		protected final int	IF_NC_OR_NZ= 0x7;
		protected final int	IF_C_AND_Z= 0x8;
		protected final int	IF_C_EQ_Z= 0x9;
		protected final int	IF_Z= 0xA;
		protected final int	IF_NC_OR_Z= 0xB;
		protected final int	IF_C= 0xC;
		protected final int	IF_C_OR_NZ= 0xD;
		protected final int	IF_C_OR_Z= 0xE;
		protected final int	IF_ALWAYS= 0xF;

		protected final int	REG_CNT= 0x1F1; // Counter register

		protected final int	REG_ADDR= 0x1F0; // Address register

		protected final int	REG_PAR= 0x1F0; // Boot parameter
		protected final int REG_OUTA = 0x1F4; // outa
		/**
		 * Nine-bit register address range, 0 to 0x1FF.
		 */
		protected final int	MASK_RAM= 0x01FF;
		protected final int	MASK_REGS= 0x000F;
		protected final int	MASK_ADDR= 0x3FFF;
		protected final int	MASK_COGNEW= 0x0008;

		protected String formatOpcode()
		{
			String s= null;
			switch ( type )
			{
			case TYPE_PASM:
				// PASM lines keep memory byte order here, unlike the TYPE_DATA word and long
				// below.
				s= String.format( "long    $%02x%02x%02x%02x", data[0], data[1], data[2], data[3] );
				break;
			case TYPE_DATA:
				switch ( len )
				{
				case 1:
					s= String.format( "byte    $%02x", data[0] );
					break;
				case 2:
					// Words and longs are assembled little-endian, so bytes 78 56 34 12 print as
					// "long    $12345678".
					s= String.format( "word    $%02x%02x", data[1], data[0] );
					break;
				case 3:
					s= String.format( "byte    $%02x, $%02x, $%02x", data[0], data[1], data[2] );
					break;
				case 4:
					s= String.format( "long    $%02x%02x%02x%02x", data[3], data[2],data[1]  , data[0]);
					break;
				case 5:
					s= String.format( "byte    $%02x, $%02x,  $%02x, $%02x, $%02x", data[0], data[1], data[2], data[3],
							data[4] );
					break;
				}
				break;
			default:
				switch ( len )
				{
				case 1:
					s= String.format( "byte    $%02x", data[0] );
					break;
				case 2:
					s= String.format( "byte    $%02x, $%02x", data[0], data[1] );
					break;
				case 3:
					s= String.format( "byte    $%02x, $%02x, $%02x", data[0], data[1], data[2] );
					break;
				case 4:
					s= String.format( "byte    $%02x, $%02x,  $%02x, $%02x", data[0], data[1], data[2], data[3] );
					break;
				case 5:
					s= String.format( "byte    $%02x, $%02x,  $%02x, $%02x, $%02x", data[0], data[1], data[2], data[3],
							data[4] );
					break;
				}
				break;
			}
			return s;
		}

		protected String disasm( int addr, boolean createSymbol, boolean shortConds )
		{
			int op= getOpcode( addr );
			boolean ef_z= ( op & MASK_Z ) != 0;
			boolean ef_c= ( op & MASK_C ) != 0;
			boolean ef_r= ( op & MASK_R ) != 0;
			boolean ef_i= ( op & MASK_I ) != 0;
			// The condition and D masks exclude bit 31, so a signed shift already gives 0 to 15
			// and 0 to 511.
			int cond= ( op & MASK_COND ) >> 18;
			int d= ( op & MASK_D ) >> 9;
			int s= ( op & MASK_S );
			String dd= getSymbolByAddr( d ) ;
			String ss= ef_i ? "#"+s : getSymbolByAddr( s );
			String disop= "";
			String sym= getOnlySymbol( addr );
			if ( createSymbol )
			{
				// Names are "D" plus three hex digits, e.g. d=0x25 registers "D025"; the source
				// gets its own name only when it is a register distinct from the destination.
				addSymbolByName( "D"+getP3Hex(d), d );
				if ( ( ef_i == false ) && ( d != s ) )
					addSymbolByName("D"+getP3Hex(s), s);
			}

			switch ( cond )
			{
			// A never-executed long is shown as nop when zero, otherwise as raw data, and returns
			// early so wz and wc are not appended.
			case IF_NEVER:
				if ( ( sym != null ) && shortConds )
				{
					disop= prepSymA( sym );
				if  ( op==0)
				disop+=	"nop";
				else
				disop+="long    $"+get8Hex( op ) ;
				}
				else
				{
				if  ( op==0)
				disop+=	"              nop";
				else
				disop+="              long    $"+get8Hex( op ) ;
				}
				return disop ;
			case IF_ALWAYS:
				if ( sym != null )
					disop+= ( prepSymA( sym ) );
				else
					disop+= "              ";

				break;
			default:
				// The short form pairs a compact label from prepSymB with a 6-character condition;
				// the long form writes only the 14-character conds entry, with no label.
				if ( shortConds )
					disop= prepSymB( sym ) + conds2[cond];
				else
					disop+= conds[cond];
				break;
			}

			// The unsigned shift is needed because MASK_INST includes the sign bit; a signed shift
			// would give a negative index.
			switch ( ( op & MASK_INST ) >>> 26 )
			{
			case 0x0: // wrbyte
				if ( ef_r )
					disop+= "rdbyte  " + dd + "," + ss;
				else
					disop+= "wrbyte  " + dd + "," + ss;
				break;
			case 0x1: // wrword
				if ( ef_r )
					disop+= "rdword  " + dd + "," + ss;
				else
					disop+= "wrword  " + dd + "," + ss;
				break;
			case 0x2: // wrlong
				if ( ef_r )
					disop+= "rdlong  " + dd + "," + ss;
				else
					disop+= "wrlong  " + dd + "," + ss;
				break;
			case 0x3:
				// Hub operations are chosen by the low three bits of S; sub-operations 0, 3, 5, 6
				// and 7 with R set return the raw long at once, without flags.
				switch ( s & 0x7 )
				{
				case 0x0:
					if ( ef_r )
					{
					disop+="long    $"+get8Hex( op ) ;
					return disop;
					}else
					disop+= "clkset  " + dd;
					break;
				case 0x1:
					disop+= "cogid   " + dd;
					break;
				case 0x2:
					disop+= "coginit " + dd;
					break;
				case 0x3:
					if ( ef_r )
					{
					disop+="long    $"+get8Hex( op ) ;
					return disop;
					}
					else
					disop+= "cogstop " + dd;
					break;
				case 0x4:
					disop+= "locknew " + dd;
					break;
				case 0x5:
					if ( ef_r )
					{
					disop+="long    $"+get8Hex( op ) ;
					return disop;
					}else
					disop+= "lockret " + dd;
					break;
				case 0x6:
					if ( ef_r )
					{
					disop+="long    $"+get8Hex( op ) ;
					return disop;
					}else
					disop+= "lockset " + dd;
					break;
				case 0x7:
					if ( ef_r )
					{
					disop+="long    $"+get8Hex( op ) ;
					return disop;
					}else
					disop+= "lockclr " + dd;
					break;
				}
				break;
			case 0x17:
				if ( ef_i )
				{
					if ( createSymbol )
						addSymbolByName( "L" + s, s );
				}
				if ( ef_r )
				{
					if ( ef_i )
						disop+= "call    #" + getSymbolByAddr( s );
					else
						disop+= "call    " + ss;
					if ( createSymbol )
						addSymbolByName( "L" + s + "_ret", d );
				}
				else
				{
					if ( ef_i )
						disop+= "jmp     #" + getSymbolByAddr( s );
					else
						disop+= "jmp     " + ss;
				}
				break;
			case 0x18: // TEST AND
				if ( ef_r )
					disop+= "and     " + dd + "," + ss;
				else
					disop+= "test    " + dd + "," + ss;
				break;
			case 0x19: // TEST ANDN
				if ( ef_r )
					disop+= "andn    " + dd + "," + ss;
				else
					disop+= "testn   " + dd + "," + ss;
				break;
			case 0x21: // CMP
				if ( ef_r )
					disop+= "sub     " + dd + "," + ss;
				else
					disop+= "cmp     " + dd + "," + ss;
				break;
			case 0x33: // CMPX
				if ( ef_r )
					disop+= "subx    " + dd + "," + ss;
				else
					disop+= "cmpx    " + dd + "," + ss;
				break;
			case 0x39: // djnz
			case 0x3A: // tjnz
			case 0x3B: // tjz
				disop+= opcodes[( op & MASK_INST ) >>> 26] + dd + ",#" + getSymbolByAddr( s );
				break;
			default:
				disop+= opcodes[( op & MASK_INST ) >>> 26] + dd + "," + ss;
			}
			// Flag suffixes follow every mnemonic except in the early-return cases above.
			if ( ef_z )
				disop+= " wz";
			if ( ef_c )
				disop+= " wc";
			return disop;
		}

		public String toString()
		{
			// The row text used by codeLineToString: byte field then directive; disasm output is
			// not part of it.
			return formatData() + formatOpcode();
		}
	};

}
