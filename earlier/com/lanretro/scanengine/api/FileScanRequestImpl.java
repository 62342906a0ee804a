/*
 * Scans a file by its path. scanFile gets the file's length, builds a FILEMOD header through
 * Header.getHeader, and writes that header and then a hexadecimal size line to the socket. It then
 * returns the Result that the inherited read produces. The constructors differ only in which scan
 * options they record for that header.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

class FileScanRequestImpl extends RequestImpl implements FileScanRequest
{
    private boolean extendedThreatInfo;
    InsightOptions insightOptions = null;
    boolean disabledinsight = false;
    boolean insightApi = false;

    
    FileScanRequestImpl( java.net.InetAddress iaSEServers[], int iaPorts[], ISTagInfo itTagInfo[], String actualFile, OutputStream os, Policy policy )
    {
        super(iaSEServers, iaPorts, itTagInfo, actualFile, null, os, policy, null);
        this.extendedThreatInfo = false;
    }

    FileScanRequestImpl( java.net.InetAddress iaSEServers[], int iaPorts[], ISTagInfo itTagInfo[], String actualFile, OutputStream os, Policy policy, boolean flagExdThreat)
    {
        super(iaSEServers, iaPorts, itTagInfo, actualFile, null, os, policy, null);
        this.extendedThreatInfo = flagExdThreat;
    }
    
    /**
     * When disabledinsight is true the options still go to the superclass, but the local copy is
     * set to null, so getHeader writes only the disable marker. insightApi is set only on this
     * path.
     */
    FileScanRequestImpl( java.net.InetAddress iaSEServers[], int iaPorts[], ISTagInfo itTagInfo[], String actualFile, OutputStream os, Policy policy, boolean flagExdThreat, boolean disabledinsight, InsightOptions insightOptions)
    {
    	super(iaSEServers, iaPorts, itTagInfo, actualFile, null, os, policy, insightOptions);
        this.extendedThreatInfo = flagExdThreat;
        this.disabledinsight=disabledinsight;
		if (disabledinsight){
			this.insightOptions = null;
		}
		else{
			this.insightOptions=insightOptions;
		}
		this.insightApi = true;
	}

    public Result scanFile() throws ScanException
    {
    	// If the length can't be read, the size stays 0. File.length also returns 0 for a missing
    	// file, so both cases send a zero size line.
    	Long actFileSize=0L;
    	try {
			File file=new File(actualFile);
			actFileSize=file.length();
		} catch (Exception e1) {
		}
    
        // The size is sent as lowercase hex followed by CRLF, the form of an HTTP chunk-size line;
        // a 300-byte file gives "12c\r\n". No file bytes are written here, because the header
        // carries the path.
        byte lastChunk[] = (Long.toHexString(actFileSize) + "\r\n").getBytes();
        result = new Result();
        try
        {
            // readOptions runs before the header is built, with the same file mode and
            // extended-threat flag that the header uses.
            readOptions(Header.fileMode, extendedThreatInfo);
            headerBytes = Header.getHeader(actualFile, originalFile, socket.getInetAddress().getHostAddress(), socket.getPort(), policy, Header.fileMode, xClientIP, extendedThreatInfo,disabledinsight,insightOptions);
            socketOutputStream.write(headerBytes);
            socketOutputStream.write(lastChunk);
        }
        catch(IOException ie)
        {
            // Any write failure, on either the header or the size line, becomes a ScanException
            // with ERROR_ON_SERVER_WRITE, and read is then skipped.
            throw new ScanException(" Unable to send data to the Server.", ErrorCode.ERROR_ON_SERVER_WRITE);
        }
        result = read();
        return result;
    }
    
}
