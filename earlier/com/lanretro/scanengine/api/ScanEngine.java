package com.lanretro.scanengine.api;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

	/**
	 * This class is used to create the scan engine which stores necessary timeout parameters required to connect to the antivirus engine with its IP and Port.
	 */
public final class ScanEngine {

    static final ResourceBundle res = ResourceBundle.getBundle("com.lanretro.scanengine.api.APIResource");
    
    private String[] ipAddress;
	private int[] portNumber;
	private InetAddress[] inetAddress;
	private ISTagInfo [] isTagInfo;
	private int failRetryTime;
	private int readWriteTime;
	/**
	 * Class constructor to create the instance of the <i>ScanEngine</i> class
	 */
	ScanEngine(){}
	
	/**
	 * This creates instance of the <i>ScanEngine</i> class for the list of <i>ScanEngineInfo</i> with read write timeout and fail retry timeout as mentioned 
	 * in the parameters. This also calls the method validateIP to resolve each IP address.
	 * @param scanEngineInfo This contains a list of IP address and port number in the <i>ScanEngineInfo</i> class.
	 * @param readWriteTime setting the read/write timeout period
	 * @param failRetryTime setting the fail retry timeout period
	 * @return <i>ScanEngine</i> returns scanengine object.
	 * @throws ScanException This is thrown when an IP address passed in list of ScanEngineInfo cannot be resolved.
	 * @throws IllegalArgumentException This is thrown when fail retry or read write timeout period is 0 or less, or a port number is out of range.
	 */
	public static ScanEngine createScanEngine(List<ScanEngineInfo> scanEngineInfo,int readWriteTime,int failRetryTime ) throws ScanException{
		// The three arrays are allocated before the timeout check, so an invalid timeout still
		// throws IllegalArgumentException, while an empty list is accepted and yields a scan
		// engine with zero-length arrays and no servers.
		ScanEngine scanEngine = new ScanEngine();		
		scanEngine.ipAddress = 	new String [scanEngineInfo.size()];
		scanEngine.portNumber = new int [scanEngineInfo.size()];
		scanEngine.inetAddress = new InetAddress [scanEngineInfo.size()];
		scanEngine.isTagInfo = new ISTagInfo [scanEngineInfo.size()];

		// Both timeouts must be strictly positive; zero or a negative value is rejected before any
		// address is resolved.
		if (readWriteTime <=0 || failRetryTime <=0)
		{
			throw new IllegalArgumentException();
		}


		// Entries are copied in list order, so index i in the IP, port and address arrays always
		// refers to the same server.
		if(scanEngineInfo.size()!=0){
			Iterator<ScanEngineInfo> iterator = scanEngineInfo.iterator();
			int i =0;
			while(iterator.hasNext()){
			ScanEngineInfo scanEngineInfoObj=(ScanEngineInfo)iterator.next();
			scanEngine.ipAddress[i]		=scanEngineInfoObj.scanEngineIP;
			scanEngine.portNumber[i]	= scanEngineInfoObj.scanEnginePort;

			// Valid ports are 1 to 65535; for example 0 or 65536 is rejected and the whole
			// creation fails, even if earlier entries were valid.
			if(scanEngine.portNumber[i]<=0||scanEngine.portNumber[i]>65535)
			{
				throw new IllegalArgumentException("At least one value of Port Number is incorrect.");
			}
			try{
			// Resolution happens here, at creation time, so a host name that cannot be resolved
			// fails the factory call instead of a later scan.
			scanEngine.inetAddress[i]	= scanEngine.validateIP(scanEngine.ipAddress[i]);
			}
			catch(ScanException e)
			{
				// The ScanException from validateIP is rethrown unchanged, keeping its
				// IP_UNRESOLVED error code for the caller.
				throw e;
			}
			i++;
			}
		}
		
		// Timeouts are stored only after every entry has passed validation, so a failed call never
		// returns a partially set up engine.
		scanEngine.readWriteTime = readWriteTime;
		scanEngine.failRetryTime = failRetryTime;
		return scanEngine;
	}
	
