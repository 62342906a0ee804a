/*
 * Builds and sends a file-mode ICAP scan request for a file that the server reads by path, then
 * returns the parsed server reply. Constructors and reinitialize set the per-request flags, and
 * scanFile uses them. It runs the option reader that the engine flag selects, asks
 * Header.getHeader for the request bytes, writes them to the socket stream inherited from
 * RequestImpl and returns what read() parses. When insight calls are disabled, insightOptions is
 * kept null, so getHeader emits only the disable marker.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

class FileScanRequestImpl extends RequestImpl implements FileScanRequest {

  /**
   * When true, getHeader addresses the extended-threat service instead of the plain one, unless
   * the avscan system property overrides both.
   */
  private boolean extendedThreatInfo;
  InsightOptions insightOptions = null;
  boolean disabledinsight = false;
  /**
   * Set only by the constructor that takes insight options, and not read here.
   */
  boolean insightApi = false;

  FileScanRequestImpl(InetAddress[] inadds, int[] ports, ISTagInfo[] istaginfo,
                      String actualFile,
                      OutputStream os, Policy scanpolicy) {
    // No insight options are given here, so insightOptions stays null and getHeader adds no
    // insight line.
    super(inadds, ports, istaginfo, actualFile, null, os, scanpolicy, null);
    extendedThreatInfo = false;
  }

  FileScanRequestImpl(InetAddress[] inadds, int[] ports, ISTagInfo[] istaginfo,
                      String actualFile,
                      OutputStream os, Policy scanpolicy, boolean extendedThreatInfo) {
    super(inadds, ports, istaginfo, actualFile, null, os, scanpolicy, null);
    this.extendedThreatInfo = extendedThreatInfo;
  }

  FileScanRequestImpl(InetAddress[] inadds, int[] ports, ISTagInfo[] istaginfo,
                      String actualFile,
                      OutputStream os, Policy scanpolicy, boolean extendedThreatInfo, boolean disableinsight, InsightOptions io) {
    super(inadds, ports, istaginfo, actualFile, null, os, scanpolicy, io);
    this.extendedThreatInfo = extendedThreatInfo;
    this.disabledinsight = disableinsight;
    // The options still go to the superclass, but the header sees them only while insight calls
    // are enabled.
    if (disabledinsight)
      this.insightOptions = null;
    else
      this.insightOptions = io;
    insightApi = true;

  }

  FileScanRequestImpl(InetAddress inadd, int port, ISTagInfo istaginfo,
                      String actualFile,
                      File originalFile,
                      OutputStream os, Policy scanpolicy, boolean isPersistent,
                      boolean _extendedThreatInfo, boolean disableinsightapicall, InsightOptions i) {

    super(inadd, port, istaginfo, actualFile, null, os, scanpolicy, i, isPersistent);
    this.extendedThreatInfo = _extendedThreatInfo;
    this.disabledinsight = disableinsightapicall;
    if (disableinsightapicall)
      this.insightOptions = null;
    else
      this.insightOptions = i;
  }

  /**
   * Resets the per-scan flags for reuse and returns whatever the superclass reinitialize reports;
   * insight options are cleared under the same rule as in the constructors.
   */
  boolean reinitialize(String actualFile,
                       File originalFile,
                       OutputStream os, Policy scanpolicy,
                       boolean _extendedThreatInfo,
                       boolean disableinsightapicall,
                       InsightOptions io) {
    this.extendedThreatInfo = _extendedThreatInfo;
    this.disabledinsight = disableinsightapicall;
    if (disableinsightapicall)
      this.insightOptions = null;
    else
      this.insightOptions = io;
    return super.reinitialize(actualFile, null, os, scanpolicy, io);
  }

  public Result scanFile() throws ScanException {
    Long file_size = 0L;

    try {
      // If the length cannot be read, the size stays 0.
      file_size = new File(actualFile).length();
    } catch (Exception e) {

    }

    // The hex size followed by CRLF is the chunk-size line form of HTTP chunked coding; a 300-byte
    // file gives 12c then CRLF.
    byte[] fileContentLength = (Long.toHexString(file_size) + "\r\n").getBytes();
    result = new Result();

    try {
      if (ScanEngine.isNewImplemenation)
        readOptionsEx(Header.fileMode, extendedThreatInfo);
      else
        readOptions(Header.fileMode, extendedThreatInfo);

      // Only header bytes are written in file mode. The server learns the file from the X-Filepath
      // line, and the Connection line follows the persistent flag.
      headerBytes = Header.getHeader(actualFile, originalFile, socket.getInetAddress().getHostAddress(), socket.getPort(), policy, "FILEMOD", xClientIP, extendedThreatInfo, disabledinsight, insightOptions, isPersistentConn);

      socketOutputStream.write(headerBytes);

    } catch (IOException ie) {
      // Write failures and option-read failures alike surface as a server-write error.
      throw new ScanException(" Unable to send data to the Server.", ErrorCode.ERROR_ON_SERVER_WRITE);
    }

    result = read();

    return result;
  }

}
