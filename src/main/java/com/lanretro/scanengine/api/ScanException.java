package com.lanretro.scanengine.api;

/**
 * Thrown by this API when a scan or a connection fails; the ErrorCode tells the caller why.
 */
public class ScanException extends Exception {

	private final ErrorCode exceptionCode;

	/**
	 * The code is stored as given and is not checked, so getExceptionCode can return null.
	 */
	public ScanException(String message, ErrorCode code) {
		super(message);
		exceptionCode = code;
	}

	public ErrorCode getExceptionCode() {
		return exceptionCode;
	}
}
