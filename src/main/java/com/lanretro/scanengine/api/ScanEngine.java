package com.lanretro.scanengine.api;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <H4>Description</H4> This class implements the mechanism to store the IP
 * address of Symantec Protection Engine and filtering request. The user can
 * create instances of StreamScanRequest and FileScanRequest from this class.
 */
public final class ScanEngine {

	/**
	 * Loaded once per class load; a missing APIResource bundle makes class initialization fail
	 * with MissingResourceException before any engine can be created.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle(
			"com.lanretro.scanengine.api.APIResource");

	/**
	 * Array of Symantec Protection Engine IP address list.
	 */
	private String[] ipAddress;

	/**
	 * Symantec Protection Engine port number list.
	 */
	private int[] portNumber;

	/**
	 * Hold the IP address of Symantec Protection Engine.
	 */
	private InetAddress[] inetAddress;

	/**
	 * ISTag value.
	 */
	private ISTagInfo[] isTagInfo;

	/**
	 * Flags indicating if secure connection is enabled for each engine.
	 */
	private boolean[] isSecureEnabled;

	/**
	 * Secure connection settings for each engine.
	 */
	private SecureConnectionInfo[] secureConnectionInfoObj;

	/**
	 * Symantec Protection Engine fail retry time (in millisecond) before next
	 * try for attempt to connect.
	 */
	private int failRetryTime;

	/**
	 * Symantec Protection Engine read-write time out (in millisecond).
	 */
	private int readWriteTime;

	/**
	 * Set only by createScanEngineEx, so it is null on instances built through the legacy path,
	 * and the Ex request methods need the new-implementation path.
	 */
	private ScanEngineController scanEngCtrlInst;

	/**
	 * Static, so the value is shared by every ScanEngine in the JVM and is reset to 5 each time an
	 * instance is constructed while the new implementation is on.
	 */
	static int iMaxConnectTries;

	/**
	 * Size in kilobytes, shared by all instances; the constructor resets it to 4.
	 */
	static int iSockBufferSize;

	/**
	 * Static switch chosen before createScanEngine runs; changing it later sends existing
	 * instances down a path whose fields may never have been filled.
	 */
	static boolean isNewImplemenation = true;
	static boolean isDebugEnabled;

	static {
		try {
			String strCond = System.getProperty("spe_jsdk.debug");
			if (null != strCond && !strCond.equalsIgnoreCase("false")) {
				isDebugEnabled = true;
				System.out.println("SDK debug enabled ");
			} else {
				isDebugEnabled = false;
			}
		} catch (Exception ex) {
			isDebugEnabled = false;
		}
	}

	/**
	 * Package-private so instances come only from the createScanEngine factories. Construction
	 * overwrites the static tries and buffer settings, so call the setters after creating the
	 * engine or they are undone.
	 */
	ScanEngine() {
		if (ScanEngine.isNewImplemenation) {
			ScanEngine.iMaxConnectTries = 5;
			ScanEngine.iSockBufferSize = 4; // KBs

			if (ScanEngine.isDebugEnabled) {
				System.out.println(
						"isNewImplemenation : " + ScanEngine.isNewImplemenation
								+ " --> Remove this log after testing");
			}
		}
	}

	/**
	 * Values outside 4 to 60 KB are ignored silently rather than rejected, and nothing happens
	 * when the new implementation is off.
	 */
	public static void setSocketBufferSize(int size) {
		if (ScanEngine.isNewImplemenation) {
			if (size >= 4 && size <= 60) { // Max 60 KB
				ScanEngine.iSockBufferSize = size;
			}
		}
	}

	/**
	 * Accepts 1 to 100 tries; zero, negative or larger values are ignored silently.
	 */
	public static void setMaxConnectionTries(int size) {
		if (ScanEngine.isNewImplemenation) {
			if (size > 0 && size <= 100) { // Max 100 tries
				ScanEngine.iMaxConnectTries = size;
			}
		}
	}

