/*
 * Feeds framed blocks straight into ZeoParser.receivedZeoRDB, without a link, and inspects the
 * slices delivered to listeners. Each 0x02 block delivers the slice built since the previous one,
 * and fields that no block set keep their defaults.
 */
package de.velmelia.zeolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class ZeoParserTest {

	final ZeoParser parser = new ZeoParser();
	final List<ZeoSlice> slices = new ArrayList<ZeoSlice>();
	final IZeoSliceListener collector = new IZeoSliceListener() {
		public void receivedSlice(ZeoSlice s) {
			slices.add(s);
		}
	};

	private void send(int id, int... data) {
		parser.receivedZeoRDB(new ZeoRawDataBlock(ZeoBaseLinkTest.block(id, data), 0));
	}

	/** Samples 32767 and -32768, then zeros. */
	private void sendWaveform() {
		// Samples are little-endian byte pairs, so 256 bytes give 128 samples.
		int[] wave = new int[256];
		wave[0] = 0xFF;
		wave[1] = 0x7F;
		wave[3] = 0x80;
		send(0x80, wave);
	}

	@Test
	public void fullSliceFillsEveryField() {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the timestamp check repeatable; the finally block restores the
		// default for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		try {
			parser.addSliceListener(collector);
			// Little-endian 0x00015180 is 86400; with the zone one hour ahead, the expected
			// instant is 86400 - 3600 seconds.
			send(0x8A, 0x80, 0x51, 0x01, 0x00);
			send(0x03, 3, 0, 0, 0);
			sendWaveform();
			// Bin pairs 0x4000 and 0xFFFF read as 16384 and 65535; divided by 32768 they give 0.5
			// and about 2.0.
			send(0x83, 0x00, 0x40, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			send(0x84, 200, 0, 0, 0);
			// Halves 0x812C and 0x8190 lie 300 and 400 above 0x8000; the expected impedance is
			// 500.
			send(0x97, 0x2C, 0x81, 0x90, 0x81);
			send(0x9C, 1, 0, 0, 0);
			send(0x9D, 3, 0, 0, 0);
			send(0x00, 7, 0, 0, 0);
			send(0x02, 0, 0, 0, 0);
		} finally {
			TimeZone.setDefault(zone);
		}

		assertEquals(1, slices.size());
		ZeoSlice s = slices.get(0);
		assertEquals(new Date((86400 - 3600) * 1000L), s.timestamp);
		assertEquals(3, s.version);
		assertEquals(128, s.waveform.length);
		// -32768 becomes exactly -315, so samples scale by 315/32768, and the two input samples
		// land at indexes 38 and 39.
		assertEquals(32767 * 315 / 32768.0, s.waveform[38], 1e-9);
		assertEquals(-315, s.waveform[39], 1e-9);
		assertArrayEquals(new double[] { 0.5, 65535 / 32768.0, 0, 0, 0, 0, 0 }, s.frequencyBins, 1e-9);
		assertEquals(200, s.sqi);
		assertEquals(500, s.impedance, 1e-9);
		assertTrue(s.badSignal);
		assertEquals(3, s.sleepState);
		assertEquals(7, s.event);
	}

	@Test
	public void nextSliceStartsNewAndKeepsDefaultsForMissingBlocks() {
		parser.addSliceListener(collector);
		send(0x00, 5, 0, 0, 0);
		send(0x02, 0, 0, 0, 0);
		// A low half of 0xFFFF marks no impedance.
		send(0x97, 0xFF, 0xFF, 0x90, 0x81);
		send(0x02, 0, 0, 0, 0);

		assertEquals(2, slices.size());
		ZeoSlice s = slices.get(1);
		// The second slice is a new object, not the first one reset.
		assertNotSame(slices.get(0), s);
		assertEquals(-1, s.event);
		assertEquals(-1, s.impedance, 0);
		assertNull(s.timestamp);
		assertEquals(-1, s.version);
		assertNull(s.waveform);
		assertNull(s.frequencyBins);
		assertEquals(0, s.sqi);
		assertFalse(s.badSignal);
		assertEquals(-1, s.sleepState);
	}

	@Test
	public void removedSliceListenersAreNotCalled() {
		final List<ZeoSlice> other = new ArrayList<ZeoSlice>();
		parser.addSliceListener(collector);
		parser.addSliceListener(new IZeoSliceListener() {
			public void receivedSlice(ZeoSlice s) {
				other.add(s);
			}
		});
		parser.removeSliceListener(collector);
		send(0x02, 0, 0, 0, 0);
		// This also drops the listener still registered, so the second 0x02 block reaches no one.
		parser.removeAllListeners();
		send(0x02, 0, 0, 0, 0);

		assertEquals(0, slices.size());
		assertEquals(1, other.size());
	}

	@Test
	public void filterChangesWaveformAndIgnoresValuesOutOfRange() {
		List<double[]> waves = new ArrayList<double[]>();
		parser.addSliceListener(collector);
		for (int f = 0; f <= 2; f++) {
			parser.setFilter(f);
			sendWaveform();
			send(0x02, 0, 0, 0, 0);
			waves.add(slices.get(f).waveform);
			// Clears the history for the next filter.
			send(0x80, new int[256]);
		}
		assertFalse(Arrays.equals(waves.get(0), waves.get(1)));
		assertFalse(Arrays.equals(waves.get(0), waves.get(2)));
		assertFalse(Arrays.equals(waves.get(1), waves.get(2)));

		parser.setFilter(3);
		parser.setFilter(-1);
		// Values 3 and -1 are ignored, and the last valid filter stays.
		assertEquals(2, parser.getFilter());
	}
}
