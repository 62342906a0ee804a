/*
 * Drives the public API end to end against real sockets. It uses the stub server process for
 * ordinary scans, and StubServer.answering or bare ServerSockets to produce chunked replies,
 * silence and busy answers. Engine settings and the static implementation switch are set per test.
 * Every test that changes the switch resets it to true in finally, so later tests run with the
 * default implementation.
 */
package com.lanretro.scanengine.api;

import static com.lanretro.scanengine.StubServer.EICAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.scanengine.StubServer;

/** The SDK as a caller uses it: a stream request fed with send() and a file request. */
class SdkJobTest {

	@Test
	void streamAndFileRequestsReturnTheirResults(@TempDir Path dir) throws Exception {
		// try-with-resources destroys the child process even when an assertion fails.
		try (StubServer stub = StubServer.start()) {
			ScanEngine engine = ScanEngine.createScanEngine(
					Collections.singletonList(new ScanEngine.ScanEngineInfo("127.0.0.1", stub.port)), 5000, 1000);

			ByteArrayOutputStream repaired = new ByteArrayOutputStream();
			StreamScanRequest stream = engine.createStreamScanRequest("mixed.txt", null, repaired, Policy.SCANREPAIR);
			// ISO-8859-1 maps each character to one byte. The first send ends at byte 20, which
			// falls 13 bytes into the signature, so detection must work across send() boundaries.
			byte[] content = ("before " + EICAR + " after").getBytes(StandardCharsets.ISO_8859_1);
			stream.send(content, 0, 20);
			stream.send(Arrays.copyOfRange(content, 20, content.length));
			Result result = stream.finish();
			assertEquals(ResultStatus.INFECTED_REPLACED, result.getStatus());
			assertEquals("EICAR Test String", result.getThreatInfo()[0].getViolationName());
			assertEquals("1", result.getThreatInfo()[0].getDisposition());
			// The repaired output is the content with the signature removed, leaving the two
			// spaces that surrounded it.
			assertEquals("before  after", repaired.toString(StandardCharsets.ISO_8859_1));
			// The definition date and revision come from the server's reply, not from the scan
			// content.
			assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20261201"), result.getDefinitionDate());
			assertEquals("002", result.getDefinitionRevNumber());

			// The file request hands the server a path to read. SCAN only reports, so the status
			// is INFECTED_UNREPAIRED, and the threat names the file by its base name.
			Path infected = Files.writeString(dir.resolve("eicar.com"), EICAR);
			Result fileResult = engine.createFileScanRequest(infected.toString(), Policy.SCAN).scanFile();
			assertEquals(ResultStatus.INFECTED_UNREPAIRED, fileResult.getStatus());
			assertEquals("eicar.com", fileResult.getThreatInfo()[0].getFileName());
			assertEquals("EICAR Test String", fileResult.getThreatInfo()[0].getViolationName());
			assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20261201"), fileResult.getDefinitionDate());
		}
	}

