/*
 * Collects what is parsed from one server reply: the infection count, threat details, connection
 * attempts, definition and insight content versions, internal server errors, quarantine state,
 * byte and file counts and the true file type. Package code fills it through package-private
 * setters and lists, and callers read copies of the lists as arrays. The constructor sets
 * defaults, which remain for any field the reply does not provide.
 */
package com.lanretro.scanengine.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This class holds the result of the virus scanning, please note that
 * not all the fields of this class have been currently description is
 * provided. The field that you are most like to need are listed here
 *   0) getStatus(), this gives you a simple identification of the Status
 *      of the scanning.
 *   1) getTotalInfection()
 *   2) getThreatInfo()
 *   3) getFileStatus()
 */
public class Result {

	int totalInfection;
	/**
	 * Filled directly by package code; getThreatInfo copies it out in insertion order.
	 */
	ArrayList<ThreatInfoEx> threatArrayList = new ArrayList<ThreatInfoEx>();
	/**
	 * One entry per connection attempt, exposed through getIPTries.
	 */
	ArrayList<ConnectionAttempt> connectionDetailsList = new ArrayList<ConnectionAttempt>();	
	String fileStatus;
	Date definitionDate;
	String definitionRevNumber;
	/**
	 * Set through setInternalSrvErrCnt and not computed from the size of the list below.
	 */
	int iInternalServerErrCnt;
	ArrayList<InternalSrvErrInfo> internalSrvErrArrayList;
	private String InsightCacheContentDate;
	private String InsightCacheContentRevNumber;
	private String InsightSettingsContentDate;
	private String InsightSettingsContentRevNumber;
	private String InsightsymVTContentDate;
	private String InsightsymVTContentRevNumber;
	private QuarantineStatus quarantineStatus;
	private long  DataScannedBytes;
	private long  TotalFilesScanned;
	private String FileTrueType;

	ResultStatus status;

	/**
	 * Returns the quarantine status of the file scanned.
	 *
	 * <p> Possible return values are as follows:
	 *   1) QuarantineStatus.NOT_AVAILABLE
	 *   2) QuarantineStatus.QUARANTINE_SUCCESSFUL
	 *   3) QuarantineStatus.QUARANTINE_UNSUCCESSFUL
	 * @return QuarantineStatus - A QuarantineStatus instance.
	 */
	public QuarantineStatus getQuarantineStatus() {
		return quarantineStatus;
	}

	/**
	 * Maps 1 to QUARANTINE_SUCCESSFUL and 0 to QUARANTINE_UNSUCCESSFUL. Any other text, such as 2
	 * or an empty string, gives NOT_AVAILABLE, and a null argument throws NullPointerException.
	 */
	void setQuarantineStatus(String arg) {
		if(arg.compareTo("1") == 0)
			this.quarantineStatus = QuarantineStatus.QUARANTINE_SUCCESSFUL;
		else if(arg.compareTo("0") == 0)
			this.quarantineStatus = QuarantineStatus.QUARANTINE_UNSUCCESSFUL;
		else
			this.quarantineStatus = QuarantineStatus.NOT_AVAILABLE;	
	}

	public String getInsightCacheContentDate() {
		return InsightCacheContentDate;
	}
	public String getInsightCacheContentRevNumber() {
		return InsightCacheContentRevNumber;
	}
	public String getInsightSettingsContentDate() {
		return InsightSettingsContentDate;
	}
	public String getInsightSettingsContentRevNumber() {
		return InsightSettingsContentRevNumber;
	}
	public String getInsightsymVTContentDate() {
		return InsightsymVTContentDate;
	}
	public String getInsightsymVTContentRevNumber() {
		return InsightsymVTContentRevNumber;
	}
	
	public String getTrueFileType() {
		return FileTrueType;
	}
	

	void setInsightCacheContentDate(String arg) {
		this.InsightCacheContentDate = arg;
	}
	void setInsightCacheContentRevNumber(String arg) {
		this.InsightCacheContentRevNumber = arg;
	}
	void setInsightSettingsContentDate(String arg) {
		this.InsightSettingsContentDate = arg;
	}
	void setInsightSettingsContentRevNumber(String arg) {
		this.InsightSettingsContentRevNumber = arg;
	}
	void setInsightsymVTContentDate(String arg) {
		this.InsightsymVTContentDate = arg;
	}
	void setInsightsymVTContentRevNumber(String arg) {
		this.InsightsymVTContentRevNumber = arg;
	}
	
