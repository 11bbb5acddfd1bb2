/*
 * Checks ZeoUtility's name lookups and their fallbacks out of range, and its little-endian integer
 * readers. Also checks that the 50 Hz and 60 Hz filters remove their hum while passing a slow 2 Hz
 * wave.
 */
package de.velmelia.zeolib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZeoUtilityTest {

	@Test
	public void namesInAndOutOfRange() {
		assertEquals("undefined", ZeoUtility.getSleepStage(0));
		assertEquals("Deep", ZeoUtility.getSleepStage(4));
		assertEquals("no data", ZeoUtility.getSleepStage(5));
		assertEquals("no data", ZeoUtility.getSleepStage(-1));
		assertEquals("2-4", ZeoUtility.getFrequencyBin(0));
		assertEquals("30-50", ZeoUtility.getFrequencyBin(6));
		assertEquals("", ZeoUtility.getFrequencyBin(7));
		assertEquals("Delta", ZeoUtility.getFrequencyBinName(0));
		assertEquals("Gamma", ZeoUtility.getFrequencyBinName(6));
		assertEquals("", ZeoUtility.getFrequencyBinName(-1));
		assertEquals("NightStart", ZeoUtility.getEvent(0x05));
		assertEquals("NewHeadband", ZeoUtility.getEvent(0x24));
		assertEquals("unknown event 6", ZeoUtility.getEvent(6));
	}

	@Test
	public void readsLittleEndianSignedAndUnsigned() {
		// At offset 1, bytes 0x34 0x12 give 0x1234 as 16 or 32 bits; at offset 5, all-0xFF bytes
		// give -1 signed and 0xFFFF or 0xFFFFFFFF unsigned.
		byte[] bytes = { 0x00, 0x34, 0x12, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		assertEquals(0x1234, ZeoUtility.getInt16(bytes, 1));
		assertEquals(0x1234, ZeoUtility.getInt32(bytes, 1));
		assertEquals(-1, ZeoUtility.getInt16(bytes, 5));
		assertEquals(-1, ZeoUtility.getInt32(bytes, 5));
		assertEquals(0xFFFF, ZeoUtility.getUInt16(bytes, 5));
		assertEquals(0xFFFFFFFFL, ZeoUtility.getUInt32(bytes, 5));
	}

	/** Largest distance of the output from gain times the input delayed by 25, where all taps overlap. */
	private static double deviation(double[] out, double[] in, double gain) {
		double max = 0;
		for (int k = 50; k < 256; k++) {
			max = Math.max(max, Math.abs(out[k] - gain * in[k - 25]));
		}
		return max;
	}

	@Test
	public void filtersRemoveTheirHumAndPassSlowWaves() {
		double[] hum50 = new double[256];
		double[] hum60 = new double[256];
		double[] slow = new double[256];
		for (int k = 0; k < 256; k++) {
			// Dividing k by 128 samples each sine at 128 samples per second.
			hum50[k] = Math.sin(2 * Math.PI * 50 * k / 128);
			hum60[k] = Math.sin(2 * Math.PI * 60 * k / 128);
			slow[k] = Math.sin(2 * Math.PI * 2 * k / 128);
		}
		double[] out50 = ZeoUtility.filter50Hz(hum50);
		double[] out60 = ZeoUtility.filter60Hz(hum60);
		// Each output is 50 samples longer than the 256-sample input.
		assertEquals(306, out50.length);
		assertEquals(306, out60.length);
		// Gain 0 means the hum must drop below 0.02; gain 1 below lets the 2 Hz wave through
		// within 0.1.
		assertEquals(0, deviation(out50, hum50, 0), 0.02);
		assertEquals(0, deviation(out60, hum60, 0), 0.02);
		assertEquals(0, deviation(ZeoUtility.filter50Hz(slow), slow, 1), 0.1);
		assertEquals(0, deviation(ZeoUtility.filter60Hz(slow), slow, 1), 0.1);
	}
}
