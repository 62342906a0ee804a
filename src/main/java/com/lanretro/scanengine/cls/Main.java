/*
 * Command-line client that sends files to one or more ICAP scan servers through ScanEngine and
 * turns the result into the process exit code. main parses the switches into the shared static map
 * and then dispatches on -mode. Mode 0 scans one file, mode 1 scans a ';'-separated list, and mode
 * 2 hands a config file to a thread pool. Modes 0 and 1 share the same steps: build server entries
 * with parseScanEngineInfo, create the engine, stream the file into a temporary file, and count
 * threat dispositions to pick REPAIRED, INFECTED or SUCCESS. They may then copy the temporary file
 * over the original and call printReport. Fatal errors go through bailout, which exits the JVM, so
 * map must be filled before any process method runs.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.InsightOptions;
import com.lanretro.scanengine.api.InternalSrvErrInfo;
import com.lanretro.scanengine.api.Policy;
import com.lanretro.scanengine.api.Result;
import com.lanretro.scanengine.api.ScanEngine;
import com.lanretro.scanengine.api.ScanEngine.ScanEngineInfo;
import com.lanretro.scanengine.api.ScanException;
import com.lanretro.scanengine.api.SecureConnectionInfo;
import com.lanretro.scanengine.api.StreamScanRequest;
import com.lanretro.scanengine.api.ThreatInfoEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds only static members; every mode reads the same map and verbosity fields, so one run
 * handles exactly one mode.
 */
public final class Main {

	/**
	 * Map keys under which parseCommandLine stores each switch's value; CMDOPTS pairs every key
	 * with its short and long switch, and the process methods look values up by the same constant.
	 */
	private static final String CLSMODE = "mode";

	private static final String FILELIST = "filelist";

	private static final String CFGFILE = "cfg";

	private static final String LOGFILE = "log";

	private static final String LOGLEVEL = "loglevel";

	private static final String SERVERLIST = "serverlist";

	private static final String FILE_TO_SCAN = "filetoscan";

	private static final String ACTION = "action";

	private static final String OUTPUT = "outputfile";

	private static final String CLOBBER = "clobber";

	private static final String VERSION = "version";

	private static final String VERBOSE = "verbose";

	private static final String HELP = "help";

	private static final String API = "api";

	private static final String AGGRESSIONLEVEL = "insightaggressionlevel";

	private static final String DISABLEINSIGHT = "disableinsight";

	/**
	 * These keys are mixed case, unlike the others, but HashMap lookups are exact, so they work
	 * only because both CMDOPTS and the lookups use the same constant.
	 */
	private static final String SHA256 = "SHA256";

	private static final String MD5 = "MD5";

	private static final String SOURCEIP = "SourceIP";

	private static final String SOURCEURL = "SourceURL";

	private static final String DIGITALLYSIGNED = "digitallysigned";

	private static final String REPORTINSIGHTINFO = "reportinsightinfo";

	private static final String TRUSTSTOREPATH = "truststorepath";

	private static final String TRUSTSTOREPASSWD = "truststorepasswd";

	private static final String KEYSTOREPATH = "keystorepath";

	private static final String KEYSTOREPASSWD = "keystorepasswd";

	private static final String PRIVATEKEYPASSWD = "privatekeypasswd";

	/**
	 * Separates server entries in -s, and is reused to separate file paths in -fl.
	 */
	private static final String SERVER_DELIM = ";";

	/**
	 * Accepted -a values; the process methods compare them case-insensitively, so "scanrepair"
	 * also selects Policy.SCANREPAIR.
	 */
	private static final String SCAN_ACTION_SCANONLY = "SCAN";

	private static final String SCAN_ACTION_SCANREPAIR = "SCANREPAIR";

	private static final String SCAN_ACTION_SCANREPAIRDELETE = "SCANREPAIRDELETE";

	private static final String SCAN_ACTION_DEFAULT = "DEFAULT";

	/**
	 * Table searched in order by parseCommandLine; the fourth argument says whether the next token
	 * is consumed as the value, otherwise the value stored is "true". For example, "-b" stores
	 * verbose=true, while "-n 1" stores digitallysigned=1.
	 */
	private static final CmdOption[] CMDOPTS = {
			new CmdOption(SERVERLIST, "-s", "--server", true, false),
			new CmdOption(FILE_TO_SCAN, "-f", "--file", true, false),
			new CmdOption(ACTION, "-a", "--action", true, true),
			new CmdOption(CLOBBER, "-c", "--clobber", false, true),
			new CmdOption(VERBOSE, "-b", "--verbose", false, true),
			new CmdOption(HELP, "-h", "--help", false, true),
			new CmdOption(API, "-p", "--api", true, true),
			new CmdOption(AGGRESSIONLEVEL, "-l",
					"--insightaggressionlevel", true, true),
			new CmdOption(DISABLEINSIGHT, "-d", "--disableinsight", false, true),
			new CmdOption(SHA256, "-sha", "--sha256", true, true),
			new CmdOption(SOURCEIP, "-i", "--sourceip", true, true),
			new CmdOption(SOURCEURL, "-u", "--sourceurl", true, true),
			new CmdOption(DIGITALLYSIGNED, "-n", "--notdigitallysigned", true,
					true),
			new CmdOption(MD5, "-md5", "--md5hash", true, true),
			new CmdOption(REPORTINSIGHTINFO, "-r", "--reportinsightinfo", true,
					true),

			new CmdOption(FILELIST, "-fl", "--filelist", true, false),

			new CmdOption(CLSMODE, "-mode", "--mode", true, false),
			new CmdOption(CFGFILE, "-cfg", "--cfg", true, true),
			new CmdOption(LOGFILE, "-log", "--log", true, true),
			new CmdOption(LOGLEVEL, "-loglevel", "--loglevel", true, true),

			// secure ICAP options
			new CmdOption(TRUSTSTOREPATH, "-t", "--truststorepath", true, true),
			new CmdOption(TRUSTSTOREPASSWD, "-tp", "--truststorepasswd", true,
					true),
			new CmdOption(KEYSTOREPATH, "-k", "--keystorepath", true, true),
			new CmdOption(KEYSTOREPASSWD, "-kp", "--keystorepasswd", true, true),
			new CmdOption(PRIVATEKEYPASSWD, "-pkpwd", "--privatekeypasswd",
					true, true) };

	/**
	 * Printed by printHelp after usage; explains each exit status number and notes that clobbering
	 * replaces the scanned file with the server's response.
	 */
	private static final String HELPMSG = "Symantec Protection Engine Command Line"
			+ "Scanner scans the file for malware. The status of scan is indicated\n"
			+ "using the return code.\n"
			+ "  0:"
			+ "\t"
			+ "File is clean. The file is clean and free of security risks.\n"
			+ "  1:"
			+ "\t"
			+ "File is blocked. The file is infected and/or is a security risk such as Spyware/Adware etc.\n"
			+ "  2:"
			+ "\t"
			+ "File is repaired. The file is repaired successfully "
			+ "by Symantec Protection Engine.\n"
			+ "Server errors:\n"
			+ " 11:"
			+ "\t"
			+ "Symantec Protection Engine reported internal server error.\n"
			+ " 12:"
			+ "\t"
			+ "Symantec Protection Engine failed to access file.\n"
			+ " 13:"
			+ "\t"
			+ "No valid AV license installed at Symantec Protection Engine.\n"
			+ "Client errors:\n"
			+ " 21:"
			+ "\t"
			+ "Unknown error in execution.\n"
			+ " 22:"
			+ "\t"
			+ "Invalid or less number of arguments supplied on the command line.\n"
			+ " 23:" + "\t" + "File not found.\n" + " 24:" + "\t"
			+ "Failed to create output file.\n" + " 25:" + "\t"
			+ "Failed to connect to server.\n" + " 26:" + "\t"
			+ "Incorrect server details provided.\n" + "\n\n" + "NOTE:\n"
			+ "Symantec Protection Engine Command Line Scanner by default " +

			"replaces the\n"
			+ "scanned file only if it is repaired. --clobber option forces the\n"
			+ "scanned file to be overwritten with server response which can "
			+ "potentially\n" + "alter the type and contents of the file.\n";

