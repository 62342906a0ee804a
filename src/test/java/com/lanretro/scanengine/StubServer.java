package com.lanretro.scanengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts stubs/ScanEngineStub.java in a child JVM on a free loopback port. */
public final class StubServer implements AutoCloseable {

	/** The standard antivirus test string, which the stand-in's signature table holds. */
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	public final int port;
	private final Process process;

	private StubServer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/** options are added to --port 0, for instance the TLS ones. */
	public static StubServer start(String... options) throws IOException {
		// Runs the stub as a single-file source program on the same JVM as the tests. The path is
		// relative, so tests must run from the project root. Port 0 lets the OS pick a free port,
		// which the stub reports on its first line.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "stubs/ScanEngineStub.java", "--port", "0"));
		command.addAll(Arrays.asList(options));
		// Merging stderr means a stub that fails at startup shows its error as the first line,
		// which then lands in the exception message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = output.readLine();
		if (first == null || !first.startsWith("ScanEngineStub listening on ")) {
			process.destroyForcibly();
			throw new IOException("the stand-in did not start: " + first);
		}
		// Reads the rest of the output so the child never blocks on a full pipe. Daemon, so the
		// test JVM can still exit.
		Thread drain = new Thread(() -> output.lines().forEach(line -> { }));
		drain.setDaemon(true);
		drain.start();
		return new StubServer(process, Integer.parseInt(first.replaceAll(".*:(\\d+).*", "$1")));
	}

	/** A loopback port that nothing listens on. */
	public static int closedPort() throws IOException {
		// The socket is closed on return, so the port is unbound at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A server played by the test for replies the stand-in never gives: it answers OPTIONS with
	 * definitions info, and each scan request, once read, with scanReply, or never when it is null.
	 */
	public static ServerSocket answering(String scanReply) throws IOException {
		// Bound to loopback only; 50 is the accept backlog.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				// One connection at a time. Several requests on it are served in turn.
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						// Skips header lines up to the blank line. A connection closed meanwhile
						// makes readLine return null, which throws and drops the connection.
						for (String header = line; !header.isEmpty(); header = in.readLine()) {
						}
						// A RESPMOD body is chunked: lines are skipped up to the zero-size chunk,
						// then the blank line after it is consumed.
						if (line.startsWith("RESPMOD")) {
							while (!in.readLine().equals("0")) {
							}
							in.readLine();
						}
						String reply = line.startsWith("OPTIONS")
								? "ICAP/1.0 200 OK\r\nX-Definition-Info: 20261201 001\r\nEncapsulated: null-body=0\r\n\r\n"
								: scanReply;
						// A null reply sends nothing, so the client is left waiting.
						if (reply != null) {
							socket.getOutputStream().write(reply.getBytes());
						}
					}
				} catch (IOException | RuntimeException e) {
					// Closing the ServerSocket makes accept throw; that is the only way out of the
					// loop. Any other failure drops the connection and waits for the next one.
					if (server.isClosed()) {
						return;
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Override
	public void close() {
		process.destroy();
	}
}
