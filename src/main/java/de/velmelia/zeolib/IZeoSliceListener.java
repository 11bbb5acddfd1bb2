/*
 * Callback through which ZeoParser hands on each completed ZeoSlice.
 */
package de.velmelia.zeolib;

public interface IZeoSliceListener {
	
	public void receivedSlice(ZeoSlice s);

}
