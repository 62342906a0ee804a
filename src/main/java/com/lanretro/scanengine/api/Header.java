/*
 * Assembles the ICAP request text that scan requests send: a request line naming the scan service
 * and optional action, host and client headers, an optional insight options line, mode-specific
 * Connection and path lines, and the Encapsulated section. Two system properties, read once when
 * the class loads, switch on the avscan service path and the Allow: 204 header for every request
 * built afterwards. getHeader returns bytes in the platform default charset, and getOptionsHeader
 * returns the OPTIONS text as a String built from the connected socket's address.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.net.Socket;

/**
 * This class contains static methods for creating the headers required
 * for ICAP communication.
 */
class Header {
  /**
   * Mode strings that callers pass as the ICAP method.
   */
  public static String fileMode = "FILEMOD";
  public static String respMode = "RESPMOD";

  static boolean use_avscan;
  static boolean allow_204;
  static {
    String s = System.getProperty("com.lanretro.sse.use_avscan");
    if (s != null && s.equalsIgnoreCase("true"))
      use_avscan = true;
    else
      use_avscan = false;

    s = System.getProperty("com.lanretro.sse.allow_204");
    if (s != null && s.equalsIgnoreCase("true"))
      allow_204 = true;
    else
      allow_204 = false;
  }

  /*
   * Creates the header request data to be sent to the Server.
   */
  static byte[] getHeader(String filepath,
                          File originalFile,
                          String hostName,
                          int portno,
                          Policy policy,
                          String mode,
                          String xclientip,
                          boolean extendedThreatInfo,
                          boolean disableinsightapicall,
                          InsightOptions io,
                          boolean isPersistentConn)
          throws ScanException {
    String connectionName;

    if (policy == Policy.DEFAULT) {
      if (use_avscan)
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/AVSCAN ICAP/1.0\r\n";
      else if (extendedThreatInfo)
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/SYMCScanRespEx-AV ICAP/1.0\r\n";
      else
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/SYMCScanResp-AV ICAP/1.0\r\n";
    } else {
      if (use_avscan)
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/AVSCAN?action=" + policy + " ICAP/1.0\r\n";
      else if (extendedThreatInfo)
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/SYMCScanRespEx-AV?action=" + policy + " ICAP/1.0\r\n";
      else
        connectionName = mode + " icap://" + hostName + ":" + portno
                + "/SYMCScanResp-AV?action=" + policy + " ICAP/1.0\r\n";
    }

    // RESPMOD always gets keep-alive here; file mode decides its Connection line further down.
    if (mode.equals("RESPMOD")) {
      connectionName = connectionName + "Connection: keep-alive\r\n";
    }
    if (allow_204)
      connectionName = connectionName + "Allow: 204\r\n";
    String header = connectionName + "Host: " + hostName + ":" + portno
            + "\r\n";

    String fileName;
    if (xclientip != null) {
      header = header + "X-Client-IP: " + xclientip + "\r\n";
    }

    // Disabling insight wins over any supplied options, which are then ignored.
    if (disableinsightapicall) {
      header = header + "X-Insight-Input-Info: DisableInsightCall=1\r\n";
    } else if (io != null) {
      // Each accepted option is appended as a tab-prefixed key=value, with a comma before every
      // option after the first, so aggression level 2 plus an MD5 hash yields the prefix, a tab,
      // InsightAggressionLevel=2, a comma, a tab, MD5FileHash= and the 32 characters.
      boolean appendvalue = false;
      String value = "";
      value = value + "X-Insight-Input-Info:";

      if (io.isAggressionlevelset()) {
        int i = io.getInsightAggressionLevel();
        // Only levels 1 to 3 are sent; any other level is dropped without error.
        if (i > 0 && i < 4) {
          String aggressionlevelHeaderValue = "\tInsightAggressionLevel=" + i;
          if (appendvalue)
            value = value + ",";
          value = value + aggressionlevelHeaderValue;
          appendvalue = true;
        }
      }

      if (io.isSha256set()) {
        String shaf = io.getFileSHA256Hash();
        // Hashes are checked only by length, 64 characters for SHA-256 and 32 for MD5, and not by
        // their characters.
        if (shaf != null && shaf.length() == 64) {
          String sha256HeaderValue = "\tSHA256FileHash=" + shaf;
          if (appendvalue)
            value = value + ",";
          value = value + sha256HeaderValue;
          appendvalue = true;
        }
      }

      if (io.isMd5hashset()) {
        String md5f = io.getFileMD5Hash();
        if (md5f != null && md5f.length() == 32) {
          String md5HeaderValue = "\tMD5FileHash=" + md5f;
          if (appendvalue)
            value = value + ",";
          value = value + md5HeaderValue;
          appendvalue = true;
        }
      }

      if (io.isSrouceipset()) {
        String sip = io.getSourceIP();
        // An address is accepted only when it is 8 to 38 characters long; shorter or longer values
        // are dropped.
        if (sip != null && sip.length() > 7 && sip.length() < 39) {//ipv6 length
          String srcip = "\tSourceIP=" + sip;
          if (appendvalue)
            value = value + ",";
          value = value + srcip;
          appendvalue = true;
        }
      }

      if (io.isSourceurlset()) {
        String url = io.getSourceURL();
        // Only URLs that start with one of these five prefixes are sent.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || url.startsWith("ftp.") || url.startsWith("www."))) {
          String surl = "\tSourceURL=" + url;
          if (appendvalue)
            value = value + ",";
          value = value + surl;
          appendvalue = true;
        }
      }

      if (io.isReportinsightinfoset()) {
        int i = io.getReportInsightInfo();
        // This flag, like the digital-signature flag below, accepts only 0 or 1.
        if (i == 0 || i == 1) {
          String rinsi = "\tReportInsightInfo=" + i;
          if (appendvalue)
            value = value + ",";
          value = value + rinsi;
          appendvalue = true;
        }
      }

      if (io.isDigitallysignedset()) {
        int i = io.getFileDigitallySigned();
        if (i == 0 || i == 1) {
          String digsign = "\tIsDigitallySigned=" + i;
          if (appendvalue)
            value = value + ",";
          value = value + digsign;
          appendvalue = true;
        }
      }

      // When no option passed its check, only the bare prefix is left and no insight line is sent.
      if (!value.equals("X-Insight-Input-Info:")) {
        header = header + value;
        header = header + "\r\n";
      }
    }

