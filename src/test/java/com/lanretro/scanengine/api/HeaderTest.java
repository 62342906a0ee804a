/*
 * Checks the bytes Header.getHeader builds for the two request modes. File mode names the path and
 * sends no encapsulated HTTP. Stream mode carries the policy and byte offsets of the embedded
 * request and response. The tests also cover insight options and the static allow_204 switch.
 */
package com.lanretro.scanengine.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The ICAP request header that a scan request sends. */
class HeaderTest {

	/**
	 * Fixes the path, file, host and port, and passes null and false for the other two arguments,
	 * so the tests vary only mode, policy, the two flags and the options.
	 */
	private static String header(String mode, Policy policy, boolean extended, boolean disableInsight,
			InsightOptions io) throws ScanException {
		return new String(Header.getHeader("/data/a.txt", new File("/data/a.txt"), "127.0.0.1", 1344, policy, mode,
				null, extended, disableInsight, io, false));
	}

	@Test
	void fileModeNamesThePathAndSendsNoBody() throws Exception {
		String header = header("FILEMOD", Policy.DEFAULT, false, false, null);
		// A DEFAULT policy adds no query, and file mode closes the connection, points to the file
		// by X-Filepath, and declares a null body.
		assertTrue(header.startsWith("FILEMOD icap://127.0.0.1:1344/"));
		assertFalse(header.contains("?action="));
		assertTrue(header.contains("X-Filepath: /data/a.txt\r\nConnection: close\r\n"));
		assertTrue(header.endsWith("Encapsulated: null-body=0\r\n\r\n"));
		assertFalse(header.contains("GET /"));
	}

	@Test
	void streamModeCarriesPolicyAndEncapsulatedHeaders() throws Exception {
		String header = header("RESPMOD", Policy.SCANREPAIR, true, false, null);
		assertTrue(header.startsWith("RESPMOD icap://127.0.0.1:1344/"));
		// A policy other than DEFAULT goes in the query, and stream mode keeps the connection
		// alive.
		assertTrue(header.contains("Ex-AV?action=SCANREPAIR ICAP/1.0\r\nConnection: keep-alive\r\n"));
		assertFalse(header.contains("X-Filepath"));
		// "GET /a.txt HTTP/1.1\r\n" + "Host: 127.0.0.1\r\n" + "\r\n" is 40 characters, the response 19
		assertTrue(header.endsWith("Encapsulated: req-hdr=0, res-hdr=40, res-body=59\r\n\r\n"
				+ "GET /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\nHTTP/1.1 200 OK\r\n\r\n"));
	}

	@Test
	void encapsulatedOffsetsCountBytesOfANameOutsideAscii() throws Exception {
		// The offsets count bytes, not characters. The request here is 45 characters but 47 bytes,
		// so the expected values are res-hdr=47 and res-body=47+19=66.
		String header = new String(Header.getHeader("r\u00e9sum\u00e9.txt", new File("r\u00e9sum\u00e9.txt"),
				"127.0.0.1", 1344, Policy.DEFAULT, "RESPMOD", null, false, false, null, false));
		String request = "GET /r\u00e9sum\u00e9.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", response = "HTTP/1.1 200 OK\r\n\r\n";
		int requestBytes = request.getBytes().length; // UTF-8, set in pom.xml: two more than its length
		assertTrue(header.endsWith("res-hdr=" + requestBytes + ", res-body=" + (requestBytes + response.getBytes().length)
				+ "\r\n\r\n" + request + response), header);
	}

	@Test
	void insightOptionsAndAllow204() throws Exception {
		InsightOptions io = new InsightOptions();
		io.setInsightAggressionLevel(2);
		io.setReportInsightInfo(1);
		// Only the options that were set appear, each after a tab and separated by commas.
		assertTrue(header("RESPMOD", Policy.DEFAULT, true, false, io)
				.contains("X-Insight-Input-Info:\tInsightAggressionLevel=2,\tReportInsightInfo=1\r\n"));
		// Disabling insight replaces the whole option list with DisableInsightCall=1.
		String disabled = header("RESPMOD", Policy.DEFAULT, true, true, io);
		assertTrue(disabled.contains("X-Insight-Input-Info: DisableInsightCall=1\r\n"));
		assertFalse(disabled.contains("ReportInsightInfo"));
		// Options with nothing set produce no insight header at all.
		assertFalse(header("RESPMOD", Policy.DEFAULT, true, false, new InsightOptions()).contains("X-Insight"));
		// A copy made with the copy constructor must produce the same header as the original.
		assertEquals(header("RESPMOD", Policy.DEFAULT, true, false, io),
				header("RESPMOD", Policy.DEFAULT, true, false, new InsightOptions(io)));

		// allow_204 is static and shared by every header, so the old value is restored in finally
		// to leave other tests unaffected.
		boolean before = Header.allow_204;
		try {
			Header.allow_204 = true;
			assertTrue(header("FILEMOD", Policy.SCAN, false, false, null).contains("\r\nAllow: 204\r\n"));
			Header.allow_204 = false;
			assertFalse(header("FILEMOD", Policy.SCAN, false, false, null).contains("Allow: 204"));
		} finally {
			Header.allow_204 = before;
		}
	}
}