	/** A repaired content that the server sends back in two chunks reaches the output whole. */
	@Test
	void repairedContentInSeveralChunksIsWrittenWhole() throws Exception {
		String http = "HTTP/1.1 200 OK\r\nVia: ICAP/1.0 test\r\n\r\n";
		// The Encapsulated header puts the body after the 39-byte HTTP header. The body arrives as
		// two 6-byte chunks, "before" and " after", ended by a zero chunk.
		try (ServerSocket server = StubServer.answering("ICAP/1.0 201 Created\r\nX-Violations-Found: 1\r\n\ta.txt\r\n"
				+ "\tEICAR Test String\r\n\t1\r\n\t1\r\nEncapsulated: res-hdr=0, res-body=" + http.length() + "\r\n\r\n"
				+ http + "6\r\nbefore\r\n6\r\n after\r\n0\r\n\r\n")) {
			ByteArrayOutputStream repaired = new ByteArrayOutputStream();
			StreamScanRequest request = ScanEngine.createScanEngine(Collections.singletonList(
					new ScanEngine.ScanEngineInfo("127.0.0.1", server.getLocalPort())), 5000, 1000)
					.createStreamScanRequest("a.txt", null, repaired, Policy.SCANREPAIR);
			// What was sent differs from the reply body, so the output shows that it holds the
			// server's bytes.
			request.send("before X after".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(ResultStatus.INFECTED_REPLACED, request.finish().getStatus());
			assertEquals("before after", repaired.toString(StandardCharsets.ISO_8859_1));
		}
	}

	/** A server that answers OPTIONS and then never the scan request: the file request gives up. */
	@Test
	void fileRequestTimesOutWithinItsServersReadWriteTime(@TempDir Path dir) throws Exception {
		try (ServerSocket server = StubServer.answering(null)) {
			// In the order the config reader uses, these arguments are not persistent, 0
			// connections, failretrytime 1000, readwritetime 1000, not secure and no TLS info.
			ScanEngine engine = ScanEngine.createScanEngine(Collections.singletonList(new ScanEngine.ScanEngineInfo(
					"127.0.0.1", server.getLocalPort(), false, 0, 1000, 1000, false, null)), 1000, 1000);
			FileScanRequest request = engine.createFileScanRequest(
					Files.writeString(dir.resolve("a.txt"), "a").toString(), Policy.SCAN);

			// assertTimeoutPreemptively aborts after 10 seconds, so a request that hangs fails the
			// test instead of blocking the run.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ScanException.class, request::scanFile));
		}
	}

	/** A server that takes the connection and never answers OPTIONS: both implementations give up. */
	@Test
	void requestGivesUpOnAServerThatNeverAnswersOptions() throws Exception {
		// accept() is never called, but the backlog still completes the connection, so the client
		// connects and then hears nothing.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			for (boolean newImplementation : new boolean[] { true, false }) {
				// setNewImplmentation is static and global, hence the reset to true in finally
				// after each pass.
				ScanEngine.setNewImplmentation(newImplementation);
				try {
					StreamScanRequest request = ScanEngine.createScanEngine(Collections.singletonList(
							new ScanEngine.ScanEngineInfo("127.0.0.1", silent.getLocalPort())), 1000, 1000)
							.createStreamScanRequest("a.txt", null, new ByteArrayOutputStream(), Policy.SCAN);
					assertTimeoutPreemptively(Duration.ofSeconds(10),
							() -> assertThrows(ScanException.class, () -> request.send(new byte[] { 'a' })));
				} finally {
					ScanEngine.setNewImplmentation(true);
				}
			}
		}
	}

	/** The older implementation, told 506 to each OPTIONS, closes each connection before the next. */
	@Test
	void olderImplementationClosesTheConnectionsOfABusyServer() throws Exception {
		// Counts connections that the client closed after receiving the 506 reply.
		AtomicInteger closed = new AtomicInteger();
		try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> {
				// Serves five connections in turn. Each one reads the request up to its blank
				// line, answers 506, and waits up to 2 seconds for end of stream. A timeout is
				// caught and not counted.
				for (int i = 0; i < 5; i++) {
					try (Socket connection = busy.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						while (!in.readLine().isEmpty()) {
						}
						connection.getOutputStream().write("ICAP/1.0 506 Server Too Busy\r\n\r\n".getBytes());
						connection.setSoTimeout(2000);
						if (in.read() == -1) {
							closed.incrementAndGet();
						}
					} catch (IOException e) {
					}
				}
			});
			server.start();
			ScanEngine.setNewImplmentation(false);
			try {
				StreamScanRequest request = ScanEngine.createScanEngine(Collections.singletonList(
						new ScanEngine.ScanEngineInfo("127.0.0.1", busy.getLocalPort())), 5000, 1000)
						.createStreamScanRequest("a.txt", null, new ByteArrayOutputStream(), Policy.SCAN);
				// The busy reply reaches the caller as ERROR_SERVER_TOO_BUSY.
				ScanException busyError = assertThrows(ScanException.class, () -> request.send(new byte[] { 'a' }));
				assertEquals(ErrorCode.ERROR_SERVER_TOO_BUSY, busyError.getExceptionCode());
			} finally {
				ScanEngine.setNewImplmentation(true);
			}
			// Expecting five closes means the client opened five connections and closed each one
			// before the server moved on.
			server.join(10000);
			assertEquals(5, closed.get());
		}
	}
}
