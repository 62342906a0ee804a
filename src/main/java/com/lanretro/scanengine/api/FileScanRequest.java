package com.lanretro.scanengine.api;

/**
 * A scan of a file that the server reads itself from the path it is given. Created by
 * ScanEngine.createFileScanRequest.
 */
public interface FileScanRequest {

	/**
	 * Runs the scan, and reports failures as ScanException instead of IOException.
	 */
	Result scanFile() throws ScanException;
}
