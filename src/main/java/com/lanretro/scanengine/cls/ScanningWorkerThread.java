/*
 * Runs one scan request on a worker thread and logs whether it succeeded. Only the request-info
 * constructor enables scanning: run calls processEx, which turns the action string into a Policy
 * and picks one of three request-creation overloads by API value. It then scans either by path
 * (file mode) or by streaming a local file whose engine output lands in a temporary file. Access,
 * license and internal-server statuses fail the request. Other statuses count threat dispositions,
 * may overwrite the local file with the temporary output, and print a report, while the finally
 * block deletes the temporary file and closes its stream.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.FileScanRequest;
import com.lanretro.scanengine.api.InsightOptions;
import com.lanretro.scanengine.api.InternalSrvErrInfo;
import com.lanretro.scanengine.api.Policy;
import com.lanretro.scanengine.api.Result;
import com.lanretro.scanengine.api.ScanEngine;
import com.lanretro.scanengine.api.ScanException;
import com.lanretro.scanengine.api.StreamScanRequest;
import com.lanretro.scanengine.api.ThreatInfoEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation specific entity! 
 * This class does the actual scanning of a single scan request.
 */

final class ScanningWorkerThread implements Runnable {

	/**
	 * Matched case-insensitively against the request's action string to choose the Policy passed
	 * to the engine.
	 */
	private static final String SCAN_ACTION_SCANONLY  = "SCAN";
	private static final String SCAN_ACTION_SCANREPAIR  = "SCANREPAIR";
	private static final String SCAN_ACTION_SCANREPAIRDELETE= "SCANREPAIRDELETE";
	private static final String SCAN_ACTION_DEFAULT = "DEFAULT";
	/**
	 * Static, so it is shared by every worker; processEx sets it to true just before the report is
	 * printed.
	 */
	private  static boolean verbosity = false;
	ScanEngine scanEngine;
	/**
	 * Set by the path constructor; in stream mode processEx overwrites it with the request's scan
	 * item path.
	 */
	String fileToScan;
	Map<String,String> map;
	boolean isNewerImplementation;
	ScanRequestInfo scanReqInfo;
	private Logger sseclslogger;
	
	/**
	 * Leaves isNewerImplementation false and scanReqInfo null, so run logs only its start line and
	 * does no scan.
	 */
	ScanningWorkerThread(ScanEngine engine, String file, Map<String,String> map){
		this.scanEngine = engine;
		this.fileToScan = file;
		this.map = map;
		this.isNewerImplementation = false;
		sseclslogger = SSECLSLogger.getInstance();
	}
	/**
	 * Leaves fileToScan and map unset; processEx fills fileToScan from the request in stream mode.
	 */
	ScanningWorkerThread(ScanEngine engine, ScanRequestInfo request){
		this.scanEngine = engine;
		this.isNewerImplementation = true;
		this.scanReqInfo= request;
		sseclslogger = SSECLSLogger.getInstance();
	}
	public void run() {
		sseclslogger.log(Level.FINE, Thread.currentThread().getName()+" Start.");
		// The boolean from processEx is only logged; the caller of run gets no result, and the end
		// line is logged only on this branch.
		if(isNewerImplementation){	
			boolean result = processEx();
			if(result)
				sseclslogger.log(Level.INFO,"Successfully completed scanning of file");
			else
				sseclslogger.log(Level.WARNING,"Scanning of file failed");
			sseclslogger.log(Level.FINE,Thread.currentThread().getName()+" End.");
		}
			
	}
	