	/**
	 * Affects every later createScanEngine and every request method called afterwards on any
	 * instance.
	 */
	public static void setNewImplmentation(boolean newImplemenation) {
		ScanEngine.isNewImplemenation = newImplemenation;
	}

	/**
	 * This method is used to create a ScanEngine instance. This method will
	 * throw a ScanException if the instance of ScanEngine cannot be created.
	 *
	 * @param scanEngineInfo
	 *            a list of IP addresses and ports of the Symantec Protection
	 *            Engines
	 * @param readWriteTime
	 *            represent read-write timeout (in milli second)
	 * @param failRetryTime
	 *            represent fail retry time (in milli second)
	 * @return instance of ScanEngine
	 * @exception ScanException
	 *                If instance of ScanEngine cannot be created due to invalid
	 *                IP address.
	 * @throws IllegalArgumentException
	 *             If any one attribute of ScanEngineInfo has got invalid value
	 *             or readWriteTime or failRetryTime is less or equal to 0.
	 *
	 */
	public static ScanEngine createScanEngine(List<ScanEngineInfo> scanEngineInfo,
			int readWriteTime, int failRetryTime) throws ScanException {
		// New path: validation and controller set-up happen in createScanEngineEx, and none of the
		// per-engine arrays below are filled.
		if (ScanEngine.isNewImplemenation) {
			final ScanEngine scanEngineObj = new ScanEngine();
			scanEngineObj.createScanEngineEx(scanEngineInfo, readWriteTime,
					failRetryTime);
			return scanEngineObj;
		}
		final ScanEngine scanEngineObj = new ScanEngine();

		/*
		 * storing socketaddress and portnumber in array
		 */
		scanEngineObj.ipAddress = new String[scanEngineInfo.size()];
		// Every array has the same length as the input list, so index i in each refers to the same
		// engine.
		scanEngineObj.portNumber = new int[scanEngineInfo.size()];
		scanEngineObj.inetAddress = new InetAddress[scanEngineInfo.size()];
		scanEngineObj.isTagInfo = new ISTagInfo[scanEngineInfo.size()];
		scanEngineObj.isSecureEnabled = new boolean[scanEngineInfo.size()];
		scanEngineObj.secureConnectionInfoObj = new SecureConnectionInfo[scanEngineInfo
				.size()];

		// The timeouts are checked only after the arrays are allocated; a null list fails with
		// NullPointerException at the first size() call before this check.
		if ((readWriteTime <= 0) || (failRetryTime <= 0)) {
			throw new IllegalArgumentException();
		}

		// An empty list is accepted and yields an engine with zero-length arrays rather than an
		// error.
		if (scanEngineInfo.size() != 0) {
			int count = 0;
			for (final ScanEngineInfo scanEngineInfoObj : scanEngineInfo) {
				scanEngineObj.isSecureEnabled[count] = scanEngineInfoObj.isSecureEnabled;
				scanEngineObj.secureConnectionInfoObj[count] = scanEngineInfoObj.secureConInfoObj;
				scanEngineObj.ipAddress[count] = scanEngineInfoObj.scanEngineIP;
				scanEngineObj.portNumber[count] = scanEngineInfoObj.scanEnginePort;

				// Ports must lie in 1 to 65535; the first bad entry aborts creation with
				// IllegalArgumentException.
				if ((scanEngineObj.portNumber[count] <= 0)
						|| (scanEngineObj.portNumber[count] > 65535)) {
					throw new IllegalArgumentException(
							"At least one value of Port Number is incorrect.");
				}
				try {
					scanEngineObj.inetAddress[count] = scanEngineObj
							.validateIP(scanEngineObj.ipAddress[count]);
					// Advanced only after the host resolves, so the index stays aligned with the
					// list, and an unresolved host ends the loop by throwing.
					count++;
				} catch (final ScanException scanException) {
					throw scanException;
				}
			}
		}
		// Timeouts are stored last, so they are set only when every entry passed validation.
		scanEngineObj.readWriteTime = readWriteTime;
		scanEngineObj.failRetryTime = failRetryTime;
		return scanEngineObj;
	}

