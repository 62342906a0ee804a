/*
 * Streams data to the antivirus engine as a RESPMOD header followed by a chunked body, either from
 * buffers the caller passes to send or from the request's file read by scanFile. The first send
 * opens the connection, creates a new Result and writes the header, then every send writes a hex
 * chunk-size line and the data. firstSend is the state shared by the two send overloads, and
 * scanFile drives the second overload before calling finish for the Result.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

class StreamScanRequestImpl extends RequestImpl implements StreamScanRequest {
	
	/**
	 * False until the first send has written the header; once true, each later send opens with a
	 * CRLF that ends the previous chunk.
	 */
	boolean firstSend = false;	 
	private boolean extendedThreatInfo;
	InsightOptions insightOptions=null;
	boolean disabledinsight=false;
	
	
	StreamScanRequestImpl(InetAddress[] inetAddr, int[] portNumber, 
			ISTagInfo [] isTagInfo, String fileName, File originalFile, 
			java.io.OutputStream outStream, Policy policy) {
		super(inetAddr, portNumber, isTagInfo, fileName, originalFile, outStream,
				policy, null);
		extendedThreatInfo=false;	
		
	}

	StreamScanRequestImpl(InetAddress[] inetAddr, int[] portNumber, 
			ISTagInfo [] isTagInfo, String fileName, File originalFile, 
			java.io.OutputStream outStream, Policy policy, boolean extendedThreatInfo) {
		super(inetAddr, portNumber, isTagInfo, fileName, originalFile, outStream,
				policy, null);
		this.extendedThreatInfo = extendedThreatInfo;
		
	}
	
	StreamScanRequestImpl(InetAddress[] inetAddr, int[] portNumber, 
			ISTagInfo [] isTagInfo, String fileName, File originalFile, 
			java.io.OutputStream outStream, Policy policy,boolean extendedThreatInfo,boolean disabledinsight,InsightOptions insightOptions) {
		super(inetAddr, portNumber, isTagInfo, fileName, originalFile, outStream,
				policy, insightOptions);
		this.extendedThreatInfo = extendedThreatInfo;
		this.disabledinsight = disabledinsight;
	    // With insight disabled, this class's insightOptions stays null, so the header gets no
	    // options, while the superclass still receives the options passed in.
	    if(disabledinsight==true)
	    {
	    	this.insightOptions=null;
	    }
	    else
	    {
	       this.insightOptions=insightOptions;
	    }
	}


	/** Method call to send data */
	public void send(byte[] buffer) throws ScanException
	{
		if (!this.firstSend) {
			// send the header

			try {
				this.result = new Result();
				// The connection is opened only on the first send, so creating a request does not
				// touch the network.
				this.socket = this.getConnection(extendedThreatInfo);

				this.socketOutputStream = this.getOutputStream();

				// The header uses the host address and port of the socket actually connected, so
				// it has to be built after getConnection returns.
				this.headerBytes = Header.getHeader(this.actualFile,
						this.originalFile, this.socket.getInetAddress()
								.getHostAddress(), this.socket.getPort(),
						this.policy, "RESPMOD",this.xClientIP,extendedThreatInfo,disabledinsight,insightOptions);

				this.socketOutputStream.write(this.headerBytes);
				
			} catch (IOException ioEx) 
			{
				
				throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
			}
		}		


		long length = buffer.length;
		// Example: a 10-byte buffer sent after an earlier chunk goes out as CRLF, then "a\r\n",
		// then the 10 bytes; this chunk's own closing CRLF is left to the next send.
		byte[] crlf = "\r\n".getBytes();

		if (this.firstSend)
		{
			// send CRLF to terminate the previous chunk
			try {
				this.socketOutputStream.write(crlf);
				
			} catch (IOException ioEx) {
				throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
			}
		}

		/** Write the length of chunk */
		byte[] lengthBytes = (Long.toHexString(length) + "\r\n")
				.getBytes();

		try {
			this.socketOutputStream.write(lengthBytes);
			
		} catch (IOException ioEx) {	
			throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
		}
		
		// Set before the data is written, so even if that write fails, the next call sends a CRLF
		// rather than another header.
		this.firstSend = true;
		// send the actual data
		try {
			this.socketOutputStream.write(buffer);
			
		} catch (IOException ioEx) {
			throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
		}
		
	}
	
	/** Method to send data */
	public void send(byte[] buffer, int offset, int length)throws ScanException {

		
		if (!this.firstSend)
		{
			// send the header

			try {
				this.result = new Result();
				this.socket = this.getConnection(extendedThreatInfo);
				
				this.socketOutputStream = this.getOutputStream();

				this.headerBytes = Header.getHeader(this.actualFile,
						this.originalFile, this.socket.getInetAddress()
								.getHostAddress(), this.socket.getPort(),
						this.policy, "RESPMOD",this.xClientIP,extendedThreatInfo,disabledinsight,insightOptions);

				this.socketOutputStream.write(this.headerBytes);
				
			} catch (IOException ioEx) 
			{
				
				throw new ScanException(" Unable to send data to the Server." ,ErrorCode.ERROR_ON_SERVER_WRITE);
			}
			
		}
		
		// Uses the length argument, not buffer.length, so only the bytes from offset to
		// offset+length are announced and written; a buffer of 4096 with length 100 gives the size
		// line "64\r\n".
		long chunkLength = length;
		byte[] crlf = "\r\n".getBytes();
		

		if (this.firstSend)
		{
			try {
				this.socketOutputStream.write(crlf);
				
			} catch (IOException ioEx) {
				throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
			}
		}

		/** WRITING THE LENGTH OF THE CHUNK */
		byte[] chunkLengthBytes = (Long.toHexString(chunkLength) + "\r\n").getBytes();

		try {
			this.socketOutputStream.write(chunkLengthBytes);
			
		} catch (IOException ioEx) {
			throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
		}
		
		this.firstSend = true;
		/** FINALLY SENDING THE DATA TO THE ANTIVIRUS ENGINE */
		
		try {
			this.socketOutputStream.write(buffer, offset, length);
			
		} catch (IOException ioEx) {
			throw new ScanException(" Unable to send data to the Server.",ErrorCode.ERROR_ON_SERVER_WRITE);
		}
		
	}
	
	/** Method to scan the file */
	public Result scanFile() throws ScanException {
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(this.actualFile);
		} catch (IOException ioEx) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioEx1) {
				ioEx1.printStackTrace();
				
			}
			throw new ScanException("Unable to create the stream to read the data from file.",
					ErrorCode.ERROR_FILE_INPUT_STREAM_OPEN);
			
		}
		
		// Each read fills at most 4096 bytes, so no chunk sent from here is longer than 0x1000.
		byte[] readBytes = new byte[4096];
		int availableBytes = 0;
		// Reads in blocks of up to 4096 bytes until end of file; a zero-byte read is still sent as
		// an empty chunk. A failed read, send or finish closes the file before its ScanException
		// goes on.
		try {
			while (availableBytes != -1) {
				try {
					availableBytes = inputStream.read(readBytes, 0, readBytes.length);
				} catch (IOException ioEx) {
					throw new ScanException(" Unable to read data from the File.",ErrorCode.ERROR_FILE_READ);
				}
				// A read of -1 marks end of file and is not sent as a chunk.
				if (availableBytes != -1) {
					this.send(readBytes,0,availableBytes);
				}
			}
			// For an empty file the loop sends nothing, so finish runs without this class having
			// written a header.
			this.result = this.finish();
		} catch (ScanException sendEx) {
			try {
				inputStream.close();
			} catch (IOException ioEx1) {
				ioEx1.printStackTrace();
			}
			throw sendEx;
		}
		// If the file cannot be closed after a successful finish, a ScanException is thrown and
		// the Result already held in this.result is not returned.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioEx) {
				throw new ScanException("Unable to close the File input stream.",
						ErrorCode.ERROR_FILE_INPUT_STREAM_CLOSE);
				
			}
		}
		return this.result;
		
	}
}
