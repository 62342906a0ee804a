package com.lanretro.scanengine.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper for an InputStream designed to facilitate basic reading from the stream.
 * @see java.io.InputStream
 */
final class ICAPStreamReader {

	private InputStream bitstream = null;
	private boolean started = false;

	/**
	 * Constructor. Wraps an <code>InputStream</code> with extra functionality.
	 * @param bitstream an input stream
	 */
	public ICAPStreamReader(InputStream bitstream) {
		this.bitstream = bitstream;
	}

	/**
	 * Marks the reader as started.
	 */
	public final void start() {
		started = true;
	}

	/**
	 * Reads a single line from the stream, including the carriage-return line-feed combination
	 * at the end of the line. The CRLF is removed from the returned string.
	 * @return The line read cast as a string.
	 * @throws IOException if reading the stream fails
	 */
	public final String readLine() throws IOException {
		StringBuilder textLine = new StringBuilder();
		int ch;

		while ((ch = bitstream.read()) != -1) {
			char c = (char) ch;
			if (c == '\r') {
				// The byte after '\r' is dropped without checking that it is '\n'.
				bitstream.read(); // read the '\n' and discard it
				break;
			}
			textLine.append(c);
		}
		return textLine.toString();
	}


	public final int read() throws IOException {
		return bitstream.read();
	}


	/**
	 * May fill fewer bytes than the buffer holds; returns -1 at end of stream.
	 */
	public final int read(byte[] chunkBuffer) throws IOException {
		return bitstream.read(chunkBuffer);
	}


	public final int read(byte[] httpBody, int offset, int length) throws IOException {
		return bitstream.read(httpBody, offset, length);
	}

}
