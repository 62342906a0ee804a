/*
 * Collects optional insight inputs for one scan, each paired with a flag that says whether it was
 * set. Each public setter either checks its value, stores it and raises the flag, or throws
 * ScanException with ERROR_INVALID_INPUT and leaves the old value and flag unchanged. Header reads
 * the flags and values through accessors and writes only the flagged fields.
 */
package com.lanretro.scanengine.api;

public class InsightOptions{
	/**
	 * Each default lies outside its setter's accepted range: 0 for the level, -1 for the two
	 * 0-or-1 fields, and null for the strings.
	 */
	private int insightAggressionLevel=0;
	private String fileMD5Hash=null;
	private String fileSHA256Hash=null;
	private int isFileDigitallySigned=-1;
	private int reportInsightInfo=-1;
	private String sourceIP=null;
	private String sourceURL=null;

	/**
	 * A flag is only ever set to true and no method clears it, so once a field is set it stays set
	 * for this object.
	 */
	private boolean aggressionlevelset=false;
	private boolean md5hashset=false;
	private boolean sha256set=false;
	private boolean digitallysignedset=false;
	private boolean reportinsightinfoset=false;
	private boolean sourceipset=false;
	private boolean sourceurlset=false;

	public  InsightOptions(){
		
	}
	
	/**
	 * Copies the values and their set flags, so Header sends the same fields for the copy as for
	 * the original.
	 */
	public InsightOptions(InsightOptions other){
		this.insightAggressionLevel=other.insightAggressionLevel;
		this.fileMD5Hash = other.fileMD5Hash;
		this.fileSHA256Hash = other.fileSHA256Hash;
		this.isFileDigitallySigned = other.isFileDigitallySigned;
		this.reportInsightInfo = other.reportInsightInfo;
		this.sourceIP = other.sourceIP;
		this.sourceURL = other.sourceURL;
		this.aggressionlevelset = other.aggressionlevelset;
		this.md5hashset = other.md5hashset;
		this.sha256set = other.sha256set;
		this.digitallysignedset = other.digitallysignedset;
		this.reportinsightinfoset = other.reportinsightinfoset;
		this.sourceipset = other.sourceipset;
		this.sourceurlset = other.sourceurlset;
	}
	
	int getInsightAggressionLevel() {
		return insightAggressionLevel;
	}

	public void setInsightAggressionLevel(int insightAggressionLevel) 
		throws ScanException 
	{
		// Accepts 1, 2 or 3; values such as 0 or 4 throw.
		if (insightAggressionLevel>0 && insightAggressionLevel<4){
			this.insightAggressionLevel = insightAggressionLevel;
			aggressionlevelset=true;
		}
		else 
			throw new ScanException("Invalid insight Aggression Level", ErrorCode.ERROR_INVALID_INPUT);
	}
	
	public void setFileMD5Hash(String fileMD5Hash)
		throws ScanException
	{
		// Checks only that the length is 32, not which characters are used. A null argument throws
		// NullPointerException from length() instead of ScanException.
		if (fileMD5Hash.length() == 32){
			this.fileMD5Hash = fileMD5Hash;
			md5hashset=true;
		}
		else	
			throw new ScanException("Invalid MD5Hash value", ErrorCode.ERROR_INVALID_INPUT);
	}
	
	public void setFileSHA256Hash(String fileSHA256Hash)
		throws ScanException
	{
		
		// Makes the same length-only check, at 64 characters.
		if (fileSHA256Hash.length() == 64){
			this.fileSHA256Hash = fileSHA256Hash;
			sha256set=true;
		}
		else 
			throw new ScanException("Invalid SHA256 value", ErrorCode.ERROR_INVALID_INPUT);
	}

	public void setFileDigitallySigned(int isFileDigitallySigned)
		throws ScanException
	{
		
		// Only 0 and 1 are stored; any other value throws and the flag stays as it was.
		if(isFileDigitallySigned == 0 || isFileDigitallySigned == 1)
		{
			this.isFileDigitallySigned = isFileDigitallySigned;
			digitallysignedset=true;
		}
		else
			throw new ScanException("Invalid FileDigitallySigned value", ErrorCode.ERROR_INVALID_INPUT);
	}

	public void setReportInsightInfo(int reportInsightInfo)
		throws ScanException
	{
		if(reportInsightInfo == 0 || reportInsightInfo == 1)
		{
			this.reportInsightInfo = reportInsightInfo;
			reportinsightinfoset=true;
		}
		else
			throw new ScanException("Invalid ReportInsightInfo value", ErrorCode.ERROR_INVALID_INPUT);
	}

	public void setSourceIP(String sourceIP) 
		throws ScanException
	{
		// Accepts lengths from 8 to 38: a 7-character string throws, while an 8-character one is
		// stored.
		if (sourceIP.length()>7 && sourceIP.length()<39){
		this.sourceIP = sourceIP;
		sourceipset=true;
		}
		else
			throw new ScanException("Invalid SourceIP value", ErrorCode.ERROR_INVALID_INPUT);
	
	}
	public void setSourceURL(String sourceURL)
		throws ScanException
	{
		if(sourceURL.startsWith("http://") 
				|| sourceURL.startsWith("https://")
				|| sourceURL.startsWith("ftp://")
				||sourceURL.startsWith("ftp.")
				||sourceURL.startsWith("www.")){
			this.sourceURL = sourceURL;
			sourceurlset=true;
		}
		else
			throw new ScanException("Invalid SourceURL value", ErrorCode.ERROR_INVALID_INPUT);	
	}
	
	/**
	 * These flag readers and the getters that return non-hash values are package-private, so only
	 * package code such as Header reads them.
	 */
	boolean isAggressionlevelset() {
		return aggressionlevelset;
	}

	boolean isMd5hashset() {
		return md5hashset;
	}

	boolean isSha256set() {
		return sha256set;
	}

	boolean isDigitallysignedset() {
		return digitallysignedset;
	}

	boolean isReportinsightinfoset() {
		return reportinsightinfoset;
	}

	boolean isSrouceipset() {
		return sourceipset;
	}

	boolean isSourceurlset() {
		return sourceurlset;
	}

	public String getFileMD5Hash() {
		return fileMD5Hash;
	}

	public String getFileSHA256Hash() {
		return fileSHA256Hash;
	}

	int getFileDigitallySigned() {
		return isFileDigitallySigned;
	}

	int getReportInsightInfo() {
		return reportInsightInfo;
	}

	String getSourceIP() {
		return sourceIP;
	}

	String getSourceURL() {
		return sourceURL;
	}
	
}
