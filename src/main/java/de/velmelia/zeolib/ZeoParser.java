/*
 * Turns a stream of raw data blocks into slices. Each block's type number selects which field of
 * the current ZeoSlice its payload fills. A block of type 0x02 hands the slice to every registered
 * listener, and a new slice starts with the next block. Waveform blocks pass through a 256-sample
 * sliding window and the notch filter chosen by setFilter. Listeners run on whatever thread calls
 * receivedZeoRDB.
 */
package de.velmelia.zeolib;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZeoParser implements IZeoRDBListener {

	List<IZeoSliceListener> sliceListeners = null;
	ZeoSlice currentSlice = null;
	/**
	 * Sliding window of 256 scaled samples: indices 0..127 hold the previous waveform block and
	 * 128..255 the newest one.
	 */
	double[] waveBuffer = null;

	// 0 = kein Filter
	// 1 = 50Hz Notch-Filter
	// 2 = 60Hz Notch-Filter
	int filter = 0;
	
	Calendar cal = new GregorianCalendar();
	
	public ZeoParser(){
		super();
		sliceListeners = new CopyOnWriteArrayList<IZeoSliceListener>();
		waveBuffer = new double[256];
		
		
	}
	
	public void addSliceListener(IZeoSliceListener listener) {
		if (!sliceListeners.contains(listener)) {
			sliceListeners.add(listener);
		}
	}
	
	public void removeSliceListener(IZeoSliceListener listener) {
		if (sliceListeners.contains(listener)) {
			sliceListeners.remove(listener);
		}
	}
	
	public void removeAllListeners() {
		sliceListeners.clear();
	}
	
	public void setFilter(int f) {
		// Values outside 0..2 are ignored, and the current filter stays in place.
		if (f >= 0 && f <= 2) {
			filter = f;
		}
	}
	
	public int getFilter() {
		return filter;
	}
	
	@Override
	public void receivedZeoRDB(ZeoRawDataBlock rdb) {
		
		// A slice is created lazily on the first block after a slice end; fields that no later
		// block sets keep their ZeoSlice defaults.
		if (currentSlice == null) {
			currentSlice = new ZeoSlice();
		}
		
		// Read for every block, but only the timestamp case uses it.
		long zeoTime = ZeoUtility.getUInt32(rdb.d, 0);
		
		switch (rdb.i) {
		
		// Version
		case 0x03:
			// d[0] is a signed byte, so here and for sleep state and event, values from 0x80 up
			// are stored as negative numbers.
			currentSlice.version = rdb.d[0];
			break;
		
		// Zeo Time Stamp
		case 0x8A:
			currentSlice.timestamp = getLocalTimestamp(zeoTime);
			break;
		
		// Wave Form
		case 0x80:
			
			// die waveform enthält 128 Samples, also 256 Bytes
			
			if (rdb.ll == 0x101) {
				
				// Only ll 0x101 is decoded; it gives 256 payload bytes for 128 samples, and any
				// other length leaves the waveform untouched.
				currentSlice.waveform = new double[128];
				
				for (int i = 0; i < 128; i++) {
					int value = ZeoUtility.getInt16(rdb.d, i * 2);
					
					// Samples are scaled by 315/32768, so 16384 becomes 157.5.
					waveBuffer[128 + i] = value * 315 / 32768.0;
				}
				
				// wir haben die 256 Punkte eingelesen, also filtern wir die
				// und geben nur 128 zurück
				
				double[] filtered = null;
				
				if (filter == 0) {
					filtered = new double[256];
					for (int i = 0; i < 256; i++) {
						filtered[i] = waveBuffer[i];
					}
				}
				else if (filter == 1) {
					filtered = ZeoUtility.filter50Hz(waveBuffer);
				}
				else {
					filtered = ZeoUtility.filter60Hz(waveBuffer);
				}

				// wir haben ein 256-Punkte Array
				
				for (int i = 0; i < 128; i++) {
					// With no filter, filtered[i] equals waveBuffer[i], so the slice gets window
					// samples 90..217. The symmetric 51-tap kernels instead center output k on
					// input k-25.
					currentSlice.waveform[i] = filtered[i+90];
					// Shifting the new half down keeps it as the previous block for the next
					// waveform.
					waveBuffer[i] = waveBuffer[i+128];
				}
				
			} 
			
			break;

		// Frequency Bins
		case 0x83:
			
			currentSlice.frequencyBins = new double[7];
			
			for (int i = 0; i < 7; i++) {			
				currentSlice.frequencyBins[i] = ZeoUtility.getUInt16(rdb.d, i * 2) / 32768.0;
			}
			
			break;
			
		// SQI
		case 0x84:
			currentSlice.sqi = (short) (0xFF & rdb.d[0]);
			break;
			
		// Impedance
		case 0x97:
			
			long impedance = ZeoUtility.getUInt32(rdb.d, 0);
			
			// Each 16-bit half is offset by 0x8000, so raw 0x80038004 gives impi 4, impq 3 and
			// impedance 5.
			long impi = (impedance & 0xFFFF) - 0x8000;
			long impq = ((impedance & 0xFFFF0000) >> 16) - 0x8000;
			
			// When the low half is 0xFFFF, impedance keeps its old value, which is -1 in a fresh
			// slice.
			if (impi != 0x7FFF) {
				long impSquared = (impi * impi + impq * impq);
				currentSlice.impedance = Math.sqrt(impSquared);
			}
			
			break;
						
		// Bad Signal
		case 0x9C:
			currentSlice.badSignal = (ZeoUtility.getUInt32(rdb.d, 0) > 0);
			break;
			
		// Sleep State
		case 0x9D:
			currentSlice.sleepState = rdb.d[0];
			break;
			
		// Event
		case 0x00:
			currentSlice.event = rdb.d[0];
			break;
		
		// Slice End
		case 0x02:
			if (currentSlice != null) {
				// The slice is handed on and then dropped, so the next block starts a new one.
				callSliceListeners(currentSlice);
				currentSlice = null;
			}
			
			break;
			
		}
	}
	
	private Date getLocalTimestamp(long zeoTime) {
		
		TimeZone localTimezone = TimeZone.getDefault();
		// The seconds become milliseconds, and the default zone's offset is subtracted, so a zone
		// one hour ahead yields 3,600,000 ms earlier.
		long offset = localTimezone.getOffset(zeoTime * 1000);
		return (new Date((zeoTime * 1000) - offset));
		
	}
	
	private void callSliceListeners(ZeoSlice s) {
		// The copy-on-write list allows changes during delivery; null entries are skipped.
		for (IZeoSliceListener listener : sliceListeners) {
			if (listener != null) {
				listener.receivedSlice(s);
			}
		}
	}

	
}
