/*
 * Runs Main in a child JVM with arguments it cannot work with and checks the exit code each run
 * ends with.
 */
package com.lanretro.scanengine.cls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Main's exit codes for arguments it cannot run with. */
class MainArgumentsTest {

	@Test
	void badArgumentsExitWithInvalidArgumentsOrFileNotFound() throws Exception {
		MainRunner help = MainRunner.run("--help");
		assertEquals(0, help.exitCode);
		assertTrue(help.output.contains("Usage:"));

		assertEquals(22, MainRunner.run("-mode").exitCode);
		assertEquals(22, MainRunner.run("-mode", "7").exitCode);
		// The -a value is the only problem here, since the -f file is expected to exist in the
		// working directory; the run still gives 22 rather than 23.
		assertEquals(22, MainRunner.run("-mode", "0", "-a", "ERASE", "-f", "pom.xml").exitCode);
		// Mode 0 given no file gives 22.
		assertEquals(22, MainRunner.run("-mode", "0").exitCode);
		assertEquals(22, MainRunner.run("-mode", "1").exitCode);
		assertEquals(23, MainRunner.run("-mode", "0", "-f", "no/such/file.txt").exitCode);
	}
}
