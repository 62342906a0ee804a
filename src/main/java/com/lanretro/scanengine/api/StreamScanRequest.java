package com.lanretro.scanengine.api;

/**
 * A scan of content sent to the server over the connection. Either scanFile() sends the named
 * file, or the caller sends the content with send() and ends it with finish(). Created by
 * ScanEngine.createStreamScanRequest.
 */
public interface StreamScanRequest {

	void send(byte[] b) throws ScanException;

	void send(byte[] b, int offset, int len) throws ScanException;

	/**
	 * Sends the whole actualFile through send in chunks, then returns finish()'s result.
	 */
	Result scanFile() throws ScanException;

	Result finish() throws ScanException;
}
