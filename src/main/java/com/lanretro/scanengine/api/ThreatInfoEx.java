package com.lanretro.scanengine.api;

/**
 * Adds extended threat, insight and APK details; the presence flags tell callers which groups were
 * filled.
 */
public class ThreatInfoEx extends ThreatInfo {

	/** Extra Threat Information variables */
	private String uberCategory;
	private String subCategoryID;
	private String subCategoryDescription;
	private String cumulativeRiskRating;
	private String performanceImpact;
	private String privacyImpact;
	private String easeOfRemoval;
	private String stealth;
	private boolean isExtraThreatInfoPresent;
	/**
	 * Both flags start false in the constructor and only the parsing code in this package sets
	 * them.
	 */
	private boolean isInsightInfoPresent;
	
	/** APK File Information Variables */
	private boolean isAPKResultInfoPresent = false;
	/**
	 * Meaningful only when isAPKResultInfoPresent is true; otherwise it keeps the default of 0.
	 */
	private int APKResultCode;

	/** Insight Variables */
	private int insightResult;
	/**
	 * Insight values stay null, and insightResult 0, unless the insight results were set.
	 */
	private String fileReputation;
	private String fileAge;
	private String filePrevalence;
	private String fileType;
	private String fileSHA256;

	void setUberCategory(String uberCategory) {
		this.uberCategory = uberCategory;
	}

	void setSubCategoryID(String subCategoryID) {
		this.subCategoryID = subCategoryID;
	}

	void setSubCategoryDescription(String subCategoryDescription) {
		this.subCategoryDescription = subCategoryDescription;
	}

	void setCumulativeRiskRating(String cumulativeRiskRating) {
		this.cumulativeRiskRating = cumulativeRiskRating;
	}

	void setPerformanceImpact(String performanceImpact) {
		this.performanceImpact = performanceImpact;
	}

	void setPrivacyImpact(String privacyImpact) {
		this.privacyImpact = privacyImpact;
	}

	void setEaseOfRemoval(String easeOfRemoval) {
		this.easeOfRemoval = easeOfRemoval;
	}

	void setStealth(String stealth) {
		this.stealth = stealth;
	}

	void setIsExtraThreatInfoPresent(boolean isExtraThreatInfoPresent) {
		this.isExtraThreatInfoPresent = isExtraThreatInfoPresent;
	}

	/**
	 * Explicit false is the same as the default values; it just documents the starting state.
	 */
	ThreatInfoEx() {
		this.isInsightInfoPresent = false;
		this.isExtraThreatInfoPresent = false;
	}

	/** METHOD TO CHECK THE PRESENCE OF INSIGHT RESULTS */
	public boolean isInsightInfoPresent() {
		return isInsightInfoPresent;
	}

	/**
	 * METHOD TO SET INSIGHT INFO PRESENT FLAG. TRUE INSIGHT INFO IS PRESENT
	 * FALSE OTHERWISE
	 */
	void setInsightInfoPresent(boolean isInsightInfoPresent) {
		this.isInsightInfoPresent = isInsightInfoPresent;
	}

	/** METHODS TO ACCESS THE EXTRA THREAT INFORMATION RESULTS */

	/** TO GET THE UBER CATEGORY ASSOCIATED WITH THE VIRUS DETECTED */
	public String getUberCategory() {
		return this.uberCategory;
	}

	/** TO GET THE SUBCATEGORY ID ASSOCIATED WITH THE VIRUS DETECTED */
	public String getSubCategoryID() {
		return this.subCategoryID;
	}

	/** TO GET THE SUB CATEGORY DESCRIPTION */
	public String getSubCategoryDescription() {
		return this.subCategoryDescription;
	}

	/** TO GET THE CUMULATIVE RISK RATING OF THE VIRUS DETECTED */
	public String getCumulativeRiskRating() {
		return this.cumulativeRiskRating;
	}

	/** TO GET THE PERFORMANCE IMPACT ASSOCIATED WITH THE VIRUS */
	public String getPerformanceImpact() {
		return this.performanceImpact;
	}

	/** TO GET THE PRIVACY IMPACT ASSOCIATED WITH THE VIRUS */
	public String getPrivacyImpact() {
		return this.privacyImpact;
	}

	/** TO GET THE EASE OF REMOVAL OF THE VIRUS */
	public String getEaseOfRemoval() {
		return this.easeOfRemoval;
	}

	/** TO GET THE STEALTHINESS RATING OF THE VIRUS */
	public String getStealth() {
		return this.stealth;
	}

	/** TO GET THE PRESENCE OF EXTRA THREAT INFORMATION IN THE SCAN RESULTS */
	public boolean getIsExtraThreatInfoPresent() {
		return this.isExtraThreatInfoPresent;
	}

	/** METHOD TO ACCESS THE INSIGHT SPECIFIC SCAN RESULTS */
	public int getInsightResult() {
		// Check isInsightInfoPresent first, since 0 here may just mean the value was never set.
		return insightResult;
	}

	public String getFileReputation() {
		return fileReputation;
	}

	public String getFileAge() {
		return fileAge;
	}

	public String getFilePrevalence() {
		return filePrevalence;
	}

	public String getFileType() {
		return fileType;
	}

	public String getFileSHA256() {
		return fileSHA256;
	}

	/**
	 * METHODS TO SET INSIGHT SPECIFIC RESULTS: RESULT, FILE REPUTATION,
	 * FILE AGE, FILE PREVALENCE, FILE TYPE, FILE SHA256
	 */

	void setInsightResult(int insightResult) {
		this.insightResult = insightResult;
	}

	void setFileReputation(String fileReputation) {
		this.fileReputation = fileReputation;
	}

	void setFileAge(String fileAge) {
		this.fileAge = fileAge;
	}

	void setFilePrevalence(String filePrevalence) {
		this.filePrevalence = filePrevalence;
	}

	void setFileType(String fileType) {
		this.fileType = fileType;
	}
	void setFileSHA256(String fileSHA256)
	{
		this.fileSHA256 = fileSHA256;
	}

	/** METHOD TO SET APKResultInfo */
	void setisAPKResultInfoPresent(boolean isAPKResultInfoPresent) {
		this.isAPKResultInfoPresent = isAPKResultInfoPresent;
	}

	/** METHOD TO CHECK THE APKResultInfo in the scan results */
	public boolean isAPKResultInfoPresent() {
		return this.isAPKResultInfoPresent;
	}

	/** SET APKResultCode */
	void setAPKResultCode(int APKResultCode) {
		this.APKResultCode = APKResultCode;
	}

	/** GET APKResultCode */
	public int getAPKResultCode() {
		return this.APKResultCode;
	}

	/**TO AVOID CLONE OF THE INSTANCE
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		// Refused here as well, so subclass results cannot be cloned either.
		throw new CloneNotSupportedException();
	}

}