	/**
	 * Validates every entry before building the controller, so one bad port, count or host stops
	 * creation and no controller is made.
	 */
	void createScanEngineEx(List<ScanEngineInfo> scanEngineInfo, int readWriteTime,
			int failRetryTime) throws ScanException {
		if ((readWriteTime <= 0) || (failRetryTime <= 0)) {
			throw new IllegalArgumentException();
		}
		if (scanEngineInfo.size() != 0) {

			for (final ScanEngineInfo scanEngineInfoObj : scanEngineInfo) {
				if ((scanEngineInfoObj.scanEnginePort <= 0)
						|| (scanEngineInfoObj.scanEnginePort > 65535)) {
					throw new IllegalArgumentException(
							"At least one value of Port Number is incorrect.");
				}
				// A pooled engine must ask for at least one persistent connection; without pooling
				// the count is not checked.
				if ((scanEngineInfoObj.bIsPersistentConnEnabled)
						&& (scanEngineInfoObj.iPersistentConnCount <= 0)) {
					throw new IllegalArgumentException(
							"Invalid value passed for persistent connection count paramter");
				}
				try {
					// The resolved address is written back into the caller's ScanEngineInfo, so
					// the same list object is changed by this call.
					scanEngineInfoObj.inetAddress = this
							.validateIP(scanEngineInfoObj.scanEngineIP);
				} catch (final ScanException scanException) {
					throw scanException;
				}
			}
		}
		// With an empty list the controller is still created, but no entry has been validated.
		scanEngCtrlInst = new ScanEngineController(scanEngineInfo, readWriteTime,
				failRetryTime);
		// Runs right after creation; what the false argument selects is decided inside
		// ScanEngineController.
		scanEngCtrlInst.validateEngines(false);
	}

	// checking ip address is valid or not
	InetAddress validateIP(String ipAddress) throws ScanException {
		try {
			// Accepts a host name or a literal address; a name may trigger a DNS lookup here.
			// Resolution failure becomes ScanException with IP_UNRESOLVED.
			return InetAddress.getByName(ipAddress);
		} catch (final UnknownHostException unknownHostExceptionObj) {
			throw new ScanException(
					"At least one IP is incorrect.",
					ErrorCode.IP_UNRESOLVED);
		}
	}

