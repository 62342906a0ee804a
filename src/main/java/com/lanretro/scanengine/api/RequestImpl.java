/*
 * Client side of an ICAP scan exchange: it opens a plain or TLS connection to a scan server, sends
 * an OPTIONS request, reads the server tag and definition headers, and later parses the scan reply
 * into the shared result object. Two modes share the fields: getConnection and readOptions pick at
 * random from parallel address, port, tag-info and TLS arrays and record the chosen slot in
 * connectedIndex, while getConnectionEx and readOptionsEx use the single
 * inetAddressEx/portNumberEx server and can keep its connection for reuse. Scan data goes out
 * through socketOutputStream; finish then sends the closing chunk and calls readResult, which
 * reads the status line and the threat, insight, APK and error headers, copies any returned body
 * chunks to scanoutput and ends with abort. read with parseHeader is a header-only path that
 * collects the lines first. The result field must be set before any of these calls, since every
 * connection attempt and every parsed header is recorded into it.
 */
package com.lanretro.scanengine.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base for scan requests that holds one socket and the state of one ICAP exchange on it. An object
 * either serves a pool of servers (array fields, multi-server constructor) or one server (the Ex
 * fields, single-server constructor), and the methods of each mode read only their own fields.
 */
abstract class RequestImpl implements Request {
	/**
	 * The current connection. It becomes the SSLSocket wrapper once TLS is enabled, and it is set
	 * to null after a failed connect so the code below treats it as absent.
	 */
	Socket socket = null;
	/**
	 * Target of every connection record and parsed header. It is not assigned by the constructors,
	 * so it must be set before any connect or parse method runs; read() also replaces it with the
	 * value parseHeader returns.
	 */
	Result result;
	Policy policy;
	/**
	 * Sink for the repaired body chunks that readResult copies out of a reply with an encapsulated
	 * body.
	 */
	OutputStream scanoutput;
	/**
	 * Cached by getOutputStream. While it is null, readOptions and readOptionsEx open a new
	 * connection first; once it is set they reuse the existing socket.
	 */
	OutputStream socketOutputStream;
	/**
	 * Bytes of the last request header written, whether from the OPTIONS request in the connect
	 * methods or from Header.getOptionsHeader in the readOptions methods.
	 */
	byte headerBytes[];
	String xClientIP = null;

	private Request.Status currentStatus;
	private boolean resultCreated = false;

	/**
	 * Slot in inetAddress, portNumber and isTagInfo of the server that answered OPTIONS in
	 * getConnection. readOptions stores and reads definition info under this same slot, so it must
	 * run after a successful getConnection.
	 */
	int connectedIndex;
	/**
	 * These four names are matched against a violation name when the violation id is -8 (malformed
	 * names) or -9 (encrypted names) to mark the file unscannable.
	 */
	final String malformed_violation = "Malformed container violation";
	final String malformed_deleted = "Malformed container deleted";
	final String encrypted_violation = "Encrypted container violation";
	final String encrypted_deleted = "Encrypted container deleted";

	/**
	 * Header prefixes handed to getDefsDateRev. Each one is followed by a date and a revision in
	 * the layout that method checks.
	 */
	final String insightCacheDefs = "X-Insight-Cache-Revocation-Content:";
	final String insightSettingDefs = "X-Insight-Threshold-Setting-Content:";
	final String insightSymVTDefs = "X-Insight-symVT-Content:";

	/**
	 * Per-server TLS switches and settings, indexed like inetAddress and read by getConnection at
	 * the picked index, so both arrays need at least inetAddress.length entries.
	 */
	private boolean isSecureEnabledArray[];
	private SecureConnectionInfo secureConInfoObjArray[];
	/**
	 * TLS switch and settings for the single server of getConnectionEx. TLS is used only when the
	 * switch is true and the settings object is non-null.
	 */
	private boolean isSecureEnabled;
	private SecureConnectionInfo secureConInfoObj;
	/**
	 * When non-zero, the insight cache, settings and symVT dates and revisions are copied into
	 * result after OPTIONS. The constructors and reinitialize overwrite it when options are given.
	 */
	int reportInsightInfo = 1;// Enabled by default

	/**
	 * Parallel arrays: entry i of inetAddress pairs with portNumber[i], isTagInfo[i] and the TLS
	 * entries at i.
	 */
	InetAddress inetAddress[];
	int[] portNumber;

	/**
	 * Address and port of the single server used by getConnectionEx, readOptionsEx and the OPTIONS
	 * headers they parse.
	 */
	InetAddress inetAddressEx;
	int portNumberEx;

	/**
	 * contains IS Tag if it found in the readOptions response.
	 */
	ISTagInfo isTagInfo[];
	/**
	 * Definition info for the single server. It keeps the constructor value until an OPTIONS reply
	 * supplies a definition or insight header, and result is filled from whichever value it then
	 * holds.
	 */
	ISTagInfo isTagInfoEx;

	String actualFile;
	File originalFile;
	/**
	 * Milliseconds a server stays skipped after an I/O failure in getConnection, measured against
	 * System.currentTimeMillis.
	 */
	int failRetryTime;
	/**
	 * Milliseconds used as the connect timeout and as SO_TIMEOUT. As with java.net.Socket, zero
	 * means waiting without limit.
	 */
	int readWriteTime;
	/**
	 * CRLF that ends the last data chunk, then the zero-size chunk and the blank line that close
	 * an HTTP-style chunked body; finish sends it before reading the reply.
	 */
	byte endOfFileBytes[] = "\r\n0\r\n\r\n".getBytes();

	/**
	 * This is used to hold the Input Stream that is opened in the
	 * <code>readOptions</code> method,so that the same stream is used while
	 * reading the response of the request.
	 */
	InputStream inputStream;

	/**
	 * When true, abort(false) leaves the input stream, output stream and socket open so the next
	 * request can reuse them; abort(true) closes them anyway.
	 */
	boolean isPersistentConn = false;

	public Request.Status getStatus() {
		return currentStatus;
	}

	public void setStatus(Request.Status status) {
		currentStatus = status;
	}

	/**
	 * Pool constructor. It keeps the caller's address, port and tag-info arrays by reference,
	 * since the later assignments replace the fresh arrays. It leaves status unset, and the TLS
	 * arrays and timeouts must be set through the setters before getConnection is called.
	 */
	RequestImpl(InetAddress[] inetAddress, int[] portNumber,
			ISTagInfo[] isTagInfo, String actualFile, File originalFile,
			OutputStream scanoutput, Policy policy, InsightOptions opts) {
		super();
		this.inetAddress = new InetAddress[inetAddress.length];
		this.inetAddress = inetAddress;
		this.portNumber = new int[portNumber.length];
		this.isTagInfo = new ISTagInfo[isTagInfo.length];
		this.isTagInfo = isTagInfo;
		this.portNumber = portNumber;
		this.actualFile = actualFile;
		this.originalFile = originalFile;
		this.scanoutput = scanoutput;
		this.policy = policy;
		if (opts != null){
			reportInsightInfo = opts.getReportInsightInfo();
		}
	}

	/**
	 * Single-server constructor. It marks the request INUSE at once and records whether the
	 * connection may outlive one scan.
	 */
	RequestImpl(InetAddress inetAddress, int portNumber, ISTagInfo isTagInfo,
			String actualFile, File originalFile, OutputStream scanoutput,
			Policy policy, InsightOptions opts, boolean isPersistent) {
		super();
		this.inetAddressEx = inetAddress;
		this.isTagInfoEx = isTagInfo;
		this.portNumberEx = portNumber;
		this.actualFile = actualFile;
		this.originalFile = originalFile;
		this.scanoutput = scanoutput;
		this.policy = policy;
		if (opts != null){
			reportInsightInfo = opts.getReportInsightInfo();
		}
		this.setStatus(Status.INUSE);

		// For persistent connections this should be set to true
		this.isPersistentConn = isPersistent;

	}

	/**
	 * Prepares a kept object for another scan on the same server. It swaps in the new file, output
	 * sink and policy and marks it INUSE, but leaves socket, streams and result as they are. It
	 * returns true in every case.
	 */
	boolean reinitialize(String actualFile,
			File originalFile, OutputStream scanoutput, Policy policyEx,
			InsightOptions insightOpts) {
		
		boolean isOptionsRead = true;
		this.actualFile = actualFile;
		this.originalFile = originalFile;
		this.scanoutput = scanoutput;
		this.policy = policyEx;
		this.setStatus(Status.INUSE);
		
		if (insightOpts != null){
			reportInsightInfo = insightOpts.getReportInsightInfo();
		}
		return isOptionsRead;
	}
	
	
	/**
	 * Parses a header of the form prefix, one separator, an eight-digit yyyyMMdd date, one
	 * separator and a revision. The value after the prefix must be at least 13 characters long, so
	 * the revision has at least three. The date becomes Date.toString() in the default time zone,
	 * or "NA" when it is all zeros or does not parse; a revision of "000" also becomes "NA". It
	 * returns false when the prefix is absent or the value is too short, and then leaves both
	 * references untouched.
	 */
	boolean getDefsDateRev(String headerLine, String toParse,
			AtomicReference<String> defdate, AtomicReference<String> revnum)
			throws ScanException {

		if (headerLine.contains(toParse)) {
			// The cut assumes the prefix starts at index 0, which holds because every caller first
			// checks startsWith with the same prefix.
			String defsInformation = headerLine.substring(toParse.length());
			if (defsInformation.length() < 13)
				// does not conform to Defs Info format
				return false;
			String defsdate = defsInformation.substring(1, 9);
			String rev = defsInformation.substring(10);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			try {
				if (defsdate.equals("00000000"))
					defdate.set("NA");
				else {
					Date date = formatter.parse(defsdate);
					defdate.set(date.toString());
				}
			} catch (ParseException ex) {
				defdate.set("NA");
			}

			if (rev.equals("000"))
				revnum.set("NA");
			else
				revnum.set(rev);
			return true;
		}
		return false;
	}

