/*
 * Holds the settings of one scan request in final fields set once by the constructor and read
 * through getters, so a request can be handed to worker threads without being changed.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.InsightOptions;

public final class ScanRequestInfo {
	final boolean isFileMode;
	final String absoultePath;
	final String strAction;
	/**
	 * Stored and returned exactly as given; this class places no range on the value.
	 */
	final int api;
	final boolean extendedInfoEnabled;
	final boolean isClobberEnabled;
	final InsightOptions insightOption;
	
	public ScanRequestInfo(boolean isFile, String path, String action, int apiVal, boolean isExtendedInfoEnabled, boolean isClobberEnable, InsightOptions inslightOption) {
		isFileMode = isFile;
		absoultePath = path;
		strAction = action;
		api = apiVal;
		extendedInfoEnabled = isExtendedInfoEnabled;
		isClobberEnabled = isClobberEnable;
		insightOption = inslightOption;
	}
	public boolean getIsFileMode() { return isFileMode; }
	public String getScanItemPath() { return absoultePath; }
	public String getActionString() { return strAction; }
	public int getAPIValue() { return api; }
	public boolean getIsExtendedInfoEnabled() { return extendedInfoEnabled; }
	public boolean getIsClobberEnabled() { return isClobberEnabled; }
	public InsightOptions getInsightOptions() { return insightOption; }
	
	/**
	 * Always throws, so a copy can only be made by constructing a new request.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
