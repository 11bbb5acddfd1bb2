/*
 * Tests ZeoBaseLink's framing by feeding hand-built byte streams through a ZeoReader whose
 * listener is the link. Streams are cut into chunks, so blocks arrive split across reads or joined
 * in one. Each block is recorded as identifier times 1000 plus data length, which keeps both order
 * and content in one integer list.
 */
package de.velmelia.zeolib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import gnu.io.NoSuchPortException;

public class ZeoBaseLinkTest {

	/**
	 * Frames one block: 'A' '4', checksum, length and complement, time 0x12, sub-second 0x3456,
	 * sequence 0x78, identifier, data.
	 */
	static byte[] block(int id, int... data) {
		// The length counts the identifier byte plus the data, so four data bytes give 5 and a
		// 16-byte block.
		int ll = data.length + 1;
		byte[] b = new byte[11 + ll];
		// Index 2 starts as the identifier, so the checksum becomes identifier plus data bytes
		// modulo 256; the sub-second value is stored low byte first.
		int[] header = { 'A', '4', id, ll, ll >> 8, ~ll, ~ll >> 8, 0x12, 0x56, 0x34, 0x78, id };
		for (int i = 0; i < header.length; i++) {
			b[i] = (byte) header[i];
		}
		for (int i = 0; i < data.length; i++) {
			b[12 + i] = (byte) data[i];
			b[2] += (byte) data[i];
		}
		return b;
	}

	final List<Integer> ids = new ArrayList<Integer>();
	final IZeoRDBListener recorder = new IZeoRDBListener() {
		public void receivedZeoRDB(ZeoRawDataBlock rdb) {
			// For example, identifier 0x84 with four data bytes records 132004.
			ids.add(rdb.i * 1000 + rdb.d.length);
		}
	};

	/**
	 * run() executes on this thread, and no read of the SequenceInputStream spans two chunks.
	 */
	private void read(ZeoBaseLink link, byte[]... reads) {
		List<InputStream> streams = new ArrayList<InputStream>();
		for (byte[] r : reads) {
			streams.add(new ByteArrayInputStream(r));
		}
		ZeoBaseLink.ZeoReader reader = link.new ZeoReader(new SequenceInputStream(Collections.enumeration(streams)));
		reader.addListener(link);
		reader.run();
	}

	private static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + p.length);
			System.arraycopy(p, 0, all, at, p.length);
		}
		return all;
	}

	@Test
	public void splitAndJoinedReadsArriveWholeInOrderAndAsSlices() {
		// Blocks are 16 bytes, so in this 83-byte stream they start at offsets 3, 19, 35, 51 and
		// 67.
		byte[] stream = join("xyz".getBytes(), block(0x9D, 3, 0, 0, 0), block(0x84, 25, 0, 0, 0),
				block(0x02, 0, 0, 0, 0), block(0x00, 5, 0, 0, 0), block(0x02, 0, 0, 0, 0));
		ZeoBaseLink link = new ZeoBaseLink();
		link.addListener(recorder);
		ZeoParser parser = new ZeoParser();
		link.addListener(parser);
		final List<ZeoSlice> slices = new ArrayList<ZeoSlice>();
		parser.addSliceListener(new IZeoSliceListener() {
			public void receivedSlice(ZeoSlice s) {
				slices.add(s);
			}
		});
		// Noise in a read of its own, the first header split twice, then reads that each finish one
		// block and start another.
		read(link, Arrays.copyOfRange(stream, 0, 3), Arrays.copyOfRange(stream, 3, 8),
				Arrays.copyOfRange(stream, 8, 12), Arrays.copyOfRange(stream, 12, 26),
				Arrays.copyOfRange(stream, 26, 70), Arrays.copyOfRange(stream, 70, stream.length));

		// The 0x00 block records as 4; two slices come out because each 0x02 block ends one.
		assertEquals(Arrays.asList(157004, 132004, 2004, 4, 2004), ids);
		assertEquals(2, slices.size());
		assertEquals(3, slices.get(0).sleepState);
		assertEquals(25, slices.get(0).sqi);
		assertEquals(5, slices.get(1).event);
	}

	@Test
	public void blockWithWrongLengthComplementOrMarkerWithAByteBetweenIsSkipped() {
		byte[] bad = block(0x84, 25, 0, 0, 0);
		// Byte 5 is the low byte of the length complement, so the complement no longer matches the
		// length.
		bad[5] ^= 1;
		ZeoBaseLink link = new ZeoBaseLink();
		link.addListener(recorder);
		read(link, bad, block(0x9D, 3, 0, 0, 0),
				join(new byte[] { 'A', 0, '4' }, block(0x84, 25, 0, 0, 0)));
		// Only the bad block is lost: the 0x9D block and the 0x84 block after the broken marker
		// still arrive.
		assertEquals(Arrays.asList(157004, 132004), ids);
	}

	/** Each read ends one byte short of a block's end, so some data always stays buffered. */
	@Test
	public void everyReadEndingMidBlockKeepsReadingPastTheBufferSize() {
		byte[] stream = new byte[1 + 5000 * 16];
		for (int n = 0; n < 5000; n++) {
			System.arraycopy(block(0x84, 25, 0, 0, 0), 0, stream, 1 + n * 16, 16);
		}
		byte[][] reads = new byte[5001][];
		for (int n = 0; n < reads.length; n++) {
			// Read 0 holds the leading byte and the first 15 bytes of block 0; the final read is
			// only the last byte of block 4999.
			reads[n] = Arrays.copyOfRange(stream, n * 16, Math.min(stream.length, n * 16 + 16));
		}
		ZeoBaseLink link = new ZeoBaseLink();
		link.addListener(recorder);
		read(link, reads);
		assertEquals(5000, ids.size());
	}

	@Test
	public void listenerAddedTwiceIsCalledOnceAndRemovedNotAtAll() {
		ZeoBaseLink link = new ZeoBaseLink();
		link.addListener(recorder);
		link.addListener(recorder);
		read(link, block(0x84, 25, 0, 0, 0));
		assertEquals(1, ids.size());
		// A removal after the duplicate add leaves no registration.
		link.removeListener(recorder);
		read(link, block(0x84, 25, 0, 0, 0));
		assertEquals(1, ids.size());
	}

	@Test(expected = NoSuchPortException.class)
	public void connectToMissingPortThrows() throws Exception {
		new ZeoBaseLink().connect("/dev/no-such-zeo-port");
	}
}
