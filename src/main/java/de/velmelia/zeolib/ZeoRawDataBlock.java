/*
 * Decodes one block that starts at offset in a byte array. It reads a 12-byte header of unsigned
 * bytes, which includes two little-endian 16-bit pairs, and then copies ll-1 payload bytes into d.
 */
package de.velmelia.zeolib;

public class ZeoRawDataBlock {
	
	public short A;
	public short n;
	public short c;
	
	public int ll;
	public int LL;
	
	public short T;
	public int tt;
	public short s;
	public short i;
	
	public byte[] d;
	
	public ZeoRawDataBlock(byte[] bytes, int offset) {
		this.A = (short) (0xFF & bytes[offset + 0]);
		this.n = (short) (0xFF & bytes[offset + 1]);
		this.c = (short) (0xFF & bytes[offset + 2]);
		
		short lengthLow = (short) (0xFF & bytes[offset + 3]);
		short lengthHigh = (short) (0xFF & bytes[offset + 4]);
		
		short checkLow  = (short) (0xFF & bytes[offset + 5]);
		short checkHigh = (short) (0xFF & bytes[offset + 6]);

		// Little-endian, so bytes 0x01, 0x01 give ll 0x101, which is 257.
		this.ll = (lengthHigh << 8) | lengthLow;
		this.LL = (checkHigh << 8) | checkLow;
				
		this.T = (short) (0xFF & bytes[offset + 7]);
		
		short timeLow  = (short) (0xFF & bytes[offset + 8]);
		short timeHigh = (short) (0xFF & bytes[offset + 9]);
		
		this.tt = (timeHigh << 8) | timeLow;

		this.s = (short) (0xFF & bytes[offset + 10]);

		this.i = (short) (0xFF & bytes[offset + 11]);

		// With ll 257, d holds 256 bytes from offset 12, and bytes must extend that far; an ll of
		// 0 gives a negative array size and throws.
		this.d = new byte[this.ll-1];
		
		for (int i = 0; i < this.ll-1; i++) {
			this.d[i] = bytes[offset + 12 + i];
		}
		
	}
}