	/**
	 * Prints the switch syntax; it is shown on argument errors just before bailout or System.exit,
	 * and as the first part of --help.
	 */
	private static void usage() {
		Util.log("Usage:");
		Util.log("java -jar ssecls.jar -mode <ssecls operating mode> [options] -f < file to scan> | --help\n"
				+ "\nOptions:\n"

				+ "-s,--server"
				+ "\t"
				+ "<server>:<port>:<persistent connection true/false>:<connection count>:<true/false. true for secure ICAP, false for plain ICAP>;[<server1>:<port1>:<true/false>:<connection count>:<true/false>...]. Defaults to 127.0.0.1:1344:false:0:false. \n"
				+ "\t\t"
				+ "If multiple servers are supplied then the server string should be enclosed in pair of double quotes.\n\t\tFor example, \"<server>:<port>;<server2>:<port2>:<true>:10:true\".\n"
				+ "When secure ICAP is option is enabled in any of server in --server value, it is must to provide "
				+ "--truststorepath and --truststorepasswd options and their values."
				+ "--keystorepath, --keystorepasswd, --privatekeypasswd must be provided if client auth is enabled at server side\n"
				+ "It is assumed that all required CA certificate are present in provided truststore.\n\n"

				+ "-a,--action\t" + "SCAN|SCANREPAIR|SCANREPAIRDELETE|DEFAULT\n"
				+ "\n"

				+ "-c,--clobber" + "\t"
				+ "always overwrite the scanned file with server " + "response.\n"
				+ "\n"

				+ "-b,--verbose" + "\t"
				+ "print the scan result on standard output.\n" + "\n"

				+ "-d,--disableinsight" + "\t" + "Disable insight scanning for file.\n" + "\n"

				+ "-l,--aggressionlevel" + "\t"
				+ "<1|2|3>\n" + "\tInsight aggression level to be used for scanning.\n" + "\n"

				+ "-md5,--md5hash" + "\t"
				+ "MD5 hash value of file.>\n" + "\n"

				+ "-sha,--sha256" + "\t"
				+ "<SHA256 hash value of file.>\n" + "\n"

				+ "-i,--sourceip" + "\t"
				+ "<Source IP of the file.>\n" + "\n"

				+ "-u,--sourceurl" + "\t"
				+ "<Source URL of the file.>\n" + "\n"

				+ "-n,--digitallysigned" + "\t"
				+ "<0|1>\n<File is not signed.>\n" + "\n"

				+ "-r,--reportinsightinfo" + "\t"
				+ "<0|1>\n" + "\n" + "\t0\t" + "to disable insight result\n"
				+ "\n" + "\t1\t" + "to enable insight result\n" + "\n"

				 + "-p,--api" + "\t" + "<0|1|2>\n"
				 + "\tUse 2 to scan file with new Insight API's, facilitates to provide file context (SHA256, MD5, digital signing status, source URL, source IP, etc) along with file scan request."
				 + "Scan result provides more information " + "about threat "
				 + "detected and file details.\n" + "\n"
				 + "\tUse value 1 to scan file with new API's, provides more information about threat detected.\n" + "\n"
				 + "       \tUse value 0 to scan file with legacy API's. Defaults to 0.\n" + "\n"

				 + "-fl,--filelist\t" + "Absolute filepaths delimited with ';' (This option is honoured only in -mode=1 \n" + "\n"
				 + "-cfg,--cfg\t" + "Absolute filepath for config file (This option is honoured only in -mode=2) \n" + "\n"
				 + "-mode,--mode\t" + "<0|1|2>\n"
				 + "\tUse 2 to run ssecls in multithreaded mode. ('-cfg'-> Config file (switch) passing is mandatory for this mode)\n" + "\n"
				 + "\tUse value 1 to request ssecls scan multiple files passed using -fl switch ('-fl'-> File list is mandatory in this case \n" + "\n"
				 + "\tUse value 0 to request ssecls run in legacy mode i.e. scan single file requested using -f switch.\n" + "\n"
				 + "       \tIf user wants to use older (SDK) codebase/logic system property <ssecls.older> needs to be 'true', only this mode honours this property.\n" + "\n"

				 + "-log,--log\t" + "Absolute filepath for SSECLS log file (This option is honoured only in -mode=2) \n" + "\n"
				 + "-loglevel,--loglevel\t" + " SSECLS logging level (This option is honoured only in -mode=2 along with -log option) \n" + "\n"
				 + "       \t 0 - OFF \n" + "\n"
				 + "       \t 1 - ERROR & WARNING \n" + "\n"
				 + "       \t 2 - INFO \n" + "\n"
				 + "       \t 3 - DETAIL \n" + "\n"
				 + "       \t 4 - ALL \n" + "\n"

				 + "-t, --truststorepath\t"
				 + "complete path to truststore filename\n" + "\n"

				 + "-tp, --truststorepasswd\t"
				 + "trust store password\n" + "\n"

				 + "-k, --keystorepath\t"
				 + "complete path to keystore filename, having client's private and public key.\n" + "\n"

				 + "-kp, --keystorepasswd\t"
				 + "key store password\n" + "\n"

				 + "-pkpwd, --privatekeypasswd\t"
				 + "private key password\n" + "\n");
	}

	/**
	 * Logs the message, prints the end banner and terminates the JVM with rv's code, so it never
	 * returns and statements after a call never run, including enclosing finally blocks.
	 */
	private static void bailout(String msg, ReturnValue rv) {
		Util.err("ERROR: " + msg);
		System.out.println("<<<<<<<<<<<<<<<<<<<<<< SSE Command Line Scanner Application End >>>>>>>>>>>>>>>>>>>>");
		System.exit(rv.code());
	}

	/**
	 * Set from the verbose switch by processLegacy and processMultipleFiles; when true, each
	 * scanned file gets a printReport call.
	 */
	private static boolean verbosity = false;

	/**
	 * Null until main stores the parsed switches; every process method reads it directly, so they
	 * must run only after parseCommandLine.
	 */
	private static Map<String, String> map = null;

	/**
	 * Matches the help switches case-insensitively; main uses it only when help is the sole
	 * argument.
	 */
	private static boolean checkHelp(String arg) {
		if (arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("--help"))
			return true;
		else
			return false;
	}

	private static boolean checkMode(String arg) {
		if (arg.equalsIgnoreCase("-mode") || arg.equalsIgnoreCase("--mode"))
			return true;
		else
			return false;
	}

	/**
	 * Full help: the usage text followed by the exit-code description.
	 */
	private static void printHelp() {
		usage();
		Util.log("\n");
		Util.log("Description:");
		Util.log("");
		Util.log(HELPMSG);
	}

