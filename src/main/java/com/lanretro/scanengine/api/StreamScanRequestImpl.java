/*
 * Streams data to a scan server as one RESPMOD request whose body goes out in chunked encoding.
 * The first send opens the connection, writes the header built from the file names, policy and
 * insight settings, and sets firstSend. Each later send ends the previous chunk with CRLF before
 * writing its own size line and bytes. scanFile reads a file and feeds it through the ranged send
 * before calling finish() for the result, and reinitialize clears firstSend so the same object can
 * carry another request.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

class StreamScanRequestImpl extends RequestImpl implements StreamScanRequest {
	/**
	 * False until the first chunk size line is written; it decides whether a send must open the
	 * connection and write the header, and whether a CRLF must first close the preceding chunk.
	 */
	boolean firstSend = false;
	private boolean extendedThreatInfo;
	InsightOptions insightOptions = null;
	boolean disabledinsight = false;

	StreamScanRequestImpl(InetAddress ip, int port, ISTagInfo tagInfo,
			String actualFile, File originalFile, OutputStream fileToBeCleanOut,
			Policy policy, boolean isPersistentConn, boolean extendedThreatInfo,
			boolean disabledinsight, InsightOptions insightOptions) {
		super(ip, port, tagInfo, actualFile, originalFile, fileToBeCleanOut,
				policy, insightOptions, isPersistentConn);
		this.extendedThreatInfo = extendedThreatInfo;
		this.disabledinsight = disabledinsight;
		// With insight disabled the stored options are dropped, so the header built in send gets
		// null options whatever was passed in.
		if(disabledinsight)
			this.insightOptions = null;
		else
			this.insightOptions = insightOptions;
	}

	StreamScanRequestImpl(InetAddress[] ip, int[] ports, ISTagInfo[] tagInfo,
			String actualFile, File originalFile, OutputStream fileToBeCleanOut,
			Policy policy) {
		super(ip, ports, tagInfo, actualFile, originalFile, fileToBeCleanOut,
				policy, null);
		// This form leaves disabledinsight false and insightOptions null, so no insight options
		// reach the header.
		extendedThreatInfo = false;
	}

	StreamScanRequestImpl(InetAddress[] ip, int[] ports, ISTagInfo[] tagInfo,
			String actualFile, File originalFile, OutputStream fileToBeCleanOut,
			Policy policy, boolean extendedThreatInfo) {
		super(ip, ports, tagInfo, actualFile, originalFile, fileToBeCleanOut,
				policy, null);
		this.extendedThreatInfo = extendedThreatInfo;
	}

	StreamScanRequestImpl(InetAddress[] ip, int[] ports, ISTagInfo[] tagInfo,
			String actualFile, File originalFile, OutputStream fileToBeCleanOut,
			Policy policy, boolean extendedThreatInfo, boolean disabledinsight,
			InsightOptions insightOptions) {
		super(ip, ports, tagInfo, actualFile, originalFile, fileToBeCleanOut,
				policy, insightOptions);
		this.extendedThreatInfo = extendedThreatInfo;
		this.disabledinsight = disabledinsight;
		if(disabledinsight)
			this.insightOptions = null;
		else
			this.insightOptions = insightOptions;
	}

	/**
	 * Clearing firstSend makes the next send open a fresh connection and write a new header; the
	 * boolean returned is whatever the parent's reinitialize returns.
	 */
	boolean reinitialize(String actualFile, File originalFile,
			OutputStream fileToBeCleanOut, Policy policy,
			boolean extendedThreatInfo, boolean disabledinsight,
			InsightOptions insightOptions) {
		firstSend = false;
		this.extendedThreatInfo = extendedThreatInfo;
		this.disabledinsight = disabledinsight;
		if(disabledinsight)
			this.insightOptions = null;
		else
			this.insightOptions = insightOptions;
		
		return super.reinitialize(actualFile, originalFile, fileToBeCleanOut,
				policy,insightOptions);
	}
	
	/* (non-Javadoc)
	 * @see com.lanretro.scanengine.api.StreamScanRequest#send(byte[])
	 */
	@Override
	public void send(byte[] b) throws ScanException {
		if (!firstSend) {
			try {
				// A new Result replaces the field at the start of each request, before any
				// connection is made.
				result = new Result();

				// The static ScanEngine flag picks which connection routine opens the socket; both
				// take the extended-info setting.
				if (ScanEngine.isNewImplemenation) {
					if( ScanEngine.isDebugEnabled ) {
							System.out.println(
								"send( byte[] b) :: THis is newer implementation - Remove this log after verification");
					}
					socket = getConnectionEx(extendedThreatInfo);
				} else {					
					socket = getConnection(extendedThreatInfo);
				}

				socketOutputStream = getOutputStream();
				// The header needs the peer's address and port, so it can only be built once the
				// socket exists.
				headerBytes = Header.getHeader(actualFile, originalFile, socket
						.getInetAddress().getHostAddress(), socket.getPort(),
						policy, "RESPMOD", xClientIP, extendedThreatInfo,
						disabledinsight, insightOptions,isPersistentConn);

				socketOutputStream.write(headerBytes);

			} catch (IOException ioex) {
				throw new ScanException(" Unable to send data to the Server.",
						ErrorCode.ERROR_ON_SERVER_WRITE);
			}
		}
		long bytesToSend = b.length;

		byte[] crlf = "\r\n".getBytes();

		// Chunked encoding ends each chunk's data with CRLF; here that CRLF is written at the
		// start of the next call instead of right after the data.
		if (firstSend) {
			try {
				socketOutputStream.write(crlf); // trailor expected after clean
												// msg( case of second time)
			} catch (IOException ioex) {
				throw new ScanException(" Unable to send data to the Server.",
						ErrorCode.ERROR_ON_SERVER_WRITE);
			}
		}

		byte[] byteHex;
		String s = Long.toHexString(bytesToSend) + "\r\n";
		byteHex = s.getBytes();
		try {
			socketOutputStream.write(byteHex);
		} catch (IOException ioex) {
			throw new ScanException(" Unable to send data to the Server.",
					ErrorCode.ERROR_ON_SERVER_WRITE);
		}

		// Set before the data write, so if that write fails a later call skips the connection
		// setup and begins with a CRLF.
		firstSend = true;
		try {
			socketOutputStream.write(b);
		} catch (IOException ioex) {
			throw new ScanException(" Unable to send data to the Server.",
					ErrorCode.ERROR_ON_SERVER_WRITE);
		}

	}

	/* (non-Javadoc)
	 * @see com.lanretro.scanengine.api.StreamScanRequest#send(byte[], int, int)
	 */
	@Override
	public void send(byte[] b, int offset, int len) throws ScanException {
		if (!firstSend) {
			try {
				result = new Result();

				if (ScanEngine.isNewImplemenation) {
					if( ScanEngine.isDebugEnabled ) {
						System.out.println(
								"THis is newer implementation - Remove this log after verification");
					}
					socket = getConnectionEx(extendedThreatInfo);
				} else {
					socket = getConnection(extendedThreatInfo);
				}

				socketOutputStream = getOutputStream();
				headerBytes = Header.getHeader(actualFile, originalFile, socket
						.getInetAddress().getHostAddress(), socket.getPort(),
						policy, "RESPMOD", xClientIP, extendedThreatInfo,
						disabledinsight, insightOptions,isPersistentConn);

				socketOutputStream.write(headerBytes);

			} catch (IOException ioex) {
				throw new ScanException(" Unable to send data to the Server.",
						ErrorCode.ERROR_ON_SERVER_WRITE);

			}

		}

		// The chunk size is len, not b.length, so a partly filled buffer such as the last file
		// read yields a smaller chunk.
		long bytesToSend = len;

		byte[] crlf = "\r\n".getBytes();
		if (firstSend) {
			try {
				socketOutputStream.write(crlf); // trailor expected after clean
												// msg( case of second time)
			} catch (IOException ioex) {
				throw new ScanException(" Unable to send data to the Server.",
						ErrorCode.ERROR_ON_SERVER_WRITE);
			}

		}
		byte[] byteHex;
		String s = Long.toHexString(bytesToSend) + "\r\n";
		byteHex = s.getBytes();
		try {
			socketOutputStream.write(byteHex);
			firstSend = true;
			socketOutputStream.write(b, offset, len);
		} catch (IOException ioex) {
			throw new ScanException(" Unable to send data to the Server.",
					ErrorCode.ERROR_ON_SERVER_WRITE);
		}

	}

	/*
	 * This method is internally using send(byte[] b, int offset, int len)
	 * method
	 * @see com.lanretro.scanengine.api.StreamScanRequest#scanFile()
	 */
	@Override
	public Result scanFile() throws ScanException {

		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(actualFile);
		} catch (IOException ioex) {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException ioex2) {
				ioex2.printStackTrace();
			}
			throw new ScanException(
					"Unable to create the stream to read the data from file.",
					ErrorCode.ERROR_FILE_INPUT_STREAM_OPEN);
		}

		int actualReadBytes = 0;
		
		// The buffer size caps each chunk: 4096 bytes, or iSockBufferSize kilobytes under the new
		// implementation, so 8 gives 8192. A 10000-byte file read with the 4096 buffer typically
		// goes out as chunks of 4096, 4096 and 1808 bytes, hex 1000, 1000 and 710.
		int arraySize = 4096;
		if(ScanEngine.isNewImplemenation) {
			arraySize = ScanEngine.iSockBufferSize*1024;
		} 
		byte[] readBytearray = new byte[arraySize];
		
		// Each read is forwarded as a single chunk until end of file. The closing zero chunk and
		// the response come from finish(). A failed read, send or finish closes the file before
		// its ScanException goes on.
		try {
			while (actualReadBytes != -1) {

				try {
					actualReadBytes = fileInputStream.read(readBytearray, 0,
							readBytearray.length);
				} catch (IOException ioex) {
					throw new ScanException(" Unable to read data from the File.",
							ErrorCode.ERROR_FILE_READ);
				}

				// The -1 end-of-file marker ends the loop without being sent as a chunk.
				if (actualReadBytes != -1) {
					send(readBytearray, 0, actualReadBytes);
				}
			}

			result = finish();
		} catch (ScanException sendex) {
			try {
				fileInputStream.close();
			} catch (IOException ioex2) {
				ioex2.printStackTrace();
			}
			throw sendex;
		}
		// Reached only after finish() succeeded; a close failure here still becomes a
		// ScanException even though a result exists.
		try {
			if (fileInputStream != null)
				fileInputStream.close();
		} catch (IOException ioex2) {
			throw new ScanException("Unable to close the File input stream.",
					ErrorCode.ERROR_FILE_INPUT_STREAM_CLOSE);
		}

		return result;
	}
}
