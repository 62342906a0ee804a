/*
 * Talks ICAP to one of several scan servers for a single request. getConnection picks a server at
 * random, allowing up to five counted connection attempts. It then sends an OPTIONS request and
 * records that server's definition and Insight content data, both in the shared isTagInfo array
 * and in result. After the request body has been written to the stream that getOutputStream
 * returns, finish sends the terminating chunk, and readResult parses the status line and the
 * violation, Insight and APK reputation headers into result, copying any returned chunked body to
 * scanoutput. read and parseHeader do the same header parsing over lines already collected into a
 * Vector, and abort closes the socket and its streams at the end of either read path.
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

abstract class RequestImpl implements Request   
{	
    /**
     * Current connection. getConnection assigns a new Socket on each attempt and sets it to null
     * after a failed or busy attempt, and abort closes it.
     */
    Socket socket;
    /**
     * Every method here writes into this object and none of them creates it, so it must already be
     * set before getConnection or readOptions runs, because even a failed connection attempt is
     * logged into its connectionDetailsList.
     */
    Result result;
    Policy policy;
    String actualFile;
    File originalFile;
    /**
     * Receives the body the server sends back in readResult; it is flushed there but never closed
     * by this class.
     */
    OutputStream scanoutput;
    /**
     * Set by getOutputStream. readOptions treats null here as "not connected yet" and connects
     * first, and finish writes the terminating chunk to it.
     */
    OutputStream socketOutputStream;
    /**
     * Holds the bytes of the last OPTIONS request sent, from either getConnection or readOptions.
     */
    byte[] headerBytes;
    String xClientIP;
    /**
     * Parallel to portNumber and isTagInfo: the same index describes the same server.
     */
    InetAddress[] inetAddress;
    /**
     * One entry per server, written at connectedIndex whenever definition or Insight headers are
     * parsed. The constructor keeps the caller's array itself, so these writes are visible to the
     * caller.
     */
    ISTagInfo[] isTagInfo;
    /**
     * Index of the server the socket is connected to; both OPTIONS parsers store into isTagInfo at
     * this index and copy from it into result.
     */
    int connectedIndex;
    int[] portNumber;
    /**
     * Milliseconds a server stays ineligible in getConnection after an IOException on it.
     */
    int failRetryTime;
    /**
     * Used both as the connect timeout and as SO_TIMEOUT; 0 means no timeout for either, per
     * java.net.Socket.
     */
    int readWriteTime;
    
    // Terminating chunk sent at the end of the data
    byte[] endOfFileBytes = "\r\n0\r\n\r\n".getBytes();
    /**
     * Set to true after finish has read the response; no method here reads it.
     */
    private boolean resultCreated = false;
    /**
     * Opened by readOptions and closed by abort; readResult and read take their own stream from
     * the socket instead.
     */
    InputStream inputStream;
    
    /**
     * Matched against violation names in readResult and parseHeader to flag a finding as
     * unscannable for violation ids -8 and -9.
     */
    final String malformed_violation = "Malformed container violation";
    final String malformed_deleted = "Malformed container deleted";
    final String encrypted_violation = "Encrypted container violation";
    final String encrypted_deleted = "Encrypted container deleted";
    
    /**
     * Header prefixes recognised in OPTIONS responses; each one is passed to getDefsDateRev as
     * defsStr.
     */
    final String insightCacheDefs = "X-Insight-Cache-Revocation-Content:";
    final String insightSettingDefs = "X-Insight-Threshold-Setting-Content:";
    final String insightSymVTDefs = "X-Insight-symVT-Content:";
    
    /**
     * Nonzero by default; 0 stops the Insight dates and revisions from being copied into result,
     * while they are still stored in isTagInfo.
     */
    int reportInsightInfo = 1;
       

    /**
     * Constructor to initialize all the variables.
     * @param inetAddress Addresses of the servers on which Symantec Protection Engine is running
     * @param portNumber Port numbers on which the servers are listening for incoming ICAP requests
     * @param isTagInfo Definition information kept per server
     * @param fileToScan - Name of the file on which scanning is done.
     * @param originalFile - Object of the file to scan
     * @param scanoutput - OutputStream to which the data is sent from the file 
     * @param policy - Used to specify the scanning policy being used by the server
     * @param insightOptions - Insight reporting options, may be null
     */
    RequestImpl(final InetAddress[] inetAddress, final int[] portNumber,final ISTagInfo[] isTagInfo,  final String fileToScan, final File originalFile, final OutputStream scanoutput,final Policy policy, InsightOptions insightOptions)
    {
    	// The new arrays allocated here are replaced on the next line by the caller's arrays, so
    	// inetAddress, portNumber and isTagInfo all end up referring to the arrays that were
    	// passed in.
    	this.inetAddress= new InetAddress[inetAddress.length];
    	this.inetAddress=inetAddress;
    	this.portNumber = new int[portNumber.length];
    	this.isTagInfo = new ISTagInfo[isTagInfo.length];
    	this.isTagInfo = isTagInfo;
    	this.portNumber = portNumber;
        this.actualFile = fileToScan;
        this.originalFile = originalFile;
        this.scanoutput = scanoutput;
        this.policy = policy;
        // A null insightOptions leaves reportInsightInfo at 1, so Insight data is reported.
        if(insightOptions != null) {
        	this.reportInsightInfo = insightOptions.getReportInsightInfo();
        }
    }


	/**
	 * Splits an Insight content header into a date and a revision, stored through the two
	 * references. Returns false when defsStr is absent or the value is too short; the references
	 * are then left untouched.
	 */
	boolean getDefsDateRev(String insightDefs, String defsStr, AtomicReference<String> contentDate, AtomicReference<String> contentRev) throws ScanException {
		// Callers only pass lines that start with defsStr, so cutting defsStr.length() characters
		// removes exactly the label.
		if(insightDefs.contains(defsStr)) {
			String token = insightDefs.substring(defsStr.length());
			// The value is read as a fixed layout: one leading space, eight date digits, one
			// separator and a revision from index 10 on. Anything under 13 characters cannot hold
			// a revision of three characters and is rejected.
			if(token.length()<13) return false;
			// For the token " 00000000 000", insightDate is "00000000" and contentRev1 is "000",
			// so both outputs become "NA".
			String insightDate = token.substring(1, 9);
			String contentRev1 = token.substring(10);
			DateFormat format = new SimpleDateFormat("yyyyMMdd");
			Date date = null;
			try {
				// An all-zero date is reported as "NA" instead of being parsed.
				if(insightDate.equals("00000000")) contentDate.set("NA");
				else {
					date = format.parse(insightDate);
					// Stores the Date.toString() form, not the raw yyyyMMdd digits.
					contentDate.set(date.toString());
				}
			} catch(ParseException e) {
				// An unparseable date is reported as "NA" rather than failing the whole OPTIONS
				// parse.
				contentDate.set("NA");
			}
			// A revision of "000" is reported as "NA"; any other revision text is kept as it is.
			if(contentRev1.equals("000")) contentRev.set("NA");
			else contentRev.set(contentRev1);
			
			return true;
		}
		return false;
	}
       
    /**
     * Used to connect to the Symantec Protection Engine, choosing a server at random.
     * If a connection is successfully established, OPTIONS ICAP request is sent.
     * @throws ScanException 
     */
    Socket getConnection(boolean checkExtendedCap) throws ScanException, IOException 
    {        
    	// Failure state lives only for this call: connectFlag false drops a server whose host
    	// could not be resolved, and failTime keeps a server out until failRetryTime milliseconds
    	// after its last IOException.
    	long[] failTime = new long[inetAddress.length];
    	boolean[] connectFlag = new boolean[inetAddress.length];
    	for(int i = 0; i < inetAddress.length; i++) 
    	{
    		failTime[i] = 0;
    		connectFlag[i] = true;
    	}
    	
    	// tries counts only real connect attempts, so after five of them the method throws
    	// MAX_TRIES_REACHED, even if some attempts ended with a busy reply.
    	int tries = 0;
    	int maxtries = 5;
    	int index = 0;
    	while(true) 
    	{
    		if(tries == maxtries) 
    			throw new ScanException("Attempt to connect to Symantec Protection Engine failed.", ErrorCode.MAX_TRIES_REACHED);
    		else 
    		{
    			// To get index based on number of servers specified
    			if(inetAddress.length == 1) 
    				index = 0;
    			else {
    				// Math.random() is in [0,1), so the index is always a valid slot: with 3
    				// servers, 0.7 gives 2.1, which truncates to 2.
    				index = (int) (inetAddress.length *Math.random());
    			}
    		}
    		try 
    		{
    			// A pick that is dropped or still waiting out failRetryTime makes no attempt and
    			// does not count toward maxtries; the loop simply picks again.
    			if(connectFlag[index] && (System.currentTimeMillis() >= failTime[index] + failRetryTime)) 
    			{
    				tries++;
    				InetSocketAddress addr = new InetSocketAddress(inetAddress[index], portNumber[index]);
    				socket = new Socket();
    				// readWriteTime bounds the connect here, and the same value is the read timeout
    				// from the OPTIONS exchange on.
    				socket.connect(addr, readWriteTime);
    				socket.setSoTimeout(readWriteTime);
    			}
    		} 
    		catch (UnknownHostException UE) 
    		{
    			// An unresolvable host is excluded for the rest of this call. With a single server
    			// there is nothing left to pick, so the method fails at once.
    			connectFlag[index] = false;
    			ConnectionAttempt connAttampt = new ConnectionAttempt();
    			connAttampt.setIPAddress(inetAddress[index].getHostAddress());
    			connAttampt.setPortNumber(portNumber[index]);
    			connAttampt.setErrString("Unknown Host");
    			connAttampt.setErrCode(ErrorCode.IP_UNRESOLVED);
    			result.connectionDetailsList.add(connAttampt);
    			socket = null;
    			if(inetAddress.length == 1)
    				throw new ScanException("Attempt to Connect to Symantec Protection Engine failed.", ErrorCode.MAX_TRIES_REACHED);
    		} 
    		catch (IOException IOE) 
    		{
    			// Stamping the failure time makes the retry condition above skip this server until
    			// failRetryTime has passed.
    			failTime[index] = System.currentTimeMillis();
    			ConnectionAttempt connAttampt = new ConnectionAttempt();
    			connAttampt.setIPAddress(inetAddress[index].getHostAddress());
    			connAttampt.setPortNumber(portNumber[index]);
    			connAttampt.setErrString("Unable to communicate with the server at " + inetAddress[index].getHostAddress() +".");
    			connAttampt.setErrCode(ErrorCode.ERROR_SOCKET_COMMUNICATION);
    			result.connectionDetailsList.add(connAttampt);
    			socket = null;
    			// Only one server is specified to connect to
    			if(inetAddress.length == 1)
    				throw new ScanException("Attempt to Connect to Symantec Protection Engine failed.", ErrorCode.MAX_TRIES_REACHED);
    		}
    		if (socket != null && socket.isConnected()) 
    		{
    			// Sending OPTIONS ICAP request            	
    			String optionsRequest ="";
    			// The two flavours differ only in the service path in the request URI; the
    			// extended path is used when checkExtendedCap is set.
    			if(checkExtendedCap)
    				optionsRequest = "OPTIONS icap://"+ socket.getInetAddress().getHostAddress() + ":"+ socket.getPort()+"/SYMCScanRespEx-AV ICAP/1.0" + "\r\n\r\n";
    			else   					
    				optionsRequest = "OPTIONS icap://" + socket.getInetAddress().getHostAddress() + ":"+ socket.getPort()+"/SYMCScanResp-AV ICAP/1.0" + "\r\n\r\n";     		
    			this.headerBytes = optionsRequest.getBytes();
    			socket.getOutputStream().write(headerBytes);
    			InputStream inputStream = socket.getInputStream();
    			BufferedReader read = new BufferedReader(new InputStreamReader(inputStream));
    			// The first line is the ICAP status line; only a 506 reply is handled specially,
    			// and any other status goes on to header parsing.
    			String line = read.readLine();
    			// 506 means the server is too busy. The attempt is logged, that connection is
    			// closed and another server is picked, and the try already counted stays spent.
    			if(null != line && line.startsWith("ICAP/1.0 506")) 			
    			{
    				ConnectionAttempt connAttampt = new ConnectionAttempt();
    				connAttampt.setIPAddress(inetAddress[index].getHostAddress());
    				connAttampt.setPortNumber(portNumber[index]);
    				connAttampt.setErrString("Server Too Busy." );
    				connAttampt.setErrCode(ErrorCode.ERROR_SERVER_TOO_BUSY);
    				result.connectionDetailsList.add(connAttampt);
    				socket.close();
    				socket = null;
    				continue;
    			}
    			// A fresh ISTagInfo for this connection. The two references are shared by the
    			// three Insight headers, and each use overwrites them before they are read.
    			ISTagInfo info = new ISTagInfo();
    			AtomicReference<String> contentDate = new AtomicReference<String>();
    			AtomicReference<String> contentRev = new AtomicReference<String>();
    			// Set before the header loop because the loop writes the parsed data into
    			// isTagInfo at this index.
    			connectedIndex = index;
    			do
    			{
    				// Headers are read until the blank line that ends them; a null line means the
    				// server closed the stream mid-response, which is reported as a read error.
    				line = read.readLine();
    				if(null == line)
    					throw new ScanException("Unable to read the response from the Server.", ErrorCode.ERROR_ON_SERVER_READ);
    				if(null != line && line.startsWith("ISTag:")) 
    				{
    					// Cuts off the "ISTag: " label plus one more character, so the stored tag
    					// starts at index 8 of the line.
    					info.setISTag(line.substring("ISTag: ".length()+1));
    				} 
    				else if(null != line && line.startsWith("X-Definition-Info:")) 
    				{
    					// Skips the 18-character label and its space. The value starts with eight
    					// yyyyMMdd digits, and the revision starts at index 9, past one separator.
    					String defsDetails = line.substring(18+1);
    					String defsDate = defsDetails.substring(0,8);
    					DateFormat format=new SimpleDateFormat("yyyyMMdd");

    					Date date= null;
    					try
    					{
    						date=format.parse(defsDate);	  
    						info.setDefDate(date);
    					}catch (ParseException pe) 
    					{
    						// Unlike the Insight headers, a bad definition date fails the whole
    						// connection with ERROR_ON_SERVER_READ.
    						throw new ScanException("Unable to parse date", ErrorCode.ERROR_ON_SERVER_READ);
    					}
    					String rev = defsDetails.substring(9);
    					info.setRevNo(rev);
    					// Definition and Insight data are stored at connectedIndex, which was set
    					// to the index of this connection above.
    					isTagInfo[connectedIndex] = info;
    				}
    				// Any exception from an Insight header is swallowed, so a malformed one only
    				// leaves those fields unset; the entry is stored only when getDefsDateRev
    				// returned true.
    				if(null != line && line.startsWith(insightCacheDefs)) {
    					try {
    						if(getDefsDateRev(line, insightCacheDefs, contentDate, contentRev)) {
    							info.setInsightCacheContentDate(contentDate.get());
    							info.setInsightCacheContentRev(contentRev.get());
    							isTagInfo[connectedIndex] = info;
    						}
    					} catch (Exception ex) {
    					}
    				}
    				if(null != line && line.startsWith(insightSettingDefs)) {
    					try {
    						if(getDefsDateRev(line, insightSettingDefs, contentDate, contentRev)) {
    							info.setInsightSettingsContentDate(contentDate.get());
    							info.setInsightSettingsContentRev(contentRev.get());
    							isTagInfo[connectedIndex] = info;
    						}
    					} catch (Exception ex) {
    					}	
    				}
    				if(null != line && line.startsWith(insightSymVTDefs))  {
    					try {
    						if(getDefsDateRev(line, insightSymVTDefs, contentDate, contentRev)) {
    							info.setInsightsymVTContentDate(contentDate.get());
    							info.setInsightsymVTContentRev(contentRev.get());
    							isTagInfo[connectedIndex] = info;
    						}
    					} catch (Exception ex) {
    					}
    					// Reading stops right after the symVT header, even if the blank line has
    					// not been reached yet.
    					break;
    				}
    			}while(line.equals("") == false);
    			
    			// These read the entry that was filled above at connectedIndex.
    			result.setDefinitionDate(isTagInfo[connectedIndex].getdefDate());
    			result.setDefinitionRevNumber(isTagInfo[connectedIndex].getRevNumber());
    			
    			// When Insight reporting is off, only the definition date and revision are copied
    			// into result.
    			if(reportInsightInfo != 0) {
        			result.setInsightCacheContentDate(isTagInfo[connectedIndex].getInsightCacheContentDate());
        			result.setInsightCacheContentRevNumber(isTagInfo[connectedIndex].getInsightCacheContentRevNumber());
    			
        			result.setInsightSettingsContentDate(isTagInfo[connectedIndex].getInsightSettingsContentDate());
        			result.setInsightSettingsContentRevNumber(isTagInfo[connectedIndex].getInsightSettingsContentRevNumber());
        			
        			result.setInsightsymVTContentDate(isTagInfo[connectedIndex].getInsightsymVTContentDate());
        			result.setInsightsymVTContentRevNumber(isTagInfo[connectedIndex].getInsightsymVTContentRevNumber());
    			}
    			
    			connectedIndex = index;
    			
    			// A successful connection is logged too, so connectionDetailsList ends with an
    			// "Able to connect" entry after any failed ones.
    			ConnectionAttempt connAttampt = new ConnectionAttempt();
    			connAttampt.setIPAddress(inetAddress[index].getHostAddress());
    			connAttampt.setPortNumber(portNumber[index]);
    			connAttampt.setErrString("Able to connect");
    			connAttampt.setErrCode(ErrorCode.SOCKET_CREATED);
    			result.connectionDetailsList.add(connAttampt);
    			try 
    			{
					socket.setSoTimeout(readWriteTime);
				} catch (SocketException e) {
					throw new ScanException("Unable to set read write Time.", ErrorCode.ERROR_READ_WRITE_TIMEOUT);
				}
    			return socket;
    		}
    	}
    }
    
    
    /**
     * Stores the client IP to be sent to the server. 
     * @param xClientIP
     */
    @Override
    public void setClientIP (String xClientIP) 
    {
	    this.xClientIP = xClientIP;
    }
    
    /**
     * Used to get the client IP to be sent to the server. 
     * 
     */
    
    String getClientIP ()
    {
    	return xClientIP;
    }


    /**
     * Used to get the output stream which is used to send the data to the server.
     * If there is any error in obtaining the output stream the corresponding error message is raised.
     *  @throws ScanException 
     */
    OutputStream getOutputStream() throws ScanException 
    {
        // Caches the socket's stream in socketOutputStream so that finish, readOptions and abort
        // use the same stream; the socket must already be connected.
        try 
        {
            socketOutputStream = socket.getOutputStream();
        } 
        catch (IOException e) 
        {
            throw new ScanException("Unable to open the output Stream" , ErrorCode.ERROR_OUTPUT_STREAM_OPEN);
        }
        return socketOutputStream;
    }


    /**
     * Cancels the outstanding request by closing the streams and the socket.
     */
    public void abort() 
    {
        // Each close has its own try, so a failure closing one resource still lets the others be
        // closed; all errors are ignored.
        try 
        {
            if(inputStream!=null)
                inputStream.close();
        } 
        catch (Exception e) {
        }
        try 
        {
            if(socketOutputStream!=null)
                socketOutputStream.close();
        } 
        catch (Exception e) 
        {
        }
        try 
        {
            if(socket!=null)
                socket.close();
        } 
        catch (Exception e) 
        {
        }
    }

    
    /**
     * Finishes off the scanning request by sending the terminating characters to the server.
     * Reads back the data from the server and results the result object.
     * @throws ScanException 
     */
    public Result finish() throws ScanException 
    {
        try 
        {      
            // The bytes are CRLF ending the last data chunk, "0" plus CRLF as the zero-size chunk,
            // and a final CRLF ending the chunked body. A failed write surfaces as
            // ERROR_ON_SERVER_WRITE before any response is read.
            socketOutputStream.write(endOfFileBytes);
            socketOutputStream.flush();
        } 
        catch (IOException e) 
        {
            throw new ScanException("Unable to send data to the Server.", ErrorCode.ERROR_ON_SERVER_WRITE);
        }

        // readResult parses the reply and closes the connection, so nothing can be sent on it
        // after finish returns.
        Result result= this.readResult();
        resultCreated = true;
        return result;   
    }
    
      
    /**
     * Reads the response headers from the server and parses them into the result.
     * @return Result Response object built from the headers
     * @throws ScanException 
     */
    Result read() throws ScanException 
    {
        // Collects the response header lines up to the first empty line; the lines are parsed only
        // after the whole header block has been read.
        Vector<String> inputVector = new Vector<String>();
        BufferedReader bfr;
        String inputLine = null;
        try
        {
        	bfr = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        	// An end of stream before the blank line makes readLine return null; the resulting
        	// exception is reported through the generic catch below as ERROR_INPUT_STREAM_OPEN.
        	while((inputLine = bfr.readLine()).length() != 0)
        	{		
        		inputVector.add(inputLine);
        	}
        	
        }
        catch (SocketException SE)
        {
        	throw new ScanException("Error in reading response from server, "+SE.getMessage()+".", ErrorCode.ERROR_INPUT_STREAM_OPEN);
        }
        catch (Exception E)
        {
        	throw new ScanException("Error in reading response from server, "+E.getMessage()+".", ErrorCode.ERROR_INPUT_STREAM_OPEN);
        }
        
        // parseHeader fills and returns the same result object, and the connection is closed right
        // after parsing.
        result = parseHeader(inputVector);
        this.abort();
        return result;
    }
    
    /**
     * Reads the reply to the scan request with ICAPStreamReader and chooses between two paths from
     * the status line: statuses with a body have their headers parsed up to Encapsulated and the
     * chunked body copied to scanoutput; the others have their headers parsed up to a blank line.
     * Every parsing error becomes a ScanException.
     */
    public final Result readResult() throws ScanException
	{
		
		try {
			InputStream is = socket.getInputStream();			
			ICAPStreamReader bfr = new ICAPStreamReader(is);		
		
		boolean isInfected = false;
		String inputLine, detailLine, Disposition, threatName;
		boolean endReqBody = false;
		boolean endRespBody = false;
		int violationsFound = -1;
		String encapsLabels = null;
		boolean okStatus = false;
		
		// The status line decides which flags are set: okStatus for 200, isInfected for 201, 205
		// and 403, and endRespBody for statuses that carry no body.
		inputLine = bfr.readLine(); 


		if (inputLine.startsWith("ICAP/1.0 200"))
		{
			okStatus = true;
			result.setStatus(ResultStatus.CLEAN);

		}
		
		// For 204 and the error statuses below, endRespBody sends parsing to the header-only
		// branch. Any status not listed here keeps the body path and leaves result's status
		// unchanged.
		if (inputLine.startsWith("ICAP/1.0 204"))
		{
			endRespBody = true;
			result.setStatus(ResultStatus.CLEAN);
		}
		
		// isInfected is what enables parsing of X-Violations-Found in the header loop; for 200
		// that header is not turned into findings.
		if (inputLine.startsWith("ICAP/1.0 205") || inputLine.startsWith("ICAP/1.0 403"))
		{
			isInfected = true;
			result.setStatus(ResultStatus.INFECTED_UNREPAIRED);
		}
		
		
		if (inputLine.startsWith("ICAP/1.0 201"))
		{	isInfected = true;
		result.setStatus(ResultStatus.INFECTED_REPLACED);			
		}
		
		
		if (inputLine.startsWith("ICAP/1.0 500"))
		{
			endRespBody = true;
			result.setStatus(ResultStatus.INTERNAL_SERVER_ERROR);
		}
		
		if (inputLine.startsWith("ICAP/1.0 502"))
		{
			endRespBody = true;
			result.setStatus(ResultStatus.FILE_ACCESS_FAILED);
		}

		if (inputLine.startsWith("ICAP/1.0 539") || inputLine.startsWith("ICAP/1.0 558"))
		{
			endRespBody = true;
			result.setStatus(ResultStatus.NO_AV_LICENSE);
		}

		if (inputLine.startsWith("ICAP/1.0 551"))
		{
			endRespBody = true;
			result.setStatus(ResultStatus.FILE_SIZE_TOO_LARGE);
		}
 
		// Body path: the loop body runs on the current header before the next one is read, and the
		// loop stops once a line starts with "Encaps".
		if (!endRespBody) 
		{
			inputLine = bfr.readLine(); 		
			
			do 
			{

				
				if (inputLine.startsWith("ISTag:"))
				{
					String threatString = inputLine.substring("ISTag:".length());
				}
					
				if (inputLine.startsWith("Date:"));
				
				if(inputLine.startsWith("Service:"));
				
				if(inputLine.startsWith("Service-ID:"));

				
				if(inputLine.startsWith("X-Outer-Container-Is-Mime:"));
					
				
				if (isInfected)
				{
					if (inputLine.startsWith("X-Violations-Found:")) 
					{
						// Each violation is followed by four lines, namely name, description,
						// violation id and disposition, and each value is the text after the
						// line's last tab.
						violationsFound = Integer.parseInt(inputLine.substring("X-Violations-Found: ".length()));
						result.setTotalInfection(violationsFound);

						for (int i = 0; i < violationsFound; i++) 
						{							
							ThreatInfoEx finding = new ThreatInfoEx();
							detailLine = bfr.readLine();
							// lastIndexOf('\t') + 1 keeps the text after the last tab; for a line
							// with no tab it is 0, and the whole line is kept.
							threatName = detailLine.substring(detailLine.lastIndexOf('\t') + 1);
							finding.setfileName(threatName);
							
							detailLine = bfr.readLine(); 

							parseThreatDesc(detailLine.substring(detailLine.lastIndexOf('\t') + 1),finding);
					
							detailLine = bfr.readLine();
							String violId = detailLine.substring(detailLine.lastIndexOf('\t') + 1);
							
							// A finding is unscannable only when id -8 comes with a
							// malformed-container name, or id -9 with an encrypted-container name;
							// every other pair gives "false".
							if((violId.equals("-8")
									&& (finding.getViolationName().contains(malformed_violation) ||
											finding.getViolationName().contains(malformed_deleted)))||
											(violId.equals("-9") && 
													(finding.getViolationName().contains(encrypted_violation)||
															finding.getViolationName().contains(encrypted_deleted))))
								finding.setFileunscannable("true");
								else 
								   finding.setFileunscannable("false");
							finding.setviolationId(violId);
							detailLine = bfr.readLine();
							Disposition = detailLine.substring(detailLine.lastIndexOf('\t') + 1);
							finding.setDisposition(Disposition);
							
							result.threatArrayList.add(finding);
						}						
					}
					
				}
							
				// Insight Header
				if(inputLine.startsWith("X-File-Insight-Info"))
				{
					// Each Insight entry has two lines, the file name and then its description.
					int rep_count = Integer.parseInt(inputLine.substring("X-File-Insight-Info: ".length()));
					for (int i = 0; i < rep_count; i++) 
					{
						detailLine = bfr.readLine();
						threatName = detailLine.substring(detailLine.lastIndexOf('\t') + 1);

						detailLine = bfr.readLine();

						int matched=0;
						for(ThreatInfoEx thr: result.threatArrayList)
						{
							// Names are compared ignoring case, and every finding with that name
							// gets the Insight data, not only the first one.
							if (thr.getFileName().equalsIgnoreCase(threatName))
							{
								// threatName was cut after its last tab and holds no tab, so the
								// index is 0 and the whole description line is passed;
								// parseInsightDesc finds its keys with indexOf, so the leading
								// text does no harm.
								parseInsightDesc(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,thr);
								matched=1;
							}													
						}												
						    // A file that no violation named becomes its own finding and raises
						    // the total by one.
						    if(matched == 0)
						    {								
							  ThreatInfoEx finding = new ThreatInfoEx();
							  finding.setfileName(threatName);
							  parseInsightDesc(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,finding);
							  result.threatArrayList.add(finding);
							  result.setTotalInfection(result.getTotalInfection() + 1);
						    }
					}
				
				}
				// APK Algo Header
				if(inputLine.startsWith("X-APK-Reputation-Info:"))
				{
					int i;					
					
					// The label is cut without a trailing space, so trim removes any whitespace
					// before the count.
					int rep_count = Integer.parseInt(inputLine.substring("X-APK-Reputation-Info:".length()).trim());
					for (i = 0; i < rep_count; i++) 
					{
						detailLine = bfr.readLine();
						threatName = detailLine.substring(detailLine.lastIndexOf('\t') + 1);

						detailLine = bfr.readLine();

						int matched=0;
						for(ThreatInfoEx thr: result.threatArrayList)
						{
							if (thr.getFileName().equalsIgnoreCase(threatName))
							{
								parseAPKResultCode(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,thr);
								matched=1;
							}							
							
						}						
						
						    if(matched == 0)
						    {								
							  ThreatInfoEx finding = new ThreatInfoEx();
							  finding.setfileName(threatName);							
							  parseAPKResultCode(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,finding);
							  result.threatArrayList.add(finding);
							  result.setTotalInfection(result.getTotalInfection() + 1);
						    }														
							
					}
					
				}	
				// The next header is read last, so the while test sees the line the next pass will
				// process.
				inputLine = bfr.readLine(); 
				
			} while (!inputLine.startsWith("Encaps"));
			
			if (inputLine.startsWith("Encaps")) 
			{
				String bodyOffset = null;
				
				// Parse the offsets given in the Encapsulated header
				int opfIndex = 0;
				int commaIndex = 0;

				// Example: for "Encapsulated: res-hdr=0, res-body=123", encapsLabels is
				// "res-hdr=0" (starting at index 14, the length of "Encapsulated: "), bodyOffset
				// is "res-body=123" and opfIndex is 123.
				commaIndex = inputLine.indexOf(',');
				encapsLabels = inputLine.substring("Encapsulatd: ".length() + 1,
						commaIndex);

				bodyOffset = inputLine.substring(commaIndex + 2, inputLine.length());

				opfIndex = Integer.parseInt(bodyOffset.substring(bodyOffset.indexOf('=') + 1));
							
			}
			
			
			// A fixed number of lines is skipped before the first chunk size: three, then one more
			// when the third starts with "Via", otherwise three more. A different count of lines
			// here would make the chunk-size parse below read the wrong line.
			inputLine = bfr.readLine ();
			inputLine = bfr.readLine ();
			inputLine = bfr.readLine ();
			
			
			if(inputLine.startsWith("Via"))
			{
				inputLine = bfr.readLine ();
			}
			else
			{
				inputLine = bfr.readLine ();
				inputLine = bfr.readLine ();
				inputLine = bfr.readLine ();
			}
			
			// Copy the returned body chunk to the scan output
			inputLine = bfr.readLine ();
			long chunkSize = Integer.parseInt(inputLine,16);					
			
			
			int contentLength = 0;		

			// A 1 MiB buffer; each read is also capped at the bytes left in the current chunk.
			byte[] buffer = new byte[1024 * 1024*1];
			long totalRead = 0; 
			// Every chunk's bytes are copied; chunkSize and totalRead count all chunks so far. No
			// read goes past the end of the current chunk, so the next chunk's size line is
			// read with readLine.
			while (totalRead < chunkSize) 
	        {
	            synchronized (buffer) 
	            {
	            	// Example: chunks of 0x400 and 0x10 and then 0 give chunkSize 1024, then 1040,
	            	// then 1040 again, so the loop ends once totalRead reaches 1040.
	            	contentLength = bfr.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - totalRead));
					
	            	totalRead = totalRead + contentLength;
					if(contentLength != -1)
					{						
						scanoutput.write(buffer, 0, contentLength);
						// At the end of a chunk, skip its CRLF and add the next chunk's size;
						// the zero chunk ends the body.
						if (totalRead == chunkSize)
						{
							bfr.readLine();
							chunkSize += Integer.parseInt(bfr.readLine(), 16);
						}
					}
					else{
						// End of stream ends the copy early; whatever was copied so far is still
						// flushed.
						break;
					}
	            }
	        }
			
			// scanoutput is flushed but left open for its owner.
			scanoutput.flush();	
			
		}
		else
		{
			// Header-only path: here Insight and APK entries always become new findings, with no
			// matching against earlier ones, because no violations are parsed on this path.
			inputLine = bfr.readLine(); 		
			

			do 
			{				
				// Insight Header
				if(inputLine.startsWith("X-File-Insight-Info")) 
				{
					int rep_count = Integer.parseInt(inputLine.substring("X-File-Insight-Info: ".length()));
					for (int i = 0; i < rep_count; i++) {						
						
						detailLine = bfr.readLine();
						threatName = detailLine.substring(detailLine.lastIndexOf('\t') + 1);

						detailLine = bfr.readLine();

						ThreatInfoEx finding = new ThreatInfoEx();
						finding.setfileName(threatName);
						parseInsightDesc(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,finding);	

						result.threatArrayList.add(finding);
						result.setTotalInfection(result.getTotalInfection() + 1);
				
					}
				}
				// APK Algo Header
				if(inputLine.startsWith("X-APK-Reputation-Info:"))
				{
					int i;		
					
					int rep_count = Integer.parseInt(inputLine.substring("X-APK-Reputation-Info:".length()).trim());
					for (i = 0; i < rep_count; i++) 
					{
						detailLine = bfr.readLine();
						threatName = detailLine.substring(detailLine.lastIndexOf('\t') + 1);

						detailLine = bfr.readLine();

						ThreatInfoEx finding = new ThreatInfoEx();
						finding.setfileName(threatName);							
						parseAPKResultCode(detailLine.substring(threatName.lastIndexOf('\t') + 1) ,finding);
							
						result.threatArrayList.add(finding);
						result.setTotalInfection(result.getTotalInfection() + 1);
					}
					
				}	
				
				// The loop ends at a blank line or at an X-Outer-Container-Is-Mime header,
				// whichever comes first.
				inputLine = bfr.readLine(); 
				
			} while (!inputLine.equals("") && !inputLine.startsWith("X-Outer-Container-Is-Mime:"));
		}
				
		} 
			catch (SocketException SE)
	        {
	        	// Parse errors such as NumberFormatException or a missing line also end up here,
	        	// so every failure in this method surfaces as ERROR_INPUT_STREAM_OPEN.
	        	throw new ScanException("Error in reading response from server." +SE.getMessage()+".", ErrorCode.ERROR_INPUT_STREAM_OPEN);
	        }
	        catch (Exception E)
	        {
	        	throw new ScanException("Error in reading response from server." +E.getMessage()+".", ErrorCode.ERROR_INPUT_STREAM_OPEN);
	        }
		// The connection is closed only after parsing has finished.
		this.abort();
		return result;
	}
  
		
    /**
     * Builds result from header lines already read into v, using the same formats as readResult
     * and also setting the file status text. The iterator is shared with the inner loops, so the
     * lines a block consumes are skipped by the outer loop.
     */
    public Result parseHeader(Vector<String> v) throws ScanException
	{
		String threatName, Disposition, violId, entryLine;	
		Iterator<String> iter = v.iterator();
		Boolean isInfected = false;
		int violationsFound = -1;
		boolean aScanFlag = false;
		boolean infectionFlag = false;
		ThreatInfoEx finding = new ThreatInfoEx();
		boolean okStatus = false;
		while(iter.hasNext())
		{
			String objLine = iter.next();
			
			    // 200 and 204 both count as clean here, and okStatus records it for the override
			    // further down.
			    if (objLine.startsWith("ICAP/1.0 200") || objLine.startsWith("ICAP/1.0 204"))
				{
				    okStatus = true;
					result.setStatus(ResultStatus.CLEAN);
					result.setFileStatus("clean");					
				}
				if (objLine.startsWith("ICAP/1.0 201"))
				{
					// virus found and repaired
					
					result.setStatus(ResultStatus.INFECTED_REPLACED);
					result.setFileStatus("infected");
					
				}
				if (objLine.startsWith("ICAP/1.0 205") || objLine.startsWith("ICAP/1.0 403"))
				{
					
					result.setStatus(ResultStatus.INFECTED_UNREPAIRED);					
					result.setFileStatus("UnRepaired");
				}
				if (objLine.startsWith("ICAP/1.0 500"))
				{
					result.setStatus(ResultStatus.INTERNAL_SERVER_ERROR);
					result.setFileStatus("Error Scanning File");
				}
				if (objLine.startsWith("ICAP/1.0 502"))
				{	
				    result.setStatus(ResultStatus.FILE_ACCESS_FAILED);
					result.setFileStatus("Fail File Access");				
				}
				if (objLine.startsWith("ICAP/1.0 539") || objLine.startsWith("ICAP/1.0 558"))
				{
					result.setStatus(ResultStatus.NO_AV_LICENSE);
					result.setFileStatus("Abort No Av Scanning License ");
					// No-license statuses stop parsing at once, so no later header is read.
					break;
				}
				
				if (objLine.startsWith("ISTag:")) 
				{
					String threatString = objLine.substring("ISTag: ".length() + 1);
				}		
				
				
				// infectionFlag is never set to true, so this block runs only on an
				// X-Violations-Found line.
				if (objLine.startsWith("X-Violations-Found") || infectionFlag)
				{
					// When Header.use_avscan is set, a 200 or 204 reply that lists violations is
					// turned into an unrepaired infection.
					if (okStatus == true && Header.use_avscan)
					{
						result.setStatus(ResultStatus.INFECTED_UNREPAIRED);
						result.setFileStatus("INFECTED");
					}
					
					if (infectionFlag == false)
					{
						
						// Each violation takes four more lines from the iterator; a count larger
						// than the lines left makes iter.next() throw NoSuchElementException.
						violationsFound = Integer.parseInt(objLine.substring("X-Violations-Found: ".length()));
						result.setTotalInfection(violationsFound);

						for (int i = 0; i < violationsFound; i++) 
						{
							
							finding = new ThreatInfoEx();
						
							entryLine = iter.next();
														
							threatName = entryLine.substring(entryLine.lastIndexOf('\t') + 1);
							
							finding.setfileName(threatName);
							
							entryLine = iter.next();

							parseThreatDesc(entryLine.substring(entryLine.lastIndexOf('\t') + 1),finding);
					
							entryLine = iter.next();			
							
							violId = entryLine.substring(entryLine.lastIndexOf('\t') + 1);
							
							if((violId.equals("-8")
									&& (finding.getViolationName().contains(malformed_violation) ||
											finding.getViolationName().contains(malformed_deleted)))||
									(violId.equals("-9") && 
											(finding.getViolationName().contains(encrypted_violation)||
													finding.getViolationName().contains(encrypted_deleted))))
							finding.setFileunscannable("true");
							else 
							   finding.setFileunscannable("false");
							
							finding.setviolationId(violId);
							
							entryLine = iter.next();
							Disposition = entryLine.substring(entryLine.lastIndexOf('\t') + 1);
							finding.setDisposition(Disposition);

							result.threatArrayList.add(finding);
						}		

					}									
						
						
			
				}
				
				// Insight Header
				if(objLine.startsWith("X-File-Insight-Info")) 
				{
				 	int i;
				
					// Same two-line layout as in readResult: an existing finding with the same
					// name, ignoring case, is updated, otherwise a new one is added and the total
					// is raised by one.
					int rep_count = Integer.parseInt(objLine.substring("X-File-Insight-Info: ".length()));
					for (i = 0; i < rep_count; i++) 
					{
						entryLine = iter.next();
						
						threatName = entryLine.substring(entryLine.lastIndexOf('\t') + 1);

						entryLine = iter.next();							

						int matched = 0;
						for(ThreatInfoEx thr: result.threatArrayList)
						{
							if (thr.getFileName().equalsIgnoreCase(threatName))
							{	
								parseInsightDesc(entryLine.substring(threatName.lastIndexOf('\t') + 1) ,thr);							  
								matched=1;
							}							
							
						}						
						
							if(matched == 0)
							{								
								ThreatInfoEx newFinding = new ThreatInfoEx();
								newFinding.setfileName(threatName);
								parseInsightDesc(entryLine.substring(threatName.lastIndexOf('\t') + 1) ,newFinding);								  
								result.threatArrayList.add(newFinding);
								result.setTotalInfection(result.getTotalInfection() + 1);
							}							
																		
					}
					
				}
				// APK Algo Header
				if(objLine.startsWith("X-APK-Reputation-Info:"))
				{
					int i;					
					
					// APK entries follow the same two-line, match-or-add rule as the Insight
					// entries above.
					int rep_count = Integer.parseInt(objLine.substring("X-APK-Reputation-Info:".length()).trim());
					for (i = 0; i < rep_count; i++) 
					{
						entryLine = iter.next();
						threatName = entryLine.substring(entryLine.lastIndexOf('\t') + 1);
						entryLine = iter.next();
						  
						int matched = 0;
						for(ThreatInfoEx thr: result.threatArrayList)
							{
								if (thr.getFileName().equalsIgnoreCase(threatName))
								{									  
									parseAPKResultCode(entryLine.substring(threatName.lastIndexOf('\t') + 1) ,thr);
									matched=1;
								}					
								
							}						
						
   							if(matched == 0)
   							{								
								ThreatInfoEx newFinding = new ThreatInfoEx();
								newFinding.setfileName(threatName);
								parseAPKResultCode(entryLine.substring(threatName.lastIndexOf('\t') + 1) ,newFinding);
								result.threatArrayList.add(newFinding);
								result.setTotalInfection(result.getTotalInfection() + 1);
   							}
							
					}
					
				}			
				
				
		}
			
		
		return result;
	}
    
    /**
     * Sends the OPTIONS header built by Header.getOptionsHeader for iTag, and stores the returned
     * definition and Insight data at connectedIndex and in result, connecting first if no output
     * stream exists yet.
     */
    public void readOptions(String iTag, boolean checkExtendedCap) throws ScanException
    {
		ISTagInfo info = new ISTagInfo();

    	// With no output stream, getConnection runs first, which itself sends an OPTIONS request
    	// and reads its headers before the one below is sent.
    	if(socketOutputStream == null || null == socketOutputStream) 
        {
	        try 
	        {
	            socket = getConnection(checkExtendedCap);
	            socketOutputStream = getOutputStream();
	            inputStream = socket.getInputStream();
	
	        } 
	        catch (IOException e) 
	        {
	            throw new ScanException("Unable to open a stream to receive the data from the server.", ErrorCode.ERROR_INPUT_STREAM_OPEN);
	        }
    	} 
        
        // Covers the case where an output stream already existed but the input stream was never
        // opened.
        if(inputStream == null || null == inputStream) 
        {
            try 
            {
                inputStream =socket.getInputStream();
            }
            catch (IOException e) 
            {
                throw new ScanException("Unable to open a stream to receive the data from the server.", ErrorCode.ERROR_INPUT_STREAM_OPEN);
            }
        }
        
        BufferedReader read = new BufferedReader(new InputStreamReader(inputStream));

    	// A write failure is reported as ERROR_ON_SERVER_WRITE, separately from the read errors
    	// below.
    	headerBytes = Header.getOptionsHeader(iTag, socket, checkExtendedCap).getBytes();
    	try 
    	{
			socketOutputStream.write(headerBytes);
		} 
    	catch (IOException e) 
    	{
    		throw new ScanException(" Unable to send data to the Server.", ErrorCode.ERROR_ON_SERVER_WRITE);
		}
 
    	String line = "";
    	// Lines are read until one starts with "Encapsulated:" or the stream ends; a null line
    	// breaks out of the loop before any parsing.
    	do
    	{
    		try
    		{
	    		line = read.readLine();
	    		if(line == null) 
	    		{
	    			break;
	    		}
    		}
    		catch(IOException e)
    		{
    			throw new ScanException("Unable to read the response from the Server.", ErrorCode.ERROR_ON_SERVER_READ);
    		}
			
			// New references on each line, so a value parsed for one header never carries over to
			// the next.
			AtomicReference<String> contentDate = new AtomicReference<String>();
			AtomicReference<String> contentRev = new AtomicReference<String>();

			if(line.startsWith("ISTag:")) {
				info.setISTag(line.substring("ISTag: ".length()+1));
			}
    		// Same layout as in getConnection: the label and its space are skipped, the first
    		// eight characters are the yyyyMMdd date and the revision starts at index 9.
    		if(line.startsWith("X-Definition-Info:")) 
    		{ 		
    			String defsDetails = line.substring("X-Definition-Info:".length() +1);
    			String defsDate = defsDetails.substring(0,8);
    			DateFormat format=new SimpleDateFormat("yyyyMMdd");
    			Date date= null;
    			try
    			{
    				date=format.parse(defsDate);	  
    				info.setDefDate(date);
    			}catch (ParseException pe) 
    			{
    				throw new ScanException("Unable to parse date", ErrorCode.ERROR_ON_SERVER_READ);
    			}
    			String rev = defsDetails.substring(9);
    			info.setRevNo(rev);
    			isTagInfo[connectedIndex] = info;
    		}
			// Malformed Insight headers are ignored, as in getConnection.
			if(null != line && line.startsWith(insightCacheDefs)) {
				try {
					if(getDefsDateRev(line, insightCacheDefs, contentDate, contentRev)) {
						info.setInsightCacheContentDate(contentDate.get());
						info.setInsightCacheContentRev(contentRev.get());
						isTagInfo[connectedIndex] = info;
					}
				} catch (Exception ex) {
				}
			}
			if(null != line && line.startsWith(insightSettingDefs)) {
				try {
					if(getDefsDateRev(line, insightSettingDefs, contentDate, contentRev)) {
						info.setInsightSettingsContentDate(contentDate.get());
						info.setInsightSettingsContentRev(contentRev.get());
						isTagInfo[connectedIndex] = info;
					}
				} catch (Exception ex) {
				}	
			}
			if(null != line && line.startsWith(insightSymVTDefs))  {
				try {
					if(getDefsDateRev(line, insightSymVTDefs, contentDate, contentRev)) {
						info.setInsightsymVTContentDate(contentDate.get());
						info.setInsightsymVTContentRev(contentRev.get());
						isTagInfo[connectedIndex] = info;
					}
				} catch (Exception ex) {
				}
			}
    	}  	  	 	
    	while(!line.startsWith("Encapsulated:") && line != null);
    	
    	// Copies whatever entry sits at connectedIndex, which may have been filled by an earlier
    	// OPTIONS exchange if none of these headers arrived.
    	result.setDefinitionDate(isTagInfo[connectedIndex].getdefDate());
    	result.setDefinitionRevNumber(isTagInfo[connectedIndex].getRevNumber());
    	
		if(reportInsightInfo != 0) {
			result.setInsightCacheContentDate(isTagInfo[connectedIndex].getInsightCacheContentDate());
			result.setInsightCacheContentRevNumber(isTagInfo[connectedIndex].getInsightCacheContentRevNumber());
		
			result.setInsightSettingsContentDate(isTagInfo[connectedIndex].getInsightSettingsContentDate());
			result.setInsightSettingsContentRevNumber(isTagInfo[connectedIndex].getInsightSettingsContentRevNumber());
			
			result.setInsightsymVTContentDate(isTagInfo[connectedIndex].getInsightsymVTContentDate());
			result.setInsightsymVTContentRevNumber(isTagInfo[connectedIndex].getInsightsymVTContentRevNumber());
		}
    }
    
    
    
    //To get the offset value from Content  
    int offSetValue(String objLine, String offset)
    {
    	// Returns -1 when the key is absent. The value is taken from one character past the key up
    	// to the next comma or the end of the line.
    	int value = -1;
    	
    	int keyIndex =  objLine.indexOf(offset);
    	
    	if(keyIndex == -1)
    		return value;
    	
    	int valueIndex = keyIndex + offset.length();
    	
    	// Example: in "res-hdr=0, res-body=123" with key "res-body", valueIndex points at '=', the
    	// text from the next index is "123", and the result is 123.
    	int endIndex = objLine.indexOf(',', valueIndex);
    	
    	if(endIndex == -1)
    		endIndex = objLine.length();
    	
    	
    	if(endIndex == -1)
    		objLine = objLine.substring(valueIndex + 1, endIndex);
    	else
    		objLine = objLine.substring(valueIndex + 1, endIndex);      

    	
    	// Surrounding spaces are trimmed before parsing; any other non-digit text throws
    	// NumberFormatException.
    	value = Integer.parseInt(objLine.trim());
    	
    	return value;
    }
    
	//Parsing Threats info
	void parseThreatDesc(String objLine,ThreatInfoEx finding)
	{
		// Splits a threat description of the form "Name|NonViralThreat=C| SubCategoryID=I|
		// UberCategories=U| ..." field by field. Each field is looked up in the text left after
		// the previous field's '|', and parsing stops silently at the first missing key or missing
		// '|'.
		String tmpString;
	    final String nonViralThreat = " NonViralThreat=";
	    final String viralThreat = " ViralThreat=";
	    final String subcategoryID = " SubCategoryID=";
	    final String uberCategory = " UberCategories=";
	    final String cumRiskRating = " CumulativeRiskRating=";
	    final String perfImpact = " PerformanceImpact=";
	    final String privacyImpact = " PrivacyImpact=";
	    final String easeOfRemoval = " EaseOfRemoval=";
	    final String stealth = " Stealth=";
	    final String subCategoryDesc = " SubCategoryDescription=";
	    tmpString ="";
	    int index=0;
	    int pos=-1;	    
	    
	    // The defaults cover early returns: with no '|' at all, the whole line becomes the
	    // violation name and the category and description stay empty.
	    finding.setViolationName(objLine);
	    finding.setThreatCategory("");
	    finding.setSubCategoryDescription("");
	    finding.setIsExtraThreatInfoPresent(false);
	    
	    // get the threat name
	    pos = objLine.indexOf('|', index);
	    if(pos == -1)
	    {
	        return;
	    }
	    else
	    {
	        finding.setViolationName(objLine.substring(index,pos));
	    }
	    
	    // get the nonviral threat category or viral threat category
	    index = pos;
        // The leading space in " ViralThreat=" keeps it from matching inside " NonViralThreat=",
        // so the two keys are told apart.
        pos = objLine.indexOf(nonViralThreat, index);
        if (pos == -1)
        {
            index = objLine.indexOf(viralThreat, index);
            if (index == -1)
            {
                return;
            } 
            else 
            {
                   tmpString = objLine.substring(index + viralThreat.length());
                   pos = tmpString.indexOf('|');               
            }            
        }
        else
        {
            tmpString = objLine.substring(pos + nonViralThreat.length());
            pos = tmpString.indexOf('|');               
        }

        // With no '|' after the category, the rest of the line is the category and nothing else is
        // parsed.
        if (pos == -1)
        {
            finding.setThreatCategory(tmpString);
            return;
        }
        else
        {
            finding.setThreatCategory(tmpString.substring(0, pos));
        }
        
        // Later keys are searched only after the category's '|', so a key string inside the name
        // or category cannot be matched.
        objLine = tmpString.substring(pos+1);        
		
        // get the subcategory id
        index = objLine.indexOf(subcategoryID);
        // The subcategory id needs a closing '|'; without one nothing is stored and parsing ends.
        if (index == -1)
        {
            return;
        } 
        else 
        {
               tmpString = objLine.substring(index + subcategoryID.length());
               pos = tmpString.indexOf('|');   
               if (pos == -1)
               {
                   return;
               }
        }
        
        finding.setSubCategoryID(tmpString.substring(0, pos));
        tmpString = tmpString.substring(pos+1);        
        
        // get the uber category tag
        pos = tmpString.indexOf(uberCategory);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + uberCategory.length());
            pos = tmpString.indexOf('|');               
        }
        if (pos == -1)
        {
            return;
        }
        else
        {
            finding.setUberCategory(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        
        
        // get the cumulative risk rating
        pos = tmpString.indexOf(cumRiskRating);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + cumRiskRating.length());
            pos = tmpString.indexOf('|');               
        }
        if (pos == -1)
        {
            return;
        }
        else
        {
            finding.setCumulativeRiskRating(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        
        
        
        // get the perf impact
        pos = tmpString.indexOf(perfImpact);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + perfImpact.length());
            pos = tmpString.indexOf('|');               
        }
        if (pos == -1)
        {
            return;
        }
        else
        {
            finding.setPerformanceImpact(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        
        
        // get the privacy impact
        pos = tmpString.indexOf(privacyImpact);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + privacyImpact.length());
            pos = tmpString.indexOf('|');               
        }
        if (pos == -1)
        {
            return;
        }
        else
        {
            finding.setPrivacyImpact(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        
        
        // get the easeOfRemoval
        pos = tmpString.indexOf(easeOfRemoval);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + easeOfRemoval.length());
            pos = tmpString.indexOf('|');               
        }
        if (pos == -1)
        {
            return;
        }
        else
        {
            finding.setEaseOfRemoval(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        
        
        // get the stealth
        pos = tmpString.indexOf(stealth);
        if (pos == -1)
        {
            return;
        }
        else
        {
            tmpString = tmpString.substring(pos + stealth.length());
            pos = tmpString.indexOf('|');               
        }
        // Stealth may be the last field: it is then stored from the rest of the text, and the
        // extra info still counts as present.
        if (pos == -1)
        {
            finding.setStealth(tmpString);
            finding.setIsExtraThreatInfoPresent(true);
            return;
        }
        else
        {
            finding.setStealth(tmpString.substring(0, pos));
        }
        tmpString = tmpString.substring(pos+1);        

        
        // Extra threat info counts as present once stealth has been parsed, with or without a
        // subcategory description.
        finding.setIsExtraThreatInfoPresent(true);
        // get the subcategory description
        pos = tmpString.indexOf(subCategoryDesc);
        if (pos == -1)
        {
            return;
        }
        else
        {
            // The subcategory description takes everything to the end of the text, so it may
            // contain '|'.
            tmpString = tmpString.substring(pos + subCategoryDesc.length());            
        }
        
        // got the subcategory description
        finding.setSubCategoryDescription(tmpString);
        
        return;
       
	}
	
	//Parsing APK's Result
	void parseAPKResultCode(String objLine, ThreatInfoEx finding)
	{
		// Example: "...APKResult=3" sets the code to 3 and marks APK info present. Everything
		// after the key must be an integer, or parseInt throws NumberFormatException and nothing
		// is marked.
		final String APKResult = "APKResult=";
		String tmpString = "";
		int index=0;
	    
	    index = objLine.indexOf(APKResult);
	    if (index == -1)
	    {
	        return;
	    } 
	    else 
	    {
	           tmpString = objLine.substring(index + APKResult.length());
	           finding.setAPKResultCode(Integer.parseInt(tmpString));
	           finding.setisAPKResultInfoPresent(true);
	           return;
	    }           
			
	}

	/**
	 * Parses "InsightResult=N| Reputation=R| Age=A| Prevalence=P| FileType=T| SHA256=H" into
	 * finding; a key that is missing is skipped and the next one is tried.
	 */
	void parseInsightDesc(String objLine, ThreatInfoEx finding)
	{
		final String InsightResult = "InsightResult=";
	    final String Reputation = " Reputation=";
	    final String Age = " Age=";
	    final String Prevalence = " Prevalence=";
	    final String FileType = " FileType=";
	    final String SHA256 = " SHA256=";
	    
		String tmpString = ""; 
		int index=0;
		int pos=-1;
		
		// Set before any parsing, so even a description with no known key marks Insight info as
		// present.
		finding.setInsightInfoPresent(true);
	    
	    // InsightResult with no '|' after it is the whole description; it is stored and parsing
	    // ends.
	    index = objLine.indexOf(InsightResult);
	    if (index != -1)
	    {
	        tmpString = objLine.substring(index + InsightResult.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	finding.setInsightResult(Integer.parseInt(tmpString));
	        	return;
	        }
	        else
	        {
	        	finding.setInsightResult(Integer.parseInt(tmpString.substring(0, pos)));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
	    
	    // Reputation is searched from the first '|' of the full line. If it is missing, the later
	    // keys are searched in the text left after InsightResult, or in an empty string if that
	    // key was missing too.
	    pos = objLine.indexOf('|');
	    if(pos == -1)
	    	return;
	    
	    index = objLine.indexOf(Reputation, pos);
	    if (index != -1)
	    {
	        tmpString = objLine.substring(index + Reputation.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	finding.setFileReputation(tmpString);
	        	return;
	        }
	        else
	        {
	        	finding.setFileReputation(tmpString.substring(0, pos));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
	    
	    // Age, Prevalence and FileType are stored only when a '|' follows them; a value at the end
	    // of the text is dropped and parsing ends.
	    pos = tmpString.indexOf(Age);
	    if (pos != -1)
	    {
	        tmpString = tmpString.substring(pos + Age.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	return;
	        }
	        else
	        {
	        	finding.setFileAge(tmpString.substring(0, pos));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
	    
	    pos = tmpString.indexOf(Prevalence);
	    if (pos != -1)
	    {
	        tmpString = tmpString.substring(pos + Prevalence.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	return;
	        }
	        else
	        {
	        	finding.setFilePrevalence(tmpString.substring(0, pos));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
	    
	    pos = tmpString.indexOf(FileType);
	    if (pos != -1)
	    {
	        tmpString = tmpString.substring(pos + FileType.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	return;
	        }
	        else
	        {
	        	finding.setFileType(tmpString.substring(0, pos));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
	    
	    // SHA256 may be the last field: without a closing '|' it takes the rest of the text.
	    pos = tmpString.indexOf(SHA256);
	    if (pos != -1)
	    {
	        tmpString = tmpString.substring(pos + SHA256.length());
	        pos = tmpString.indexOf('|'); 
	        if (pos == -1)
	        {
	        	finding.setFileSHA256(tmpString);
	        	return;
	        }
	        else
	        {
	        	finding.setFileSHA256(tmpString.substring(0, pos));
	        	tmpString = tmpString.substring(pos+1);
	        }
	    }
		
	}
	   
    /**
     * Used to specify the time to wait after a connection failure to server before retrying 
     * the connection again.
     * @param retryTime  retry time in milliseconds
     */
    final void setFailRetryTime(int retryTime)
    {
		// Read by getConnection only; 0 lets a failed server be picked again right away.
		this.failRetryTime=retryTime;
    }
    
    
    
    /**
     * Used to specify the time after which the connection is broken because of socket not getting any bytes to read or write and read 
     * timeout for reading .
     */
    final void setReadWriteTime (int readWriteTime)
    {
		// Must be set before getConnection, which applies it both to connect() and to
		// setSoTimeout.
		this.readWriteTime = readWriteTime;
    }
 
}