    // File mode names the file by its path instead of carrying the file content.
    if (mode.equals("FILEMOD")) {
      header = header + "X-Filepath: " + filepath + "\r\n";
    }

    if (mode.equals("FILEMOD")) {
      if (!isPersistentConn)
        header = header + "Connection: close\r\n";
      else
        header = header + "Connection: keep-alive\r\n";
    }

    // Without an original file, the encapsulated GET requests index.html.
    if (originalFile == null) {
      fileName = "index.html";
    } else {
      fileName = originalFile.getName();
    }


    // OPTIONS gets no Encapsulated line and file mode declares a null body. Every other mode wraps
    // a made-up GET request and a 200 response, so the body offset lands right after them.
    if (!mode.equals("OPTIONS")) {
      if (!mode.equals("FILEMOD")) {
        String firstLine, secondLine, emptyLine;
        firstLine = "GET /" + fileName + " HTTP/1.1\r\n";
        secondLine = "Host: " + hostName + "\r\n";
        emptyLine = "\r\n";

        String request = firstLine + secondLine + emptyLine;
        String response = "HTTP/1.1 200 OK\r\n\r\n";

        // ICAP offsets count bytes, in the platform default charset that encodes the header below.
        // For example, fileName "a.txt" and hostName "h" make the request 21+9+2=32 bytes and the
        // response 19, giving res-hdr=32 and res-body=51.
        int offset = request.getBytes().length;
        int responseLength = response.getBytes().length;
        header = header + "Encapsulated: req-hdr=0, res-hdr=" + offset + ", res-body=" + (offset + responseLength) + "\r\n\r\n";
        header = header + request + response;
      } else {
        header = header + "Encapsulated: null-body=0\r\n\r\n";
      }
    }

    // Uses the platform default charset, matching the byte offsets counted above.
    return header.getBytes();
  }

  /*
   * Creates the header request data in form of a string to be sent to the
   * Server.
   */
  static String getOptionsHeader(String mode, Socket socket, 
  		boolean extendedThreatInfo, boolean isPersistentConn) {
    // Unlike getHeader, this ignores the avscan switch and the policy and takes host and port from
    // the socket.
    String header = "";

    if (extendedThreatInfo)
      header = header + "OPTIONS icap://" + socket.getInetAddress().getHostAddress() + ":"
              + socket.getPort() + "/SYMCScanRespEx-AV ICAP/1.0\r\n";
    else
      header = header + "OPTIONS icap://" + socket.getInetAddress().getHostAddress() + ":"
              + socket.getPort() + "/SYMCScanResp-AV ICAP/1.0\r\n";

    header = header + "Host: " + socket.getInetAddress().getHostAddress()
            + ":" + socket.getPort() + "\r\n";

    // Here the Connection line is added for RESPMOD only, so OPTIONS text built for file mode
    // carries none.
    if (mode.equals(respMode)){
      if (!isPersistentConn)
        header = header + "Connection: close\r\n";
      else
        header = header + "Connection: keep-alive\r\n";
    }

    header = header + "Encapsulated: null-body=0\r\n\r\n";

    return header;
  }
}