	/**
	 * Scans the single file named by -f and exits through bailout on any error; on success it
	 * returns rv (SUCCESS for a clean file, INFECTED or REPAIRED), which main exits with.
	 */
	static ReturnValue processLegacy() {
		System.out.println("In Legacy processing mode");

		ReturnValue rv = ReturnValue.SUCCESS;
		// The static implementation choice must be made before createScanEngine is called below;
		// only an explicit "true" selects the older one.
		String olderSDKProperty = System.getProperty("ssecls.older");
		if (olderSDKProperty != null
				&& olderSDKProperty.equalsIgnoreCase("true")) {
			ScanEngine.setNewImplmentation(false);
			System.out.println("Older implementation requested by user");
		} else {// the newer one is default
			ScanEngine.setNewImplmentation(true);
			System.out.println("Newer implementation requested by user");

		}
		FileOutputStream fos = null;
		File tempFile = null;

		// system properties read by the scan engine connection code

		// allow_204 is set to true by default, unless explicitly set to false
		// i.e. turn it off when the system property is set to false.
		String allow204Str = System.getProperty("ssecls.allow_204");
		// Only "false" in any case skips this; any other value such as "no" still sets the engine
		// property to true.
		if (allow204Str == null || !allow204Str.equalsIgnoreCase("false")) {
			System.setProperty("com.lanretro.sse.allow_204", "true");
		}

		// If user wants to set these properties, he/she can. It will not be
		// over-ridden.
		// defaults:
		String timeoutStr = System.getProperty("ssecls.read_timeout", "300000");
		// Both strings are parsed with Integer.parseInt when the engine is created; a non-numeric
		// value throws NumberFormatException, which lands in the generic catch and exits with
		// INVALID_ARGUMENTS.
		String retryTimeStr = System.getProperty("ssecls.fail_retry_time",
				"3000");

		// SSE server list
		List<ScanEngineInfo> list = new LinkedList<ScanEngineInfo>();

		ScanEngine se = null;
		try {
			String vs = map.get(VERBOSE);
			// A flag switch is stored as "true", so this is true only when -b was given.
			verbosity = (vs != null && vs.equalsIgnoreCase("true")) ? true
					: false;

			// ssl information
			String trustpath = map.get(TRUSTSTOREPATH);
			String trustpasswd = map.get(TRUSTSTOREPASSWD);

			SecureConnectionInfo scInfo = null;
			// Secure settings are built only when both truststore path and password are non-empty;
			// otherwise scInfo stays null and parseScanEngineInfo returns plain entries even for
			// servers marked secure.
			if (trustpath != null && !trustpath.isEmpty()
					&& trustpasswd != null && !trustpasswd.isEmpty()) {
				scInfo = new SecureConnectionInfo();
				scInfo.setTrustStorePath(trustpath);
				scInfo.setTrustStorePwd(trustpasswd);

				String keystorepath = map.get(KEYSTOREPATH);
				String keystorepasswd = map.get(KEYSTOREPASSWD);
				String privateKeypwd = map.get(PRIVATEKEYPASSWD);
				// The keystore needs both path and password; the private key password is passed as
				// given and may be null.
				if (keystorepath != null && !keystorepath.isEmpty()
						&& keystorepasswd != null && !keystorepasswd.isEmpty()) {
					scInfo.setKeyStorePath(keystorepath);
					scInfo.setKeyStorePwd(keystorepasswd);
					scInfo.setPvtKeyPwd(privateKeypwd);
				}
			}

			// parse the server list
			String serverString = map.get(SERVERLIST);
			if (serverString == null) {
				serverString = "127.0.0.1:1344";
			}
			if (serverString.indexOf(SERVER_DELIM) == -1) {
				ScanEngineInfo serInfo = parseScanEngineInfo(serverString, scInfo);
				list.add(serInfo);
			} else {
				// String.split drops trailing empty strings, so "a:1344;b:1344;" yields two
				// entries, the same as without the final ';'.
				String[] serlist = serverString.split(SERVER_DELIM);
				for (String serstr : serlist) {
					ScanEngineInfo seinfo = parseScanEngineInfo(serstr, scInfo);
					list.add(seinfo);
				}
			}

			// Stays DEFAULT when -a is absent; an unknown name ends the run with
			// INVALID_ARGUMENTS.
			Policy act = Policy.DEFAULT;
			String actString = map.get(ACTION);
			if (actString != null) {
				String actionName = actString.toUpperCase();
				if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANONLY)) {
					act = Policy.SCAN;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANREPAIR)) {
					act = Policy.SCANREPAIR;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANREPAIRDELETE)) {
					act = Policy.SCANREPAIRDELETE;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_DEFAULT)) {
					act = Policy.DEFAULT;
				} else
					throw new ScannerException("Invalid scan action  "
							+ "value: " + actionName, ReturnValue.INVALID_ARGUMENTS);
			}

			// Look for file that needs to be scanned...
			String fileToScan = map.get(FILE_TO_SCAN);
			if (fileToScan == null) {
				throw new ScannerException("Incomplete arguments"
						+ map.get(FILE_TO_SCAN) + ".",
						ReturnValue.INVALID_ARGUMENTS);
			}

			File inputFile = new File(fileToScan);
			// A missing or unreadable file ends the run with SCANFILE_NOT_FOUND before any
			// temporary file or connection is made.
			if ((inputFile.exists() == false) || (inputFile.canRead() == false)) {
				throw new ScannerException("Cannot read "
						+ map.get(FILE_TO_SCAN) + ".",
						ReturnValue.SCANFILE_NOT_FOUND);
			}

			boolean clobberact = false;
			// Clobber is a flag switch, so its presence alone turns overwriting on.
			String clobberT = map.get(CLOBBER);
			if (clobberT != null) {
				clobberact = true;
			}

			try
			{
				// Receives what the scan request writes through fos; deleteOnExit removes it even
				// when bailout exits and the finally block below never runs.
				tempFile = File.createTempFile("ssecls$$$", null);
				tempFile.deleteOnExit();
			}
			catch (IOException e)
			{
				throw new ScannerException("Cannot create temporary file :"
						+ e.getMessage(), ReturnValue.CAN_NOT_CREATE_OUTPUT);
			}

			// Opened before the engine exists, so every later failure path has to close it; the
			// catches and finally below do so.
			fos = new FileOutputStream(tempFile);

			// The server list, read timeout (300000 unless set) and retry time (3000 unless set)
			// are fixed here for the whole scan.
			se = ScanEngine.createScanEngine(list,
					Integer.parseInt(timeoutStr), // read timeout
					Integer.parseInt(retryTimeStr)); // retry time - 3 sec

			// After five failed tries the engine reports MAX_TRIES_REACHED, which the
			// ScanException catch maps to SERVER_CONNECT_FAILED.
			ScanEngine.setMaxConnectionTries(5);

			StreamScanRequest ssr = null;
			// 0 is used when -p is absent; a non-numeric value throws NumberFormatException and
			// ends the run through the generic catch.
			int SSEapi = 0;
			if (map.get(API) != null) {
				SSEapi = Integer.parseInt(map.get(API));

				if (SSEapi != 2 && SSEapi != 1 && SSEapi != 0) {
					throw new ScannerException("Invalid api value\n" + "  value: "
							+ SSEapi, ReturnValue.INVALID_ARGUMENTS);
				}
			}
			// Only api 2 reads the insight switches; with api 0 or 1 any of them given on the
			// command line are accepted and ignored.
			if (SSEapi == 2) {

				//Validate the insight 'disable' field in the command
				boolean disableInsighPerReq = false;
				String disableInsigtString = map.get(DISABLEINSIGHT);

				if (disableInsigtString != null
						&& disableInsigtString.equalsIgnoreCase("true")) {
					// Insight is disabled for this request only when -d was given, since the flag
					// is stored as "true".
					disableInsighPerReq = true;
				}

				InsightOptions insightOptions = new InsightOptions();

				// Validate the AggLevel in the command
				String agglevel = map.get(AGGRESSIONLEVEL);

				if (agglevel != null) {
					int aggressivelevel = Integer.parseInt(agglevel);
					// Only 1 to 3 pass; for example "-l 4" ends the run with INVALID_ARGUMENTS,
					// and "-l x" fails in parseInt and exits through the generic catch.
					if (aggressivelevel < 1 || aggressivelevel > 3) {
						throw new ScannerException(
								"Invalid aggressionlevel value\n" + " value: "
										+ aggressivelevel,
										ReturnValue.INVALID_ARGUMENTS);
					}

					insightOptions
					.setInsightAggressionLevel(aggressivelevel);

				}

				// Validate the SHA256 value in the command. should be 64 in
				// length

				String sha256Hash = map.get(SHA256);
				if (sha256Hash != null) {
					// Only the length is checked: any 64-character value is accepted, and 63 or 65
					// characters are refused.
					if (sha256Hash.length() == 64) {
						insightOptions.setFileSHA256Hash(sha256Hash);

					}

					else {
						throw new ScannerException("Invalid sha256 value\n"
								+ " value: " + sha256Hash,
								ReturnValue.INVALID_ARGUMENTS);
					}
				}

				// Validate the MD5 value in the command. should be 32 in
				// length

				String md5Value = map.get(MD5);
				if (md5Value != null) {
					// As with SHA256, only the length of 32 is checked, not the characters.
					if (md5Value.length() == 32) {
						insightOptions.setFileMD5Hash(md5Value);

					}

					else {
						throw new ScannerException("Invalid md5 hash value\n"
								+ " value: " + md5Value,
								ReturnValue.INVALID_ARGUMENTS);
					}
				}

				// Validate the source ip value of the file.

				String sourceip = map.get(SOURCEIP);
				// Source IP and URL are passed on as given, with no format check.
				if (sourceip != null) {
					insightOptions.setSourceIP(sourceip);
				}

				// Validate the source URL of the file.

				String sourceurl = map.get(SOURCEURL);
				if (sourceurl != null) {
					insightOptions.setSourceURL(sourceurl);
				}

				// Validate Digital Signature of the file in the command

				String digitalsign = map.get(DIGITALLYSIGNED);
				if (digitalsign != null) {
					// Accepts exactly "0" or "1"; anything else, such as "yes", ends the run with
					// INVALID_ARGUMENTS.
					if (digitalsign.equalsIgnoreCase("0")) {
						insightOptions.setFileDigitallySigned(0);
					}

					else if (digitalsign.equalsIgnoreCase("1")) {
						insightOptions.setFileDigitallySigned(1);
					}

					else {
						throw new ScannerException(
								"Invalid digitallysigned value\n" + " value: "
										+ digitalsign,
										ReturnValue.INVALID_ARGUMENTS);
					}
				}
				// Validate the ReportInsight value in the command

				String reportinsight = map.get(REPORTINSIGHTINFO);
				if (reportinsight != null) {
					// Same rule as the digital signature switch: only "0" or "1".
					if (reportinsight.equalsIgnoreCase("0")) {
						insightOptions.setReportInsightInfo(0);
					}

					else if (reportinsight.equalsIgnoreCase("1")) {
						insightOptions.setReportInsightInfo(1);
					}

					else {
						throw new ScannerException(
								"Invalid reportinsightinfo value\n"
								+ " value: " + reportinsight,
								ReturnValue.INVALID_ARGUMENTS);
					}
				}

				String md5Hash = map.get(MD5);
				if (md5Hash != null) {
					insightOptions.setFileMD5Hash(md5Hash);

				}

				// The file is named by the path from -f, with the bare name as a display label,
				// and fos is where the scan output goes.
				ssr = se.createStreamScanRequest(map.get(FILE_TO_SCAN),
						inputFile.getName(), fos, act, disableInsighPerReq,
						insightOptions);

			} else if (SSEapi == 0) {
				// Legacy API call: no insight options and no extra flag.
				ssr = se.createStreamScanRequest(map.get(FILE_TO_SCAN),
						inputFile.getName(), fos, act);
			} else {
				// Reached only for api 1: uses the overload with a trailing true and no insight
				// options.
				ssr = se.createStreamScanRequest(map.get(FILE_TO_SCAN),
						inputFile.getName(), fos, act, true);
			}

			// The status decides the fatal cases below; every other status falls through, and the
			// outcome is then decided from the threat dispositions.
			Result rs = ssr.scanFile();

			switch (rs.getStatus()) {
			// These statuses end the run with their own exit code instead of SUCCESS, INFECTED or
			// REPAIRED.
			case FILE_ACCESS_FAILED:
				throw new ScannerException("Symantec Protection Engine can not access file.",
						ReturnValue.SSE_FAILED_TO_ACCESS_FILE);

			case NO_AV_LICENSE:
				throw new ScannerException("No valid AV license installed at Symantec Protection Engine.",
						ReturnValue.NO_AV_LICENSE);

			// When the server lists error details they are printed first; either way the run exits
			// with INTERNAL_SERVER_ERROR.
			case INTERNAL_SERVER_ERROR:
			{
				// Symantec Protection Engine reported Interal Server Error.
				int errorCount = rs.getInternalSrvErrCnt();
				if (errorCount > 0)
				{
					InternalSrvErrInfo[] errorInfos = rs
							.getInternalSrvErrInfoList();

					Util.logf(
							"Symantec Protection Engine reported (%d) internal server error(s).\n",
							errorCount);

					int idx = 1;
					for (InternalSrvErrInfo info : errorInfos)
					{
						Util.logf("<-- %d --> \n", idx++);
						Util.logf("	File name            : %s\n", info.getFileName());
						Util.logf("	Error Description    : %s\n", info.getErrDesc());
						Util.logf("	Error ID             : %s\n", info.getErrId());
						Util.logf("	Component name       : %s\n", info.getComponentName());
					}
					throw new ScannerException("End of internal server error information.",
							ReturnValue.INTERNAL_SERVER_ERROR);
				}
				else
				{
					throw new ScannerException("Symantec Protection Engine reported internal server error.",
							ReturnValue.INTERNAL_SERVER_ERROR);
				}
			}

			default:
				break;
			}
			
			// Closed before any copy-back, so the temporary file holds the full output when it is
			// read below.
			if ( fos != null ) fos.close();
			ThreatInfoEx[] threatInfoList = rs.getThreatInfo();

			int repairedCount = 0;
			int infectedCount = 0;

			// Disposition 0 counts as infected, 1 or 2 as repaired; a non-numeric disposition is
			// skipped silently, and any other number is logged and counted as neither.
			for (ThreatInfoEx threatInfo : threatInfoList)
			{
				try {
					switch (Integer.parseInt(threatInfo.getDisposition())) {
					case 0:
						infectedCount++;
						break;

					case 1:
					case 2:
						repairedCount++;
						break;

					default:
						Util.err("Fatal Error:Unknown Response from Symantec Protection Engine");
						break;
					}
				} catch (NumberFormatException nfe) {

				}
			}

			// Repaired only when every threat was repaired. For example, dispositions 1, 2 and 0
			// give repairedCount 2 of 3, so repaired is false and rv becomes INFECTED because
			// infectedCount is 1. An empty list leaves rv at SUCCESS.
			boolean repaired = (repairedCount > 0) & 
					(repairedCount == threatInfoList.length);			
			if (repaired)
			{
				rv = ReturnValue.REPAIRED;
			}
			else if (infectedCount > 0) {
				rv = ReturnValue.INFECTED;
			}

			// With clobber even a clean file is replaced by the scan output; without it, only a
			// file whose threats were all repaired is replaced.
			if (repaired || clobberact)
			{
				// input will be closed in finally
				FileInputStream fis = null;
				
				// these stream will be closed in finally
				FileOutputStream scannedFileOutput = null;
				
				// The original is deleted before the copy; if the copy then fails, the run ends
				// with CAN_NOT_CREATE_OUTPUT, since the file is left empty or partly written.
				boolean success = inputFile.delete();
				// createNewFile runs only if the delete succeeded; either step failing ends the
				// run with CAN_NOT_CREATE_OUTPUT and the original already gone.
				success = success && inputFile.createNewFile();							

				if (success == false )
				{
					throw new ScannerException("Cannot clobber "
							+ inputFile.getAbsolutePath() + ".",
							ReturnValue.CAN_NOT_CREATE_OUTPUT);				
				}

				try {
					// The copy streams the temporary file in 64 KiB chunks, so file size does not
					// bound memory.
					byte[] bufary = new byte[65536];
					
					fis = new FileInputStream(tempFile);
					scannedFileOutput = new FileOutputStream(inputFile);
					
					int numread = -1;
					while ((numread = fis.read(bufary)) != -1)
					{
						scannedFileOutput.write(bufary, 0, numread);
					}
					
					fis.close();
					// Nulling each stream after it closes stops the finally block below from
					// closing it again.
					fis = null;	
					
					scannedFileOutput.flush();
					scannedFileOutput.close();
					scannedFileOutput = null;
				} catch (Exception e) {
					throw new ScannerException("Cannot clobber "
							+ inputFile.getAbsolutePath() + ": " + e.getMessage(),
							ReturnValue.CAN_NOT_CREATE_OUTPUT);
				} finally {
					/* Close the stream in case the code does not flow through above */ 
					if ( fis != null) fis.close();
					if ( scannedFileOutput != null ) scannedFileOutput.close();
				}
			
			}

			// If verbose option has been set
			if (verbosity) {
				// With api 0 the report leaves out true file type, extra threat and insight
				// details.
				if (SSEapi == 0)
					printReport(inputFile, rs, repaired, false);
				else
					printReport(inputFile, rs, repaired, true);
			}
			
		} catch (ScannerException e) {
			// bailout exits, so fos is closed here because the outer finally block will not run on
			// this path.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			bailout(e.getMessage(), e.errorcode);

		} catch (ScanException e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// MAX_TRIES_REACHED and ERROR_INVALID_INPUT exit with specific codes; any other code
			// falls through to the generic error exit below.
			switch (e.getExceptionCode()) {
			case MAX_TRIES_REACHED:
				bailout("Failed to connect to server.",
						ReturnValue.SERVER_CONNECT_FAILED);
				break;
			case ERROR_INVALID_INPUT:

				bailout(e.getMessage(), ReturnValue.INVALID_ARGUMENTS);
				break;

			default:
				break;
			}

			bailout("Unknown error in execution : " + e.getMessage(),
					ReturnValue.GENERIC_ERROR);

		} catch (Exception e) {
			// Catches everything else, including NumberFormatException from the numeric switches
			// and IOException from the streams, and reports it as invalid arguments after showing
			// usage.
			usage();
			bailout("Invalid Arguments ", ReturnValue.INVALID_ARGUMENTS);
		} finally {
			/* delete the temporary file and close the stream */
			try {
				// Runs only when no catch called bailout, which means on the success path.
				if (tempFile != null)
					tempFile.delete();
				if (fos != null)
					fos.close();

			} catch (Exception e) {
			}
		}		

		// SUCCESS, INFECTED or REPAIRED; every error has already exited.
		return rv;
	}

	/**
	 * Scans each file in the ';' list with one engine; per-file errors are printed and the loop
	 * moves on, except unexpected exceptions, which end the whole run. Returns the outcome of the
	 * last file found infected or repaired, or SUCCESS.
	 */
	static ReturnValue processMultipleFiles() {

		// Setup is identical to processLegacy except that one engine and one policy serve every
		// file in the list; setup failures exit through bailout just as in legacy mode.
		System.out.println("In Multiple Files processing mode");

		ReturnValue rv = ReturnValue.SUCCESS;

		// SSE server list
		List<ScanEngineInfo> list = new LinkedList<ScanEngineInfo>();
		String[] filelist = null;

		ScanEngine se = null;
		Policy act = Policy.DEFAULT;

		try {

			// system properties read by the scan engine connection code

			// allow_204 is set to true by default, unless explicitly set to
			// false i.e. turn it off when the system property is set to false.
			String allow204Str = System.getProperty("ssecls.allow_204");
			// Same rule as legacy mode: only "false" in any case skips setting the engine
			// property.
			if (allow204Str == null || !allow204Str.equalsIgnoreCase("false")) {
				System.setProperty("com.lanretro.sse.allow_204", "true");
			}

			// If user wants to set these properties, he/she can. It will not be
			// over-ridden.
			// defaults:
			String timeoutStr = System.getProperty("ssecls.read_timeout",
					"300000");
			String retryTimeStr = System.getProperty("ssecls.fail_retry_time",
					"3000");

			// fiddling with the property ends here

			String vs = map.get(VERBOSE);
			// Read once here and applied to every file in the list.
			verbosity = (vs != null && vs.equalsIgnoreCase("true")) ? true
					: false;

			// ssl information
			String trustpath = map.get(TRUSTSTOREPATH);
			String trustpasswd = map.get(TRUSTSTOREPASSWD);

			SecureConnectionInfo scInfo = null;
			// Same rule as legacy mode: secure settings exist only when both truststore values are
			// non-empty, and the keystore is added only when both of its values are too.
			if (trustpath != null && !trustpath.isEmpty()
					&& trustpasswd != null && !trustpasswd.isEmpty()) {
				scInfo = new SecureConnectionInfo();
				scInfo.setTrustStorePath(trustpath);
				scInfo.setTrustStorePwd(trustpasswd);

				String keystorepath = map.get(KEYSTOREPATH);
				String keystorepasswd = map.get(KEYSTOREPASSWD);
				String privateKeypwd = map.get(PRIVATEKEYPASSWD);
				if (keystorepath != null && !keystorepath.isEmpty()
						&& keystorepasswd != null && !keystorepasswd.isEmpty()) {
					scInfo.setKeyStorePath(keystorepath);
					scInfo.setKeyStorePwd(keystorepasswd);
					scInfo.setPvtKeyPwd(privateKeypwd);
				}
			}

			String actString = map.get(ACTION);

			// The policy is fixed once for all files; an unknown name stops the run before any
			// file is scanned.
			if (actString != null) {
				String actionName = actString.toUpperCase();
				if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANONLY)) {
					act = Policy.SCAN;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANREPAIR)) {
					act = Policy.SCANREPAIR;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_SCANREPAIRDELETE)) {
					act = Policy.SCANREPAIRDELETE;
				} else if (actionName.equalsIgnoreCase(SCAN_ACTION_DEFAULT)) {
					act = Policy.DEFAULT;
				} else
					throw new ScannerException("Invalid scan action  "
							+ "value: " + actionName, ReturnValue.INVALID_ARGUMENTS);
			}

			// parse the server list
			String serverString = map.get(SERVERLIST);

			if (serverString == null) {
				serverString = "127.0.0.1:1344";
			}

			// Server entries are parsed exactly as in legacy mode.
			if (serverString.indexOf(SERVER_DELIM) == -1) {
				ScanEngineInfo serInfo = parseScanEngineInfo(serverString,
						scInfo);
				list.add(serInfo);
			} else {
				String[] serlist = serverString.split(SERVER_DELIM);
				for (String serstr : serlist) {
					ScanEngineInfo seinfo = parseScanEngineInfo(serstr, scInfo);
					list.add(seinfo);
				}
			}

			String fileString = map.get(FILELIST);

			// The file list is mandatory in this mode: without it, end with INVALID_ARGUMENTS.
			if (fileString == null) {
				System.out.println("File list provided null");
				throw new ScannerException("No file list given (-fl).", ReturnValue.INVALID_ARGUMENTS);
			}

			// single file: append the delimiter
			if (fileString.indexOf(SERVER_DELIM) == -1) {
				// For example, "a.txt" becomes "a.txt;", which split turns into the single entry
				// "a.txt" because trailing empty strings are dropped.
				fileString += SERVER_DELIM;
			}

			filelist = fileString.split(SERVER_DELIM);

			// Parsing the timeout strings here means a non-numeric property stops the whole run
			// before the loop.
			se = ScanEngine.createScanEngine(list,
					Integer.parseInt(timeoutStr), // read timeout
					Integer.parseInt(retryTimeStr)); // retry time - 3 sec

			ScanEngine.setMaxConnectionTries(5);

		} catch (ScannerException e) {
			Util.log("Exception : " + e.getMessage() + "  "
					+ e.errorcode.toString() + " " + e.errorcode.code());
			System.out.println("Exception : " + e.getMessage() + "  "
					+ e.errorcode.toString() + " " + e.errorcode.code());
			bailout(e.getMessage(), e.errorcode);
		} catch (ScanException e) {
			switch (e.getExceptionCode()) {
			case MAX_TRIES_REACHED:
				Util.log("Failed to connect to server: MAX_TRIES_REACHED");
				System.out
				.println("Failed to connect to server: MAX_TRIES_REACHED");
				bailout("Failed to connect to server.",
						ReturnValue.SERVER_CONNECT_FAILED);
				break;
			case ERROR_INVALID_INPUT:
				Util.log("INVALID Arguments : " + e.getMessage());
				System.out.println("INVALID Arguments : " + e.getMessage());
				bailout(e.getMessage(), ReturnValue.INVALID_ARGUMENTS);
				break;

			default:
				break;
			}

			Util.log("Unknown error in execution :  " + e.getMessage());
			System.out.println("Unknown error in execution :  "
					+ e.getMessage());

			bailout("Unknown error in execution : " + e.getMessage(),
					ReturnValue.GENERIC_ERROR);

		} catch (Exception e) {
			usage();
			bailout("Invalid Arguments ", ReturnValue.INVALID_ARGUMENTS);
		}

		// Both are assigned whenever the setup try completes, and its catches all exit, so this
		// guard only matters if setup returns without either being set.
		if (se == null || filelist == null) {
			usage();
			bailout("Invalid Arguments ", ReturnValue.INVALID_ARGUMENTS);
		}

		// Each file gets its own temporary file and stream; ScannerException and ScanException for
		// one file are logged and the loop moves on, leaving rv unchanged for that file.
		for (String fString : filelist) {
			File tempFile = null;
			FileOutputStream fos = null;
			try {
				if (fString == null) {
					throw new ScannerException("Incomplete arguments"
							+ fString + ".", ReturnValue.INVALID_ARGUMENTS);
				}

				File inputFile = new File(fString);
				// A missing or unreadable entry is logged with SCANFILE_NOT_FOUND and skipped; the
				// rest of the list is still scanned.
				if ((inputFile.exists() == false)
						|| (inputFile.canRead() == false)) {
					throw new ScannerException("Cannot read " + fString + ".",
							ReturnValue.SCANFILE_NOT_FOUND);
				}

				boolean clobberact = false;
				String clobberT = map.get(CLOBBER);
				if (clobberT != null) {
					clobberact = true;
				}

				try {
					// A fresh temporary file per entry, removed in this iteration's finally block.
					tempFile = File.createTempFile("ssecls$$$", null);
					tempFile.deleteOnExit();
				} catch (IOException e) {
					throw new ScannerException(
							"Cannot create temporary file :" + e.getMessage(),
							ReturnValue.CAN_NOT_CREATE_OUTPUT);
				}

				fos = new FileOutputStream(tempFile);

				StreamScanRequest ssr = null;
				int SSEapi = 0;
				// Re-read and re-validated on every iteration, so an invalid -p value is reported
				// once per file.
				if (map.get(API) != null) {
					SSEapi = Integer.parseInt(map.get(API));

					if (SSEapi != 2 && SSEapi != 1 && SSEapi != 0) {
						throw new ScannerException("Invalid api value\n"
								+ "  value: " + SSEapi,
								ReturnValue.INVALID_ARGUMENTS);
					}
				}
				if (SSEapi == 2) {

					// Validate the disableinsight field in the command
					boolean disableInsighPerReq = false;
					String disableInsigtString = map.get(DISABLEINSIGHT);

					if (disableInsigtString != null
							&& disableInsigtString.equalsIgnoreCase("true")) {
						disableInsighPerReq = true;
					}

					InsightOptions insightOptions = new InsightOptions();

					// Validate the insight aggression level in the command
					String agglevel = map.get(AGGRESSIONLEVEL);

					if (agglevel != null) {
						// A non-numeric level throws NumberFormatException, which the generic
						// catch turns into an exit for the whole run, not a skip of this file.
						int aggressivelevel = Integer.parseInt(agglevel);
						if (aggressivelevel < 1 || aggressivelevel > 3) {
							throw new ScannerException(
									"Invalid aggressionlevel value\n"
											+ " value: " + aggressivelevel,
											ReturnValue.INVALID_ARGUMENTS);
						}

						insightOptions
						.setInsightAggressionLevel(aggressivelevel);

					}

					// Validate the SHA256 value in the command. should be 64
					// in length

					String sha256Hash = map.get(SHA256);
					if (sha256Hash != null) {
						// Only the length of 64 is checked, not the characters.
						if (sha256Hash.length() == 64) {
							insightOptions.setFileSHA256Hash(sha256Hash);

						}

						else {
							throw new ScannerException("Invalid sha256 value\n"
									+ " value: " + sha256Hash,
									ReturnValue.INVALID_ARGUMENTS);
						}
					}

					// Validate the MD5 value in the command. should be 32 in
					// length

					String md5Value = map.get(MD5);
					if (md5Value != null) {
						// Only the length of 32 is checked.
						if (md5Value.length() == 32) {
							insightOptions.setFileMD5Hash(md5Value);

						}

						else {
							throw new ScannerException("Invalid md5 hash value\n"
									+ " value: " + md5Value,
									ReturnValue.INVALID_ARGUMENTS);
						}
					}

					// Validate the source ip value of the file.

					String sourceip = map.get(SOURCEIP);
					if (sourceip != null) {
						insightOptions.setSourceIP(sourceip);
					}

					// Validate the source URL of the file.

					String sourceurl = map.get(SOURCEURL);
					if (sourceurl != null) {
						insightOptions.setSourceURL(sourceurl);
					}

					// Validate Digital Signature of the file in the command

					String digitalsign = map.get(DIGITALLYSIGNED);
					if (digitalsign != null) {
						// Only "0" or "1" are accepted; anything else is logged for this file,
						// which is then skipped.
						if (digitalsign.equalsIgnoreCase("0")) {
							insightOptions.setFileDigitallySigned(0);
						}

						else if (digitalsign.equalsIgnoreCase("1")) {
							insightOptions.setFileDigitallySigned(1);
						}

						else {
							throw new ScannerException(
									"Invalid digitallysigned value\n"
											+ " value: " + digitalsign,
											ReturnValue.INVALID_ARGUMENTS);
						}
					}
					// Validate the ReportInsight value in the command

					String reportinsight = map.get(REPORTINSIGHTINFO);
					if (reportinsight != null) {
						if (reportinsight.equalsIgnoreCase("0")) {
							insightOptions.setReportInsightInfo(0);
						}

						else if (reportinsight.equalsIgnoreCase("1")) {
							insightOptions.setReportInsightInfo(1);
						}

						else {
							throw new ScannerException(
									"Invalid reportinsightinfo value\n"
											+ " value: " + reportinsight,
											ReturnValue.INVALID_ARGUMENTS);
						}
					}

					String md5Hash = map.get(MD5);
					if (md5Hash != null) {
						insightOptions.setFileMD5Hash(md5Hash);

					}

					// The path from the list is sent as the file to scan, with its bare name as
					// the display label.
					ssr = se
							.createStreamScanRequest(fString, inputFile
									.getName(), fos, act, disableInsighPerReq,
									insightOptions);

				} else if (SSEapi == 0) {
					ssr = se.createStreamScanRequest(fString,
							inputFile.getName(), fos, act);
				} else {
					ssr = se.createStreamScanRequest(fString,
							inputFile.getName(), fos, act, true);
				}

				// Status handling matches legacy mode; other statuses fall through to disposition
				// counting.
				Result rs = ssr.scanFile();

				switch (rs.getStatus()) {
				case FILE_ACCESS_FAILED:
					throw new ScannerException("Symantec Protection Engine can not access file.",
							ReturnValue.SSE_FAILED_TO_ACCESS_FILE);

				case NO_AV_LICENSE:
					throw new ScannerException("No valid AV license installed at Symantec Protection Engine.",
							ReturnValue.NO_AV_LICENSE);

				// As in legacy mode, any internal server error ends this file's scan after its
				// details are logged; here the loop then continues with the next file.
				case INTERNAL_SERVER_ERROR:
					// Symantec Protection Engine reported Interal Server Error.
					int errorCount = rs.getInternalSrvErrCnt();
					if (errorCount > 0) {
						InternalSrvErrInfo[] errorInfos = rs
								.getInternalSrvErrInfoList();

						Util.logf(
								"Symantec Protection Engine reported (%d) internal server error(s).\n",
								errorCount);

						int idx = 1;
						for (InternalSrvErrInfo info : errorInfos) {
							Util.logf("<-- %d --> \n", idx++);
							Util.logf("	File name            : %s\n",
									info.getFileName());
							Util.logf("	Error Description    : %s\n",
									info.getErrDesc());
							Util.logf("	Error ID             : %s\n",
									info.getErrId());
							Util.logf("	Component name       : %s\n",
									info.getComponentName());
						}
						throw new ScannerException("End of internal server error information.",
								ReturnValue.INTERNAL_SERVER_ERROR);
					} else {
						throw new ScannerException("Symantec Protection Engine reported internal server error.",
								ReturnValue.INTERNAL_SERVER_ERROR);
					}

				default:
					break;

				}				

				// Closed and nulled so the copy below reads complete data and the catches and
				// finally block do not close it again.
				fos.close();
				fos = null;
				
				ThreatInfoEx[] threatInfoList = rs.getThreatInfo();

				int repairedCount = 0;
				int infectedCount = 0;

				// Same disposition rule as legacy mode: 0 means infected, 1 or 2 means repaired,
				// non-numeric values are skipped and other numbers are logged only.
				for (ThreatInfoEx threatInfo : threatInfoList) {
					try {
						switch (Integer.parseInt(threatInfo.getDisposition())) {
						case 0:
							infectedCount++;
							break;

						case 1:
						case 2:
							repairedCount++;
							break;

						default:
							Util
							.err("Fatal Error:Unknown Response from Symantec Protection Engine");
							break;
						}
					} catch (NumberFormatException nfe) {

					}
				}

				// Repaired only when every threat on this file was repaired and there was at least
				// one.
				boolean repaired = (repairedCount > 0) & (repairedCount == threatInfoList.length);

				if (repaired) {
					// rv keeps the outcome of the last file that was repaired or infected; a later
					// clean file does not reset it. For example, a list of infected a and clean b
					// ends with INFECTED, and repaired a with infected b ends with INFECTED.
					rv = ReturnValue.REPAIRED;
				} else if (infectedCount > 0) {
					rv = ReturnValue.INFECTED;
				}

				// As in legacy mode, the original is deleted before the copy, so a failed copy
				// leaves it empty or partial and is reported as this file's error.
				if (repaired || clobberact) {

					FileInputStream fis = null;
					FileOutputStream scannedFileOutput = null;

					// createNewFile runs only if the delete succeeded.
					boolean success = inputFile.delete();
					success = success && inputFile.createNewFile();
					
					if (success == false) {
						throw new ScannerException("Cannot clobber "
								+ inputFile.getAbsolutePath() + ".",
								ReturnValue.CAN_NOT_CREATE_OUTPUT);
					}

					try {
						// The copy uses 64 KiB chunks, as in legacy mode.
						byte[] bufary = new byte[65536];
						fis = new FileInputStream(tempFile);
						scannedFileOutput = new FileOutputStream(inputFile);
						int numread = -1;
						while ((numread = fis.read(bufary)) != -1) {
							scannedFileOutput.write(bufary, 0, numread);
						}
						scannedFileOutput.flush();
						if (fis != null)
							fis.close();
						if (scannedFileOutput != null)
							scannedFileOutput.close();

					}

					catch (Exception e) {
						if (fis != null)
							fis.close();
						if (scannedFileOutput != null)
							scannedFileOutput.close();
						throw new ScannerException("Cannot clobber "
								+ inputFile.getAbsolutePath() + ": " + e.getMessage(),
								ReturnValue.CAN_NOT_CREATE_OUTPUT);
					}
				}

				// If verbose option has been set
				if (verbosity) {
					if (SSEapi == 0)
						printReport(inputFile, rs, repaired, false);
					else
						printReport(inputFile, rs, repaired, true);
				}

			} catch (ScannerException e) {
				// This file's stream is closed and the error logged; the loop goes on to the next
				// entry, and the finally block below still deletes the temporary file.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				Util.log("Exception : " + e.getMessage() + "  "
						+ e.errorcode.toString() + " " + e.errorcode.code());
				System.out.println("Exception : " + e.getMessage() + "  "
						+ e.errorcode.toString() + " " + e.errorcode.code());

			} catch (ScanException e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				switch (e.getExceptionCode()) {
				case MAX_TRIES_REACHED:
					Util.log("Failed to connect to server: MAX_TRIES_REACHED");
					System.out
					.println("Failed to connect to server: MAX_TRIES_REACHED");

					// continue skips the generic error message below; the finally block still runs
					// before the next entry.
					continue;
				case ERROR_INVALID_INPUT:
					Util.log("INVALID Arguments : " + e.getMessage());
					System.out.println("INVALID Arguments : " + e.getMessage());

					// break leaves only the switch, so this case also logs the generic error lines
					// below.
					break;

				default:
					break;
				}

				Util.log("Unknown error in execution :  " + e.getMessage());
				System.out.println("Unknown error in execution :  "
						+ e.getMessage());

			} catch (Exception e) {
				// Unlike the two catches above, this ends the whole run, so the remaining files
				// are not scanned.
				usage();
				bailout("Invalid Arguments ", ReturnValue.INVALID_ARGUMENTS);
			} finally {
				// close the stream in case the code does not flow through above
				try {
					// Runs after every entry, including after continue, so temporary files do not
					// pile up while the list is processed.
					if ( tempFile != null )
						tempFile.delete();
					if ( fos != null )
						fos.close();
					
				} catch (Exception e) {
				}

			}
		}

		// SUCCESS unless some file was repaired or infected; per-file errors never change it.
		return rv;
	}

	/**
	 * Mode 2: sets up SSECLSLogger from -log and -loglevel, then lets ConfigXMLFileHandler read
	 * the config file and ScanningThreadPool run its requests. Without a non-blank -cfg it throws
	 * IllegalArgumentException, which main turns into usage and INVALID_ARGUMENTS. It returns
	 * nothing, so main exits with SUCCESS unless bailout ran first.
	 */
	static void processMultiThreadedReq() {

		System.out.println("In Multi-Threaded processing mode");
		SSECLSLogger slogger = null;

		// Used only when -log is absent or blank, paired with Level.OFF.
		String logFile = "ssecls.log";

		String cfgfile = map.get(CFGFILE);
		if (cfgfile != null) {
			// Trimming means a value of only spaces counts as absent, which reaches the
			// IllegalArgumentException at the end.
			cfgfile = cfgfile.trim();
		}

		// ASSERT: config file is mandatory in this mode
		if (cfgfile != null && cfgfile.length() > 0) {

			String logopt = map.get(LOGFILE);
			if (logopt != null) {
				logopt = logopt.trim();
			}

			if (logopt == null || logopt.length() <= 0) {
				System.out.println("Logging option not specified, turning it OFF");
				slogger = new SSECLSLogger(logFile, true, Level.OFF);
				slogger.initialize();

			} else {
				System.out.println("Logging option specified");
				String loglevel = map.get(LOGLEVEL);
				if (loglevel != null) {
					loglevel = loglevel.trim();
				}
				if (loglevel != null && loglevel.length() > 0) {
					// Levels 0 to 4 map to OFF, WARNING, INFO, FINEST and ALL; any other number
					// falls back to INFO. A non-numeric level throws NumberFormatException outside
					// the try below, and main reports it as invalid arguments.
					switch (Integer.parseInt(loglevel.trim())) {
					case 0:
						System.out.println("Logging level set to OFF");
						slogger = new SSECLSLogger(logopt, false, Level.OFF);
						break;
					case 1:
						System.out.println("Logging level set to WARNING & ERROR");
						slogger = new SSECLSLogger(logopt, false,
								Level.WARNING);
						break;
					case 2:
						System.out.println("Logging level set to INFO");
						slogger = new SSECLSLogger(logopt, false, Level.INFO);
						break;
					case 3:
						System.out.println("Logging level set to Detail");
						slogger = new SSECLSLogger(logopt, false,
								Level.FINEST);
						break;
					case 4:
						System.out.println("Logging level set to ALL");
						slogger = new SSECLSLogger(logopt, false, Level.ALL);
						break;
					default:
						System.out
						.println("ERROR: Invalid log level specified, defaulting to INFO ");
						slogger = new SSECLSLogger(logopt, false, Level.INFO);
						break;

					}
				} else {
					System.out
					.println("ERROR: No log level specified, defaulting to INFO ");
					slogger = new SSECLSLogger(logopt, false, Level.INFO);
				}
				// The logger is initialized before the config file is read, so the thread pool
				// starts with logging already set up.
				slogger.initialize();

			}

			ConfigXMLFileHandler handler = new ConfigXMLFileHandler(cfgfile);
			try {
				// This mode always selects the newer implementation; the ssecls.older property is
				// not consulted here.
				ScanEngine.setNewImplmentation(true);
				// The handler must be initialized before the pool is built from it; a
				// ScannerException exits with its own code, and any other failure exits with
				// GENERIC_ERROR.
				handler.intialize();
				new ScanningThreadPool(handler).executeScanRequestFromList();
			} catch (ScannerException e) {
				System.out.println("Exception : " + e.getMessage() + "  "
						+ e.errorcode.toString() + " " + e.errorcode.code());
				bailout(e.getMessage(), e.errorcode);
			} catch (Exception e) {
				System.out
				.println("There was some problem reading configuration from file : "+ e.getMessage());
				bailout("There was some problem reading configuration from file : " + e.getMessage(),
						ReturnValue.GENERIC_ERROR);
			}

		} else {
			throw new IllegalArgumentException(
					"Invalid Argument: config file ("
							+ "-cfg" + ") is required in this mode, please refer usage ");
		}
	}

	public static void main(String[] args) {

		System.out.println();
		System.out
		.println("<<<<<<<<<<<<<<<<<<<<<< SSE Command Line Scanner Application Start >>>>>>>>>>>>>>>>>>>>");
		System.out.println();

		// Help is honoured only as the single argument; "-h" mixed with other switches is matched
		// as a switch and ignored by the modes.
		if (args.length == 1 && checkHelp(args[0])) {
			printHelp();
			System.exit(ReturnValue.SUCCESS.code());
		}

		// Every mode needs at least "-mode <n>", so fewer than two tokens shows usage and exits
		// with INVALID_ARGUMENTS.
		if (args.length < 2) {
			usage();
			System.exit(ReturnValue.INVALID_ARGUMENTS.code());
		}

		ReturnValue rv = ReturnValue.SUCCESS;
		try {
			// Process the command line...
			map = parseCommandLine(args);

			// Reached only after the whole command line parsed without a duplicate switch or a
			// missing value.
			String modeString = map.get(CLSMODE);
			if (modeString != null && modeString.length() > 0) {
				// A non-numeric mode throws NumberFormatException, a subclass of
				// IllegalArgumentException, so the first catch below handles it.
				switch (Integer.parseInt(modeString.trim())) {
				case 0:
					rv = processLegacy();
					break;
				case 1:
					rv = processMultipleFiles();
					break;
				case 2:
					processMultiThreadedReq();
					break;
				default:
					System.out
					.println("ERROR: Invalid mode operation provided");
					rv = ReturnValue.INVALID_ARGUMENTS;
					break;
				}

				System.out.println();
				System.out
				.println("<<<<<<<<<<<<<<<<<<<<<< SSE Command Line Scanner Application End >>>>>>>>>>>>>>>>>>>>");
				System.out.println();
				// The process always ends here with rv: the outcome of mode 0 or 1, SUCCESS after
				// mode 2, or INVALID_ARGUMENTS for an invalid mode. Errors have already exited
				// through bailout.
				System.exit(rv.code());

			} else {
				// Any other switches are ignored when -mode is missing.
				System.out
				.println("ERROR: Specifying -mode is mandatory for SSECLS application");
				rv = ReturnValue.INVALID_ARGUMENTS;

				System.out.println();
				System.out.println("\n \n"
						+ "<<<<<<<<<<<<<<<<<<<<<< SSE Command Line Scanner Application End >>>>>>>>>>>>>>>>>>>>");
				System.out.println();
				System.exit(rv.code());
			}

		} catch (IllegalArgumentException iae) {
			// Covers duplicate switches, a bad mode number and a missing -cfg in mode 2.
			System.out.println("Invalid or Illegal arguments specified : "
					+ iae.getMessage());
			usage();
			System.exit(ReturnValue.INVALID_ARGUMENTS.code());
		} catch (Exception iae) {
			// For example, a value switch given as the last token makes parseCommandLine read past
			// the array; that lands here.
			System.out.println("Problem while processing command line arguments : "
							+ iae.getMessage());
			usage();
			System.exit(ReturnValue.INVALID_ARGUMENTS.code());
		}
	}

	private static ScanEngineInfo parseScanEngineInfo(String sdata,
			SecureConnectionInfo sci) {
		String host = null;
		int port = 1344;
		int colonPos = -1;
		String info = null;
		int timeout = -1;
		boolean isSecure = false;
		boolean isPersistent = false;
		int connCount = 0;

		if ((colonPos = sdata.indexOf(':')) == -1) {
			host = sdata;
			return new ScanEngineInfo(host, port);
		}

		host = sdata.substring(0, colonPos);
		info = sdata.substring(colonPos + 1);
		colonPos = -1;

		if ((colonPos = info.indexOf(':')) == -1) {
			// With two fields, the persistence, count and security values are left to the
			// two-argument ScanEngineInfo constructor.
			port = Integer.parseInt(info);
			return new ScanEngineInfo(host, port);
		}
		port = Integer.parseInt(info.substring(0, colonPos));

		info = info.substring(colonPos + 1);
		colonPos = -1;

		// With exactly three fields, for example "host:1344:false", the entry takes the persistent
		// flag with a count of 0, so "true" here is refused when the engine is created, since a
		// pool needs a count.
		if ((colonPos = info.indexOf(':')) == -1) {

			// Any value other than "true" in any case counts as non-persistent.
			isPersistent = info.equalsIgnoreCase("true") ? true : false;

			return new ScanEngineInfo(host, port, isPersistent, connCount);
		} else {
			isPersistent = info.substring(0, colonPos).equalsIgnoreCase("true") ? true
					: false;
		}

		info = info.substring(colonPos + 1);
		colonPos = -1;
		if ((colonPos = info.indexOf(':')) == -1) {
			connCount = Integer.parseInt(info);
			// A count is kept only for persistent entries; a non-persistent entry falls back to
			// host and port alone.
			if (isPersistent) {
				return new ScanEngineInfo(host, port, isPersistent, connCount);
			} else {
				return new ScanEngineInfo(host, port);
			}

		} else {
			connCount = Integer.parseInt(info.substring(0, colonPos));
		}

		info = info.substring(colonPos + 1);
		colonPos = -1;

		if ((colonPos = info.indexOf(':')) == -1) {
			// colonPos is -1 here, so the substring is the whole remaining text: "true" in any
			// case marks the entry secure.
			isSecure = info.substring(colonPos + 1, info.length())
					.equalsIgnoreCase("true") ? true : false;
		} else {
			isSecure = info.substring(0, colonPos).equalsIgnoreCase("true") ? true
					: false;
			// Fields after the fifth are cut off here and never read.
			info = info.substring(colonPos + 1);
		}

		// A server marked secure without truststore details gets a plain entry with no secure info
		// instead of failing.
		if (isSecure && sci != null) {
			return new ScanEngineInfo(host, port, isPersistent, connCount,
					true, sci);
		} else {
			return new ScanEngineInfo(host, port, isPersistent, connCount,
					false, null);
		}

	}

	/**
	 * Parse command line for options specified with command line application
	 *
	 * @param args
	 *            the array on command line arguments
	 * @return map containing CmdOption Object and value with it with value if
	 *         option has arguments
	 * @throws IllegalArgumentException
	 *             if an option is specified more than once.
	 */
	private static Map<String, String> parseCommandLine(String args[]) {
		// Switch matching is case-insensitive and exact, so "-fl" never matches "-f"; tokens that
		// match no switch, such as stray values, are skipped.
		Map<String, String> retValue = new HashMap<String, String>();
		int i = 0;
		for (i = 0; i < args.length; i++) {

			String arg = args[i];

			for (CmdOption opt : CMDOPTS) {
				if (opt.shortswitch.equalsIgnoreCase(arg)
						|| opt.longswitch.equalsIgnoreCase(arg)) {
					// A repeated switch throws even if both values are equal; main turns this into
					// usage and INVALID_ARGUMENTS.
					if (retValue.get(opt.optname) != null) {
						throw new IllegalArgumentException("Invalid "
								+ "Argument: argument specified more than " + "once");
					}

					String val = null;
					if (opt.hasargs) {
						// The value is the next token whatever it looks like; for example, "-f -b"
						// stores "-b" as the file and skips it as a switch. A value switch as the
						// last token reads past the array.
						i = i + 1;
						val = args[i];
					} else {
						// Flag switches store "true", which is what the verbose and disableinsight
						// checks compare against.
						val = "true";
					}
					retValue.put(opt.optname, val);
					break;
				}
			}
		}

		return retValue;
	}

	/**
	 * Prints one file's outcome through Util; repaired decides whether INFECTED_REPLACED reads as
	 * Repaired or Infected, and insightEnable adds true file type, extra threat fields, insight
	 * and APK details. Statuses not listed print no status line.
	 */
	private static void printReport(File fileWithLocation,
			Result result, boolean repaired,
			boolean insightEnable) {

		String fileScanned = "File Scanned: %s\n";
		String Scan_Status = "Scan Status: %s\n";

		String Qurantine_Status = "File Quarantine Status: %s\n";

		Util.logf(fileScanned, fileWithLocation.getAbsolutePath());

		switch (result.getStatus()) {
		case CLEAN:
			Util.logf(Scan_Status, "Clean");
			break;

		case FILE_ACCESS_FAILED:
			Util.logf(Scan_Status,
					"Symantec Protection Engine cannot access file.");
			break;

		case FILE_SIZE_TOO_LARGE:
			Util.logf(Scan_Status, "File size too large.");
			break;

		case INFECTED_REPLACED:
			// The server reporting a replacement is not enough: "Repaired" is shown only when
			// every threat's disposition counted as repaired.
			if (repaired) {
				Util.logf(Scan_Status, "Repaired");
			} else {
				Util.logf(Scan_Status, "Infected");
			}
			break;

		case INFECTED_UNREPAIRED:
			Util.logf(Scan_Status, "Infected");
			break;

		case NO_AV_LICENSE:
			Util.logf(Scan_Status, "No valid AV License installed at Symantec Protection Engine"); 
			break;

		case RESOURCE_UNAVAILABLE:
			Util.logf(Scan_Status, "Resource Unavailable.");
			break;

		default:
			break;

		}

		Util.logf(Qurantine_Status, result
				.getQuarantineStatus());

		if (insightEnable == true)

			Util.logf("True type of file  : %s\n",
					result.getTrueFileType());

		ThreatInfoEx[] threatInfo = result
				.getThreatInfo();
		// The heading is printed only when there is at least one threat entry; each entry then
		// prints its file name and the optional fields that are present.
		if (threatInfo.length > 0) {
			Util.log("");
			Util.log("");
			Util.log("Infection(s) list:");
		}

		for (ThreatInfoEx tinfo : threatInfo) {
			Util.logf("	File name  : %s\n", tinfo.getFileName());
			if (tinfo.getViolationName() != null) {
				Util.logf("	Threat Name: %s\n", tinfo.getViolationName());
			}
			if (tinfo.getFileunscannable() != null) {
				
				Util.logf("	Unscannable: %s\n", tinfo.getFileunscannable());
			}

			// Print the Extra threatInfo as is

			if (insightEnable == true && tinfo.getIsExtraThreatInfoPresent()) {
				Util.logf("	ThreatCategory  : %s\n",
						tinfo.getThreatCategory());
				Util.logf("	UberCategory  : %s\n", tinfo.getUberCategory());
				Util.logf("	SubcategoryID  : %s\n",
						tinfo.getSubCategoryID());
				Util.logf("	Cumulative Risk Rating  : %s\n",
						tinfo.getCumulativeRiskRating());
				Util.logf("	Performance Impact  : %s\n",
						tinfo.getPerformanceImpact());
				Util.logf("	Privacy Impact  : %s\n",tinfo.getPrivacyImpact());
				Util.logf("	Ease of Removal  : %s\n",
						tinfo.getEaseOfRemoval());
				Util.logf("	Stealth  : %s\n", tinfo.getStealth());
				Util.logf("	SubCategory Description : %s\n",
						tinfo.getSubCategoryDescription());

			}

			if (insightEnable == true && tinfo.isInsightInfoPresent()) {

				// Results 1 to 5 each print one line, and result 1 also prints reputation, age,
				// prevalence, type and SHA256; any other value prints nothing.
				if (tinfo.getInsightResult() == 1) {

					Util.logf("	Insight Result  : %s\n", "Infected");

					Util.logf("	File Reputation  : %s\n",
							tinfo.getFileReputation());
					Util.logf("	File Age  : %s\n", tinfo.getFileAge());
					Util.logf("	File Prevalence: %s\n",
							tinfo.getFilePrevalence());
					Util.logf("	File Type  : %s\n", tinfo.getFileType());
					Util.logf("	File Sha256 value  : %s\n",
							tinfo.getFileSHA256());

				}

				if (tinfo.getInsightResult() == 2) {

					Util.logf("	Insight Result  : %s\n", "Network timed out.");

				}

				if (tinfo.getInsightResult() == 3) {

					Util.logf("	Insight Result  : %s\n", "Insight information unavailable.");

				}

				if (tinfo.getInsightResult() == 4) {

					Util.logf("	Insight Result  : %s\n","No Insight license.");

				}

				if (tinfo.getInsightResult() == 5) {

					Util.logf("	Insight Result  : %s\n", "Insight scannign error.");
				}

			}

			if (insightEnable == true && tinfo.isAPKResultInfoPresent()) {

				Util.logf("	APK Result Code  : %s\n",
						tinfo.getAPKResultCode());

			}

		}

	}

	public static void writeResponseToDisk(String dataTowriteToFile) {
		/* Do nothing ...*/
	}

	/**
	 * One switch definition: the map key, its short and long forms, and whether it takes the next
	 * token as its value; the two description fields are always set to empty strings.
	 */
	private static class CmdOption {
		final String optname;
		final String shortswitch;
		final String longswitch;
		final String argdesc;
		final String switchdesc;
		final boolean hasargs;
		final boolean optional;

		CmdOption(String optname, String shortswitch, String longswitch,
				boolean hasargs, boolean optional) {
			this.optname = optname;
			this.shortswitch = shortswitch;
			this.longswitch = longswitch;
			this.hasargs = hasargs;
			this.argdesc = "";
			this.switchdesc = "";
			this.optional = optional;
		}
	}

}
