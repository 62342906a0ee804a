/*
 * Wraps an input stream to read CRLF-terminated ICAP response lines and raw bytes; start() sets
 * the started flag, which nothing here reads.
 */
package com.lanretro.scanengine.api;

import java.io.IOException;
import java.io.InputStream;

final class ICAPStreamReader {

  private InputStream bitstream = null;
  private boolean started = false;

  public ICAPStreamReader(InputStream is) {
    bitstream = is;
  }

  public final void start() {
    started = true;
  }

  public final String readLine() throws IOException, ScanException {
    int temp = 0;
    char c = 0;
    StringBuilder value = new StringBuilder();

    while ((temp = bitstream.read()) != -1) {
      c = (char) temp;

      // The byte after a carriage return is consumed unchecked, taken as the line feed of CRLF.
      if (c == '\r') {
        bitstream.read();
        break;
      }

      value.append(c);

    }

    // An empty line still returns an empty string. Only an end of stream before any character
    // throws, and a partial line cut off by end of stream is returned as is.
    if (value.length() <= 0 && c != '\r') {
      throw new ScanException("Error in reading response from server.", ErrorCode.ERROR_INPUT_STREAM_OPEN);
    }

    return value.toString();
  }

  public final int read() throws IOException {
    return bitstream.read();
  }

  public final int read(byte[] b) throws IOException {
    return bitstream.read(b);
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    return bitstream.read(b, off, len);

  }

}
