/*
 * Runs Main in child JVMs through MainRunner against one StubServer shared by the whole class,
 * writing the files to scan into a fresh temporary directory for each test. Each test checks
 * Main's printed report, its exit code and, where a run repairs, the file's content afterwards.
 * Mode 0 scans one -f file, mode 1 a ;-separated -fl list, and mode 2 the scans listed in an XML
 * config.
 */
package com.lanretro.scanengine.cls;

import static com.lanretro.scanengine.StubServer.EICAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.scanengine.StubServer;

/** The scanner's modes, run as a user runs them, against the stand-in server. */
class ScannerJobsTest {

	/**
	 * Started once before all tests and closed after them, so every test reaches the same port.
	 */
	static StubServer stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		stub = StubServer.start();
	}

	@AfterAll
	static void stopStub() {
		stub.close();
	}

	/**
	 * Address in the host:port form that -s takes; some tests append further :-separated fields,
	 * or a second entry after a semicolon.
	 */
	static String server() {
		return "127.0.0.1:" + stub.port;
	}

	Path write(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	@Test
	void mode0ReportsCleanInfectedAndRepairedAndRewritesOnlyTheRepairedFile() throws Exception {
		Path clean = write("clean.txt", "hello world\n");
		Path infected = write("eicar.com", EICAR);
		Path repairable = write("mixed.txt", "before " + EICAR + " after");

		MainRunner cleanRun = MainRunner.run("-mode", "0", "-s", server(), "-b", "-f", clean.toString());
		assertTrue(cleanRun.output.contains("Scan Status: Clean"), cleanRun.output);
		assertEquals(0, cleanRun.exitCode);
		assertEquals("hello world\n", Files.readString(clean));

		// The file holds the test string and nothing else, so cutting it out would leave no
		// content; even with SCANREPAIR the file is expected infected, unchanged, with exit 1.
		MainRunner infectedRun = MainRunner.run("-mode", "0", "-s", server(), "-b", "-a", "SCANREPAIR", "-f",
				infected.toString());
		assertTrue(infectedRun.output.contains("Scan Status: Infected"), infectedRun.output);
		assertTrue(infectedRun.output.contains("Threat Name: EICAR Test String"), infectedRun.output);
		assertEquals(EICAR, Files.readString(infected));
		assertEquals(1, infectedRun.exitCode);

		MainRunner repairedRun = MainRunner.run("-mode", "0", "-s", server(), "-b", "-f", repairable.toString());
		assertTrue(repairedRun.output.contains("Scan Status: Repaired"), repairedRun.output);
		// Removing the signature keeps the spaces on both sides of it, hence the double space; a
		// repaired file gives exit 2.
		assertEquals("before  after", Files.readString(repairable));
		assertEquals(2, repairedRun.exitCode);
	}

	@Test
	void mode0ScansOnANonPersistentServerEntry() throws Exception {
		Path infected = write("eicar.com", EICAR);
		MainRunner run = MainRunner.run("-mode", "0", "-s", server() + ":false", "-b", "-a", "SCAN", "-f",
				infected.toString());
		assertTrue(run.output.contains("Threat Name: EICAR Test String"), run.output);
		assertEquals(1, run.exitCode);
	}

	@Test
	void mode0EndsOnAnInternalServerErrorWithDetails() throws Exception {
		// The canned reply has X-Error-Reason followed by four tab-indented continuation lines;
		// Main must print the second as the error description, print no scan result and exit 11.
		try (ServerSocket server = StubServer.answering("ICAP/1.0 500 Server Error\r\nX-Error-Reason: 1\r\n"
				+ "\ta.txt\r\n\tdecomposer failed\r\n\t42\r\n\tdecomposer\r\n\r\n")) {
			Path clean = write("clean.txt", "hello world\n");

			MainRunner mode0 = MainRunner.run("-mode", "0", "-s", "127.0.0.1:" + server.getLocalPort(), "-b", "-f",
					clean.toString());
			assertTrue(mode0.output.contains("Error Description    : decomposer failed"), mode0.output);
			assertFalse(mode0.output.contains("File Scanned"), mode0.output);
			assertEquals(11, mode0.exitCode);
		}
	}

	@Test
	void mode0OlderImplementationUsesTheServerThatIsUp() throws Exception {
		Path infected = write("eicar.com", EICAR);
		// The -D property reaches the child JVM, not Main. The -s list puts a port from
		// StubServer.closedPort() before the running stub, and the threat must still be reported.
		MainRunner run = MainRunner.run("-Dssecls.older=true", "-mode", "0", "-s",
				"127.0.0.1:" + StubServer.closedPort() + ";" + server(), "-b", "-a", "SCAN", "-f", infected.toString());
		assertTrue(run.output.contains("Older implementation requested by user"), run.output);
		assertTrue(run.output.contains("Threat Name: EICAR Test String"), run.output);
	}

	@Test
	void mode0ExtendedAndInsightApisReportTheirDetails() throws Exception {
		Path infected = write("eicar.com", EICAR);

		// -p 1 gives the category and subcategory lines but no insight section.
		MainRunner extended = MainRunner.run("-mode", "0", "-s", server(), "-b", "-a", "SCAN", "-p", "1", "-f",
				infected.toString());
		assertTrue(extended.output.contains("ThreatCategory  : Virus"), extended.output);
		assertTrue(extended.output.contains("SubCategory Description : Antivirus test file"), extended.output);
		assertFalse(extended.output.contains("Insight Result"), extended.output);

		// -p 2 with -r 1 adds the insight section, whose SHA-256 line must match the fixed digest
		// below.
		MainRunner insight = MainRunner.run("-mode", "0", "-s", server(), "-b", "-a", "SCAN", "-p", "2", "-r", "1",
				"-f", infected.toString());
		assertTrue(insight.output.contains("Insight Result  : Infected"), insight.output);
		assertTrue(insight.output.contains("File Sha256 value  : "
				+ "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"), insight.output);
	}

	@Test
	void mode1ScansEachFileAndGoesOnPastAMissingOne() throws Exception {
		Path clean = write("clean.txt", "hello world\n");
		Path infected = write("eicar.com", EICAR);
		// Never written, so the first list entry cannot be read; the run must report it and still
		// scan the two entries after it.
		Path missing = dir.resolve("missing.txt");
		MainRunner run = MainRunner.run("-mode", "1", "-s", server(), "-b", "-a", "SCAN", "-fl",
				missing + ";" + clean + ";" + infected);
		assertTrue(run.output.contains("Cannot read " + missing), run.output);
		// Each File Scanned line must be followed directly by its status, which ties every status
		// to its own file.
		assertTrue(run.output.contains("File Scanned: " + clean + "\nScan Status: Clean"), run.output);
		assertTrue(run.output.contains("File Scanned: " + infected + "\nScan Status: Infected"), run.output);
		assertEquals(1, run.exitCode);

		assertEquals(0, MainRunner.run("-mode", "1", "-s", server(), "-fl", clean.toString()).exitCode);
		Path repairable = write("mixed.txt", "before " + EICAR + " after");
		// Without -a, a list of only clean files exits 0, and adding a repairable file exits 2.
		assertEquals(2, MainRunner.run("-mode", "1", "-s", server(), "-fl", clean + ";" + repairable).exitCode);
	}

	@Test
	void mode2RunsStreamAndFileScansFromTheConfig() throws Exception {
		Path streamed = write("streamed.txt", "one " + EICAR + " two");
		Path onDisk = write("ondisk.txt", "three " + EICAR + " four");
		Path log = dir.resolve("ssecls.log");
		// Two threads and one server entry with two connections, plus one stream-mode scan
		// (filemode false, api 1) and one file-mode scan (filemode true, api 0), both SCANREPAIR.
		Path config = write("config.xml", "<ssecls threads=\"2\" maxtries=\"5\" socketbuffersize=\"4\">"
				+ "<server host=\"127.0.0.1\" port=\"" + stub.port + "\" persistent=\"true\" connections=\"2\"/>"
				+ "<scan filemode=\"false\" path=\"" + streamed + "\" action=\"SCANREPAIR\" api=\"1\"/>"
				+ "<scan filemode=\"true\" path=\"" + onDisk + "\" action=\"SCANREPAIR\" api=\"0\"/></ssecls>");

		MainRunner run = MainRunner.run("-mode", "2", "-cfg", config.toString(), "-log", log.toString(), "-loglevel",
				"2");
		assertTrue(run.output.contains("Finished all scanning requests"), run.output);
		// The stream-mode file is rewritten too, so the repaired content comes back into the file
		// on disk.
		assertEquals("one  two", Files.readString(streamed));
		assertEquals("three  four", Files.readString(onDisk));
		String logged = Files.readString(log);
		// With limit -1, split keeps trailing empty parts, so parts minus one counts occurrences:
		// text ending with the second of two occurrences splits into 3 parts, giving 2, one for
		// each scan entry.
		assertEquals(2, logged.split("Successfully completed scanning of file", -1).length - 1, logged);
	}
}
