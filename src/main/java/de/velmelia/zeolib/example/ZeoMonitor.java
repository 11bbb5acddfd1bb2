/*
 * Wires a ZeoBaseLink to a ZeoParser and prints every parsed slice as one line. Each line holds
 * the timestamp, sleep stage name, signal quality, impedance and bad-signal flag, then the event,
 * frequency bins and first five waveform samples when the slice has them.
 */
package de.velmelia.zeolib.example;

import de.velmelia.zeolib.IZeoSliceListener;
import de.velmelia.zeolib.ZeoBaseLink;
import de.velmelia.zeolib.ZeoParser;
import de.velmelia.zeolib.ZeoSlice;
import de.velmelia.zeolib.ZeoUtility;

/**
 * Prints one line a slice. Arguments: the port name and, optionally, the filter (0 none, 1 50 Hz,
 * 2 60 Hz). Runs until the reader ends.
 */
public class ZeoMonitor {

	public static void main(String[] args) throws Exception {
		ZeoBaseLink link = new ZeoBaseLink();
		ZeoParser parser = new ZeoParser();
		// The filter is set only when a second argument is given.
		if (args.length > 1) {
			parser.setFilter(Integer.parseInt(args[1]));
		}
		link.addListener(parser);
		parser.addSliceListener(new IZeoSliceListener() {
			public void receivedSlice(ZeoSlice s) {
				StringBuilder line = new StringBuilder();
				line.append(s.timestamp).append(" ").append(ZeoUtility.getSleepStage(s.sleepState));
				line.append(" SQI ").append(s.sqi).append(" impedance ").append(s.impedance);
				line.append(" bad signal ").append(s.badSignal);
				// An event of -1 means no event block arrived for this slice.
				if (s.event != -1) {
					line.append(" event ").append(ZeoUtility.getEvent(s.event));
				}
				if (s.frequencyBins != null) {
					for (int i = 0; i < s.frequencyBins.length; i++) {
						line.append(String.format(" %s %s Hz %.3f", ZeoUtility.getFrequencyBinName(i),
								ZeoUtility.getFrequencyBin(i), s.frequencyBins[i]));
					}
				}
				if (s.waveform != null) {
					line.append(" waveform");
					for (int i = 0; i < 5; i++) {
						line.append(String.format(" %.1f", s.waveform[i]));
					}
				}
				System.out.println(line);
			}
		});
		// Both listeners are attached before connecting, so blocks from the port reach the
		// printer.
		link.connect(args[0]);
	}
}
