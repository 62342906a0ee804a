package com.lanretro.scanengine.api;

/**
 * One attempt to connect to a server for a scan, as listed by Result.getIPTries(). The setters
 * are package-private, so only this API fills them in.
 */
public class ConnectionAttempt {
	/**
	 * Each field stays null, or 0 for the port, until its setter runs, and the getters return it
	 * as stored.
	 */
	private String ipAddress;
	private int portNumber;
	private String errString;
	private ErrorCode errCode;

	/**
	 * Package-private, so only code in this package creates attempts.
	 */
	ConnectionAttempt() {
	}

	void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	void setErrString(String errString) {
		this.errString = errString;
	}

	void setErrCode(ErrorCode errCode) {
		this.errCode = errCode;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public String getErrString() {
		return errString;
	}

	public ErrorCode getErrCode() {
		return errCode;
	}
}
