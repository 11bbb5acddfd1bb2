/*
 * Callback through which ZeoBaseLink and its reader hand on each decoded raw data block.
 */
package de.velmelia.zeolib;

public interface IZeoRDBListener {
	
	public void receivedZeoRDB(ZeoRawDataBlock rdb);

}
