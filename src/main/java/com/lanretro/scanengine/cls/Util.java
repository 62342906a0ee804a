package com.lanretro.scanengine.cls;

/**
 * Console output of the command-line scanner: reports go to standard output, errors to standard
 * error.
 */
final class Util {

	/**
	 * Only static helpers, so the class is never instantiated.
	 */
	private Util() {
	}

	static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Unlike log, no line break is added, so the format must end with its own %n.
	 */
	static void logf(String format, Object... args) {
		System.out.printf(format, args);
	}

	static void err(String msg) {
		System.err.println(msg);
	}
}
