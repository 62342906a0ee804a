/*
 * Makes RSA key pairs with the JDK's keytool in a temporary directory, starts a TLS StubServer
 * given a client trust store, and runs Main against it with and without a client key store. A
 * second test builds socket factories from SecureConnectionInfo repeatedly and counts this
 * process's descriptors open under that directory through /proc/self/fd.
 */
package com.lanretro.scanengine.cls;

import static com.lanretro.scanengine.StubServer.EICAR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.scanengine.StubServer;
import com.lanretro.scanengine.api.SecureConnectionInfo;

/** Secure ICAP: the scanner against the stand-in's TLS port, which asks for a client certificate. */
class SecureScanTest {

	/**
	 * Uses the running JDK's keytool with dir as working directory, so relative store and
	 * certificate names land there; a nonzero exit fails the test.
	 */
	static void keytool(Path dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start().waitFor());
	}

	/**
	 * Self-signed pair named after the alias, valid two days, both passwords changeit; the
	 * certificate is exported to alias.cer for trust to import.
	 */
	static void keyPair(Path dir, String alias, String store) throws Exception {
		keytool(dir, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "2",
				"-keystore", store, "-storepass", "changeit", "-keypass", "changeit");
		keytool(dir, "-exportcert", "-alias", alias, "-keystore", store, "-storepass", "changeit", "-file",
				alias + ".cer");
	}

	static void trust(Path dir, String alias, String store) throws Exception {
		keytool(dir, "-importcert", "-noprompt", "-alias", alias, "-file", alias + ".cer", "-keystore", store,
				"-storepass", "changeit");
	}

	@Test
	void scansOverTlsWithAClientCertificate(@TempDir Path dir) throws Exception {
		keyPair(dir, "server", "server.p12");
		keyPair(dir, "client", "client.p12");
		// Each side trusts the other: client-trust.p12 goes to Main with -t, clients.p12 to the
		// server.
		trust(dir, "server", "client-trust.p12");
		trust(dir, "client", "clients.p12");
		Path infected = Files.writeString(dir.resolve("eicar.com"), EICAR);

		try (StubServer tls = StubServer.start("--tls-keystore", dir.resolve("server.p12").toString(),
				"--tls-password", "changeit", "--client-truststore", dir.resolve("clients.p12").toString())) {
			String server = "127.0.0.1:" + tls.port + ":false:0:true";
			String trustStore = dir.resolve("client-trust.p12").toString();

			MainRunner run = MainRunner.run("-mode", "0", "-s", server, "-t", trustStore, "-tp", "changeit", "-k",
					dir.resolve("client.p12").toString(), "-kp", "changeit", "-pkpwd", "changeit", "-b", "-a", "SCAN",
					"-f", infected.toString());
			assertTrue(run.output.contains("Threat Name: EICAR Test String"), run.output);

			MainRunner noCertificate = MainRunner.run("-mode", "0", "-s", server, "-t", trustStore, "-tp", "changeit",
					"-b", "-a", "SCAN", "-f", infected.toString());
			// Same server and trust store but no -k key store, so no client certificate; exit 21
			// is expected.
			assertEquals(21, noCertificate.exitCode, noCertificate.output);
		}
	}

	/** Building a socket factory reads the key and trust stores and leaves neither file open. */
	@Test
	void socketFactoriesLeaveNoStoreOpen(@TempDir Path dir) throws Exception {
		keyPair(dir, "client", "client.p12");
		trust(dir, "client", "trust.p12");
		SecureConnectionInfo info = new SecureConnectionInfo(dir.resolve("trust.p12").toString(), "changeit",
				dir.resolve("client.p12").toString(), "changeit", "changeit");
		// Checked after each of ten calls, so a descriptor left open by any one call is caught.
		for (int i = 0; i < 10; i++) {
			info.getSSLSocketFactory();
			// The real path is needed because descriptor links name resolved paths.
			assertEquals(0, openFilesIn(dir.toRealPath()));
		}
	}

	static long openFilesIn(Path dir) throws Exception {
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(dir);
				} catch (IOException e) {
					// A descriptor, such as the listing's own, can close before its link is read;
					// it is then not counted.
					return false;
				}
			}).count();
		}
	}
}