	/**
	 * This method is used to resolve each IP address and throw the ScanException if the address cannot be resolved.
	 * @param ipAddress the IP address or host name to resolve
	 * @return Returns the InetAddress 
	 * @throws ScanException It throws if the passed IP address cannot be resolved.
	 */
	InetAddress validateIP(String ipAddress) throws ScanException{
		InetAddress inetAddress=null;
		try {
			inetAddress = InetAddress.getByName(ipAddress);
			return inetAddress;
		} catch (UnknownHostException e) {
			// Only UnknownHostException is mapped to IP_UNRESOLVED; the message does not say which
			// entry failed.
			throw new ScanException("At least one IP is incorrect.",ErrorCode.IP_UNRESOLVED);
		}
	}
	
	/**
	 * This creates scan engine object with <i>ScanEngineInfo</i> list and also calls <i>createScanEngine<i> method with read/write timeout and fail retry 
	 * timeout set with default values.
	 * @param v This contains a list of IP address and port number in the <i>ScanEngineInfo</i> class.
	 * @return <i>ScanEngine</i> returns scanengine object.
	 * @throws ScanException This is thrown when an IP address passed in list of ScanEngineInfo cannot be resolved.
	 */
	public static ScanEngine createScanEngine(Vector v) throws ScanException{


		/*
		 * DEFAULT VALUES ARE MENTIONED 
		 */
		int readWriteTime = 3000;
		// Same defaults as the no-argument factory: 3000 read/write and 1000 fail retry, in the
		// units the request classes use.
		int failRetryTime = 1000;

		return createScanEngine(v,readWriteTime,failRetryTime);

	}

	/**
	 * This also calls the <i>createScanEngine<i> method with read/write timeout and fail retry 
	 * timeout set with default values and uses the default IP address with port number.
	 * @return <i>ScanEngine</i> returns scanengine object.
	 * @throws ScanException This is thrown when the default IP address cannot be resolved.
	 */
	public static ScanEngine createScanEngine() throws ScanException
	{
		/*
		 * DEFAULT VALUES ARE MENTIONED 
		 */
		int readWriteTime = 3000;
		int failRetryTime = 1000;

		Vector<ScanEngineInfo> v =  new Vector<ScanEngineInfo>();
		// The default server is the local loopback address on port 1344.
		v.add(new ScanEngineInfo("127.0.0.1",1344));

		return createScanEngine(v,readWriteTime,failRetryTime);
	}

	
	/**
	 * @param fileName
	 * @param originalFileName
	 * @param outStream
	 * @param policy
	 * @return
	 * @throws ScanException
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,String originalFileName,java.io.OutputStream outStream,Policy policy)throws ScanException{
		File originalFile = null;
		if(originalFileName!=null)
			originalFile  = new File(originalFileName);

			       
		// Every request gets the engine's own arrays, so all requests made from one engine share
		// the same server list.
		StreamScanRequestImpl streamScanRequestImpl = new StreamScanRequestImpl( inetAddress, portNumber, 
			 isTagInfo, fileName,  originalFile,  outStream,  policy);

		// Both timeouts are applied after construction and before the request is returned, so
		// every request carries the engine's values.
		streamScanRequestImpl.setFailRetryTime(failRetryTime);
		streamScanRequestImpl.setReadWriteTime(readWriteTime);
		
		return streamScanRequestImpl;
	}


	/**
	 * @param fileName
	 * @param originalFileName
	 * @param outStream
	 * @param policy
	 * @param extendedThreatInfo
	 * @return
	 * @throws ScanException
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,String originalFileName,java.io.OutputStream outStream,Policy policy,boolean extendedThreatInfo)throws ScanException{
		File originalFile=null;
		if(originalFileName!=null)
			originalFile = new File(originalFileName);
		else
			originalFile = null;

		StreamScanRequestImpl streamScanRequestImpl = new StreamScanRequestImpl( inetAddress, portNumber, 
			 isTagInfo, fileName,  originalFile,  outStream,  policy,extendedThreatInfo);

		streamScanRequestImpl.setFailRetryTime(failRetryTime);
		streamScanRequestImpl.setReadWriteTime(readWriteTime);
		return streamScanRequestImpl;
	}
	
	/**
	 * Extended threat information is always requested; the boolean parameter is passed on as the disabled insight flag.
	 * @param fileName
	 * @param originalFileName
	 * @param outStream
	 * @param policy
	 * @param disableInsight
	 * @param insightOptions
	 * @return
	 * @throws ScanException
	 */
	public StreamScanRequest createStreamScanRequest(String fileName,String originalFileName,java.io.OutputStream outStream,Policy policy,boolean disableInsight,InsightOptions insightOptions)throws ScanException{
		File originalFile=null;
		if(originalFileName!=null)
		 originalFile = new File(originalFileName);
		else
		 originalFile = null;

		// The literal true is passed in the extendedThreatInfo position and the caller's boolean
		// goes into the disabledinsight position.
		StreamScanRequestImpl streamScanRequestImpl = new StreamScanRequestImpl( inetAddress, portNumber, 
			 isTagInfo, fileName,  originalFile,  outStream,  policy,true,disableInsight,insightOptions);

		streamScanRequestImpl.setFailRetryTime(failRetryTime);
		streamScanRequestImpl.setReadWriteTime(readWriteTime);
		return streamScanRequestImpl;
	}
	
