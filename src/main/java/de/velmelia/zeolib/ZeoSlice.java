/*
 * Holder for one slice's decoded values, filled by ZeoParser; a field keeps its initial value when
 * its block never arrives.
 */
package de.velmelia.zeolib;

import java.util.Date;

public class ZeoSlice {

	public Date timestamp = null;
	
	public int version = -1;
	
	public short sqi = 0;
	
	public double impedance = -1;
	
	public int event = -1;
	
	public boolean badSignal = false;
	public double[] waveform = null;
	
	public int sleepState = -1;
	
	public double[] frequencyBins = null;
	
}
