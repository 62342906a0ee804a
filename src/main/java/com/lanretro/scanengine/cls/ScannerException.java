package com.lanretro.scanengine.cls;

/**
 * A failure of the command-line scanner, carrying the exit code it ends with.
 */
final class ScannerException extends Exception {

	/**
	 * Set once in the constructor. Catch blocks log its name together with code().
	 */
	public final ReturnValue errorcode;

	ScannerException(String message, ReturnValue errorcode) {
		super(message);
		this.errorcode = errorcode;
	}
}
