/*
 * Checks that ZeoRawDataBlock decodes each header field and the data of a block placed two bytes
 * into a larger array.
 */
package de.velmelia.zeolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ZeoRawDataBlockTest {

	@Test
	public void decodesHeaderAndDataAtOffset() {
		byte[] framed = ZeoBaseLinkTest.block(0x9D, 0x03, 0xF0);
		byte[] bytes = new byte[framed.length + 2];
		System.arraycopy(framed, 0, bytes, 2, framed.length);

		ZeoRawDataBlock rdb = new ZeoRawDataBlock(bytes, 2);

		assertEquals('A', rdb.A);
		assertEquals('4', rdb.n);
		assertEquals((0x9D + 0x03 + 0xF0) & 0xFF, rdb.c);
		// ll is 3, the identifier plus two data bytes, and LL is its 16-bit complement 0xFFFC; d
		// holds only the two data bytes.
		assertEquals(3, rdb.ll);
		assertEquals(0xFFFC, rdb.LL);
		assertEquals(0x12, rdb.T);
		assertEquals(0x3456, rdb.tt);
		assertEquals(0x78, rdb.s);
		assertEquals(0x9D, rdb.i);
		assertArrayEquals(Arrays.copyOfRange(framed, 12, 14), rdb.d);
	}
}