	// This method is to do the actual scanning..
	private boolean processEx(){
		//Objects used in the method which needs a finally cleanup
		FileOutputStream tempOPStream = null;
		File tempFile = null;
		long fileToScanSize;
		File actualFileToScan=null;
		
		// Checked before the try, so a null request returns false before any temporary file or
		// stream exists to clean up.
		if(scanReqInfo == null){
			sseclslogger.log(Level.SEVERE,"We received NULL scan request");
			return false;
		}
		boolean isClobberReq = false;
		ReturnValue ret = ReturnValue.CLEAN;
		try{
			
			sseclslogger.log(Level.INFO,Thread.currentThread().getName() + " >> Received File to scan = "+scanReqInfo.getScanItemPath());
			Policy policy = Policy.DEFAULT;
			String actionString = scanReqInfo.getActionString();
			String sAction = null;
			// A null action keeps DEFAULT. For example, "scanrepair" becomes "SCANREPAIR" and
			// selects Policy.SCANREPAIR, while an unknown word such as "REPAIRALL" logs a warning
			// and also falls back to DEFAULT.
			if(actionString != null){
				sAction = actionString.toUpperCase();
				if (sAction.equalsIgnoreCase(SCAN_ACTION_SCANONLY)) {
					policy = Policy.SCAN;
				} else if (sAction.equalsIgnoreCase(SCAN_ACTION_SCANREPAIR)) {
					policy = Policy.SCANREPAIR;
				} else if (sAction.equalsIgnoreCase(SCAN_ACTION_SCANREPAIRDELETE)) {
					policy = Policy.SCANREPAIRDELETE;
				} else if (sAction.equalsIgnoreCase(SCAN_ACTION_DEFAULT)) {
					policy = Policy.DEFAULT;
				}else{
					sseclslogger.log(Level.WARNING, "Invalid scan action  value: "+sAction+" INVALID_ARGUMENTS");
					policy =Policy.DEFAULT;
					sseclslogger.log(Level.INFO,"Setting policy to DEFAULT");
				}
			}
			
			// Stream mode needs a local file that exists, is readable and is non-empty, because
			// its bytes are streamed to the engine and any rewritten output is copied back over
			// it.
			if(!scanReqInfo.getIsFileMode()){
				fileToScan = scanReqInfo.getScanItemPath();
				if (fileToScan == null) {
					sseclslogger.log(Level.SEVERE,"File to scan not specified : "+fileToScan+" Status: INVALID_ARGUMENTS");
					throw new ScannerException("Incomplete arguments"+ fileToScan +".", ReturnValue.INVALID_ARGUMENTS);
				}
			
				actualFileToScan = new File(fileToScan);
				//First check if the file requested exists and is readable
				if (!actualFileToScan.exists() || !actualFileToScan.canRead() ) {
					sseclslogger.log(Level.SEVERE,"Cannot read scan file : "+fileToScan+" Status: SCANFILE_NOT_FOUND");
					throw new ScannerException("Cannot read " + fileToScan +".", ReturnValue.SCANFILE_NOT_FOUND);
				}
				fileToScanSize = actualFileToScan.length();
			
				// length() is 0 for an empty file, so zero-byte files are rejected with
				// GENERIC_ERROR rather than being sent to the engine.
				if (fileToScanSize <= 0) {
					sseclslogger.log(Level.SEVERE," Unexpected file size : "+fileToScanSize+" for file : "+fileToScan);
					throw new ScannerException("Unexpected file size : " + fileToScanSize + " for file : " + fileToScan, ReturnValue.GENERIC_ERROR);
				}
				sseclslogger.log(Level.FINE,"File is available for scanning");
			
				isClobberReq = scanReqInfo.getIsClobberEnabled();
				//Before we get the stream lets create a temp file
				try {
					// A null suffix gives the default ".tmp" suffix. deleteOnExit is a fallback,
					// since the finally block already deletes the file.
					tempFile = File.createTempFile("ssecls$$$", null);
					tempFile.deleteOnExit();
				} catch (IOException e) {
					sseclslogger.log(Level.SEVERE,"Cannot create temporary file : "+e.getMessage()+" Status: CAN_NOT_CREATE_OUTPUT");
					throw new ScannerException("Cannot create temporary file :" + e.getMessage(),
											   ReturnValue.CAN_NOT_CREATE_OUTPUT);
				}
			
				// The engine writes its output for the streamed file into this stream; the default
				// status branch closes it before the temporary file is read back.
				tempOPStream = new FileOutputStream(tempFile);
			
			}
			Result result;
			StreamScanRequest streamScanRequest = null;
			FileScanRequest fileScanRequest = null;
			int apiUsed = scanReqInfo.getAPIValue();
			// Any other value falls back to API 0. For example, 3 or -1 both become 0 and use the
			// plain four-argument overload.
			if(apiUsed != 2 && apiUsed != 1 && apiUsed != 0){
				//Unknown API values fall back to API 0
				sseclslogger.log(Level.SEVERE,"User specified inavlid API: "+apiUsed+" Status: INVALID_ARGUMENTS");
				apiUsed = 0; 
				sseclslogger.log(Level.INFO,"Default API ("+apiUsed+") value will be considered");
			}
			// Without InsightOptions the API 2 overloads ask the server to make no insight call.
			// APIs 0 and 1 never read these options.
			boolean disableInsight = false;
			// A null InsightOptions turns on the disable flag passed alongside it to the API 2
			// overloads.
			InsightOptions insightOptions = scanReqInfo.getInsightOptions();
			if(insightOptions == null)
				disableInsight = true;
				
			if (!scanReqInfo.getIsFileMode()) {
				streamScanRequest = null;
				// API 2 passes the insight flag and options, API 0 uses the four-argument form,
				// and API 1 passes true as a fifth argument.
				if (apiUsed ==  2)
					streamScanRequest = scanEngine.createStreamScanRequest(scanReqInfo.getScanItemPath(), actualFileToScan.getName(), tempOPStream, policy, disableInsight, insightOptions);
				else if (apiUsed ==  0)
					streamScanRequest = scanEngine.createStreamScanRequest(scanReqInfo.getScanItemPath(), actualFileToScan.getName(), tempOPStream, policy);
				else
					streamScanRequest = scanEngine.createStreamScanRequest(scanReqInfo.getScanItemPath(), actualFileToScan.getName(), tempOPStream, policy,true);
			
				// A null request from the engine is reported as INVALID_ARGUMENTS together with
				// the API value that was used.
				if( streamScanRequest == null ){
					sseclslogger.log(Level.SEVERE,"Failed to create scan request for API: "+apiUsed+" Status: INVALID_ARGUMENTS");
					throw new ScannerException("Failed to create scan request\n" + "  value: " +  apiUsed, ReturnValue.INVALID_ARGUMENTS);
				}
			
				result = streamScanRequest.scanFile();
				
			} else {
				streamScanRequest = null;
				fileScanRequest = null;
				if (apiUsed ==  2)
					fileScanRequest = scanEngine.createFileScanRequest(scanReqInfo.getScanItemPath(), policy, disableInsight, insightOptions);	
				else if (apiUsed ==  0)
					fileScanRequest = scanEngine.createFileScanRequest(scanReqInfo.getScanItemPath(), policy);
				else
					fileScanRequest = scanEngine.createFileScanRequest(scanReqInfo.getScanItemPath(), policy, true);
					
				if( fileScanRequest == null ){
					sseclslogger.log(Level.SEVERE,"Failed to create scan request for API: "+apiUsed+" Status: INVALID_ARGUMENTS");
					throw new ScannerException("Failed to create scan request\n" + "  value: " +  apiUsed, ReturnValue.INVALID_ARGUMENTS);
				}	
				//File Processing 
				result =fileScanRequest.scanFile(); 	
			}
			// A missing result is treated as GENERIC_ERROR before its status is read.
			if ( result == null ) {
				throw new ScannerException("Failed to get result  ", ReturnValue.GENERIC_ERROR);
			}
 		
			//Result Processing  
			switch (result.getStatus()) {

			// Each throw here is caught below, closes the temporary stream and makes the method
			// return false.
			case FILE_ACCESS_FAILED:
				sseclslogger.log(Level.SEVERE,"Symantec Protection Engine cannot access file. Status: SSE_FAILED_TO_ACCESS_FILE");
				throw new ScannerException("Symantec Protection Engine can not access file.",ReturnValue.SSE_FAILED_TO_ACCESS_FILE);
			case NO_AV_LICENSE:
				sseclslogger.log(Level.SEVERE,"\"No valid AV license installed at Symantec Protection Engine. Status:  NO_AV_LICENSE");
				throw new ScannerException("No valid AV license installed at Symantec Protection Engine.",ReturnValue.NO_AV_LICENSE);
			case INTERNAL_SERVER_ERROR:
				// With a positive count, each reported entry is written both through Util.logf and
				// to the logger, numbered from 1. Both branches of this case end with
				// INTERNAL_SERVER_ERROR.
				int errCnt = result.getInternalSrvErrCnt();
				if(errCnt > 0){
					InternalSrvErrInfo[] infos = result.getInternalSrvErrInfoList();
					sseclslogger.log(Level.INFO,String.format("Symantec Protection Engine reported (%d) internal server error(s).\n",errCnt));
					Util.logf("Symantec Protection Engine reported (%d) internal server error(s).\n",errCnt);
					int entry=1;
					for (InternalSrvErrInfo info : infos) {
						Util.logf("<-- %d --> \n",entry);
						Util.logf("\tFile name            : %s\n",info.getFileName());
						Util.logf("\tError Description    : %s\n",info.getErrDesc());
						Util.logf("\tError ID             : %s\n",info.getErrId());
						Util.logf("\tComponent name       : %s\n",info.getComponentName());
						sseclslogger.log(Level.INFO,String.format("<-- %d --> \n",entry++));
						sseclslogger.log(Level.INFO,String.format("\tFile name            : %s\n",info.getFileName()));
						sseclslogger.log(Level.INFO,String.format("\tError Description    : %s\n",info.getErrDesc()));
						sseclslogger.log(Level.INFO,String.format("\tError ID             : %s\n",info.getErrId()));
						sseclslogger.log(Level.INFO,String.format("\tComponent name       : %s\n",info.getComponentName()));
						errCnt--;
					}
					sseclslogger.log(Level.SEVERE,"End of internal server error information. Status:INTERNAL_SERVER_ERROR");
					throw new ScannerException("End of internal server error information.",ReturnValue.INTERNAL_SERVER_ERROR);
				}
				sseclslogger.log(Level.SEVERE,"Symantec Protection Engine reported internal server error. Status:INTERNAL_SERVER_ERROR");
				throw new ScannerException("Symantec Protection Engine reported internal server error.",ReturnValue.INTERNAL_SERVER_ERROR);

			// Every other status, clean or infected alike, reaches this branch, and the method
			// returns true once it completes.
			default:
				if (tempOPStream != null) {
					// Closing here flushes the engine's output into the temporary file before it
					// is copied back; a second close in finally has no effect on a
					// FileOutputStream.
					tempOPStream.close(); //Ensure a close operation on the stream
				}
				//Now process the threats found if any
				ThreatInfoEx[] threats = result.getThreatInfo();
				int infectedThreats = 0;
				int repairedThreats = 0;
				int otherThreats = 0;
				// Dispositions are parsed as integers: 0 counts as infected, 1 or 2 as repaired,
				// other numbers are logged, and non-numeric ones are skipped without counting.
				for (ThreatInfoEx threatInfo : threats) {
					try {
						int disposition = Integer.parseInt(threatInfo
								.getDisposition());
						switch (disposition) {
						case 0:
							infectedThreats++;
							break;
						case 1:
						case 2:
							repairedThreats++;
							break;
						default:
							sseclslogger.log(Level.SEVERE,"Fatal Error:Unknown Response from Symantec Protection Engine");
							break;
						}
					} catch (NumberFormatException e) {
						continue;
					}
				}
				// True only if there is at least one threat and every entry counted as repaired.
				// For example, dispositions 1, 2 and 0 give repaired 2 of 3 and infected 1, so ret
				// becomes INFECTED. An empty array leaves ret as CLEAN.
				boolean isAllThreatsRepaired = ((repairedThreats > 0) & (repairedThreats == threats.length));
				if (isAllThreatsRepaired)
					ret = ReturnValue.REPAIRED;
				else if (infectedThreats > 0) {
					ret = ReturnValue.INFECTED;
				}
		
				//Do Clobbering if required and possible ...
				if (!scanReqInfo.getIsFileMode()) {
					// The local file is overwritten only in stream mode, and only when every
					// threat was repaired or the request enables clobbering.
					if (isAllThreatsRepaired || isClobberReq) {
						FileInputStream ipStream = null;
						FileOutputStream opStream = null;
						// The original is deleted and recreated empty before copying. If either
						// step or the copy fails, the file is left untouched, missing or partial and
						// the request fails with CAN_NOT_CREATE_OUTPUT.
						if (!actualFileToScan.delete() || !actualFileToScan.createNewFile()) {
							sseclslogger.log(Level.SEVERE,"Cannot clobber " + actualFileToScan.getAbsolutePath()+"."+ReturnValue.CAN_NOT_CREATE_OUTPUT);
							throw new ScannerException("Cannot clobber "+actualFileToScan.getAbsolutePath()+".",ReturnValue.CAN_NOT_CREATE_OUTPUT);
						}
						try {
							// Copies the temporary file in 64 KiB chunks until read returns -1,
							// writing only the bytesRead count from each chunk.
							byte[] buffer = new byte[64*1024];
							ipStream = new FileInputStream(tempFile);
							opStream = new FileOutputStream(actualFileToScan);
							for(int bytesRead = -1; (bytesRead = ipStream.read(buffer)) != -1;){
								opStream.write(buffer, 0, bytesRead);
							}
							opStream.flush();
							if(ipStream != null)
								ipStream.close();
							if(opStream != null)
								opStream.close();
						} catch (Exception e) {
							// Both streams are closed before any copy failure is rethrown as
							// CAN_NOT_CREATE_OUTPUT. An IOException from these closes goes instead
							// to the generic catch below, which also returns false.
							if (ipStream != null) {
							  ipStream.close();
							}
							if(opStream != null){
								opStream.close();
							}
							throw new ScannerException("Cannot clobber "+actualFileToScan.getAbsolutePath()+": "+e.getMessage(),ReturnValue.CAN_NOT_CREATE_OUTPUT);
						}
					}
				}
				// now process the results and print all the required information
				verbosity = true;
				// API 0 gets the non-verbose report, which leaves out the true file type and the
				// extra threat, insight and APK fields.
				if(verbosity){
					if(apiUsed == 0){
						printReport(scanReqInfo.getScanItemPath(), result,isAllThreatsRepaired,false);
					}
					else
						printReport(scanReqInfo.getScanItemPath(), result,isAllThreatsRepaired,true);
				}
				break;
				
			}
		} catch (ScannerException e) {
			// Logs the message with the error code's name and numeric code, then returns false;
			// finally still deletes the temporary file.
			if(tempOPStream != null){
				try {
					tempOPStream.close();
				} catch (IOException ex) {
					sseclslogger.log(Level.SEVERE,"UNKNOWN IO EXCEPTION: "+ex.getMessage());
					ex.printStackTrace();
				} //Ensure a close operation on the stream
			}
			sseclslogger.log(Level.SEVERE,"Exception : "+e.getMessage()+"  "+ e.errorcode.toString() + " " + e.errorcode.code());
			return false;
		} catch (ScanException e) {
			if(tempOPStream != null){
				try {
					tempOPStream.close();
					// Nulling the stream keeps finally from closing it a second time.
					tempOPStream = null;
				} catch (IOException ex) {
					sseclslogger.log(Level.SEVERE,"UNKNOWN IO EXCEPTION: "+ex.getMessage());
					ex.printStackTrace();
				} //Ensure a close operation on the stream
			}
			boolean decision = false;
			// Every engine exception code leads to false; the cases differ only in the message
			// that is logged.
			switch (e.getExceptionCode()) {
			case MAX_TRIES_REACHED:
				sseclslogger.log(Level.SEVERE,"Failed to connect to server: "+e.getExceptionCode()+" : "+e.getMessage());
				decision = false;
				break;
			case ERROR_SOCKET_COMMUNICATION:
				sseclslogger.log(Level.SEVERE,"Failed to communicate with server: " + e.getExceptionCode()+" : "+e.getMessage());
				decision = false;
				break;
			case ERROR_SERVER_TOO_BUSY:
				sseclslogger.log(Level.SEVERE,"There is no server available to cater this scan request: " + e.getExceptionCode()+" : "+e.getMessage());
				decision = false;
				break;
			case ERROR_INVALID_INPUT:
				sseclslogger.log(Level.SEVERE,"INVALID Arguments : " + e.getExceptionCode()+" : "+e.getMessage());
				decision = false;
				break;
			default:
				sseclslogger.log(Level.SEVERE,"Unknown error in execution :  " + e.getExceptionCode()+" : "+e.getMessage());
				decision = false;
			}
			return decision;
		}
		 catch (Exception e) {
			
			// Catches any other exception, such as an IOException from opening, closing or
			// deleting files, and reports failure.
			sseclslogger.log(Level.SEVERE,"UNKNOWN EXCEPTION: "+e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// A return inside finally replaces the try block's outcome, so an exception here turns
			// even a successful scan into false.
			try {
				//Remove the temporary file and close its stream
				if( tempFile != null) 
					tempFile.delete();
				if (null != tempOPStream) {
					  tempOPStream.close();
				}
			} catch (Exception e) {
				sseclslogger.log(Level.SEVERE,"Finally UNKNOWN EXCEPTION: "+e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		
		// Reached only after the default status branch completes without throwing.
		return true;
	}

	/**
	 * Print the scan result on console
	 * 
	 * @param filePath - File scanned
	 * @param result   - Scan result
	 */
	private static void printReport(String filePath, Result result,boolean isFileRepaired,boolean verbose) {

		// Every line goes through Util.logf. The verbose flag adds the true file type and, per
		// threat, the extra category, insight and APK details.
		String formatFileScanned = "\nFile Scanned: %s\n";
		String formatScanStatus = "Scan Status: %s\n";
		String formatQuarantine = "File Quarantine Status: %s\n";

		Util.logf(formatFileScanned, filePath);
		
		// INFECTED_REPLACED prints "Repaired" only when processEx counted every threat as
		// repaired. A status not listed here prints no status line at all.
		switch (result.getStatus()) {

		case FILE_ACCESS_FAILED:
			Util.logf(formatScanStatus, "Symantec Protection Engine cannot access file.");
			break;

		case NO_AV_LICENSE:
			Util.logf(formatScanStatus, "No valid AV License installed at Symantec Protection Engine");
			break;

		case CLEAN:
			Util.logf(formatScanStatus, "Clean");
			break;

		case FILE_SIZE_TOO_LARGE:
			Util.logf(formatScanStatus, "File size too large.");
			break;

		case RESOURCE_UNAVAILABLE:
			Util.logf(formatScanStatus, "Resource Unavailable.");
			break;
		case INFECTED_REPLACED:
			if (isFileRepaired) 
				Util.logf(formatScanStatus, "Repaired");
			else
				Util.logf(formatScanStatus, "Infected");
			break;
  
		case INFECTED_UNREPAIRED:
			Util.logf(formatScanStatus, "Infected");
			break;
			
		default:
			break;
		}
		// Print QuarantineStatus
		Util.logf(formatQuarantine, result.getQuarantineStatus());
		
		//Print true file type
		if(verbose)
			Util.logf("True type of file  : %s\n", result.getTrueFileType());
		
		// The threat list is printed even for a clean status whenever the array is non-empty; a
		// null threat name or unscannable field is skipped.
		ThreatInfoEx[] threats = result.getThreatInfo(); 

		// Print infection information
		if (threats.length > 0) {
			Util.log("Infection(s) list:");

			// Get the threat info
			for (ThreatInfoEx threat : threats) {
				
				Util.logf("\tFile name  : %s\n", threat.getFileName());
				if (threat.getViolationName() != null)
					Util.logf("\tThreat Name: %s\n",	threat.getViolationName());
				if (threat.getFileunscannable() != null)
					Util.logf("\tUnscannable: %s\n", threat.getFileunscannable());

				if(verbose && threat.getIsExtraThreatInfoPresent()){
					  Util.logf("\tThreatCategory  : %s\n", threat.getThreatCategory());
					  Util.logf("\tUberCategory  : %s\n", threat.getUberCategory());
					  Util.logf("\tSubcategoryID  : %s\n", threat.getSubCategoryID());
					  Util.logf("\tCumulative Risk Rating  : %s\n", threat.getCumulativeRiskRating());
					  Util.logf("\tPerformance Impact  : %s\n", threat.getPerformanceImpact());
					  Util.logf("\tPrivacy Impact  : %s\n", threat.getPrivacyImpact());
					  Util.logf("\tEase of Removal  : %s\n", threat.getEaseOfRemoval());
					  Util.logf("\tStealth  : %s\n", threat.getStealth());
					  Util.logf("\tSubCategory Description : %s\n", threat.getSubCategoryDescription());
				}
				if(verbose && threat.isInsightInfoPresent()){
					// Insight results 1 to 5 each print one line, and 1 adds the reputation, age,
					// prevalence, type and SHA-256 fields; any other value prints nothing.
					if(threat.getInsightResult() == 1){
						Util.logf("\tInsight Result  : %s\n", "Infected");
						Util.logf("\tFile Reputation  : %s\n", threat.getFileReputation());
						Util.logf("\tFile Age  : %s\n", threat.getFileAge());
						Util.logf("\tFile Prevalence: %s\n", threat.getFilePrevalence());
						Util.logf("\tFile Type  : %s\n", threat.getFileType());
						Util.logf("\tFile Sha256 value  : %s\n", threat.getFileSHA256());
					}
					if(threat.getInsightResult() == 2)
						Util.logf("\tInsight Result  : %s\n", "Network timed out.");
					if(threat.getInsightResult() == 3)
						Util.logf("\tInsight Result  : %s\n", "Insight information unavailable.");
					if(threat.getInsightResult() == 4)
						Util.logf("\tInsight Result  : %s\n", "No Insight license.");
					if(threat.getInsightResult() == 5)
						Util.logf("\tInsight Result  : %s\n", "Insight scannign error.");
				}
				// The APK result code is shown only in verbose mode and only when the threat says
				// APK result data is present.
				if(verbose && threat.isAPKResultInfoPresent()){
					Util.logf("\tAPK Result Code  : %s\n", threat.getAPKResultCode());
				}
			}
		}
	}
}