	/**	
	 * @param fileName
	 * @param policy
	 * @return
	 * @throws ScanException
	 */
	public FileScanRequest createFileScanRequest(String fileName,Policy policy)throws ScanException{

			// File scan requests pass null for the local file, so the engine reads the file by
			// name.
			FileScanRequestImpl fileScanRequestImpl =  new FileScanRequestImpl(inetAddress, portNumber,
					 isTagInfo, fileName,  null, policy);

			fileScanRequestImpl.setFailRetryTime(failRetryTime);
			fileScanRequestImpl.setReadWriteTime(readWriteTime);

		return fileScanRequestImpl;
	}

	/**
	 * @param fileName
	 * @param policy
	 * @param extendedThreatInfo
	 * @return
	 * @throws ScanException
	 */
	public FileScanRequest createFileScanRequest(String fileName, Policy policy, boolean extendedThreatInfo) throws ScanException {

		FileScanRequestImpl fileScanRequestImpl =  new FileScanRequestImpl(inetAddress, portNumber, 
				 isTagInfo, fileName,  null, policy,extendedThreatInfo);

		fileScanRequestImpl.setFailRetryTime(failRetryTime);
		fileScanRequestImpl.setReadWriteTime(readWriteTime);

		return fileScanRequestImpl;
	}

	/**
	 * Extended threat information is always requested; the boolean parameter is passed on as the disabled insight flag.
	 * @param fileName
	 * @param policy
	 * @param disableInsight
	 * @param insightOptions
	 * @return
	 * @throws ScanException
	 */
	public FileScanRequest createFileScanRequest(String fileName, Policy policy, boolean disableInsight, InsightOptions insightOptions) throws ScanException {
		
		// As with the stream overload, true fills the extendedThreatInfo position and the caller's
		// boolean becomes the disabledinsight flag.
		FileScanRequestImpl fileScanRequestImpl =  new FileScanRequestImpl(inetAddress, portNumber, 
				isTagInfo, fileName,  null, policy,true,disableInsight,insightOptions);
		
		fileScanRequestImpl.setFailRetryTime(failRetryTime);
		fileScanRequestImpl.setReadWriteTime(readWriteTime);
		
		return fileScanRequestImpl;
	}


	/**
	 * Method to ensure that class is not cloned
	 * 
	 * @return Object
	 * @throws CloneNotSupportedException
	 */

	public Object clone() throws CloneNotSupportedException {
		// Cloning is always refused, so each engine can only be built through the factory methods
		// and their validation.
		throw new CloneNotSupportedException();
	}
	
	/**
	 * This inner class ScanEngineInfo is used to set the IP address and 
	 * port number for the scan engine.
	 */
	public static final class ScanEngineInfo
	{
		/**
		 * Both fields are final; the values are checked only when the object is passed to
		 * createScanEngine, not here.
		 */
		final String scanEngineIP;
		final int scanEnginePort;

		/**
		 * 
		 * @param scanEngineIP IP address or host name of the scan engine
		 * @param scanEnginePort port number of the scan engine
		 */
		public ScanEngineInfo(String scanEngineIP,int scanEnginePort){
			this.scanEngineIP =scanEngineIP;
			this.scanEnginePort = scanEnginePort;
		}

	
		/** 
		 * @return Object 
		 * @throws CloneNotSupportedException
		 */
		public Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}
	}
}
