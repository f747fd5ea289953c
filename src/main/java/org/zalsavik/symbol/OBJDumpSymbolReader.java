/*
 * Collects symbol names and their addresses from a text listing in which a symbol line ends with
 * the name in angle brackets followed by a colon, and starts with an eight-digit hex address. The
 * constructor opens the file, read scans it once into two parallel arrays and returns how many
 * entries it found, and close releases the reader. The getters return the arrays themselves, which
 * can be longer than the count, so callers use only the first count entries.
 */
package org.zalsavik.symbol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OBJDumpSymbolReader {
	protected String[] symbol;
	protected int[] addr;

	protected BufferedReader bufferedReader = null;

	public OBJDumpSymbolReader( File inputFile ) throws IOException {
		FileInputStream fis = new FileInputStream( inputFile );
		bufferedReader = new BufferedReader( new InputStreamReader( fis ) );
	}

	public void close() throws IOException {
		bufferedReader.close();
		bufferedReader = null;
	}


	public int read() throws IOException {
		String line;
		int cnt,maddr;

		maddr = cnt = 0;

		// Both arrays start with room for 64 entries. When a 65th symbol arrives they are replaced
		// by copies sized 128, and so on in steps of 64.
		addr = new int[ cnt+64 ];
		symbol = new String[ cnt+64 ];

		for( ;; ) {
			line = bufferedReader.readLine();
			if( line == null ) break;

			// Lines shorter than ten characters are skipped, which also keeps the eight-character
			// address read below inside the line.
			if( line.length() < 10 ) continue;

			// symbol lines end with "<name>:", the address is in the first 8 hex digits
			int begin = line.lastIndexOf( '<' );
			int end = line.lastIndexOf( '>' );
			int endm = line.lastIndexOf( ':' );
			// The last '>' must sit right before the last ':', so a line like 0000401a <main>:
			// qualifies.
			if( begin != -1 && end != -1 && endm != -1 && begin<=end && end+1 == endm ) {
				// For 0000401a the address is 0x401a, which is 16410. Addresses of 0x80000000 and
				// above come out negative, since eight hex digits fill all 32 bits of an int.
				maddr = toInt( line, 0,7 );

				if( addr.length < cnt+1 ) {
					int[] newAddr = new int[ cnt+64 ];
					String[] newSymbol = new String[ cnt+64 ];

					System.arraycopy( addr,0, newAddr,0, cnt );
					System.arraycopy( symbol,0, newSymbol,0, cnt );

					addr = null;
					symbol = null;

					addr = newAddr;
					symbol = newSymbol;
				}

				addr[cnt] = maddr;
				symbol[cnt++] = line.substring( begin+1,end );
			}
		}

		return cnt;
	}

	public String[] getSymbols() {
		return symbol;
	}

	public int[] getSymbolAddrs() {
		return addr;
	}

	protected int toInt( String s, int from, int to ) {
		int chr,result;

		result = 0;
		for( ; from<=to ; from++ ) {
			chr = s.charAt( from );

			if( chr >= '0' && chr <= '9' ) chr -= '0';
			if( chr >= 'a' && chr <= 'f' ) chr += 10 - 'a';
			if( chr >= 'A' && chr <= 'F' ) chr += 10 - 'A';

			result = (result << 4) + chr;
		}

		return result;
	}
}
