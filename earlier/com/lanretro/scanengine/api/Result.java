/*
 * Holds the outcome of one scan: threat and connection-attempt lists, an infection count, the file
 * status, the definition date and revision, a ResultStatus, and insight content dates and
 * revisions. Code in this package fills it through fields and non-public setters. Code outside the
 * package can only read it, through the public getters. Cloning is refused.
 */
package com.lanretro.scanengine.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Result
{
	ArrayList<ThreatInfoEx> threatArrayList;
	ArrayList<ConnectionAttempt> connectionDetailsList;
	int totalInfection;
	String fileStatus;
	Date definitionDate;
	String definitionRevNumber;
	ResultStatus status;
    /**
     * Insight content dates are kept as the strings given, while definitionDate is held as a Date.
     */
    private String InsightCacheContentDate;
    private String InsightCacheContentRevNumber;
    private String InsightSettingsContentDate;
    private String InsightSettingsContentRevNumber;
    private String InsightsymVTContentDate;
    private String InsightsymVTContentRevNumber;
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
	
	void setInsightCacheContentDate(String inssightCacheContentDate) {
		InsightCacheContentDate = inssightCacheContentDate;
	}
	void setInsightCacheContentRevNumber(String insightCacheContentRevNumber) {
		InsightCacheContentRevNumber = insightCacheContentRevNumber;
	}
	void setInsightSettingsContentDate(String insightSettingsContentDate) {
		InsightSettingsContentDate = insightSettingsContentDate;
	}
	void setInsightSettingsContentRevNumber(
			String insightSettingsContentRevNumber) {
		InsightSettingsContentRevNumber = insightSettingsContentRevNumber;
	}
	void setInsightsymVTContentDate(String insightsymVTContentDate) {
		InsightsymVTContentDate = insightsymVTContentDate;
	}
	void setInsightsymVTContentRevNumber(String insightsymVTContentRevNumber) {
		InsightsymVTContentRevNumber = insightsymVTContentRevNumber;
	}


	/**
	 * Both lists start empty and never null, so the array getters work before anything is added.
	 */
	Result()	
	{
		threatArrayList = new ArrayList<ThreatInfoEx>();
		connectionDetailsList = new ArrayList<ConnectionAttempt>();
	}
	
    /**
     * Copies the list into a new array in list order. An empty list gives a zero-length array, and
     * changes to the array do not reach the list.
     */
    public ThreatInfoEx[] getThreatInfo()
    {
    	ThreatInfoEx[] threatInfoList = new ThreatInfoEx[threatArrayList.size()];
    	int i =0;
    	for(Iterator<ThreatInfoEx> itrThreat = threatArrayList.iterator(); itrThreat.hasNext(); i++)
    	{
    		threatInfoList[i] = itrThreat.next();
    	}
        return threatInfoList;
    }
    
    /**
     * Makes the same copy as getThreatInfo, for the recorded connection attempts.
     */
    public ConnectionAttempt[] getIPTries()
    {
    	ConnectionAttempt[] connArray = new ConnectionAttempt[connectionDetailsList.size()];
    	int i =0;
    	for(Iterator<ConnectionAttempt> itrConn = connectionDetailsList.iterator(); itrConn.hasNext(); i++)
    	{
    		connArray[i] = itrConn.next();
    	}
        return connArray;
    }
    
    /**
     * Fields that are never set keep their defaults: null status, null strings and 0 infections.
     */
    void setTotalInfection(int totalInfection)
    {
    	this.totalInfection = totalInfection;
    }
    
    void setFileStatus(String fileStatus)
    {
    	this.fileStatus = fileStatus;
    }

    void setDefinitionDate(Date defDate)
    {
    	this.definitionDate= defDate;
    }
    
    void setDefinitionRevNumber(String defRevNumber)
    {
    	this.definitionRevNumber = defRevNumber;
    }

    void setStatus(ResultStatus status)
    {
    	this.status = status;
    }

   
    public int getTotalInfection()
    {
    	return totalInfection;
    }
    
    public String getFileStatus()
    {
    	return fileStatus;
    }
    
    public Date getDefinitionDate()
    {
    	return definitionDate;
    }
    
    public String getDefinitionRevNumber()
    {
    	return definitionRevNumber;
    }
  
	public final ResultStatus getStatus()
	{
		return status;
	}
	
    /**
     * Always throws, so a Result cannot be copied through clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
