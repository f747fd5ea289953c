/*
 * Loads up to 32768 bytes as little-endian 32-bit words, returning them all or a slice placed by
 * words 4 and 5; readBytes returns the raw bytes instead.
 */
package org.zalsavik.hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BinaryReader {
	protected FileInputStream fis = null;

	public BinaryReader(File inputFile) throws IOException {
		this.fis = new FileInputStream(inputFile);
	}
	public void close() throws IOException {
		fis.close();
		fis = null;
	}
	//read 32Kbinary to 512 integers (2K)
	public long[] read(boolean full) throws IOException {
		long[] tpgm;
		tpgm = new long[32768];
		int addr = 0;
		int cnt = 0;
		int b = 0;
		while ((b != -1) && (cnt < 32768)) {
			b = fis.read();
			long value = b;
			if (b != -1) {
				tpgm[addr] = tpgm[addr] | (value << (8 * (cnt & 3)));
			}
			cnt++;
			addr = cnt >> 2;
		}
		if (full)
			return tpgm;
		// Compute length
		int len = (int) ((tpgm[5] & 0xffffL) >> 2);
		long[] pgm;
		pgm = new long[512];
		// Copying starts at the high half of word 4 plus 4, so 0x0010 gives word 20; a len above
		// 512 makes arraycopy throw.
		System.arraycopy(tpgm, (int)(tpgm[4] >>> 16) + 4, pgm, 0, len);
		return pgm;
	}
	public byte[] readBytes() throws IOException {
		byte[] tpgm;
		tpgm = new byte[32768];
		int count = 0;
		// The whole 32768-byte buffer is returned; bytes beyond what this single read filled stay
		// zero.
		count = fis.read(tpgm);
		return tpgm;
	}
}