	/**
	 * Connects to the single server, or reuses the open socket, then sends OPTIONS on it and
	 * copies the tag and definition headers into result. It has no retry: each connect failure
	 * adds one ConnectionAttempt to result and throws a ScanException. A socket that is already
	 * open and connected skips the connect step but still goes through the OPTIONS exchange.
	 */
	Socket getConnectionEx(boolean isExtended) throws ScanException, IOException {
		ErrorCode errCode = ErrorCode.MAX_TRIES_REACHED;
		try {
			
			// A missing or closed socket is replaced by a new one. An unclosed socket that was
			// never connected is connected in place by the else branch below.
			if (this.socket == null || this.socket.isClosed()) {
				this.socket = null;
				boolean isSecConEnabled = this.isSecureEnabled;
				SecureConnectionInfo secConInfoObj = this.secureConInfoObj;
	
				InetSocketAddress socketAddress = new InetSocketAddress(inetAddressEx,
						portNumberEx);
				this.socket = new Socket();
				// readWriteTime serves both as the connect timeout and as the read timeout, from the
				// TLS handshake and the OPTIONS exchange on.
				this.socket.connect(socketAddress, readWriteTime);
				this.socket.setSoTimeout(readWriteTime);
	
				// TLS is layered over the socket that is already connected. autoClose is true, so
				// closing the SSLSocket also closes the plain socket under it.
				if (isSecConEnabled == true && secConInfoObj != null) {
					SSLSocketFactory ssl_socket_factory = secConInfoObj
							.getSSLSocketFactory();
					SSLSocket sslsocket = (SSLSocket) ssl_socket_factory
							.createSocket(this.socket,
									inetAddressEx.getHostAddress(), portNumberEx, true);
	
					String cipherList[] = secConInfoObj.getCipherList();
					// Empty or null lists leave the factory defaults in force, so only a non-empty
					// list narrows the cipher suites or protocols.
					if (cipherList != null && cipherList.length > 0)
						sslsocket.setEnabledCipherSuites(cipherList);
	
					String protoList[] = secConInfoObj.getProtocolList();
					if (protoList != null && protoList.length > 0)
						sslsocket.setEnabledProtocols(protoList);
	
					sslsocket.setUseClientMode(true);
	
					// The handshake runs here so that certificate or protocol errors surface as
					// IOException in this method rather than on the first request write.
					sslsocket.startHandshake();
					this.socket = sslsocket;
				}
			} else if(!this.socket.isConnected()) {
				//Required for persistent connection
				InetSocketAddress socketAddress = new InetSocketAddress(inetAddressEx,
						portNumberEx);
				this.socket.connect(socketAddress, readWriteTime);
				this.socket.setSoTimeout(readWriteTime);
				
			}
		} catch (GeneralSecurityException ge) {
			ConnectionAttempt conEx = new ConnectionAttempt();
			conEx.setIPAddress(inetAddressEx.getHostAddress());
			conEx.setPortNumber(portNumberEx);
			conEx.setErrString("Exception during secure connection creation.");
			conEx.setErrCode(ErrorCode.ERROR_SECURE_SOCKET_CREATION);
			result.connectionDetailsList.add(conEx);
			try {
				this.socket.close();
			} catch (Exception ex) {
			}
			this.socket = null;
			String errorMsg = "Failed to create SSLSocketFactory object."
					+ ge.getMessage();
			throw new ScanException(errorMsg,
					ErrorCode.ERROR_SECURE_SOCKET_CREATION);
		} catch (UnknownHostException eUh) {
			ConnectionAttempt conEx = new ConnectionAttempt();
			conEx.setIPAddress(inetAddressEx.getHostAddress());
			conEx.setPortNumber(portNumberEx);
			conEx.setErrString("Unknown Host");
			conEx.setErrCode(ErrorCode.IP_UNRESOLVED);
			result.connectionDetailsList.add(conEx);
			this.socket = null;
			errCode = ErrorCode.IP_UNRESOLVED;
			throw new ScanException(
					"Attempt to Connect to Symantec Protection Engine failed.",
					errCode);
		} catch (final IOException e) {
			ConnectionAttempt conEx = new ConnectionAttempt();
			conEx.setIPAddress(inetAddressEx.getHostAddress());
			conEx.setPortNumber(portNumberEx);
			conEx.setErrString("Unable to communicate with the server at "
					+ inetAddressEx.getHostAddress() + ".");
			conEx.setErrCode(ErrorCode.ERROR_SOCKET_COMMUNICATION);
			result.connectionDetailsList.add(conEx);
			try {
				this.socket.close();
			} catch (Exception ex) {
			}
			this.socket = null;
			errCode = ErrorCode.ERROR_SOCKET_COMMUNICATION;
			throw new ScanException(
					"Attempt to Connect to Symantec Protection Engine failed.",
					errCode);
		}
		if (this.socket == null || !this.socket.isConnected()) {
			return this.socket;
		}
		String optionsRequest = "";
		// isExtended picks between the two scan services. The URI names the peer address and port
		// as the connected socket reports them.
		if(isExtended){
			optionsRequest = "OPTIONS icap://"
				+ this.socket.getInetAddress().getHostAddress() + ":"
				+ this.socket.getPort() + "/SYMCScanRespEx-AV ICAP/1.0\r\n\r\n";
		}else{
			optionsRequest = "OPTIONS icap://"
				+ this.socket.getInetAddress().getHostAddress() + ":"
				+ this.socket.getPort() + "/SYMCScanResp-AV ICAP/1.0\r\n\r\n";
		}

		headerBytes = optionsRequest.getBytes();
		this.socket.getOutputStream().write(headerBytes);
		InputStream input = this.socket.getInputStream();
		BufferedReader breader = new BufferedReader(new InputStreamReader(input));
		// The first line is the ICAP status line. A 506 here only records a busy attempt; nothing
		// is thrown, and the socket is still returned to the caller.
		String readOptionsServerResponse = breader.readLine();
		if (readOptionsServerResponse != null
				&& readOptionsServerResponse.startsWith("ICAP/1.0 506")) {
			ConnectionAttempt conEx = new ConnectionAttempt();
			conEx.setIPAddress(inetAddressEx.getHostAddress());
			conEx.setPortNumber(portNumberEx);
			conEx.setErrString("Server Too Busy.");
			conEx.setErrCode(ErrorCode.ERROR_SERVER_TOO_BUSY);
			errCode = ErrorCode.ERROR_SERVER_TOO_BUSY;
			result.connectionDetailsList.add(conEx);
		} else {
			String readHeader = "";
			ISTagInfo isInfo = new ISTagInfo();
			AtomicReference<String> refdate = new AtomicReference<String>();
			AtomicReference<String> refnum = new AtomicReference<String>();
			// Header lines are read up to the blank line that ends the reply headers. The end of
			// the stream throws ERROR_ON_SERVER_READ, and the loop also stops right after an
			// X-Insight-symVT-Content header.
			do {
				readHeader = breader.readLine();
				if (readHeader == null)
					throw new ScanException("Unable to read the response from the Server.",
							ErrorCode.ERROR_ON_SERVER_READ);
				if (readHeader != null && readHeader.startsWith("ISTag:")) {
					// Index 8 is past "ISTag: " (7 characters) and one more, such as an opening
					// quote, so a value written as "abc" is stored as abc followed by the closing
					// quote.
					isInfo.setISTag(readHeader.substring(8));
				} else if (readHeader != null
						&& readHeader.startsWith("X-Definition-Info:")) {
					// Index 19 is past "X-Definition-Info:" and one space. The next eight
					// characters are the yyyyMMdd date and the revision starts after one more
					// separator. A shorter value throws StringIndexOutOfBoundsException, and an
					// unparseable date throws a ScanException.
					String defsDetails = readHeader.substring(19);
					String defsdate = defsDetails.substring(0, 8);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
					Date date = null;
					try {
						date = formatter.parse(defsdate);
						isInfo.setDefDate(date);
					} catch (ParseException e) {
						throw new ScanException("Unable to parse date",
								ErrorCode.ERROR_ON_SERVER_READ);
					}
					String rev = defsDetails.substring(9);
					isInfo.setRevNo(rev);
					isTagInfoEx = isInfo;
				}
				// Read Insight Defs Date and Rev no.
				if (readHeader != null
						&& readHeader.startsWith(insightCacheDefs)) {
					try {
						if (getDefsDateRev(readHeader, insightCacheDefs,
								refdate, refnum)) {
							isInfo.setInsightCacheContentDate(refdate.get());
							isInfo.setInsightCacheContentRev(refnum.get());
							isTagInfoEx = isInfo;
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				// Read Settings Defs Date and Rev no.
				if (readHeader != null
						&& readHeader.startsWith(insightSettingDefs)) {
					try {
						if (getDefsDateRev(readHeader, insightSettingDefs,
								refdate, refnum)) {
							isInfo.setInsightSettingsContentDate(refdate.get());
							isInfo.setInsightSettingsContentRev(refnum.get());
							isTagInfoEx = isInfo;
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				// Read symVT Defs Date and Rev no.
				if (readHeader != null
						&& readHeader.startsWith(insightSymVTDefs)) {
					try {
						if (getDefsDateRev(readHeader, insightSymVTDefs,
								refdate, refnum)) {
							isInfo.setInsightsymVTContentDate(refdate.get());
							isInfo.setInsightsymVTContentRev(refnum.get());
							isTagInfoEx = isInfo;
						}
					} catch (Exception e) {
						// do nothing
					}
					break;
				}
			} while (!readHeader.equals(""));
			// When the reply carried none of the definition or insight headers, these values come
			// from the isTagInfoEx passed to the constructor.
			result.setDefinitionDate(isTagInfoEx.getdefDate());
			result.setDefinitionRevNumber(isTagInfoEx.getRevNumber());

			if (reportInsightInfo != 0) {
				result.setInsightCacheContentDate(isTagInfoEx
						.getInsightCacheContentDate());
				result.setInsightCacheContentRevNumber(isTagInfoEx
						.getInsightCacheContentRevNumber());
				result.setInsightSettingsContentDate(isTagInfoEx
						.getInsightSettingsContentDate());
				result.setInsightSettingsContentRevNumber(isTagInfoEx
						.getInsightSettingsContentRevNumber());
				result.setInsightsymVTContentDate(isTagInfoEx
						.getInsightsymVTContentDate());
				result.setInsightsymVTContentRevNumber(isTagInfoEx
						.getInsightsymVTContentRevNumber());
			}
			// A success is recorded in the same list as the failures, so
			// result.connectionDetailsList shows every attempt in order.
			ConnectionAttempt conEx = new ConnectionAttempt();
			conEx.setIPAddress(inetAddressEx.getHostAddress());
			conEx.setPortNumber(portNumberEx);
			conEx.setErrString("Able to connect");
			conEx.setErrCode(ErrorCode.SOCKET_CREATED);
			result.connectionDetailsList.add(conEx);
			try {
				// The read timeout is set again after the OPTIONS exchange, so a reused connection
				// gets it too, and all later reads on this socket use it.
				this.socket.setSoTimeout(readWriteTime);
			} catch (SocketException e) {
				errCode = ErrorCode.ERROR_READ_WRITE_TIMEOUT;
				throw new ScanException("Unable to set read write Time.", errCode);
			}
		}
		return this.socket;
	}

	/**
	 * Connects to one server of the pool and completes its OPTIONS exchange. Each loop picks a
	 * random index and skips it if it is disabled or failed less than failRetryTime ago; skipped
	 * picks do not count. Only real connects count toward the limit of five. Security errors abort
	 * at once, unknown hosts disable that server, I/O errors start its wait period, and a 506
	 * reply sends the loop to another pick. The first server that answers with another status is
	 * stored in connectedIndex and its socket is returned.
	 */
	Socket getConnection(boolean isExtended) throws ScanException, IOException {
		int maxTries = 5, connIndex = 0, attempts = 0;
		long [] prevConnAttemptTime;
		prevConnAttemptTime = new long[inetAddress.length];
		boolean [] retryEnabled;
		retryEnabled = new boolean[inetAddress.length];
		ErrorCode errCode = ErrorCode.MAX_TRIES_REACHED;
		for( int i = 0; i < inetAddress.length; i++ ) {
			// A start time of zero lets every first pick pass the time check, for any
			// failRetryTime below the current clock value.
			prevConnAttemptTime[i] = 0;
			retryEnabled[i] = true;
		}

		while (true) {

			// After five real attempts the call gives up. Only a single-server pool whose last
			// failure was a 506 reports ERROR_SERVER_TOO_BUSY; every other case reports
			// MAX_TRIES_REACHED.
			if (attempts == maxTries) {
				if (inetAddress.length == 1
						&& errCode == ErrorCode.ERROR_SERVER_TOO_BUSY) {
					throw new ScanException(
							"Attempt to connect to Symantec Protection Engine failed.",
							ErrorCode.ERROR_SERVER_TOO_BUSY);
				}
				throw new ScanException(
						"Attempt to connect to Symantec Protection Engine failed.",
						ErrorCode.MAX_TRIES_REACHED);
			}

			// Example: with three servers Math.random() * 3 lies in [0, 3), and the cast truncates
			// it to 0, 1 or 2, each about equally likely.
			if (inetAddress.length == 1)
				connIndex = 0;
			else
				connIndex = (int) (inetAddress.length * Math.random());

			// if current connection attempt is not done on previously failed server then connect
			try {
				if(retryEnabled[connIndex] == true 
						&& ( System.currentTimeMillis() >= (prevConnAttemptTime[connIndex]+failRetryTime) )) {
					// attempts is raised before connecting, so a connect that then fails still
					// uses up one of the five tries.
					attempts++;
					InetSocketAddress socketAddress = new InetSocketAddress(
							inetAddress[connIndex], portNumber[connIndex]);
					this.socket = new Socket();
					this.socket.connect(socketAddress, readWriteTime);
					this.socket.setSoTimeout(readWriteTime);
					boolean isSecConEnabled = isSecureEnabledArray[connIndex];
					SecureConnectionInfo secConInfoObj = secureConInfoObjArray[connIndex];

					if (isSecConEnabled == true && secConInfoObj != null) {
						SSLSocketFactory ssl_socket_factory = secConInfoObj
								.getSSLSocketFactory();
						SSLSocket sslsocket = (SSLSocket) ssl_socket_factory
								.createSocket(this.socket,
										inetAddress[connIndex].getHostAddress(),
										portNumber[connIndex], true);

						String cipherList[] = secConInfoObj.getCipherList();
						if (cipherList != null && cipherList.length > 0)
							sslsocket.setEnabledCipherSuites(cipherList);

						String protoList[] = secConInfoObj.getProtocolList();
						if (protoList != null && protoList.length > 0)
							sslsocket.setEnabledProtocols(protoList);

						sslsocket.setUseClientMode(true);

						sslsocket.startHandshake();
						this.socket = sslsocket;
					}
				}
			} catch (GeneralSecurityException ge) {
				// A security failure disables the server and also throws at once, so no other
				// server is tried after it.
				retryEnabled[connIndex] = false;
				ConnectionAttempt conEx = new ConnectionAttempt();
				conEx.setIPAddress(inetAddress[connIndex].getHostAddress());
				conEx.setPortNumber(portNumber[connIndex]);
				conEx.setErrString("Exception during secure connection creation.");
				conEx.setErrCode(ErrorCode.ERROR_SECURE_SOCKET_CREATION);
				result.connectionDetailsList.add(conEx);
				try {
					this.socket.close();
				} catch (Exception ex) {
				}
				this.socket = null;
				String errorMsg = "Failed to create SSLSocketFactory object."
						+ ge.getMessage();
				throw new ScanException(errorMsg,
						ErrorCode.ERROR_SECURE_SOCKET_CREATION);
			} catch (UnknownHostException eUh) {
				// An unresolvable address disables the server for the rest of this call. With a
				// single server that ends the call right away, since no other server could be
				// picked.
				retryEnabled[connIndex] = false;
				ConnectionAttempt conEx = new ConnectionAttempt();
				conEx.setIPAddress(inetAddress[connIndex].getHostAddress());
				conEx.setPortNumber(portNumber[connIndex]);
				conEx.setErrString("Unknown Host");
				conEx.setErrCode(ErrorCode.IP_UNRESOLVED);
				result.connectionDetailsList.add(conEx);
				this.socket = null;
				errCode = ErrorCode.IP_UNRESOLVED;
				if (inetAddress.length == 1) {
					throw new ScanException(
							"Attempt to Connect to Symantec Protection Engine failed.",
							errCode);
				}
			} catch (final IOException e) {
				// Recording the failure time makes the pick check skip this server for
				// failRetryTime milliseconds without disabling it.
				prevConnAttemptTime[connIndex] = System.currentTimeMillis();
				ConnectionAttempt conEx = new ConnectionAttempt();
				conEx.setIPAddress(inetAddress[connIndex].getHostAddress());
				conEx.setPortNumber(portNumber[connIndex]);
				conEx.setErrString("Unable to communicate with the server at "
						+ inetAddress[connIndex].getHostAddress() + ".");
				conEx.setErrCode(ErrorCode.ERROR_SOCKET_COMMUNICATION);
				result.connectionDetailsList.add(conEx);
				try {
					this.socket.close();
				} catch (Exception ex) {
				}
				this.socket = null;

				errCode = ErrorCode.ERROR_SOCKET_COMMUNICATION;
				// A single server throws on its first I/O failure instead of waiting out
				// failRetryTime and counting up to five attempts.
				if (inetAddress.length == 1) {
					throw new ScanException(
							"Attempt to Connect to Symantec Protection Engine failed.",
							errCode);
				}
			}
			// Reached when the pick was skipped or the attempt failed.
			if (this.socket == null || !this.socket.isConnected()) {
				continue;
			}
			
			String optionsRequest = "";
			if(isExtended){
				optionsRequest = "OPTIONS icap://"
					+ this.socket.getInetAddress().getHostAddress() + ":"
					+ this.socket.getPort() + "/SYMCScanRespEx-AV ICAP/1.0\r\n\r\n";
			}else{
				optionsRequest = "OPTIONS icap://"
					+ this.socket.getInetAddress().getHostAddress() + ":"
					+ this.socket.getPort() + "/SYMCScanResp-AV ICAP/1.0\r\n\r\n";
			}
			// Same OPTIONS request as in getConnectionEx, aimed at the address and port of the
			// connected socket.
			headerBytes = optionsRequest.getBytes();
			this.socket.getOutputStream().write(headerBytes);
			InputStream input = this.socket.getInputStream();
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					input));
			// A 506 reply records the server as busy, closes that connection and loops for
			// another pick.
			String readOptionsServerResponse = breader.readLine();
			if (readOptionsServerResponse != null
					&& readOptionsServerResponse.startsWith("ICAP/1.0 506")) {
				ConnectionAttempt conEx = new ConnectionAttempt();
				conEx.setIPAddress(inetAddress[connIndex].getHostAddress());
				conEx.setPortNumber(portNumber[connIndex]);
				conEx.setErrString("Server Too Busy.");
				conEx.setErrCode(ErrorCode.ERROR_SERVER_TOO_BUSY);
				errCode = ErrorCode.ERROR_SERVER_TOO_BUSY;
				result.connectionDetailsList.add(conEx);
				// The busy connection is closed and cleared, so the check at the top of the loop
				// sees no socket and the next pick starts fresh.
				this.socket.close();
				this.socket = null;
			} else {
				String readHeader = "";
				ISTagInfo isInfo = new ISTagInfo();
				AtomicReference<String> refdate = new AtomicReference<String>();
				AtomicReference<String> refnum = new AtomicReference<String>();
				// connectedIndex is set before the header loop, because the loop stores the parsed
				// info in isTagInfo under this slot.
				connectedIndex = connIndex;
				// Same header loop as in getConnectionEx, with the same 8-character ISTag cut,
				// 19-character definition cut and stop after the symVT header.
				do {
					readHeader = breader.readLine();
					if (readHeader == null)
						throw new ScanException("Unable to read the response from the Server.",
								ErrorCode.ERROR_ON_SERVER_READ);
					if (readHeader != null && readHeader.startsWith("ISTag:")) {
						isInfo.setISTag(readHeader.substring(8));
					} else if (readHeader != null
							&& readHeader.startsWith("X-Definition-Info:")) {
						String defsDetails = readHeader.substring(19);
						String defsdate = defsDetails.substring(0, 8);
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyyMMdd");
						Date date = null;
						try {
							date = formatter.parse(defsdate);
							isInfo.setDefDate(date);
						} catch (ParseException e) {
							throw new ScanException("Unable to parse date",
									ErrorCode.ERROR_ON_SERVER_READ);
						}
						String rev = defsDetails.substring(9);
						isInfo.setRevNo(rev);
						// Definition info is stored under connectedIndex, set to connIndex above.
						isTagInfo[connectedIndex] = isInfo;

					}
					// Read Insight Defs Date and Rev no.
					if (readHeader != null
							&& readHeader.startsWith(insightCacheDefs)) {
						try {
							if (getDefsDateRev(readHeader, insightCacheDefs,
									refdate, refnum)) {
								isInfo.setInsightCacheContentDate(refdate
										.get());
								isInfo.setInsightCacheContentRev(refnum.get());
								isTagInfo[connectedIndex] = isInfo;
							}
						} catch (Exception e) {
							// do nothing
						}
					}
					// Read Settings Defs Date and Rev no.
					if (readHeader != null
							&& readHeader.startsWith(insightSettingDefs)) {
						try {
							if (getDefsDateRev(readHeader, insightSettingDefs,
									refdate, refnum)) {
								isInfo.setInsightSettingsContentDate(refdate
										.get());
								isInfo.setInsightSettingsContentRev(refnum
										.get());
								isTagInfo[connectedIndex] = isInfo;
							}
						} catch (Exception e) {
							// do nothing
						}
					}
					// Read symVT Defs Date and Rev no.
					if (readHeader != null
							&& readHeader.startsWith(insightSymVTDefs)) {
						try {
							if (getDefsDateRev(readHeader, insightSymVTDefs,
									refdate, refnum)) {
								isInfo.setInsightsymVTContentDate(refdate
										.get());
								isInfo.setInsightsymVTContentRev(refnum.get());
								isTagInfo[connectedIndex] = isInfo;
							}
						} catch (Exception e) {
							// do nothing
						}
						break;
					}
				} while (!readHeader.equals(""));
				// If the reply carried no definition or insight header, the slot still holds the
				// tag info given to the constructor for that server.
				result.setDefinitionDate(isTagInfo[connectedIndex].getdefDate());
				result.setDefinitionRevNumber(isTagInfo[connectedIndex]
						.getRevNumber());

				if (reportInsightInfo != 0) {
					result.setInsightCacheContentDate(isTagInfo[connectedIndex]
							.getInsightCacheContentDate());
					result.setInsightCacheContentRevNumber(isTagInfo[connectedIndex]
							.getInsightCacheContentRevNumber());
					result.setInsightSettingsContentDate(isTagInfo[connectedIndex]
							.getInsightSettingsContentDate());
					result.setInsightSettingsContentRevNumber(isTagInfo[connectedIndex]
							.getInsightSettingsContentRevNumber());
					result.setInsightsymVTContentDate(isTagInfo[connectedIndex]
							.getInsightsymVTContentDate());
					result.setInsightsymVTContentRevNumber(isTagInfo[connectedIndex]
							.getInsightsymVTContentRevNumber());
				}
				connectedIndex = connIndex;
				ConnectionAttempt conEx = new ConnectionAttempt();
				conEx.setIPAddress(inetAddress[connIndex].getHostAddress());
				conEx.setPortNumber(portNumber[connIndex]);
				conEx.setErrString("Able to connect");
				conEx.setErrCode(ErrorCode.SOCKET_CREATED);
				result.connectionDetailsList.add(conEx);
				try {
					this.socket.setSoTimeout(readWriteTime);
				} catch (SocketException e) {
					errCode = ErrorCode.ERROR_READ_WRITE_TIMEOUT;
					throw new ScanException("Unable to set read write Time.",
							errCode);
				}
				// The socket timeout is set again before returning, so later reads on this socket
				// use readWriteTime. A failure to set it throws ERROR_READ_WRITE_TIMEOUT.
				return this.socket;
			}
		}
	}

	public void setClientIP(String xClientIP) {
		this.xClientIP = xClientIP;
	}

	String getClientIP() {
		return this.xClientIP;
	}

	/**
	 * Caches the socket's output stream in socketOutputStream. The socket must already be
	 * connected; an I/O error becomes ERROR_OUTPUT_STREAM_OPEN.
	 */
	OutputStream getOutputStream() throws ScanException {
		try {
			socketOutputStream = socket.getOutputStream();
		} catch (IOException eReadServerResponse) {
			ErrorCode errCode = ErrorCode.ERROR_OUTPUT_STREAM_OPEN;
			throw new ScanException("Unable to open the output Stream", errCode);
		}
		return socketOutputStream;
	}

	/**
	 * Ends the current use of the request. Unless the connection is persistent and forceClose is
	 * false, it closes the input stream, the output stream and the socket, each in its own try so
	 * one failure does not skip the rest. The fields keep their closed objects; getConnectionEx
	 * notices a closed socket and reconnects. The status becomes AVAILABLE in every case.
	 */
	public void abort(boolean forceClose) {
		try{
			if(inputStream != null && ((this.isPersistentConn == false) || (forceClose == true))) {				
				inputStream.close();
			}
		}catch(Exception ex) {			
		}
		try{
			if(this.socketOutputStream != null && ((this.isPersistentConn == false) || (forceClose == true))) {			
				this.socketOutputStream.close();
			}
		}catch(Exception ex) {			
		}
		try{
			if (this.socket != null && (((this.isPersistentConn == false) || (forceClose == true))))
			{
				this.socket.close();
			}
		}catch(Exception ex) {			
		}
		this.setStatus(Status.AVAILABLE);

	}

	/**
	 * Sends the terminating zero chunk and flushes it, then parses the reply with readResult,
	 * which also calls abort(false) on success. A write failure throws ERROR_ON_SERVER_WRITE
	 * before any reply is read.
	 */
	public Result finish() throws ScanException {
		try {
			socketOutputStream.write(endOfFileBytes);
			socketOutputStream.flush();
		} catch (final IOException eFinish) {
			ErrorCode errCode = ErrorCode.ERROR_ON_SERVER_WRITE;
			throw new ScanException("Unable to send data to the Server.",
					errCode);
		}

		Result r = readResult();
		resultCreated = true;
		return r;
	}

	/**
	 * Reads header lines until the first empty line and hands them to parseHeader. If the stream
	 * ends first, readLine returns null and the length call fails; the generic catch turns that
	 * into ERROR_INPUT_STREAM_OPEN.
	 */
	Result read() throws ScanException {
		String line;
		Vector<String> vl = new Vector<String>();
		BufferedReader breader;
		try {

			breader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			while (true) {
				line = breader.readLine();
				if(line.length() == 0){
					break;
				}else{
					vl.add(line);
				}
			}
		} catch (SocketException sEx) {
			ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
			throw new ScanException("Error in reading response from server, "
					+ sEx.getMessage() + ".", errCode);
		} catch (Exception e) {
			ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
			throw new ScanException("Error in reading response from server, "
					+ e.getMessage() + ".", errCode);
		}

		// parseHeader fills and returns this.result, so this assignment keeps the same object.
		// abort(false) follows, as in readResult.
		result = parseHeader(vl);
		this.abort(false);
		return result;
	}
	
	/**
	 * Parses the ICAP reply to a scan. hasViolations marks a status that carries violation details
	 * (201, 205 or 403). hasNoBody marks a status whose reply has no encapsulated body (204, 500,
	 * 502, 539, 558 or 551). Without hasNoBody, the headers are read up to "Encaps…", and then the
	 * repaired content chunk is copied to scanoutput. With hasNoBody, only the trailing headers are
	 * read. Any parse or I/O error becomes ERROR_INPUT_STREAM_OPEN, and in that case abort is not
	 * called.
	 */
	public final Result readResult() throws ScanException {
		boolean hasViolations = false, hasNoBody = false;
		String msg = null;
		ThreatInfoEx threat = null;
		InputStream serverReponse = null;
		ICAPStreamReader breader;
		try {
			serverReponse = socket.getInputStream();
			int bytesRead = 0;
			int offset = 0;

			breader = new ICAPStreamReader(serverReponse);
			int foundAt = -1;
			hasNoBody = false;
			hasViolations = false;

			// The status checks below are separate ifs rather than an else-if chain; each prefix
			// matches at most one of them, so at most one sets the status.
			String line = breader.readLine();

			// A status such as 200 or 201 leaves hasNoBody false, so the body path is taken. An
			// unrecognised status also leaves hasNoBody false.
			if (line.startsWith("ICAP/1.0 200")) {
				this.result.setStatus(ResultStatus.CLEAN);
			}

			if (line.startsWith("ICAP/1.0 204")) {
				this.result.setStatus(ResultStatus.CLEAN);
				hasNoBody = true;
			}

			if (line.startsWith("ICAP/1.0 205")
					|| line.startsWith("ICAP/1.0 403")) {
				this.result.setStatus(ResultStatus.INFECTED_UNREPAIRED);
				hasViolations = true;
			}

			if (line.startsWith("ICAP/1.0 201")) {
				this.result.setStatus(ResultStatus.INFECTED_REPLACED);
				hasViolations = true;
			}

			if (line.startsWith("ICAP/1.0 500")) {
				this.result.setStatus(ResultStatus.INTERNAL_SERVER_ERROR);
				hasNoBody = true;
			}

			if (line.startsWith("ICAP/1.0 502")) {
				this.result.setStatus(ResultStatus.FILE_ACCESS_FAILED);
				hasNoBody = true;
			}

			if (line.startsWith("ICAP/1.0 539")
					|| line.startsWith("ICAP/1.0 558")) {
				this.result.setStatus(ResultStatus.NO_AV_LICENSE);
				hasNoBody = true;
			}

			if (line.startsWith("ICAP/1.0 551")) {
				this.result.setStatus(ResultStatus.RESOURCE_UNAVAILABLE);
				hasNoBody = true;
			}

			// Headers are read until a line starting with "Encaps", so the Encapsulated header
			// ends this loop. If the stream ends first, readLine yields null and the
			// NullPointerException becomes ERROR_INPUT_STREAM_OPEN in the catch below.
			if (hasNoBody == false) {
				line = breader.readLine();
				do {
					if (line.startsWith("ISTag:")) {
						offset = "ISTag:".length();
						msg = line.substring(offset);
					}

					if (line.startsWith("Date:")) {
						offset = "Date:".length();
						msg = line.substring(offset);
					}

					if (line.startsWith("Service:")) {
						offset = "Service:".length();
						msg = line.substring(offset);
					}

					if (line.startsWith("Service-ID:")) {
						offset = "Service-ID:".length();
						msg = line.substring(offset);
					}

					if (line.startsWith("X-Outer-Container-Is-Mime:")) {
						offset = "X-Outer-Container-Is-Mime:".length();
						msg = line.substring(offset);
					}

					if (line.startsWith("X-Quarantine-Result:")) {
						// The offsets from here on count one space after the colon, so the value
						// starts just after "Name: ".
						offset = "X-Quarantine-Result: ".length();
						msg = line.substring(offset);
						this.result.setQuarantineStatus(msg);
					}

					if (line.startsWith("X-Data-Scanned-Bytes:")) {
						offset = "X-Data-Scanned-Bytes: ".length();
						msg = line.substring(offset);
						// A non-numeric count throws NumberFormatException, which the generic
						// catch reports as ERROR_INPUT_STREAM_OPEN.
						this.result.setDataScannedBytes(Long.parseLong(msg));
					}

					if (line.startsWith("X-Total-Files-Scanned:")) {
						offset = "X-Total-Files-Scanned: ".length();
						msg = line.substring(offset);
						this.result.setTotalFilesScanned(Long.parseLong(msg));
					}

					if (line.startsWith("X-File-True-Type:")) {
						offset = "X-File-True-Type: ".length();
						msg = line.substring(offset);
						this.result.setTrueFileType(msg);
					}

					// Only statuses 201, 205 and 403 read violation details. Each violation is
					// four lines (file name, description, id, disposition), and each keeps only
					// the text after its last tab; a line with no tab is kept whole, because
					// lastIndexOf returns -1.
					if (hasViolations == true && line.startsWith("X-Violations-Found:")) {
						offset = "X-Violations-Found: ".length();
						String count = line.substring(offset);
						int totCount = Integer.parseInt(count);
						this.result.setTotalInfection(totCount);
						for (int lCount = 0; lCount < totCount; lCount++) {
							threat = new ThreatInfoEx();
							String temp;
							String violationMsg = null;
							temp = breader.readLine();
							foundAt = temp.lastIndexOf('\t');
							temp = temp.substring(foundAt + 1);
							threat.setfileName(temp);
							temp = breader.readLine();
							foundAt = temp.lastIndexOf('\t');
							temp = temp.substring(foundAt + 1);
							violationMsg = temp;
							parseThreatDesc(violationMsg, threat);
							temp = breader.readLine();
							foundAt = temp.lastIndexOf('\t');
							temp = temp.substring(foundAt + 1);
							// && binds tighter than ||, so the file counts as unscannable for id
							// -8 with a malformed-container name, or for id -9 with an
							// encrypted-container name; any other id stores "false".
							if (temp.equals("-8")
									&& (threat.getViolationName().contains(
											malformed_violation) || threat
											.getViolationName().contains(
													malformed_deleted))
									|| (temp.equals("-9") && (threat
											.getViolationName().contains(
													encrypted_violation) || threat
											.getViolationName().contains(
													encrypted_deleted)))) {
								threat.setFileunscannable("true");
							} else
								threat.setFileunscannable("false");
							threat.setviolationId(temp);
							temp = breader.readLine();
							foundAt = temp.lastIndexOf('\t');
							temp = temp.substring(foundAt + 1);
							threat.setDisposition(temp);
							this.result.threatArrayList.add(threat);
						}
					}
					ThreatInfoEx newThreat;
					ThreatInfoEx iThreat;
					boolean isFlag;
					// Each insight entry is two lines: a file name line and an insight line. The
					// file name keeps no tab, so fileName.lastIndexOf('\t') is -1 and both
					// substring calls start at 0, passing the whole second line to
					// parseInsightDesc. That method finds its fields by searching the text.
					if (line.startsWith("X-File-Insight-Info")) {
						int insightEntries = 0;
						offset = "X-File-Insight-Info: ".length();
						String data = line.substring(offset);
						insightEntries = Integer.parseInt(data);
						for (int j = 0; j < insightEntries; j++) {
							String temp, fileName, insightLine;
							temp = breader.readLine();
							int foundAt1 = temp.lastIndexOf('\t');
							fileName = temp.substring(foundAt1 + 1);
							temp = breader.readLine();
							insightLine = temp.substring(fileName
									.lastIndexOf('\t') + 1);
							Iterator<ThreatInfoEx> iterator = this.result.threatArrayList
									.iterator();
							isFlag = false;
							// Every threat whose file name matches, ignoring case, gets the
							// insight data. Only a file with no match becomes a new entry and
							// raises the infection total by one.
							while (iterator.hasNext()) {
								iThreat = iterator.next();
								if (iThreat.getFileName().equalsIgnoreCase(
										fileName)) {
									parseInsightDesc(insightLine
											.substring(fileName
													.lastIndexOf('\t') + 1),iThreat);
									isFlag = true;
								}
							}
							if (!isFlag) {
								newThreat = new ThreatInfoEx();
								newThreat.setfileName(fileName);
								parseInsightDesc(insightLine.substring(fileName
										.lastIndexOf('\t') + 1), newThreat);
								this.result.threatArrayList.add(newThreat);
								this.result.setTotalInfection(this.result.getTotalInfection() + 1);

							}

						}

					}

					// APK entries use the same two-line layout and the same matching as insight
					// entries. The count is trimmed, so the space after the colon is optional.
					if (line.startsWith("X-APK-Reputation-Info:")) {
						int entries = 0;
						int offset1 = "X-APK-Reputation-Info:".length();

						String data = line.substring(offset1).trim();

						entries = Integer.parseInt(data);

						for (int j = 0; j < entries; j++) {

							String temp, fileName, apkResultCodeLine;

							temp = breader.readLine();

							int foundAt1 = temp.lastIndexOf('\t');

							fileName = temp.substring(foundAt1 + 1);

							temp = breader.readLine();

							apkResultCodeLine = temp
									.substring(fileName.lastIndexOf('\t') + 1);

							Iterator<ThreatInfoEx> iterator = this.result.threatArrayList
									.iterator();

							isFlag = false;

							while (iterator.hasNext()) {

								iThreat = iterator.next();

								if (iThreat.getFileName().equalsIgnoreCase(
										fileName)) {
									parseAPKResultCode(apkResultCodeLine
											.substring(fileName
													.lastIndexOf('\t') + 1),iThreat);
									isFlag = true;
								}

							}

							if (!isFlag) {

								newThreat = new ThreatInfoEx();
								newThreat.setfileName(fileName);
								parseAPKResultCode(apkResultCodeLine
										.substring(fileName.lastIndexOf('\t') + 1), newThreat);

								this.result.threatArrayList.add(newThreat);

								this.result.setTotalInfection(this.result.getTotalInfection() + 1);

							}

						}

					}

					line = breader.readLine();

				} while ((!line.startsWith("Encaps")));

				// Example: for "Encapsulated: res-hdr=0, res-body=137" the comma is found, the
				// text two characters past it is "res-body=137", and the part after '=' gives 137.
				// bodyOffset is stored in bytesRead, which the body copy below overwrites.
				if (line.startsWith("Encaps")) {

					int equalsIndex = -1;

					int bodyOffset = -1;

					int commaIndex = -1;

					commaIndex = line.indexOf(',');

					msg = line
							.substring("Encapsulatd: ".length() + 1, commaIndex);

					msg = line.substring(commaIndex + 2, line.length());

					equalsIndex = msg.indexOf('=');

					msg = msg.substring(equalsIndex + 1);

					bodyOffset = Integer.parseInt(msg);

					bytesRead = bodyOffset;

				}

				// A fixed number of lines is skipped before the first chunk size. Two lines are
				// always read, then a third decides: a line starting with "Via" is followed by one
				// more skipped line, any other line by three.
				line = breader.readLine();

				line = breader.readLine();

				String tmp = breader.readLine();

				if (tmp.startsWith("Via")) {

					line = breader.readLine();

				} else {

					line = breader.readLine();

					line = breader.readLine();

					line = breader.readLine();

				}

				// The chunk size is given in hexadecimal. For example, "1a" means 26 bytes to
				// copy. len and remaining count all chunks read so far.
				long len = Long.parseLong(breader.readLine(), 16);

				// The buffer holds up to 1 MiB, so a larger chunk is copied in several reads of at
				// most that size each.
				byte buff[] = new byte[1024 * 1024];

				long remaining = 0;

				while (remaining < len) {

					synchronized (buff) {

						// No read goes past the end of the current chunk, so the next chunk's
						// size line is left for readLine below.
						bytesRead = breader.read(buff, 0, (int) Math.min(buff.length, len - remaining));

						remaining = remaining + bytesRead;

						if (bytesRead == -1)

							break;

						// Only the bytes actually read are written. read may return fewer than
						// were asked for, and remaining already counts them.
						scanoutput.write(buff, 0, bytesRead);

						// At the end of a chunk its CRLF is consumed and the next chunk's size
						// is added to len; the zero chunk ends the body.
						if (remaining == len) {

							line = breader.readLine();

							// Example: a first chunk of size 1a is 26 bytes. After those 26 bytes,
							// a next size line of 10 makes len 42; after 16 more bytes the zero
							// chunk leaves len at 42, and the loop ends with remaining equal to
							// len.
							len = len + Long.parseLong(breader.readLine(), 16);
						}

					}

				}

				scanoutput.flush();

				// After the zero chunk, the final blank line is consumed so the stream is left
				// positioned for reuse.
				if (remaining == len) {

					line = breader.readLine();
				}
			}
			else{
				// Statuses without a body read trailing headers until an empty line or an
				// X-Outer-Container-Is-Mime header. In this path every insight or APK entry
				// becomes a new threat and no existing entry is matched.
				line = breader.readLine();
				do{
					if (line.startsWith("X-File-Insight-Info")) {
						int insightEntries = 0;
						offset = "X-File-Insight-Info: ".length();
						String data = line.substring(offset);
						insightEntries = Integer.parseInt(data);
						for (int j = 0; j < insightEntries; j++) {
							String temp, fileName, insightLine;
							temp = breader.readLine();
							int foundAt1 = temp.lastIndexOf('\t');
							fileName = temp.substring(foundAt1 + 1);						
							ThreatInfoEx newThreat = new ThreatInfoEx();
							newThreat.setfileName(fileName);	
							temp = breader.readLine();
							insightLine = temp.substring(fileName
									.lastIndexOf('\t') + 1);
							parseInsightDesc(insightLine.substring(fileName
									.lastIndexOf('\t') + 1), newThreat);
							this.result.threatArrayList.add(newThreat);
							this.result.setTotalInfection(this.result.getTotalInfection() + 1);
							
						}

					}
					
					//Code for APK reputation
					if (line.startsWith("X-APK-Reputation-Info:")) {
						int entries = 0;
						int offset1 = "X-APK-Reputation-Info:".length();

						String data = line.substring(offset1).trim();

						entries = Integer.parseInt(data);

						for (int j = 0; j < entries; j++) {
							String temp,fileName,apkResultCodeInfo;	
							temp = breader.readLine();
							int foundAt1 = temp.lastIndexOf('\t');
							fileName = temp.substring(foundAt1 + 1);
							ThreatInfoEx newThreat = new ThreatInfoEx();
							newThreat.setfileName(fileName);
							temp = breader.readLine();
							apkResultCodeInfo = temp.substring(fileName
									.lastIndexOf('\t') + 1);
							parseAPKResultCode(apkResultCodeInfo
									.substring(fileName.lastIndexOf('\t') + 1), newThreat);
							this.result.threatArrayList.add(newThreat);
							this.result.setTotalInfection(this.result.getTotalInfection() + 1);

						}

					}
				
					
					//File scanned bytes 
					if (line.startsWith("X-Data-Scanned-Bytes:")) {
						offset = "X-Data-Scanned-Bytes: ".length();
						msg = line.substring(offset);
						this.result.setDataScannedBytes(Long.parseLong(msg));
					}

					if (line.startsWith("X-Total-Files-Scanned:")) {
						offset = "X-Total-Files-Scanned: ".length();
						msg = line.substring(offset);
						this.result.setTotalFilesScanned(Long.parseLong(msg));
					}

					if (line.startsWith("X-File-True-Type:")) {
						offset = "X-File-True-Type: ".length();
						msg = line.substring(offset);
						this.result.setTrueFileType(msg);
					}
					
					//Internal server Error
					if (line.startsWith("X-Error-Reason:")) {
						offset = "X-Error-Reason:".length();
						String count = line.substring(offset).trim();
						int totCount = Integer.parseInt(count);
						for (int lCount = 0; lCount < totCount; lCount++) {
							 String temp;
							 InternalSrvErrInfo iSrvErr=new InternalSrvErrInfo();
							 temp = breader.readLine();
							 foundAt = temp.lastIndexOf('\t');
							 temp = temp.substring(foundAt + 1);
							 iSrvErr.setfileName(temp);
							 temp = breader.readLine();
							 foundAt = temp.lastIndexOf('\t');
							 temp = temp.substring(foundAt + 1);
							 iSrvErr.setErrDesc(temp);
							 temp = breader.readLine();
							 foundAt = temp.lastIndexOf('\t');
							 temp = temp.substring(foundAt + 1);
							 iSrvErr.setErrId(temp);
							 temp = breader.readLine();
							 foundAt = temp.lastIndexOf('\t');
							 temp = temp.substring(foundAt + 1);
							 iSrvErr.setComponentName(temp);
							 this.result.internalSrvErrArrayList.add(iSrvErr);
							 this.result.setInternalSrvErrCnt(this.result.getInternalSrvErrCnt() + 1);
						}
					}					
					line = breader.readLine();					
				}while((!line.equals("")) && (!line.startsWith("X-Outer-Container-Is-Mime:")));
			}

		} catch (SocketException ex) {
			ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
			throw new ScanException("Error in reading response from server."
					+ ex.getMessage() + ".", errCode);
		} catch (Exception e) {
			ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
			throw new ScanException("Error in reading response from server."
					+ e.getMessage() + ".", errCode);
		}
		// Only a reply parsed without error reaches this abort(false); a persistent connection
		// stays open for the next scan.
		this.abort(false);
		return this.result;
	}

	/**
	 * Header-only version of readResult that works on lines already collected by read(). A 539 or
	 * 558 status returns at once. Every threat block calls it.next() without checking hasNext, so
	 * a short list throws NoSuchElementException.
	 */
	public Result parseHeader(Vector<String> vl) throws ScanException {
		String line = "";
		Iterator<String> it = vl.iterator();
		boolean readThreatData = false;
		ThreatInfoEx threat = new ThreatInfoEx();
		String msg = null;
		boolean cleanStatus = false;
		int offset, totCount, pos;
		String violationMsg = null;
		String temp;
		boolean noAvLicense = false;

		// Every line passes through all the header checks below. Counted blocks pull their extra
		// lines from the same iterator, so those lines are not examined again as headers.
		while (it.hasNext()) {
			line = it.next();
			if (line.startsWith("ICAP/1.0 200")
					|| line.startsWith("ICAP/1.0 204")) {
				result.setStatus(ResultStatus.CLEAN);
				this.result.setFileStatus("clean");
				// cleanStatus records a clean status line, so that a later X-Violations-Found header
				// can downgrade the result to INFECTED_UNREPAIRED when Header.use_avscan is set.
				cleanStatus = true;
			} else if (line.startsWith("ICAP/1.0 201")) {

				result.setStatus(ResultStatus.INFECTED_REPLACED);
				this.result.setFileStatus("infected");
			} else if (line.startsWith("ICAP/1.0 205")
					|| line.startsWith("ICAP/1.0 403")) {

				result.setStatus(ResultStatus.INFECTED_UNREPAIRED);
				this.result.setFileStatus("UnRepaired");
			} else if (line.startsWith("ICAP/1.0 500")) {

				result.setStatus(ResultStatus.INTERNAL_SERVER_ERROR);
				this.result.setFileStatus("Error Scanning File");
			} else if (line.startsWith("ICAP/1.0 502")) {

				result.setStatus(ResultStatus.FILE_ACCESS_FAILED);
				this.result.setFileStatus("Fail File Access");
			} else if (line.startsWith("ICAP/1.0 539")
					|| line.startsWith("ICAP/1.0 558")) {

				result.setStatus(ResultStatus.NO_AV_LICENSE);
				this.result.setFileStatus("Abort No Av Scanning License ");
				noAvLicense = true;
				// This return leaves every later header unread, so a license failure carries no
				// scan counts or threat details.
				return this.result;
			}

			if (line.startsWith("ISTag:")) {
				offset = "ISTag:".length();
				msg = line.substring(offset);

			}
			if (line.startsWith("X-Quarantine-Result:")) {
				offset = "X-Quarantine-Result: ".length();
				msg = line.substring(offset);
				this.result.setQuarantineStatus(msg);
			}
			if (line.startsWith("X-Data-Scanned-Bytes:")) {
				offset = "X-Data-Scanned-Bytes: ".length();
				msg = line.substring(offset);
				this.result.setDataScannedBytes(Long.parseLong(msg));
			}
			if (line.startsWith("X-Total-Files-Scanned:")) {
				offset = "X-Total-Files-Scanned: ".length();
				msg = line.substring(offset);
				this.result.setTotalFilesScanned(Long.parseLong(msg));
			}
			if (line.startsWith("X-File-True-Type:")) {
				offset = "X-File-True-Type: ".length();
				msg = line.substring(offset);
				this.result.setTrueFileType(msg);
			}

			if (line.startsWith("X-Violations-Found") || noAvLicense) {
				readThreatData = true;
				if (cleanStatus == true && (Header.use_avscan == true)) {
					this.result.setStatus(ResultStatus.INFECTED_UNREPAIRED);
					this.result.setFileStatus("INFECTED");
				}
				if (noAvLicense == false) {
					// The offset assumes "X-Violations-Found: " with one space; the prefix check
					// above also accepts the name without its colon.
					offset = "X-Violations-Found: ".length();
					String count = line.substring(offset);
					totCount = Integer.parseInt(count);
					this.result.setTotalInfection(totCount);
					for (int lCount = 0; lCount < totCount; lCount++) {
						threat = new ThreatInfoEx();
						temp = it.next();
						pos = temp.lastIndexOf('\t');
						temp = temp.substring(pos + 1);
						threat.setfileName(temp);
						temp = it.next();
						pos = temp.lastIndexOf('\t');
						temp = temp.substring(pos + 1);
						violationMsg = temp;
						parseThreatDesc(violationMsg, threat);
						temp = it.next();
						pos = temp.lastIndexOf('\t');
						temp = temp.substring(pos + 1);
						// Same unscannable rule as in readResult: id -8 with a malformed-container
						// name, or -9 with an encrypted-container name.
						if (temp.equals("-8") && (threat.getViolationName()
								.contains(malformed_violation) || threat
								.getViolationName().contains(malformed_deleted))
								|| ((temp.equals("-9")) && 
										(threat.getViolationName().contains(encrypted_violation) ||
												threat.getViolationName().contains(encrypted_deleted)))) {
							threat.setFileunscannable("true");
						} else
							threat.setFileunscannable("false");
						threat.setviolationId(temp);
						temp = it.next();
						pos = temp.lastIndexOf('\t');
						temp = temp.substring(pos + 1);
						threat.setDisposition(temp);
						this.result.threatArrayList.add(threat);
					}
				}

			}
			ThreatInfoEx newThreat;
			ThreatInfoEx iThreat;
			boolean isFlag;
			// Same two-line insight layout and case-insensitive file matching as in readResult,
			// but the lines come from the collected list.
			if (line.startsWith("X-File-Insight-Info")) {
				int insightEntries = 0;
				offset = "X-File-Insight-Info: ".length();
				String data = line.substring(offset);
				insightEntries = Integer.parseInt(data);
				for (int j = 0; j < insightEntries; j++) {
					String insightLine, fileName;
					temp = it.next();
					int foundAt1 = temp.lastIndexOf('\t');
					fileName = temp.substring(foundAt1 + 1);
					temp = it.next();
					insightLine = temp.substring(fileName.lastIndexOf('\t') + 1);
					Iterator<ThreatInfoEx> iterator = this.result.threatArrayList.iterator();
					isFlag = false;
					while (iterator.hasNext()) {
						iThreat = iterator.next();
						if (iThreat.getFileName().equalsIgnoreCase(fileName)) {
							parseInsightDesc(insightLine.substring(fileName.lastIndexOf('\t') + 1),iThreat);
							isFlag = true;
						}
					}
					if (!isFlag) {
						newThreat = new ThreatInfoEx();
						newThreat.setfileName(fileName);
						parseInsightDesc(insightLine.substring(fileName.lastIndexOf('\t') + 1), newThreat);
						this.result.threatArrayList.add(newThreat);
						this.result.setTotalInfection(this.result.getTotalInfection() + 1);

					}

				}

			}
			
			// Same two-line APK layout and matching as in readResult.
			if(line.startsWith("X-APK-Reputation-Info:")){
			
				int entries = 0;
				int offset1 = "X-APK-Reputation-Info:".length();
				String data = line.substring(offset1).trim();
				entries = Integer.parseInt(data);
				for (int j = 0; j < entries; j++) {
					String APKResultCodeInfo, fileName;
					temp = it.next();
					int foundAt1 = temp.lastIndexOf('\t');
					fileName = temp.substring(foundAt1 + 1);
					temp = it.next();
					APKResultCodeInfo = temp.substring(fileName.lastIndexOf('\t') + 1);
					Iterator<ThreatInfoEx> iterator = this.result.threatArrayList.iterator();
					isFlag = false;
					while (iterator.hasNext()) {
						iThreat = iterator.next();
						if (iThreat.getFileName().equalsIgnoreCase(fileName)) {
							parseAPKResultCode(APKResultCodeInfo.substring(fileName.lastIndexOf('\t') + 1),iThreat);
							isFlag = true;
						}
					}
					if (!isFlag) {
						newThreat = new ThreatInfoEx();
						newThreat.setfileName(fileName);
						parseAPKResultCode(APKResultCodeInfo.substring(fileName.lastIndexOf('\t') + 1), newThreat);
						this.result.threatArrayList.add(newThreat);
						this.result.setTotalInfection(this.result.getTotalInfection() + 1);

					}

				}
			
			}
				
			
			//Internal server error
			if (line.startsWith("X-Error-Reason:")) {
				// Four lines per entry, as in readResult's body-less path; the count is trimmed
				// before it is parsed.
				offset = "X-Error-Reason:".length();
				String count = line.substring(offset).trim();
				totCount = Integer.parseInt(count);
				for (int lCount = 0; lCount < totCount; lCount++) {
					 InternalSrvErrInfo iSrvErr=new InternalSrvErrInfo();	
					 temp = it.next();
					 pos = temp.lastIndexOf('\t');
					 temp = temp.substring(pos + 1);
					 iSrvErr.setfileName(temp);
					 temp = it.next();
					 pos = temp.lastIndexOf('\t');
					 temp = temp.substring(pos + 1);
					 iSrvErr.setErrDesc(temp);
					 temp = it.next();
					 pos = temp.lastIndexOf('\t');
					 temp = temp.substring(pos + 1);
					 iSrvErr.setErrId(temp);
					 temp = it.next();
					 pos = temp.lastIndexOf('\t');
					 temp = temp.substring(pos + 1);
					 iSrvErr.setComponentName(temp);
					 this.result.internalSrvErrArrayList.add(iSrvErr);
					 this.result.setInternalSrvErrCnt(this.result.getInternalSrvErrCnt() + 1);
				}
			}
		}
		return this.result;
	}

	/**
	 * Single-server OPTIONS exchange. If no output stream is cached it first connects through
	 * getConnectionEx, which already sends its own OPTIONS; then it sends the header from
	 * Header.getOptionsHeader and reads lines until Encapsulated. On I/O and write errors it
	 * resets the status to AVAILABLE so the object can be handed out again. A ScanException from
	 * getConnectionEx passes through without that reset.
	 */
	public void readOptionsEx(String hostAddrEx, boolean isExtended) throws ScanException {
		if (this.socketOutputStream == null) {
			try {
				if(ScanEngine.isDebugEnabled)
					System.out.println("readOptions :: THis is newer implementation - Remove this log after verification");
				
				socket = getConnectionEx(isExtended);
				socketOutputStream = getOutputStream();
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				this.setStatus(Status.AVAILABLE);
				ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
				throw new ScanException("Unable to open a stream to receive "
						+ "the data from the server.", errCode);
			}

		}

		// The input stream can be missing while the output stream is cached; it is fetched again
		// here from the same socket.
		if (inputStream == null) {
			try {
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				this.setStatus(Status.AVAILABLE);
				ErrorCode errCode = ErrorCode.ERROR_INPUT_STREAM_OPEN;
				throw new ScanException("Unable to open a stream to receive "
						+ "the data from the server.", errCode);
			}
		}

		BufferedReader breader = new BufferedReader(new InputStreamReader(
				inputStream));

		headerBytes = Header.getOptionsHeader(hostAddrEx, socket, isExtended,
				this.isPersistentConn).getBytes();
		try {
			socketOutputStream.write(headerBytes);
		} catch (IOException e) {
			this.setStatus(Status.AVAILABLE);
			ErrorCode errCode = ErrorCode.ERROR_ON_SERVER_WRITE;
			throw new ScanException(" Unable to send data to the Server.",
					errCode);
		}
		ISTagInfo isInfo = new ISTagInfo();

		String readHeader;
		// The loop ends after the Encapsulated line or at end of stream. A null line breaks out
		// before any startsWith call, so the null test in the condition is never reached with
		// null.
		do {
			try {
				readHeader = breader.readLine();
				if (readHeader == null)
					break;
			} catch (IOException e) {
				this.setStatus(Status.AVAILABLE);
				ErrorCode errCode = ErrorCode.ERROR_ON_SERVER_READ;
				throw new ScanException(
						"Unable to read the response from the Server.", errCode);
			}
			AtomicReference<String> refdate = new AtomicReference<String>();
			AtomicReference<String> refnum = new AtomicReference<String>();
			if (readHeader.startsWith("ISTag:")) {
				// Same 8-character cut as in the connect methods; the parsed ISTag is kept only if
				// a later header also stores isInfo into isTagInfoEx.
				isInfo.setISTag(readHeader.substring(8));
			}

			if (readHeader.startsWith("X-Definition-Info:")) {

				// Same layout as in the connect methods: 19 characters skipped, eight date
				// characters, one separator, then the revision. A date that does not parse throws,
				// without the status reset used for I/O errors.
				String defsDetails = readHeader.substring(19);
				String defsdate = defsDetails.substring(0, 8);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date date = null;
				try {
					date = formatter.parse(defsdate);
					isInfo.setDefDate(date);
				} catch (ParseException e) {
					throw new ScanException("Unable to parse date",
							ErrorCode.ERROR_ON_SERVER_READ);
				}
				String rev = defsDetails.substring(9);
				isInfo.setRevNo(rev);
				isTagInfoEx = isInfo;
			}
			// Read Insight Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightCacheDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightCacheDefs,
							refdate, refnum)) {
						isInfo.setInsightCacheContentDate(refdate
								.get());
						isInfo.setInsightCacheContentRev(refnum.get());
						isTagInfoEx = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			
			// Read Settings Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightSettingDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightSettingDefs,
							refdate, refnum)) {
						isInfo.setInsightSettingsContentDate(refdate
								.get());
						isInfo.setInsightSettingsContentRev(refnum
								.get());
						isTagInfoEx = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			
			// Read symVT Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightSymVTDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightSymVTDefs,
							refdate, refnum)) {
						isInfo.setInsightsymVTContentDate(refdate
								.get());
						isInfo.setInsightsymVTContentRev(refnum.get());
						isTagInfoEx = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			
		} while (!readHeader.startsWith("Encapsulated:") && readHeader != null);

		// isTagInfoEx may still hold the value from getConnectionEx or the constructor when this
		// reply had no definition headers.
		result.setDefinitionDate(isTagInfoEx.getdefDate());
		result.setDefinitionRevNumber(isTagInfoEx.getRevNumber());
		
		if (reportInsightInfo != 0) {
			result.setInsightCacheContentDate(isTagInfoEx
					.getInsightCacheContentDate());
			result.setInsightCacheContentRevNumber(isTagInfoEx
					.getInsightCacheContentRevNumber());
			result.setInsightSettingsContentDate(isTagInfoEx
					.getInsightSettingsContentDate());
			result.setInsightSettingsContentRevNumber(isTagInfoEx
					.getInsightSettingsContentRevNumber());
			result.setInsightsymVTContentDate(isTagInfoEx
					.getInsightsymVTContentDate());
			result.setInsightsymVTContentRevNumber(isTagInfoEx
					.getInsightsymVTContentRevNumber());
		} 
		
	}

	/**
	 * Pool OPTIONS exchange. It connects through getConnection only when no output stream is
	 * cached, then sends the Header.getOptionsHeader request and stores the parsed info under
	 * connectedIndex. Unlike readOptionsEx it never resets the status on failure.
	 */
	public void readOptions(String hostAddr, boolean isExtended)
			throws ScanException {
		ISTagInfo isInfo = new ISTagInfo();
		if (this.socketOutputStream == null) {
			try {
				socket = getConnection(isExtended);
				socketOutputStream = getOutputStream();
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				throw new ScanException("Unable to open a stream to receive "
						+ "the data from the server.",
						ErrorCode.ERROR_INPUT_STREAM_OPEN);
			}

		}

		if (inputStream == null) {
			try {
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				throw new ScanException("Unable to open a stream to receive "
						+ "the data from the server.",
						ErrorCode.ERROR_INPUT_STREAM_OPEN);
			}
		}

		BufferedReader breader = new BufferedReader(new InputStreamReader(
				inputStream));

		headerBytes = Header.getOptionsHeader(hostAddr, socket, isExtended,
				this.isPersistentConn).getBytes();
		try {
			socketOutputStream.write(headerBytes);
		} catch (IOException e) {
			throw new ScanException(" Unable to send data to the Server.",
					ErrorCode.ERROR_ON_SERVER_WRITE);
		}
		String readHeader;
		do {
			try {
				readHeader = breader.readLine();
				if (readHeader == null)
					break;
			} catch (IOException e) {
				throw new ScanException(
						"Unable to read the response from the Server.",
						ErrorCode.ERROR_ON_SERVER_READ);
			}
			AtomicReference<String> refdate = new AtomicReference<String>();
			AtomicReference<String> refnum = new AtomicReference<String>();
			if (readHeader.startsWith("ISTag:")) {
				isInfo.setISTag(readHeader.substring(8));
			}

			if (readHeader.startsWith("X-Definition-Info:")) {

				String defsDetails = readHeader.substring(19);
				String defsdate = defsDetails.substring(0, 8);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date date = null;
				try {
					date = formatter.parse(defsdate);
					isInfo.setDefDate(date);
				} catch (ParseException e) {
					throw new ScanException("Unable to parse date",
							ErrorCode.ERROR_ON_SERVER_READ);
				}
				String rev = defsDetails.substring(9);
				isInfo.setRevNo(rev);
				// A cached connection keeps the connectedIndex from its earlier getConnection
				// call, so the info lands in that server's slot.
				isTagInfo[connectedIndex] = isInfo;
			}
			// Read Insight Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightCacheDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightCacheDefs,
							refdate, refnum)) {
						isInfo.setInsightCacheContentDate(refdate
								.get());
						isInfo.setInsightCacheContentRev(refnum.get());
						isTagInfo[connectedIndex] = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			// Read Settings Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightSettingDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightSettingDefs,
							refdate, refnum)) {
						isInfo.setInsightSettingsContentDate(refdate
								.get());
						isInfo.setInsightSettingsContentRev(refnum
								.get());
						isTagInfo[connectedIndex] = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			// Read symVT Defs Date and Rev no.
			if (readHeader != null
					&& readHeader.startsWith(insightSymVTDefs)) {
				try {
					if (getDefsDateRev(readHeader, insightSymVTDefs,
							refdate, refnum)) {
						isInfo.setInsightsymVTContentDate(refdate
								.get());
						isInfo.setInsightsymVTContentRev(refnum.get());
						isTagInfo[connectedIndex] = isInfo;
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		} while (!readHeader.startsWith("Encapsulated:") && readHeader != null);

		result.setDefinitionDate(isTagInfo[connectedIndex].getdefDate());
		result.setDefinitionRevNumber(isTagInfo[connectedIndex].getRevNumber());
		
		if (reportInsightInfo != 0) {
			result.setInsightCacheContentDate(isTagInfo[connectedIndex]
					.getInsightCacheContentDate());
			result.setInsightCacheContentRevNumber(isTagInfo[connectedIndex]
					.getInsightCacheContentRevNumber());
			result.setInsightSettingsContentDate(isTagInfo[connectedIndex]
					.getInsightSettingsContentDate());
			result.setInsightSettingsContentRevNumber(isTagInfo[connectedIndex]
					.getInsightSettingsContentRevNumber());
			result.setInsightsymVTContentDate(isTagInfo[connectedIndex]
					.getInsightsymVTContentDate());
			result.setInsightsymVTContentRevNumber(isTagInfo[connectedIndex]
					.getInsightsymVTContentRevNumber());
		}
	}

	/**
	 * Returns the integer after subString, skipping the one character that follows it, up to the
	 * next comma or the end of the text; returns -1 when subString is absent. Example: in
	 * "res-hdr=0, res-body=137", "res-body" leads to "=137", the '=' is skipped and 137 is
	 * returned; "res-hdr" stops at the comma and gives 0.
	 */
	int offSetValue(String response, String subString) {
		int sIndex = -1, eIndex = -1;
		String temp = null;
		int ending = -1;
		sIndex = response.indexOf(subString);
		if (sIndex == -1)
			return -1;
		sIndex = sIndex + subString.length();
		eIndex = response.indexOf(',', sIndex);
		if (eIndex == -1)
			ending = response.length();
		if (ending == -1)
			temp = response.substring(sIndex + 1, eIndex);
		else
			temp = response.substring(sIndex + 1, ending);
		return (Integer.parseInt(temp.trim()));
	}

	/**
	 * Splits a violation description of the form "Name| NonViralThreat=...|
	 * SubCategoryID=...|...". It first sets the whole text as the name with empty category and
	 * description; with no '|' it stops there. Otherwise each field is looked up in order after
	 * the previous '|', and the first missing marker or missing closing '|' stops parsing, leaving
	 * later fields unset. Only a parse that reaches Stealth marks the extra info present.
	 */
	void parseThreatDesc(String violationMsg,
			ThreatInfoEx threatInfo) {

		int bitSep = '|';
		int pos = -1;
		int lastIndex = -1;

		String nonviralSuffix = " NonViralThreat=";
		String viralSuffix = " ViralThreat=";
		String subCatSuffix = " SubCategoryID=";
		String uberCatSuffix = " UberCategories=";
		String cumSuffix = " CumulativeRiskRating=";
		String perfSuffix = " PerformanceImpact=";
		String privSuffix = " PrivacyImpact=";
		String easeSuffix = " EaseOfRemoval=";
		String stealthSuffix = " Stealth=";
		String subCatDescSuffix = " SubCategoryDescription=";

		String tmpBuff = "";
		int firstIndex = 0;

		// Other new fields related to threat Info extended option
		threatInfo.setViolationName(violationMsg);
		threatInfo.setThreatCategory("");
		threatInfo.setSubCategoryDescription("");
		threatInfo.setIsExtraThreatInfoPresent(false);

		firstIndex = violationMsg.indexOf(bitSep);
		if (firstIndex == -1) {
			return;
		}

		threatInfo.setViolationName(violationMsg.substring(0, firstIndex));
		// NonViralThreat is looked for first. " ViralThreat=" includes a leading space, so it does
		// not match inside " NonViralThreat=".
		lastIndex = violationMsg.indexOf(nonviralSuffix, firstIndex);
		if (lastIndex != -1) {
			tmpBuff = violationMsg.substring(lastIndex + nonviralSuffix.length());

			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1) {
				// Example: "X| ViralThreat=Y" sets name X and category Y, then returns, because no
				// '|' follows Y.
				threatInfo.setThreatCategory(tmpBuff);
				return;
			} else {
				threatInfo.setThreatCategory(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		} else {
			lastIndex = violationMsg.indexOf(viralSuffix, firstIndex);
			if (lastIndex == -1) {
				return;
			}

			tmpBuff = violationMsg.substring(lastIndex + viralSuffix.length());

			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1) {
				threatInfo.setThreatCategory(tmpBuff);
				return;
			} else {
				threatInfo.setThreatCategory(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

		// From here each field needs both its marker and a following '|'. A final field with no
		// '|' after it is dropped, except for Stealth below.
		lastIndex = tmpBuff.indexOf(subCatSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + subCatSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setSubCategoryID(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(uberCatSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + uberCatSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setUberCategory(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(cumSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + cumSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setCumulativeRiskRating(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(perfSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + perfSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setPerformanceImpact(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(privSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + privSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setPrivacyImpact(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(easeSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + easeSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			return;
		} else {
			threatInfo.setEaseOfRemoval(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
		}

		lastIndex = tmpBuff.indexOf(stealthSuffix);
		if (lastIndex != -1) {
			tmpBuff = tmpBuff.substring(lastIndex + stealthSuffix.length());
		} else {
			return;
		}

		pos = tmpBuff.indexOf(bitSep);
		if (pos == -1) {
			// Stealth may end the text without a trailing '|'; in both branches reaching it sets
			// the extra-info flag.
			threatInfo.setStealth(tmpBuff);
			threatInfo.setIsExtraThreatInfoPresent(true);
			return;
		} else {
			threatInfo.setStealth(tmpBuff.substring(0, pos));
			tmpBuff = tmpBuff.substring(pos + 1);
			threatInfo.setIsExtraThreatInfoPresent(true);
		}

		lastIndex = tmpBuff.indexOf(subCatDescSuffix);

		if (lastIndex != -1) {
			// The description takes everything after its marker, including any further '|'
			// characters.
			threatInfo.setSubCategoryDescription(tmpBuff
					.substring(lastIndex + subCatDescSuffix.length()));
		}
	}

	/**
	 * Reads the integer after "APKResult=" through the end of the text and marks APK info present.
	 * Without the marker nothing changes. Trailing text makes Integer.parseInt throw
	 * NumberFormatException, which reaches the caller.
	 */
	void parseAPKResultCode(String threatLevel, ThreatInfoEx threatInfo){

		String apkPattern = "APKResult=";
		int pos = 0;
		String number = "";
		
		pos = threatLevel.indexOf(apkPattern);
		
		if(pos != -1){
			number = threatLevel.substring(pos + apkPattern.length());
			threatInfo.setAPKResultCode(Integer.parseInt(number));
			threatInfo.setisAPKResultInfoPresent(true);
			return;
		}	
	}
	
	
	/**
	 * Fills insight fields from a description. It always marks insight info present, even when no
	 * field is found. InsightResult may appear anywhere. Reputation is searched after the first
	 * '|' of the whole text. Age, Prevalence and FileType are each searched in what remains after
	 * the previous field and need a closing '|'. SHA256 may end the text.
	 */
	void parseInsightDesc(String threatLevel, ThreatInfoEx threatInfo) {
		int pos = -1;
		int bitSep = '|';
		String insightSuffix = "InsightResult=";
		String reputationStr = " Reputation=";
		String ageStr = " Age=";
		String prevalenceStr = " Prevalence=";
		String fileTypeStr = " FileType=";
		String sha256Str = " SHA256=";
		String tmpBuff = "";
		int firstIndex = 0;
		
		threatInfo.setInsightInfoPresent(true);

		firstIndex = threatLevel.indexOf(insightSuffix);
		if (firstIndex != -1) {
			tmpBuff = threatLevel.substring(firstIndex
					+ insightSuffix.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1) {
				// A result that ends the text returns here, so no other field is read. Example:
				// "InsightResult=3" sets 3; "InsightResult=3| Reputation=5|" sets 3 and goes on.
				threatInfo.setInsightResult(Integer.parseInt(tmpBuff));
				return;
			} else
				threatInfo.setInsightResult(Integer.parseInt((tmpBuff
						.substring(0, pos))));
			tmpBuff = tmpBuff.substring(pos + 1);

		}

		firstIndex = threatLevel.indexOf(bitSep);
		if (firstIndex == -1) {
			return;
		}

		// the reputation is searched in the whole description after the first separator
		firstIndex = threatLevel.indexOf(reputationStr, firstIndex);
		if (firstIndex != -1) {
			tmpBuff = threatLevel.substring(firstIndex + reputationStr.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1) {
				threatInfo.setFileReputation(tmpBuff);
				return;
			} else {
				threatInfo.setFileReputation(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

		// If Reputation was absent, tmpBuff still holds what followed InsightResult, or the empty
		// string when that was absent too, so the later fields are searched only there.
		firstIndex = tmpBuff.indexOf(ageStr);
		if (firstIndex != -1) {
			tmpBuff = tmpBuff.substring(firstIndex + ageStr.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1)
				return;
			else {
				threatInfo.setFileAge(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

		firstIndex = tmpBuff.indexOf(prevalenceStr);
		if (firstIndex != -1) {
			tmpBuff = tmpBuff.substring(firstIndex + prevalenceStr.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1)
				return;
			else {
				threatInfo.setFilePrevalence(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

		firstIndex = tmpBuff.indexOf(fileTypeStr);
		if (firstIndex != -1) {
			tmpBuff = tmpBuff.substring(firstIndex + fileTypeStr.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1)
				return;
			else {
				threatInfo.setFileType(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

		firstIndex = tmpBuff.indexOf(sha256Str);
		if (firstIndex != -1) {
			tmpBuff = tmpBuff.substring(firstIndex + sha256Str.length());
			pos = tmpBuff.indexOf(bitSep);
			if (pos == -1) {
				threatInfo.setFileSHA256(tmpBuff);
				return;
			} else {
				threatInfo.setFileSHA256(tmpBuff.substring(0, pos));
				tmpBuff = tmpBuff.substring(pos + 1);
			}
		}

	}

	/**
	 * Wait time in milliseconds used by getConnection; it must be set before connecting, because
	 * the default is zero.
	 */
	final void setFailRetryTime(int failRetryTime){
		this.failRetryTime = failRetryTime;
	}
	
	/**
	 * Milliseconds for both the connect and read timeouts; it must be set before connecting, since
	 * zero means no limit.
	 */
	final void setReadWriteTime(int readWriteTime){
		this.readWriteTime = readWriteTime;
	}
	
	/**
	 * Indexed like inetAddress. getConnection reads this array and the settings array at the
	 * picked index without a null check, so both must be set first.
	 */
	final void setIfSecureEnabledArray(boolean []ifSecureEnabledArray){
		this.isSecureEnabledArray = ifSecureEnabledArray;
	}
	
	final void SetSecureConnectionInfoObjectArray(SecureConnectionInfo[] secConInfoObjArray){
		this.secureConInfoObjArray = secConInfoObjArray;
	}
	
	final void setIfSecureEnabled(boolean ifSecureEnabled){
		this.isSecureEnabled = ifSecureEnabled;
	}
	
	final void SetSecureConnectionInfoObject(SecureConnectionInfo secureConInfoObj){
		this.secureConInfoObj = secureConInfoObj;
	}
}
