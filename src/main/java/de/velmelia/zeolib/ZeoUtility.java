/*
 * Static helpers of three kinds. Lookups turn sleep-stage numbers, frequency-bin indices and event
 * codes into text. Little-endian readers pull signed or unsigned 16- and 32-bit values from a byte
 * array at an offset. Two fixed 51-tap kernels are applied to a sample array by full convolution.
 * ZeoParser uses the readers to decode payloads and the kernels to filter waveforms; the lookups
 * serve callers that display slice values.
 */
package de.velmelia.zeolib;

public class ZeoUtility {
	
	public static String getSleepStage(int s) {
		// Index 0 through 4 selects the name directly; any other value, including -1 from an unset
		// slice, gives "no data".
		String stageName[] = { "undefined", "Awake", "REM", "Light", "Deep" };
		
		if (s >= 0 && s <= 4) {
			return stageName[s];
		}
		else {
			return "no data";
		}
	}
	
	public static String getFrequencyBin(int f) {
		String[] frequencyBin = { "2-4", "4-8", "8-13", "11-14", "13-18", "18-21", "30-50" };
		
		// The seven labels line up with the seven entries of ZeoSlice.frequencyBins; out-of-range
		// indices give an empty string.
		if (f >= 0 && f <= 6) {
			return frequencyBin[f];
		}
		else {
			return "";
		}
	}
	
	public static String getFrequencyBinName(int f) {
		// Uses the same 0..6 indexing as getFrequencyBin, and two indices share the same name.
		String[] binName = { "Delta", "Teta", "Alpha", "Beta", "Beta", "Beta Schlafspindeln", "Gamma"};
		
		if (f >= 0 && f <= 6) {
			return binName[f];
		}
		else {
			return "";
		}

	}
	
	public static String getEvent(int e) {
		// Only these nine codes have names; any other code, including -1 from an unset slice,
		// gives "unknown event" followed by its number.
		if (e == 0x05) return "NightStart";
		if (e == 0x07) return "SleepOnset";
		if (e == 0x0E) return "HeadbandDocked";
		if (e == 0x0F) return "HeadbandUnDocked";
		if (e == 0x10) return "AlarmOff";
		if (e == 0x11) return "AlarmSnooze";
		if (e == 0x13) return "AlarmPlay";
		if (e == 0x15) return "NightEnd";
		if (e == 0x24) return "NewHeadband";
		
		return ("unknown event " + e);
	}
	

	// Hilfsmethoden für Byte-Stream Conversions
	
	//
	// getInt16
	//
	// Holt sich aus einem Bytestream ab der Position Offset einen Int mit 16 Bits
	// und gibt diesen Wert zurück
	//
	public static short getInt16(byte[] buffer, int offset) {
		int low  = 0xFF & buffer[offset];
		int high = 0xFF & buffer[offset+1];
		
		// The cast to short keeps the sign, so bytes 0x00, 0x80 give -32768.
		return (short) (low | (high << 8));	
	}
	
	//
	// getInt32
	//
	// Holt sich aus einem Bytestream ab der Position Offset einen Int mit 32 Bits
	// und gibt diesen Wert zurück
	//
	public static int getInt32(byte[] buffer, int offset) {
		int low = 0xFF & buffer[offset];
		int high = 0xFF & buffer[offset+1];
		int higher = 0xFF & buffer[offset+2];
		int higherhigh = 0xFF & buffer[offset+3];
		
		// The top byte shifted by 24 sets the int sign bit, so bytes 0xFF, 0xFF, 0xFF, 0xFF give
		// -1.
		return low | (high << 8) | (higher << 16) | (higherhigh << 24);
	}
	
	//
	// getUInt16
	//
	// Holt sich aus einem Bytestream ab der Position Offset einen unsigned Int mit 16 Bits
	// und gibt diesen Wert zurück
	//
	public static int getUInt16(byte[] buffer, int offset) {
		int low  = 0xFF & buffer[offset];
		int high = 0xFF & buffer[offset+1];
		
		// The mask keeps the result in 0..65535, so bytes 0xFF, 0xFF give 65535.
		return (low | (high << 8)) & 0xFFFF;	
	}
		