	/**
	 * Creates a ScanEngine with a read-write time out of 3000 ms and a fail
	 * retry time of 1000 ms.
	 *
	 * @param scanEngineInfo
	 *            a vector contains IP addresses corresponding to the Symantec
	 *            Protection Engine
	 * @return ScanEngine instance of ScanEngine
	 * @exception ScanException
	 *                If instance of ScanEngine cannot be created due to invalid
	 *                IP address.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ScanEngine createScanEngine(Vector scanEngineInfo)
			throws ScanException {
		// Defaults: 3000 ms read-write timeout and 1000 ms fail retry time.
		return createScanEngine(scanEngineInfo, 3000, 1000);
	}

	/**
	 * This API create a SPE object for localhost running at default port
	 * ("127.0.0.1", 1344). The read-write time out is 3000 ms and the fail
	 * retry time is 1000 ms.
	 *
	 * @return scanEngine SPE java object.
	 * @throws ScanException
	 *             If instance of ScanEngine cannot be created due to invalid IP
	 *             address
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ScanEngine createScanEngine() throws ScanException {
		final int failRetryTime = 1000;
		final int readWriteTime = 3000;

		// One local engine on port 1344, the default named in the Javadoc above.
		final Vector scanEngineInfo = new Vector();
		scanEngineInfo.add(new ScanEngineInfo("127.0.0.1", 1344));

		return createScanEngine(scanEngineInfo, readWriteTime, failRetryTime);
	}

	StreamScanRequest createStreamScanRequestEx(String fileName, String originalFileName,
			OutputStream scanOutput, Policy policy, boolean extendedThreatInfo,
			boolean disableInsight, InsightOptions insightObj)
					throws ScanException {

		File originalFile;

		// The original file name is carried as a File, with null kept as null.
		if (originalFileName == null) {
			originalFile = null;
		} else {
			originalFile = new File(originalFileName);
		}

		// The first argument false asks the controller for a stream request; a null result means
		// no engine could take it.
		final StreamScanRequest streamScanRequestObj = (StreamScanRequest) this.scanEngCtrlInst
				.getAvailableStreamScanInstance(false, originalFile, fileName,
						scanOutput, policy, extendedThreatInfo, disableInsight,
						insightObj);

		if (streamScanRequestObj == null) {
			throw new ScanException(
					"Attempt to connect to Symantec Protection Engine failed.",
					ErrorCode.ERROR_SERVER_TOO_BUSY);
		}

		return streamScanRequestObj;
	}

	FileScanRequest createFileScanRequestEx(String fileName, String originalFileName,
			OutputStream scanOutput, Policy policy, boolean extendedThreatInfo,
			boolean disableInsight, InsightOptions insightObj)
					throws ScanException {

		// The true argument asks for a file request with no original file, so the result can be
		// cast to FileScanRequest.
		final FileScanRequest fileScanRequestObj = (FileScanRequest) this.scanEngCtrlInst
				.getAvailableStreamScanInstance(true, null, fileName,
						scanOutput, policy, extendedThreatInfo, disableInsight,
						insightObj);

		if (fileScanRequestObj == null) {
			throw new ScanException(
					"Attempt to connect to Symantec Protection Engine failed.",
					ErrorCode.ERROR_SERVER_TOO_BUSY);
		}

		return fileScanRequestObj;
	}

	/**
	 * This API is used to create a StreamScanRequest object to process a File
	 * stream. The StreamScanRequest holds the information specified and object
	 * of this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param originalFileName
	 *            name of the original file, sent in the encapsulated HTTP request
	 * @param scanOutput
	 *            output stream that receives the content the server sends back.
	 * @param policy
	 *            policy to be used for scanning specified file.
	 * @return object of StreamScanRequest
	 *
	 * @see StreamScanRequest
	 * @see Policy
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,
			String originalFileName, OutputStream scanOutput, Policy policy)
					throws ScanException {
		// On the new path the extended threat info and disable insight flags are fixed to false
		// and true; on the legacy path each request gets its own copies of the engine arrays and
		// timeouts.
		if (ScanEngine.isNewImplemenation) {
			return this.createStreamScanRequestEx(fileName, originalFileName, scanOutput,
					policy, false, true, null);
		}

		File originalFile;

		if (originalFileName == null) {
			originalFile = null;
		} else {
			originalFile = new File(originalFileName);
		}

		final StreamScanRequestImpl streamScanRequestImplObj = new StreamScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, originalFile,
				scanOutput, policy);
		// The timeouts must be set before the request is used, because the constructor does not
		// take them.
		streamScanRequestImplObj.setFailRetryTime(this.failRetryTime);
		streamScanRequestImplObj.setReadWriteTime(this.readWriteTime);

		streamScanRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		streamScanRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);

		return streamScanRequestImplObj;
	}

	/**
	 * This API is used to create a StreamScanRequest object to process a File
	 * stream. The StreamScanRequest holds the information specified and object
	 * of this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param originalFileName
	 *            name of the original file, sent in the encapsulated HTTP request
	 * @param scanOutput
	 *            output stream that receives the content the server sends back.
	 * @param policy
	 *            policy to be used for scanning specified file.
	 * @param extendedThreatInfo
	 *            to ask for the extended threat information
	 * @return object of StreamScanRequest
	 *
	 * @see StreamScanRequest
	 * @see Policy
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,
			String originalFileName, OutputStream scanOutput, Policy policy,
			boolean extendedThreatInfo) throws ScanException {
		if (ScanEngine.isNewImplemenation) {
			return this.createStreamScanRequestEx(fileName, originalFileName, scanOutput,
					policy, extendedThreatInfo, true, null);
		}
		File originalFile;

		if (originalFileName == null) {
			originalFile = null;
		} else {
			originalFile = new File(originalFileName);
		}

		final StreamScanRequestImpl streamScanRequestImplObj = new StreamScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, originalFile,
				scanOutput, policy, extendedThreatInfo);
		streamScanRequestImplObj.setFailRetryTime(this.failRetryTime);
		streamScanRequestImplObj.setReadWriteTime(this.readWriteTime);

		streamScanRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		streamScanRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);

		return streamScanRequestImplObj;
	}

	/**
	 * This API is used to create a StreamScanRequest object to process a File
	 * stream. The StreamScanRequest holds the information specified and object
	 * of this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param originalFileName
	 *            name of the original file, sent in the encapsulated HTTP request
	 * @param scanOutput
	 *            output stream that receives the content the server sends back.
	 * @param policy
	 *            policy to be used for scanning specified file.
	 * @param disableInsight
	 *            to ask the server to make no insight call
	 * @param insightObj
	 *            insight options to be used for scanning.
	 *
	 * @return object of StreamScanRequest
	 *
	 * @throws ScanException
	 *
	 * @see StreamScanRequest
	 * @see Policy
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,
			String originalFileName, OutputStream scanOutput, Policy policy,
			boolean disableInsight, InsightOptions insightObj)
					throws ScanException {
		if (ScanEngine.isNewImplemenation) {
			return this.createStreamScanRequestEx(fileName, originalFileName, scanOutput,
					policy, true, disableInsight, insightObj);
		}
		File originalFile;

		if (originalFileName == null) {
			originalFile = null;
		} else {
			originalFile = new File(originalFileName);
		}

		final StreamScanRequestImpl streamScanRequestImplObj = new StreamScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, originalFile,
				scanOutput, policy, true, disableInsight, insightObj);
		streamScanRequestImplObj.setFailRetryTime(this.failRetryTime);
		streamScanRequestImplObj.setReadWriteTime(this.readWriteTime);

		streamScanRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		streamScanRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);

		return streamScanRequestImplObj;
	}

	/**
	 * This API is used to create a FileScanRequest object to process a File
	 * stream. The FileScanRequest holds the information specified and object of
	 * this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param policy
	 *            policy to be used for scanning specified file.
	 *
	 * @return object of FileScanRequest
	 * @see FileScanRequest
	 * @see Policy
	 */
	public FileScanRequest createFileScanRequest(String fileName, Policy policy)
			throws ScanException {
		// Same split as the stream requests: the new path goes through the controller, the legacy
		// path builds a FileScanRequestImpl straight from the stored arrays.
		if (ScanEngine.isNewImplemenation) {
			return this.createFileScanRequestEx(fileName, null, null, policy, false,
					true, null);
		}

		final FileScanRequestImpl fileRequestImplObj = new FileScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, null,
				policy);
		fileRequestImplObj.setFailRetryTime(this.failRetryTime);
		fileRequestImplObj.setReadWriteTime(this.readWriteTime);

		fileRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		fileRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);
		return fileRequestImplObj;
	}

	/**
	 * This API is used to create a FileScanRequest object to process a File
	 * stream. The FileScanRequest holds the information specified and object of
	 * this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param policy
	 *            policy to be used for scanning specified file.
	 * @param extendedThreatInfo
	 *            to ask for the extended threat information
	 *
	 * @return object of FileScanRequest
	 * @see FileScanRequest
	 * @see Policy
	 */
	public FileScanRequest createFileScanRequest(String fileName, Policy policy,
			boolean extendedThreatInfo) throws ScanException {
		if (ScanEngine.isNewImplemenation) {
			return this.createFileScanRequestEx(fileName, null, null, policy,
					extendedThreatInfo, true, null);
		}

		final FileScanRequestImpl fileRequestImplObj = new FileScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, null,
				policy, extendedThreatInfo);
		fileRequestImplObj.setFailRetryTime(this.failRetryTime);
		fileRequestImplObj.setReadWriteTime(this.readWriteTime);

		fileRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		fileRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);
		return fileRequestImplObj;
	}

	/**
	 * This API is used to create a FileScanRequest object to process a File
	 * stream. The FileScanRequest holds the information specified and object of
	 * this class maps a scan request.
	 *
	 * @param fileName
	 *            name of file to be scanned
	 * @param policy
	 *            policy to be used for scanning specified file.
	 * @param disableInsight
	 *            to ask the server to make no insight call
	 * @param insightObj
	 *            insight options to be used for scanning.
	 *
	 * @return object of FileScanRequest
	 * @throws ScanException
	 *
	 * @see FileScanRequest
	 * @see Policy
	 */
	public FileScanRequest createFileScanRequest(String fileName, Policy policy,
			boolean disableInsight, InsightOptions insightObj) throws ScanException {
		if (ScanEngine.isNewImplemenation) {
			return this.createFileScanRequestEx(fileName, null, null, policy, true,
					disableInsight, insightObj);

		}

		final FileScanRequestImpl fileRequestImplObj = new FileScanRequestImpl(
				this.inetAddress, this.portNumber, this.isTagInfo, fileName, null,
				policy, true, disableInsight, insightObj);
		fileRequestImplObj.setFailRetryTime(this.failRetryTime);
		fileRequestImplObj.setReadWriteTime(this.readWriteTime);

		fileRequestImplObj.setIfSecureEnabledArray(this.isSecureEnabled);
		fileRequestImplObj
		.SetSecureConnectionInfoObjectArray(this.secureConnectionInfoObj);

		return fileRequestImplObj;
	}

	/**
	 *
	 * This class encapsulates the IP Address of Symantec Protection Engine and
	 * Port corresponding to it.
	 */
	public final static class ScanEngineInfo {

		/**
		 * Only the port, persistent-connection values and timeouts are final; the secure settings
		 * can change after construction through the setters, and inetAddress is filled when the
		 * engine is created.
		 */
		final String scanEngineIP;
		final int scanEnginePort;
		boolean isSecureEnabled = false;
		SecureConnectionInfo secureConInfoObj = null;
		final boolean bIsPersistentConnEnabled;
		final int iPersistentConnCount;
		InetAddress inetAddress;
		/**
		 * These per-engine timeouts default to 3000 ms read-write and 1000 ms fail retry when not
		 * given.
		 */
		final int ireadwritetime;
		final int ifailretrytime;

		/**
		 * Constructs IP and port of Symantec Protection Engine.
		 * 
		 * @param scanEngineIP
		 *            Sting value of the IP Address.
		 * @param scanEnginePort
		 *            integer value of port address.
		 */
		public ScanEngineInfo(String scanEngineIP, int scanEnginePort) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = false;
			this.iPersistentConnCount = 0;
			this.inetAddress = null;
			this.ireadwritetime = 3000;
			this.ifailretrytime = 1000;
			this.isSecureEnabled = false;
			this.secureConInfoObj = null;
		}

		/**
		 * Note the order of the timeout arguments: fail retry time comes before read-write time.
		 */
		public ScanEngineInfo(String scanEngineIP, int scanEnginePort,
				boolean IS_PERSISTENT_CONNECTION_ENABLED,
				int PERSISTENT_CONNECTION_COUNT, int ifailretrytime,
				int ireadwritetime) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = IS_PERSISTENT_CONNECTION_ENABLED;
			this.iPersistentConnCount = PERSISTENT_CONNECTION_COUNT;
			this.inetAddress = null;
			this.ireadwritetime = ireadwritetime;
			this.ifailretrytime = ifailretrytime;
			this.isSecureEnabled = false;
			this.secureConInfoObj = null;
		}

		public ScanEngineInfo(String scanEngineIP, int scanEnginePort,
				boolean IS_PERSISTENT_CONNECTION_ENABLED,
				int PERSISTENT_CONNECTION_COUNT) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = IS_PERSISTENT_CONNECTION_ENABLED;
			this.iPersistentConnCount = PERSISTENT_CONNECTION_COUNT;
			this.inetAddress = null;
			this.ireadwritetime = 3000;
			this.ifailretrytime = 1000;
			this.isSecureEnabled = false;
			this.secureConInfoObj = null;
		}

		public ScanEngineInfo(String scanEngineIP, int scanEnginePort,
				boolean isSecureEnabled,
				SecureConnectionInfo secureConnectionInfoObj) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = false;
			this.iPersistentConnCount = 0;
			this.inetAddress = null;
			this.ireadwritetime = 3000;
			this.ifailretrytime = 1000;

			this.isSecureEnabled = isSecureEnabled;
			this.secureConInfoObj = secureConnectionInfoObj;

		}

		/**
		 * Constructs IP and port of Symantec Protection Engine. If we want to
		 * enable connection pooling then we can use the following constructor.
		 * 
		 * @param scanEngineIP
		 *            Sting value of the IP Address.
		 * @param scanEnginePort
		 *            integer value of port address.
		 * @param IS_PERSISTENT_CONNECTION_ENABLED
		 *            Boolean to set the connection pooling
		 * @param PERSISTENT_CONNECTION_COUNT
		 *            Integer value of max no of connections in the pool
		 */
		public ScanEngineInfo(String scanEngineIP, int scanEnginePort,
				boolean IS_PERSISTENT_CONNECTION_ENABLED,
				int PERSISTENT_CONNECTION_COUNT, boolean isSecureEnabled,
				SecureConnectionInfo secureConnectionInfoObj) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = IS_PERSISTENT_CONNECTION_ENABLED;
			this.iPersistentConnCount = PERSISTENT_CONNECTION_COUNT;
			this.inetAddress = null;
			this.ireadwritetime = 3000;
			this.ifailretrytime = 1000;
			this.isSecureEnabled = isSecureEnabled;
			this.secureConInfoObj = secureConnectionInfoObj;
		}

		/**
		 * Constructs IP and port of Symantec Protection Engine. If we want to
		 * enable connection pooling then we can use the following constructor.
		 * 
		 * @param scanEngineIP
		 *            Sting value of the IP Address.
		 * @param scanEnginePort
		 *            integer value of port address.
		 * @param IS_PERSISTENT_CONNECTION_ENABLED
		 *            Boolean to set the connection pooling
		 * @param PERSISTENT_CONNECTION_COUNT
		 *            Integer value of max no of connections in the pool
		 */
		public ScanEngineInfo(String scanEngineIP, int scanEnginePort,
				boolean IS_PERSISTENT_CONNECTION_ENABLED,
				int PERSISTENT_CONNECTION_COUNT, int ifailretrytime,
				int ireadwritetime, boolean isSecureEnabled,
				SecureConnectionInfo secureConnectionInfoObj) {
			this.scanEngineIP = scanEngineIP;
			this.scanEnginePort = scanEnginePort;
			this.bIsPersistentConnEnabled = IS_PERSISTENT_CONNECTION_ENABLED;
			this.iPersistentConnCount = PERSISTENT_CONNECTION_COUNT;
			this.inetAddress = null;
			this.ireadwritetime = ireadwritetime;
			this.ifailretrytime = ifailretrytime;
			this.isSecureEnabled = isSecureEnabled;
			this.secureConInfoObj = secureConnectionInfoObj;
		}

		/**
		 * Function to set the isSecureEnabled value
		 * 
		 * @param isSecureEnabled
		 */
		public void SetIsSecureEnabled(boolean isSecureEnabled) {
			// Must be called before the engine is created, because creation copies the secure flag
			// at that point.
			this.isSecureEnabled = isSecureEnabled;
		}

		/**
		 * Function to set the SecureConnectionInfo for SSL params
		 * 
		 * @param secureConInfoObj
		 */
		public void SetSecureConnectionInfoObj(
				SecureConnectionInfo secureConInfoObj) {
			this.secureConInfoObj = secureConInfoObj;
		}

		/**
		 * Cloning is refused so that a copy cannot share the resolved address or the secure
		 * settings.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused; each engine has to come from a createScanEngine factory.
		throw new CloneNotSupportedException();
	}
}
