package com.lanretro.scanengine.api;

/**
 * The getthreat details class containes all the detail informaiton
 * for file and virus name which is detected by TES
 *
 */
public class ThreatInfo extends ResultInfo  {

	/** FILE NAME */
	private String fileName;

	/** VIRUS NAME */
	private String violationName;

	/** THREAT CATEGORY */
	private String threatCategory;

	/** VIOLATION ID */
	private String violationId;

	/** DISPOSITION */
	private String disposition;
	
	/** FILE UNSCANNABLE */
	private String fileunscannable;
	
	
	/**
	 * Returned as the server sent it; null when it was not set.
	 */
	public String getFileunscannable() {
		return fileunscannable;
	}

	void setFileunscannable(String fileunscannable) {
		this.fileunscannable = fileunscannable;
	}

	/**CONSTRUCTOR */
	 ThreatInfo() {
	}

	 /** TO SET THE FILE NAME */
	void setfileName(String fileName){
		// Like every setter here, package-private, so only the API package fills these results.
		this.fileName=fileName;				
	}

	/** TO SET THE VIRUS NAME */
	void setViolationName(String violationName){	
		this.violationName=violationName;
	}

	/** TO SET THE THREAT CATEGORY*/
	void setThreatCategory(String threatCategory){
		this.threatCategory=threatCategory;
	}

	/** TO SETTHE VIOLATION ID */
	void setviolationId(String violationID){
		this.violationId=violationID;
	}


	/**TO SET THE DISPOSITION */
	void setDisposition( String disposition){
		this.disposition=disposition;
	}
	
	/**TO GET THE FILE NAME CORESPONDING TO VIRUS DETECTED*/
	public String getFileName(){
		return this.fileName;
	}

	/**TO GET THE VIRUS DETECTED BY THE TES */
	public String getViolationName(){	
		return this.violationName;

	}

	/** TO GET THE THREAT CATEGORY CORESPONDING TO VIRUS DETECTED */
	public String getThreatCategory (){
		return this.threatCategory;
	}


	/**TO GET THE VIOLATION ID OF THE CATEGORY DETECTED*/
	public String getViolationId (){
		return this.violationId;
	}

	/**TO GET THE DISPOSITION OF THE FILE CONTAINING THE VIRUS DETECTED*/
	public String getDisposition ()
	{
		return this.disposition;
	}

	
	/**TO AVOID CLONE OF THE INSTANCE
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Cloning is refused for all result objects.
		throw new CloneNotSupportedException();
	}
}