	//
	// getUInt32
	//
	// Holt sich aus einem Bytestream ab der Position Offset einen unsigned Int mit 32 Bits
	// und gibt diesen Wert zurück
	//
	public static long getUInt32(byte[] buffer, int offset) {
		int low = 0xFF & buffer[offset];
		int high = 0xFF & buffer[offset+1];
		int higher = 0xFF & buffer[offset+2];
		int higherhigh = 0xFF & buffer[offset+3];
		
		// The int expression can be negative, and masking with 0xFFFFFFFFL widens it without sign,
		// so four 0xFF bytes give 4294967295.
		return (low | (high << 8) | (higher << 16) | (higherhigh << 24)) & 0xFFFFFFFFL;
	}

	
	public static double[] filter50Hz(double[] buffer) {
		// 51 symmetric coefficients, with the largest at index 25.
		final double[] filter = {	
				-0.0009337,
				-0.0071805,
				0.0107807,
				-0.0064261,
				-0.003589,
				0.0122252,
				-0.0125093,
				0.0029716,
				0.0103988,
				-0.0176843,
				0.0121395,
				0.0040537,
				-0.0199821,
				0.0229397,
				-0.0079466,
				-0.016892,
				0.033915,
				-0.0273221,
				-0.0043582,
				0.0433898,
				-0.0602276,
				0.0302308,
				0.0498112,
				-0.1558114,
				0.2459443,
				0.71875,
				0.2459443,
				-0.1558114,
				0.0498112,
				0.0302308,
				-0.0602276,
				0.0433898,
				-0.0043582,
				-0.0273221,
				0.033915,
				-0.016892,
				-0.0079466,
				0.0229397,
				-0.0199821,
				0.0040537,
				0.0121395,
				-0.0176843,
				0.0103988,
				0.0029716,
				-0.0125093,
				0.0122252,
				-0.003589,
				-0.0064261,
				0.0107807,
				-0.0071805,
				-0.0009337
		};
		
		int bufferLength = buffer.length;
		int kernelLength = filter.length;
		// Full convolution output has n+m-1 entries, so a 256-sample window gives 306 values.
		int outLength = bufferLength + kernelLength - 1;
		double[] retval = new double[outLength];
		int outIndex = 0;

		for ( int k = 0; k < outLength; k++) {
			// lower and upper clip i to positions where the input and kernel overlap; for k 0 only
			// buffer[0]*filter[0] is summed.
			int lower = Math.max ( 0, k - (kernelLength-1 ));
			int upper = Math.min ( bufferLength-1, k);

			double sum = 0;
			
			for ( int i = lower; i <= upper; i++) {
				// Output k sums buffer[i]*filter[k-i]; because the kernel is symmetric, the order
				// of kernel indices does not change the result.
				sum += buffer[i] * filter[k-i];
			}
			retval[outIndex++] = sum;
		}

		return retval;	
	}

	
	
// 60Hz Filter
		
	public static double[] filter60Hz(double[] buffer) {
		// Same 51-tap symmetric layout and full convolution as filter50Hz, with different
		// coefficients, so the output again has n+50 entries.
		final double[] filter = {	
			0.0056,
			0.0190,
			0.0113,
			-0.0106,
			0.0029,
			0.0041,
			-0.0082,
			0.0089,
			-0.0062,
			0.0006,
			0.0066,
			-0.0129,
			0.0157,
			-0.0127,
			0.0035,
			0.0102,
			-0.0244,
			0.0336,
			-0.0323,
			0.0168,
			0.0136,
			-0.0555,
			0.1020,
			-0.1446,
			0.1743,
			0.8150,
			0.1743,
			-0.1446,
			0.1020,
			-0.0555,
			0.0136,
			0.0168,
			-0.0323,
			0.0336,
			-0.0244,
			0.0102,
			0.0035,
			-0.0127,
			0.0157,
			-0.0129,
			0.0066,
			0.0006,
			-0.0062,
			0.0089,
			-0.0082,
			0.0041,
			0.0029,
			-0.0106,
			0.0113,
			0.0190,
			0.0056
		};
		
		int bufferLength = buffer.length;
		int kernelLength = filter.length;
		int outLength = bufferLength + kernelLength - 1;
		double[] retval = new double[outLength];
		int outIndex = 0;

		for ( int k = 0; k < outLength; k++) {
			int lower = Math.max ( 0, k - (kernelLength-1 ));
			int upper = Math.min ( bufferLength-1, k);

			double sum = 0;
			
			for ( int i = lower; i <= upper; i++) {
				sum += buffer[i] * filter[k-i];
			}
			retval[outIndex++] = sum;
		}

		return retval;	
	}

	
	
}
