/*
 * Keeps a set of scan engine endpoints, sorts them by a bare TCP connect probe into reachable,
 * retry-later and unresolvable lists, and hands out scan request objects from the reachable ones.
 * The constructor fills the total list. validateEngines(false) has to run before any request is
 * asked for, because getAvailableStreamScanInstance picks only from the good list and can revive
 * engines only from the failed list; both start empty. Each ScanEngineEx keeps its own pool of
 * reusable request objects when persistent connections are on. validateEngines and
 * getAvailableStreamScanInstance are synchronized on the controller, so engines move between lists
 * under one lock.
 */
package com.lanretro.scanengine.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class ScanEngineController {
    /**
     * Engines that accepted their last connect probe; request lookups pick from this list only.
     */
    private Vector<ScanEngineEx> goodScanEngineList    = null;
    /**
     * Engines whose probe raised an I/O error. validateEngines(true) probes them again once their
     * failRetryTime has passed, and they stay here until a probe succeeds or their host fails to
     * resolve.
     */
    private Vector<ScanEngineEx> failedScanEngineList  = null;
    /**
     * Engines whose probe raised UnknownHostException.
     */
    private Vector<ScanEngineEx> badScanEngineList     = null;
    /**
     * Every configured engine in input order; the full probe walks this list.
     */
    private Vector<ScanEngineEx> totalScanEngineList   = null;

    /**
     * The two timeout arguments act as floors. Each engine gets the largest value seen so far,
     * counting the argument and every entry up to and including its own. With a default read/write
     * timeout of 5000 and entries of 3000, 8000 and 6000, the three engines get 5000, 8000 and
     * 8000. An empty list leaves all four lists empty.
     */
    ScanEngineController(List<ScanEngine.ScanEngineInfo> scanEngineInfoList, int socketReadWriteTimeOut, int retryTime)
    {
        goodScanEngineList    = new Vector<ScanEngineEx>();
        failedScanEngineList  = new Vector<ScanEngineEx>();
        badScanEngineList     = new Vector<ScanEngineEx>();
        totalScanEngineList   = new Vector<ScanEngineEx>();

        if(scanEngineInfoList.size() != 0){
            int iScanEnginesCreated = 0;
            Iterator<ScanEngine.ScanEngineInfo> it = scanEngineInfoList.iterator();
            while (it.hasNext()) {
                ScanEngine.ScanEngineInfo seInfo = it.next();
                if (seInfo.ireadwritetime > socketReadWriteTimeOut) {
                    socketReadWriteTimeOut = seInfo.ireadwritetime;
                }
                if (seInfo.ifailretrytime > retryTime) {
                    retryTime = seInfo.ifailretrytime;
                }
                totalScanEngineList.add(new ScanEngineEx(seInfo.scanEngineIP, seInfo.scanEnginePort, seInfo.bIsPersistentConnEnabled, 
											 seInfo.iPersistentConnCount, seInfo.isSecureEnabled, seInfo.secureConInfoObj, 
											 seInfo.inetAddress, retryTime, socketReadWriteTimeOut));
                ++iScanEnginesCreated;
            }
	        
	        if(ScanEngine.isDebugEnabled){
				System.out.println("\nScanEnginesCreated: " + iScanEnginesCreated);
				System.out.println("\niMaxServerConnTries default value : " + ScanEngine.iMaxConnectTries);
	        }
        }
    }

    /**
     * With failed false, probes every configured engine once and files it in good, bad or failed.
     * With failed true, probes only the failed list again: engines that now connect move to good,
     * unresolvable ones move to bad, and those that still fail stay and get a new fail time. A
     * probe only shows that the port accepts a TCP connection.
     */
    synchronized void validateEngines(boolean failed) throws ScanException
    {
        Iterator<ScanEngineEx> it = null;
        if (failed) {
            it = failedScanEngineList.iterator();
        }
        else {
            it = totalScanEngineList.iterator();
        }
        
	    if(ScanEngine.isDebugEnabled){
			System.out.println("\nElements in vector:");
	    }
		
        while (it.hasNext()) {
            ScanEngineEx scanEngineObj = it.next();
	    if(ScanEngine.isDebugEnabled){
            	System.out.println(Thread.currentThread().getName()+" Validating : " + scanEngineObj.getIPAddress());
	    }
            try {
                if (failed) {
                    // Skips an engine that is still inside its back-off window. With failRetryTime
                    // 30000 and a failure 10000 ms ago, 10000 <= 30000, so the engine waits for a
                    // later pass.
                    if (System.currentTimeMillis() - scanEngineObj.connAttemptFailTime <= scanEngineObj.failRetryTime) {
			    if(ScanEngine.isDebugEnabled){
                            System.out.println("Fail retry timout not reached  : " + (System.currentTimeMillis() - scanEngineObj.connAttemptFailTime));
			    }
                        continue;
                    }
                }

                InetSocketAddress sa = new InetSocketAddress(scanEngineObj.inetAddress, scanEngineObj.portNumber);
                Socket s = new Socket();
                // readWriteTime serves as the connect timeout here; a refused or timed-out connect
                // raises an IOException and lands in the last catch.
                s.connect(sa, scanEngineObj.readWriteTime);
                s.close();
                goodScanEngineList.add(scanEngineObj);
                if (failed) {
                    // Removal goes through the iterator so the walk over the Vector stays valid;
                    // removing from the list directly would make the next it.next() throw
                    // ConcurrentModificationException.
                    it.remove();
                }
			    if(ScanEngine.isDebugEnabled){
                System.out.println("Added : " + scanEngineObj.getIPAddress() + " good list");
			    }
            } catch (UnknownHostException e){
                badScanEngineList.add(scanEngineObj);
                if (failed) {
                    it.remove();
                }
			    if(ScanEngine.isDebugEnabled){
                System.out.println("Added : " + scanEngineObj.getIPAddress() + " bad list");
			    }
            } catch (IOException e) {
                // The fail time is stamped in both modes, so an engine that fails again restarts
                // its back-off window. In failed mode the engine is already in the failed list and
                // is not added again.
                scanEngineObj.connAttemptFailTime = System.currentTimeMillis();
                if (!failed) {
                    failedScanEngineList.add(scanEngineObj);
			    if(ScanEngine.isDebugEnabled){
                    System.out.println("Added : " + scanEngineObj.getIPAddress() + " failed list");
			    }
                }
            }
        }

        // Throws when neither list holds an engine, for example when the total list is empty or
        // every probed engine was unresolvable.
        if ((goodScanEngineList.size() == 0) && (failedScanEngineList.size() == 0)) {
            throw new ScanException("Attempt to Connect to Symantec Protection Engine failed.", ErrorCode.IP_UNRESOLVED);
        }
    }

    /**
     * Picks a random good engine and asks it for a request object, trying again until one comes
     * back or the try budget is spent. A try is counted for each pick and for each probe of the
     * failed list, and the loop runs while the count is at most iMaxConnectTries - 1. With
     * iMaxConnectTries 3, one saturated good engine and no failed engines, the count goes 1, 2, 3
     * and the loop stops, so MAX_TRIES_REACHED is thrown. The nested validateEngines(true) call
     * takes the same monitor again, which Java allows.
     */
    synchronized RequestImpl getAvailableStreamScanInstance(boolean isFileScanRequest, File originalFile, String scanFileName, OutputStream scanOutput, Policy scanPolicy, boolean extendedThreatInfo, boolean disableInsight, InsightOptions insightOptions) throws ScanException
    {
	if(ScanEngine.isDebugEnabled) {
		System.out.println(Thread.currentThread().getName() + " getAvailableStreamScanInstance::Start.");
	}
        RequestImpl streamScanRequestObject = null;
        int iServerConnTries = 0;
        int index; 
        int maxattempts = ScanEngine.iMaxConnectTries - 1;
        ScanEngineEx scanEngineExObj;
       
        do {
            index = 0;
            if (goodScanEngineList.size() > 0) {
                if (goodScanEngineList.size() == 1) {
                    index = 0;
                }
                else {
		            // Math.random() lies in [0, 1), so the truncated product falls in 0..size-1;
		            // with 3 engines, a draw of 0.7 gives index 2.
		            index = (int)(goodScanEngineList.size() * Math.random());
                }

                if ((index >= 0) && (index < goodScanEngineList.size())) {
                    scanEngineExObj = goodScanEngineList.elementAt(index);
                    ++iServerConnTries;
		    if(ScanEngine.isDebugEnabled){
                    	System.out.println("Checking with server: " + scanEngineExObj.ipAddress);
		    }
                    // A null result means this engine's persistent pool is full, and control falls
                    // through to the failed-list probe and another random pick.
                    streamScanRequestObject = scanEngineExObj.getAvailableStreamScanRequest(isFileScanRequest, originalFile, scanFileName, scanOutput, scanPolicy, extendedThreatInfo, disableInsight, insightOptions);
                    if (streamScanRequestObject != null) {
		    if(ScanEngine.isDebugEnabled){
                        System.out.println("Found available stream with server: " + scanEngineExObj.ipAddress);
		    }
                        break;
                    }
                }
            } 
            if (streamScanRequestObject != null) {
                break;
            }
    

            // Probing again can move failed engines into the good list and widen the next pick. It
            // can also throw if every failed engine turns out unresolvable and the good list is
            // empty.
            if (failedScanEngineList.size() > 0) {
                validateEngines(true);
                ++iServerConnTries;
            }

        } while (iServerConnTries <= maxattempts);

        // The good-list check comes first, so MAX_TRIES_REACHED wins when both lists have engines.
        // ERROR_SOCKET_COMMUNICATION is thrown only when nothing is reachable but failed engines
        // remain.
        if ((iServerConnTries >= maxattempts) && (streamScanRequestObject == null) && (goodScanEngineList.size() > 0)) {
                throw new ScanException("Attempt to connect to Symantec Protection Engine failed.", ErrorCode.MAX_TRIES_REACHED);
        }

        if ((iServerConnTries >= maxattempts) && (streamScanRequestObject == null) && (failedScanEngineList.size() > 0)) {
                throw new ScanException("Attempt to connect to Symantec Protection Engine failed.", ErrorCode.ERROR_SOCKET_COMMUNICATION);
        }

	if(ScanEngine.isDebugEnabled) {
		System.out.println(Thread.currentThread().getName() + " getAvailableStreamScanInstance::END.");
	}
        return streamScanRequestObject;
    }

    /**
     * One engine endpoint with its connection settings, its back-off timestamp and, in persistent
     * mode, its pool of request objects. It is an inner class, so each instance belongs to an
     * enclosing controller.
     */
    final class ScanEngineEx {
        private InetAddress inetAddress;
        private ISTagInfo isTagInfo;
        private String ipAddress;
        private int portNumber;
        private boolean bIsPersistentConnEnabled;
        private int iPersistentConnCount;
        private int failRetryTime;
        private int readWriteTime;
        private boolean isSecureEnabled;
        SecureConnectionInfo secureConInfoObj;
        /**
         * Request objects reused across calls when persistent connections are on; new ones are
         * added only while its size differs from iPersistentConnCount.
         */
        private Vector<RequestImpl> StreamScanRequestList;
        /**
         * Time in ms of the last failed probe, written by validateEngines; it stays 0 until a
         * probe fails.
         */
        private long connAttemptFailTime;

        public ScanEngineEx(String ipAddress, int portNumber, boolean bIsPersistentConnEnabled, int iPersistentConnCount, boolean isSecureEnabled, SecureConnectionInfo secConInfo, InetAddress inetAddress, int failretry, int rwtime) {
            this.inetAddress = inetAddress;
            this.ipAddress = ipAddress;
            this.portNumber = portNumber;
            this.bIsPersistentConnEnabled = bIsPersistentConnEnabled;
            this.iPersistentConnCount = iPersistentConnCount;
            failRetryTime = failretry;
            readWriteTime = rwtime;
            StreamScanRequestList = new Vector<RequestImpl>();
            connAttemptFailTime = 0;
            this.isSecureEnabled = isSecureEnabled;
            this.secureConInfoObj = secConInfo;

	if(ScanEngine.isDebugEnabled){
            System.out.println(Thread.currentThread().getName()+" Scan Engine instance created with below properties: " +
                    "\n InetAddress \t\t\t : \t" + this.inetAddress +
                    "\n IPAddress \t\t\t : \t" + this.ipAddress +
                    "\n PortNumber \t\t\t : \t" + this.portNumber +
                    "\n IsPersistentConnEnabled \t : \t" + this.bIsPersistentConnEnabled +
                    "\n PersistentConnCount \t\t : \t" + this.iPersistentConnCount +
                    "\n isSecureEnabled \t\t : \t" + this.isSecureEnabled +
                    "\n Trust store path \t\t : \t" + this.secureConInfoObj.getTrustStorePath() +
                    "\n Key store path \t\t : \t" + this.secureConInfoObj.getKeyStorePath() +
                    "\n FailRetryTime \t\t\t : \t" + this.failRetryTime +
                    "\n ReadWriteTime \t\t\t : \t" + this.readWriteTime +
                    "\n ConnAttemptFailTime \t\t : \t" + this.connAttemptFailTime 
                    );
	}
        }

        String getIPAddress()
        {
            return this.ipAddress;
        }


        public boolean IsPersistentConnEnabled(){
            return this.bIsPersistentConnEnabled;
        }

        public boolean CheckIfSecureEnabled() {
            return this.isSecureEnabled;
        }

        public SecureConnectionInfo getSecureConnectionInfoObject() {
            return this.secureConInfoObj;
        }

        /**
         * In persistent mode, walks the pool. TIMEDOUT entries are aborted and dropped. The first
         * AVAILABLE entry of the matching kind (file or stream) is reinitialized with this call's
         * arguments and returned. An AVAILABLE entry of the other kind is marked TIMEDOUT, so a
         * later call aborts and drops it and frees its slot. If nothing matched, null comes back
         * when the pool is full; otherwise a new request is built, pooled and returned. Without
         * persistence, a new unpooled request is built on every call.
         */
        public RequestImpl getAvailableStreamScanRequest(boolean isFileScanRequest, File originalFile, String scanFileName, OutputStream scanOutput, Policy scanPolicy, boolean extendedThreatInfo, boolean disableInsight, InsightOptions insightOptions) throws ScanException {
	        RequestImpl streamScanRequestObject = null;
	        if (this.bIsPersistentConnEnabled){
                boolean boolInstanceFound = false;
                Iterator<RequestImpl> it = StreamScanRequestList.iterator();
                while(it.hasNext()){
                    streamScanRequestObject = it.next();
                    if(streamScanRequestObject.getStatus()==Request.Status.TIMEDOUT){
                        streamScanRequestObject.abort(true);
                        it.remove();
		        if(ScanEngine.isDebugEnabled){
                         System.out.println("deleting timedout instance for reusing new Remove this log ");
                        }
                        streamScanRequestObject = null;
                    } else if (streamScanRequestObject.getStatus() == Request.Status.AVAILABLE) {
		                if(isFileScanRequest){
		                    if(streamScanRequestObject instanceof FileScanRequestImpl){
                                ((FileScanRequestImpl)streamScanRequestObject).reinitialize(scanFileName, originalFile, scanOutput, scanPolicy, extendedThreatInfo, disableInsight, insightOptions);
                                boolInstanceFound = true;
                                break;
		    	    } else {
		    	        // we got stream scan request and it cannot be assigned a filescan request so ignore silently
		    	    	  if(ScanEngine.isDebugEnabled){
			        		   System.out.println("we got streamscanrequestobject and cannot assign to filescanrequest -- bypass silently Remove this log ");
			    		  }
		    	      streamScanRequestObject.setStatus(Request.Status.TIMEDOUT);
		              streamScanRequestObject = null;
		    	    }
		    	  } else {
		    	  	if(streamScanRequestObject instanceof StreamScanRequestImpl){
                        ((StreamScanRequestImpl)streamScanRequestObject).reinitialize(scanFileName, originalFile, scanOutput, scanPolicy, extendedThreatInfo, disableInsight, insightOptions);
                        boolInstanceFound = true;
                        break;
		    	    } else {
		    	        // we got file scan request and it cannot be assigned a streamscanrequest so ignore silently
		    	   if(ScanEngine.isDebugEnabled){
			       System.out.println("we got filescanrequest and cannot assign to streamscanrequestobject -- bypass silently Remove this log ");
			   }
		    	        streamScanRequestObject.setStatus(Request.Status.TIMEDOUT);
		    	        streamScanRequestObject = null;
		    	    }	
		    	}		        		
                    }
                }
                if(!boolInstanceFound){
                    // With iPersistentConnCount 2 and two busy entries, the size equals 2 and null
                    // is returned, so the controller tries another engine or counts a try.
                    if (StreamScanRequestList.size() == this.iPersistentConnCount){
                        return null;
                    }
                    if(isFileScanRequest){
                        streamScanRequestObject = new FileScanRequestImpl(this.inetAddress, this.portNumber, this.isTagInfo, scanFileName, originalFile, scanOutput, scanPolicy, this.bIsPersistentConnEnabled, extendedThreatInfo, disableInsight, insightOptions);
                        // Each new request carries this engine's back-off time, read/write timeout
                        // and TLS settings.
                        streamScanRequestObject.setFailRetryTime(this.failRetryTime);
                        streamScanRequestObject.setReadWriteTime(this.readWriteTime);
                        streamScanRequestObject.setIfSecureEnabled(this.isSecureEnabled);
                        streamScanRequestObject.SetSecureConnectionInfoObject(this.secureConInfoObj);
                    }else{
                        streamScanRequestObject = new StreamScanRequestImpl(this.inetAddress, this.portNumber, this.isTagInfo, scanFileName, originalFile, scanOutput, scanPolicy, this.bIsPersistentConnEnabled, extendedThreatInfo, disableInsight, insightOptions);
                        streamScanRequestObject.setFailRetryTime(this.failRetryTime);
                        streamScanRequestObject.setReadWriteTime(this.readWriteTime);
			 if(ScanEngine.isDebugEnabled){
                        	 System.out.println("ReadWriteTimeout: " + this.readWriteTime + " <-- Remove this log ");
                         }
                        streamScanRequestObject.setIfSecureEnabled(this.isSecureEnabled);
                        streamScanRequestObject.SetSecureConnectionInfoObject(this.secureConInfoObj);
                    }
                    StreamScanRequestList.addElement(streamScanRequestObject);
                }
            } else {
                if(isFileScanRequest){
                    streamScanRequestObject = new FileScanRequestImpl(this.inetAddress, this.portNumber, this.isTagInfo, scanFileName, originalFile, scanOutput, scanPolicy, this.bIsPersistentConnEnabled, extendedThreatInfo, disableInsight, insightOptions);
                    streamScanRequestObject.setFailRetryTime(this.failRetryTime);
                    streamScanRequestObject.setReadWriteTime(this.readWriteTime);
                    streamScanRequestObject.setIfSecureEnabled(this.isSecureEnabled);
                    streamScanRequestObject.SetSecureConnectionInfoObject(this.secureConInfoObj);
                }else{
                    streamScanRequestObject = new StreamScanRequestImpl(this.inetAddress, this.portNumber, this.isTagInfo, scanFileName, originalFile, scanOutput, scanPolicy, this.bIsPersistentConnEnabled, extendedThreatInfo, disableInsight, insightOptions);
                    streamScanRequestObject.setIfSecureEnabled(this.isSecureEnabled);
                    streamScanRequestObject.SetSecureConnectionInfoObject(this.secureConInfoObj);
                    streamScanRequestObject.setFailRetryTime(this.failRetryTime);
                    streamScanRequestObject.setReadWriteTime(this.readWriteTime);
                } 

            }
            return streamScanRequestObject;           
        }
    }
}
