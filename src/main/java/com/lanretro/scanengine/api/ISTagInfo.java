/*
 * Holds the values read from a server's definitions and insight reply as plain package-private
 * fields, filled in one at a time through the setters and read back through the getters. Nothing
 * is checked or derived, so each field stays null until its setter runs. The definitions date is
 * kept as a Date, while every insight date and every revision is kept as a string exactly as it
 * was set.
 */
package com.lanretro.scanengine.api;

import java.util.Date;

/**
 * What a server's OPTIONS reply told: its ISTag, the date and revision of its definitions, and
 * the date and revision of each of the three insight contents.
 */
final class ISTagInfo {
	private String isTag;
	/**
	 * The only field typed as a Date; getdefDate returns that same object, not a formatted string.
	 */
	private Date defDate;
	private String revNo;
	/**
	 * The six insight fields form three date and revision pairs, one pair per content, each with
	 * its own setter and getter.
	 */
	private String insightCacheContentDate;
	private String insightCacheContentRev;
	private String insightSettingsContentDate;
	private String insightSettingsContentRev;
	private String insightsymVTContentDate;
	private String insightsymVTContentRev;

	void setISTag(String isTag) {
		this.isTag = isTag;
	}

	void setDefDate(Date defDate) {
		this.defDate = defDate;
	}

	void setRevNo(String revNo) {
		this.revNo = revNo;
	}

	void setInsightCacheContentDate(String date) {
		insightCacheContentDate = date;
	}

	void setInsightCacheContentRev(String rev) {
		insightCacheContentRev = rev;
	}

	void setInsightSettingsContentDate(String date) {
		insightSettingsContentDate = date;
	}

	void setInsightSettingsContentRev(String rev) {
		insightSettingsContentRev = rev;
	}

	void setInsightsymVTContentDate(String date) {
		insightsymVTContentDate = date;
	}

	void setInsightsymVTContentRev(String rev) {
		insightsymVTContentRev = rev;
	}

	Date getdefDate() {
		return defDate;
	}

	String getRevNumber() {
		return revNo;
	}

	String getInsightCacheContentDate() {
		return insightCacheContentDate;
	}

	String getInsightCacheContentRevNumber() {
		return insightCacheContentRev;
	}

	String getInsightSettingsContentDate() {
		return insightSettingsContentDate;
	}

	String getInsightSettingsContentRevNumber() {
		return insightSettingsContentRev;
	}

	String getInsightsymVTContentDate() {
		return insightsymVTContentDate;
	}

	String getInsightsymVTContentRevNumber() {
		return insightsymVTContentRev;
	}
}
