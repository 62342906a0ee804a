/*
 * Runs intialize on the sample config and on files that must fail. It checks the parsed settings
 * and that every failure reports INVALID_ARGUMENTS.
 */
package com.lanretro.scanengine.cls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading the mode-2 config file. */
class ConfigXMLFileHandlerTest {

	@Test
	void readsTheShippedSample() throws Exception {
		// The relative path is resolved against the working directory of the test run.
		ConfigXMLFileHandler handler = new ConfigXMLFileHandler("ssecls-config.xml");
		handler.intialize();
		assertEquals(2, handler.getThreadPoolThreadCount());
		assertEquals(5, handler.getConnMaxTries());
		assertEquals(8, handler.getSocketBufferSize());
		assertEquals(1, handler.getScanEngineInfoList().size());
		assertEquals(2, handler.getScanRequestList().size());

		// The first scan element is in stream mode and has an insight element; the second is in
		// file mode and has none, so its options stay null.
		ScanRequestInfo stream = handler.getScanRequestList().get(0);
		assertFalse(stream.getIsFileMode());
		assertEquals("/tmp/ssecls-sample/stream.txt", stream.getScanItemPath());
		assertEquals("SCANREPAIR", stream.getActionString());
		assertEquals(2, stream.getAPIValue());
		assertNotNull(stream.getInsightOptions());

		ScanRequestInfo file = handler.getScanRequestList().get(1);
		assertTrue(file.getIsFileMode());
		assertEquals(1, file.getAPIValue());
		assertNull(file.getInsightOptions());
	}

	@Test
	void missingOrBadFileIsAnInvalidArgument(@TempDir Path dir) throws Exception {
		// A file that does not exist fails inside the parser and is reported as INVALID_ARGUMENTS.
		ScannerException missing = assertThrows(ScannerException.class,
				() -> new ConfigXMLFileHandler(dir.resolve("none.xml").toString()).intialize());
		assertEquals(ReturnValue.INVALID_ARGUMENTS, missing.errorcode);

		// The XML is well formed and needs no server elements; only the aggression level 9 is
		// refused, and it is reported as INVALID_ARGUMENTS.
		Path bad = Files.writeString(dir.resolve("bad.xml"),
				"<ssecls><scan path=\"a\"><insight insightaggressionlevel=\"9\"/></scan></ssecls>");
		ScannerException badValue = assertThrows(ScannerException.class,
				() -> new ConfigXMLFileHandler(bad.toString()).intialize());
		assertEquals(ReturnValue.INVALID_ARGUMENTS, badValue.errorcode);
	}
}
