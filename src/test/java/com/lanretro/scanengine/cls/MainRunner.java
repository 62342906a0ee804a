package com.lanretro.scanengine.cls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the scanner's Main in a child JVM, since Main ends with System.exit. */
final class MainRunner {

	final int exitCode;
	final String output;

	private MainRunner(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Arguments starting with -D go to the child JVM, the others to Main. */
	static MainRunner run(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		// The child uses the same java and classpath as this test, so it sees both Main and the
		// test classes.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// -D options must come before the class name. After it they would reach Main as plain
		// arguments.
		Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Main.class.getName());
		Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
		// stderr is merged into stdout, so a single read drains both and the child cannot stall on
		// a second full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("Main did not end:\n" + output);
		}
		return new MainRunner(process.exitValue(), output);
	}
}
