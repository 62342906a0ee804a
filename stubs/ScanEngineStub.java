/*
 * ScanEngineStub: a stand-in for the antivirus scan server that this SDK talks to over ICAP.
 * It is not the real engine. It was written from what the SDK sends and parses (api/RequestImpl,
 * Header, StreamScanRequestImpl, FileScanRequestImpl, ScanEngineController), and it knows only the
 * few signatures in its table below. It does scan what it is sent: the content of a RESPMOD
 * request, or the file named by a FILEMOD request's X-Filepath, and answers from what it finds,
 * repairing or deleting as the request's policy asks.
 *
 * Start it from the repository root (JDK only, no build step):
 *   java stubs/ScanEngineStub.java --port 1344
 *   java stubs/ScanEngineStub.java --port 11344 --tls-keystore server.p12 --tls-password changeit
 *        [--client-truststore clients.p12]     (the last one asks every client for a certificate)
 * It listens on the loopback address only; --port 0 takes a free port. Its first line of output
 * names the address and port it listens on.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class ScanEngineStub {

	/** Date (yyyyMMdd) and revision of the signature table, as OPTIONS reports them. */
	static final String DEFS_DATE = "20261201";
	static final String DEFS_REV = "002";
	static final String ISTAG = "STUB-" + DEFS_DATE + "-" + DEFS_REV;

	/** One known threat: its name, violation id, the bytes that identify it, and its details. */
	static final class Signature {
		final String name;
		final String id;
		final byte[] pattern;
		final String details;

		Signature(String name, String id, String pattern, String details) {
			this.name = name;
			this.id = id;
			this.pattern = pattern.getBytes(StandardCharsets.ISO_8859_1);
			this.details = details;
		}
	}

	static final Signature[] SIGNATURES = {
		new Signature("EICAR Test String", "11101",
				"X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*",
				"ViralThreat=Virus| SubCategoryID=101| UberCategories=Test| CumulativeRiskRating=Low"
				+ "| PerformanceImpact=Low| PrivacyImpact=Low| EaseOfRemoval=Low| Stealth=Low"
				+ "| SubCategoryDescription=Antivirus test file"),
		new Signature("Stub.Adware.Marker", "22201", "STUB-ADWARE-MARKER-7C1D",
				"NonViralThreat=Adware| SubCategoryID=201| UberCategories=Security Risk"
				+ "| CumulativeRiskRating=Medium| PerformanceImpact=Low| PrivacyImpact=Medium"
				+ "| EaseOfRemoval=Medium| Stealth=Low| SubCategoryDescription=Shows advertisements"),
	};

	/** SHA-256 of infected content seen so far: the time it was first seen and how often. */
	static final Map<String, long[]> SEEN = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i], args[i + 1]);
		}
		int port = Integer.parseInt(opts.getOrDefault("--port", "1344"));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket server;
		if (opts.containsKey("--tls-keystore")) {
			char[] password = opts.get("--tls-password").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(opts.get("--tls-keystore"), password), password);
			TrustManagerFactory tmf = null;
			if (opts.containsKey("--client-truststore")) {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(opts.get("--client-truststore"), password));
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
			SSLServerSocket tls = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, loopback);
			tls.setNeedClientAuth(tmf != null);
			server = tls;
		} else {
			server = new ServerSocket(port, 50, loopback);
		}
		System.out.println("ScanEngineStub listening on " + loopback.getHostAddress() + ":" + server.getLocalPort()
				+ (server instanceof SSLServerSocket ? " (TLS)" : ""));
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static KeyStore load(String path, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password);
		}
		return store;
	}

	/** Answers requests on one connection until the client closes it. */
	static void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String requestLine;
			while ((requestLine = readLine(in)) != null) {
				if (requestLine.isEmpty()) {
					continue;
				}
				Map<String, String> headers = new HashMap<>();
				for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
					}
				}
				// each reply goes out in one write: the client reads it with readers that buffer
				out.write(answer(requestLine, headers, in));
				out.flush();
			}
		} catch (IOException e) {
			// the client closed or dropped the connection, or a TLS handshake failed
		} catch (RuntimeException e) {
			System.out.println("bad request: " + e);
		}
	}

	static byte[] answer(String requestLine, Map<String, String> headers, InputStream in) throws IOException {
		String[] parts = requestLine.split(" ");
		String uri = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
		case "OPTIONS":
			return latin1("ICAP/1.0 200 OK\r\nISTag: \"" + ISTAG + "\"\r\nX-Definition-Info: " + DEFS_DATE + " "
					+ DEFS_REV + "\r\nMethods: RESPMOD, FILEMOD\r\nAllow: 204\r\nEncapsulated: null-body=0\r\n\r\n");
		case "RESPMOD": {
			String encapsulated = headers.getOrDefault("encapsulated", "");
			int at = encapsulated.indexOf("res-body=");
			if (at < 0) {
				return reply("400 Bad Request", "", null);
			}
			// the encapsulated HTTP headers come first; their GET line names the file
			String http = new String(readN(in, Integer.parseInt(encapsulated.substring(at + 9).trim())),
					StandardCharsets.ISO_8859_1);
			String name = "index.html";
			if (http.startsWith("GET /")) {
				name = http.substring(5, http.indexOf(' ', 5));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int size; (size = Integer.parseInt(requireLine(in).split(";")[0].trim(), 16)) > 0;) {
				body.write(readN(in, size));
				requireLine(in);
			}
			requireLine(in);
			return scan(body.toByteArray(), name, uri, headers, null);
		}
		case "FILEMOD": {
			Path path = Paths.get(headers.getOrDefault("x-filepath", ""));
			byte[] content;
			try {
				content = Files.readAllBytes(path);
			} catch (IOException e) {
				return reply("502 Bad Gateway", "", null);
			}
			return scan(content, String.valueOf(path.getFileName()), uri, headers, path);
		}
		default:
			return reply("405 Method Not Allowed", "", null);
		}
	}

	/**
	 * Scans content for the table's signatures and answers as the policy in the URI asks. file is
	 * the file on disk in file mode, which is then repaired or deleted in place; null in stream
	 * mode, where the content goes back in the reply.
	 */
	static byte[] scan(byte[] content, String name, String uri, Map<String, String> headers, Path file)
			throws IOException {
		int query = uri.indexOf("?action=");
		String policy = query < 0 ? "DEFAULT" : uri.substring(query + 8);
		boolean extended = (query < 0 ? uri : uri.substring(0, query)).endsWith("Ex-AV");

		List<Signature> found = new ArrayList<>();
		byte[] repaired = content;
		for (Signature signature : SIGNATURES) {
			if (indexOf(content, signature.pattern) >= 0) {
				found.add(signature);
				repaired = cut(repaired, signature.pattern);
			}
		}
		String type = fileType(content);
		StringBuilder h = new StringBuilder();
		h.append("ISTag: \"").append(ISTAG).append("\"\r\n");
		h.append("X-Data-Scanned-Bytes: ").append(content.length).append("\r\n");
		h.append("X-Total-Files-Scanned: 1\r\n");
		h.append("X-File-True-Type: ").append(type).append("\r\n");
		if (found.isEmpty()) {
			System.out.println(name + ": clean");
			if (headers.getOrDefault("allow", "").contains("204")) {
				return reply("204 No Content", h, null);
			}
			return reply("200 OK", h, file == null ? content : null);
		}

		String status = "403 Forbidden";
		int disposition = 0;
		byte[] answer = content;
		if (!policy.equals("SCAN") && repaired.length > 0) {
			status = "201 Created";
			disposition = 1;
			answer = repaired;
			if (file != null) {
				Files.write(file, repaired);
			}
		} else if (policy.equals("SCANREPAIRDELETE")) {
			status = "201 Created";
			disposition = 2;
			answer = latin1("This file was deleted by the scan server: it held a threat.\r\n");
			if (file != null) {
				Files.delete(file);
			}
		}
		h.append("X-Violations-Found: ").append(found.size()).append("\r\n");
		for (Signature signature : found) {
			h.append('\t').append(name).append("\r\n\t").append(signature.name);
			if (extended) {
				h.append("| ").append(signature.details);
			}
			h.append("\r\n\t").append(signature.id).append("\r\n\t").append(disposition).append("\r\n");
		}
		String insight = headers.getOrDefault("x-insight-input-info", "");
		if (insight.contains("ReportInsightInfo=1") && !insight.contains("DisableInsightCall=1")) {
			h.append("X-File-Insight-Info: 1\r\n\t").append(name).append("\r\n\t").append(insightLine(content, type))
					.append("\r\n");
		}
		System.out.println(name + ": " + found.size() + " threat(s), policy " + policy + ", " + status);
		return reply(status, h, file == null ? answer : null);
	}

	/** Reputation from the scan, prevalence and age from what this server has seen of that SHA-256. */
	static String insightLine(byte[] content, String type) {
		String sha256;
		try {
			sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		long now = System.currentTimeMillis();
		long[] seen;
		synchronized (SEEN) {
			seen = SEEN.computeIfAbsent(sha256, k -> new long[] { now, 0 });
			seen[1]++;
		}
		return "InsightResult=1| Reputation=Malicious| Age=" + (now - seen[0]) / 1000 + " seconds| Prevalence="
				+ seen[1] + "| FileType=" + type + "| SHA256=" + sha256;
	}

	/** The ICAP reply; with content, one HTTP response carrying it as a single chunk. */
	static byte[] reply(String status, CharSequence headers, byte[] content) {
		String http = "HTTP/1.1 200 OK\r\nVia: ICAP/1.0 ScanEngineStub\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(latin1("ICAP/1.0 " + status + "\r\n" + headers
				+ (content == null ? "Encapsulated: null-body=0\r\n\r\n"
						: "Encapsulated: res-hdr=0, res-body=" + http.length() + "\r\n\r\n")));
		if (content != null) {
			out.writeBytes(latin1(http + Integer.toHexString(content.length) + "\r\n"));
			out.writeBytes(content);
			out.writeBytes(latin1("\r\n0\r\n\r\n"));
		}
		return out.toByteArray();
	}

	static String fileType(byte[] content) {
		String head = new String(content, 0, Math.min(4, content.length), StandardCharsets.ISO_8859_1);
		if (head.startsWith("MZ")) {
			return "Executable";
		}
		if (head.equals("\u007fELF")) {
			return "ELF";
		}
		if (head.equals("%PDF")) {
			return "PDF";
		}
		if (head.equals("PK\u0003\u0004")) {
			return "ZIP";
		}
		for (byte b : content) {
			if ((b & 0xff) < 0x09 || (b > 0x0d && b < 0x20)) {
				return "Binary";
			}
		}
		return "Text";
	}

	static int indexOf(byte[] data, byte[] pattern) {
		outer: for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** data without any occurrence of pattern. */
	static byte[] cut(byte[] data, byte[] pattern) {
		for (int at; (at = indexOf(data, pattern)) >= 0;) {
			byte[] rest = new byte[data.length - pattern.length];
			System.arraycopy(data, 0, rest, 0, at);
			System.arraycopy(data, at + pattern.length, rest, at, rest.length - at);
			data = rest;
		}
		return data;
	}

	/** A line without its CRLF, or null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	static String requireLine(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null) {
			throw new EOFException("connection closed inside a request");
		}
		return line;
	}

	static byte[] readN(InputStream in, int n) throws IOException {
		byte[] data = in.readNBytes(n);
		if (data.length < n) {
			throw new EOFException("connection closed inside a request");
		}
		return data;
	}

	static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
