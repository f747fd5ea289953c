/*
 * Reads a binary file into 512 words: construct it on a file, call read, then close, which drops
 * the stream so a later read fails.
 */
package org.zalsavik.hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinReader {
	protected FileInputStream fis = null;

	public BinReader(File inputFile) throws IOException {
		this.fis = new FileInputStream(inputFile);
	}
	public void close() throws IOException {
		fis.close();
		fis = null;
	}
	//read 2kbytes binary to 512 integers
	public long[] read() throws IOException {
		long[] pgm;
		pgm = new long[512];
		int addr = 0;
		int cnt = 0;
		int b = 0;
		while ((b != -1) && (addr < 512)) {
			b = fis.read();
			long value = b;
			if (b != -1) {
				// Bytes are packed little-endian, byte cnt going to word cnt/4 at shift 8*(cnt%4):
				// bytes 01 02 03 04 give 0x04030201; words past end of file stay zero.
				pgm[addr] = pgm[addr] | (value << (8 * (cnt & 3)));
			}
			cnt++;
			addr = cnt >> 2;
		}
		return pgm;
	}
}