	void setTrueFileType(String arg) {
		this.FileTrueType = arg;
	}
	

	/**
	 * Both counts start at -1, so an unset value stays distinct from a real zero; the true file
	 * type starts as NA and the error list starts empty.
	 */
	Result() {
		this.quarantineStatus	= QuarantineStatus.NOT_AVAILABLE;
		this.DataScannedBytes = -1;
		this.TotalFilesScanned = -1;
		this.iInternalServerErrCnt = 0;
		this.internalSrvErrArrayList = new ArrayList<InternalSrvErrInfo>();
		this.FileTrueType = "NA";
	}
        
	/**
	 * Returns a new array on each call, holding the list's elements in order, or a zero-length
	 * array when none were added; the elements themselves are shared with the list.
	 */
	public InternalSrvErrInfo[] getInternalSrvErrInfoList() {
		InternalSrvErrInfo[] srvErrInfo = new InternalSrvErrInfo[internalSrvErrArrayList.size()];

		int i=0;
		Iterator<InternalSrvErrInfo> iterator = internalSrvErrArrayList.iterator();

		while (iterator.hasNext()) {
			srvErrInfo[i] = (InternalSrvErrInfo)iterator.next();
			i++;
		}

		return srvErrInfo;
	}  
    
	public int getInternalSrvErrCnt() {
		return iInternalServerErrCnt;
	}
	
	void setInternalSrvErrCnt(int cnt) {
		iInternalServerErrCnt = cnt;
	}    
	
	/**
	 * Copies the threats the same way as the error list, so changing the returned array leaves
	 * this result unchanged.
	 */
	public ThreatInfoEx[] getThreatInfo() {
		ThreatInfoEx[] tInfo = new ThreatInfoEx[threatArrayList.size()];

		int i=0;
		Iterator<ThreatInfoEx> iterator = threatArrayList.iterator();

		while (iterator.hasNext()) {
			tInfo[i] = (ThreatInfoEx)iterator.next();
			i++;
		}

		return tInfo;
	}

	/**
	 * Copies connection attempts into a new array in the same way.
	 */
	public ConnectionAttempt[] getIPTries() {
		ConnectionAttempt[] iPInfo = new  ConnectionAttempt[connectionDetailsList.size()];

		int i=0;
		Iterator<ConnectionAttempt> iterator = connectionDetailsList.iterator();

		while (iterator.hasNext()) {
			iPInfo[i] = (ConnectionAttempt)iterator.next();
			i++;
		}

		return iPInfo;
	}


	void setTotalInfection(int infection) {
		totalInfection = infection;
	}

	void setFileStatus( String text) {	
		fileStatus = text;
	}



	void setDefinitionDate(Date date) {
		definitionDate = date;
	}

	void setDefinitionRevNumber(String defnrevno) {
		definitionRevNumber = defnrevno;
	}

	void setStatus(ResultStatus resultStatus) {
		status = resultStatus;
	}
	
	void setDataScannedBytes(long bytes) {
		DataScannedBytes = bytes;
	}

	void setTotalFilesScanned(long counts) {
		TotalFilesScanned = counts;
	}

	public int getTotalInfection() {
		return totalInfection;
	}

	public String getFileStatus() {
		return fileStatus;
	}


	public Date getDefinitionDate() {
		return definitionDate;
	}

	public String getDefinitionRevNumber() {
		return definitionRevNumber;
	}

	/**
	 * Null until setStatus runs, because the constructor sets no default status.
	 */
	public final ResultStatus getStatus() {
		return status;
	}

	/**
	 * Returns the total number of files scanned.
	 * @return TotalFilesScanned - The total number of files scanned.
	 */
	public long getTotalFilesScanned() {
		return TotalFilesScanned;
	}
	
	/**
	 * Returns the total number of bytes scanned.
	 * @return DataScannedBytes - The total number of bytes scanned.
	 */
	public long getDataScannedBytes() {
		return DataScannedBytes;
	}

	/**
	 * Always throws, so a result cannot be cloned.
	 */
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
