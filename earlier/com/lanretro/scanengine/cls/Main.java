/*
 * Scans one local file through one or more network scan servers and reports the outcome through
 * the process exit code. main turns the arguments into a map keyed by option name using
 * parseCommandLine, builds the server list with parseScanEngineInfo, maps the action to a Policy,
 * and picks one of three request forms from the api value; the server's response body is streamed
 * into a temporary file. Threat dispositions are then counted to choose the exit code, and the
 * temporary file is copied over the input when every threat was repaired or clobber was asked for.
 * Failures travel as ScannerException or ScanException to handlers that print a message and end
 * the process through bailout, while the static verbosity flag set early in main decides whether
 * printReport runs at the end.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.InsightOptions;
import com.lanretro.scanengine.api.Policy;
import com.lanretro.scanengine.api.Result;
import com.lanretro.scanengine.api.ScanEngine;
import com.lanretro.scanengine.api.ScanException;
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

public final class Main
{
    /**
     * These constants are keys in the map built by parseCommandLine, not the switches the user
     * types; for example "-s" and "--server" both store their value under "serverlist", and main
     * reads it back with that key.
     */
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
     * The mixed-case keys here are only ever looked up with exact-case Map.get against these same
     * constants, so their spelling has no effect on what the user may type.
     */
    private static final String SHA256 = "SHA256";
    private static final String MD5 = "MD5";
    private static final String SOURCEIP = "SourceIP";
    private static final String SOURCEURL = "SourceURL";
    private static final String DIGITALLYSIGNED = "digitallysigned";
    private static final String REPORTINSIGHTINFO = "reportinsightinfo";
    
    /**
     * Separator for several servers inside one -s value; a shell ends a command at an unquoted
     * ';', which is why the usage text tells the user to wrap the list in double quotes.
     */
    private static final String SERVER_DELIM = ";";

    /**
     * Accepted --action values; main compares them ignoring case, so "scanrepair" selects
     * Policy.SCANREPAIR, and any other word ends the run with INVALID_ARGUMENTS.
     */
    private static final String SCAN_ACTION_SCANONLY = "SCAN";
    private static final String SCAN_ACTION_SCANREPAIR = "SCANREPAIR";
    private static final String SCAN_ACTION_SCANREPAIRDELETE = "SCANREPAIRDELETE";
    private static final String SCAN_ACTION_DEFAULT = "DEFAULT";

    /**
     * Describes one recognised switch pair; parseCommandLine reads optname as the map key,
     * shortswitch and longswitch for matching, and hasargs to decide whether the next token is
     * consumed as the value.
     */
    private static class CmdOption
    {
        final String optname;
        final String shortswitch;
        final String longswitch;
        final String argdesc;
        final String switchdesc;
        /**
         * When true, parseCommandLine takes the following command-line token verbatim as the
         * value; when false, the option is stored as the string "true", which is what main tests
         * for flags such as verbose and disableinsight.
         */
        final boolean hasargs;
        final boolean optional;

        CmdOption(String name, String sshort, String slong, boolean args, boolean optional)
        {
            optname = name;
            shortswitch = sshort;
            longswitch = slong;
            hasargs = args;
            argdesc = "";
            switchdesc = "";
            optional = optional;
        }
    }

    /**
     * Searched in full for every command-line token, comparing both forms without regard to case;
     * short forms such as "-sha" and "-md5" are matched as whole tokens, so "-s" never matches
     * "-sha".
     */
    private static final CmdOption[] CMDOPTS =
    {
        new CmdOption(SERVERLIST, "-s", "--server", true, false),
        new CmdOption(FILE_TO_SCAN, "-f", "--file", true, false),
        new CmdOption(ACTION, "-a", "--action", true, true),
        new CmdOption(CLOBBER, "-c", "--clobber", false, true),
        new CmdOption(VERBOSE, "-b", "--verbose", false, true),
        new CmdOption(HELP, "-h", "--help", false, true),
        new CmdOption(API, "-p", "--api", true, true),
        new CmdOption(AGGRESSIONLEVEL, "-l", "--insightaggressionlevel", true, true),
        new CmdOption(DISABLEINSIGHT, "-d", "--disableinsight", false, true),
        new CmdOption(SHA256, "-sha", "--sha256", true, true),
        new CmdOption(SOURCEIP, "-i", "--sourceip", true, true),
        new CmdOption(SOURCEURL, "-u", "--sourceurl", true, true),
        new CmdOption(DIGITALLYSIGNED, "-n", "--notdigitallysigned", true, true),
        new CmdOption(MD5, "-md5", "--md5hash", true, true),
        new CmdOption(REPORTINSIGHTINFO, "-r", "--reportinsightinfo", true, true),
    };

    /**
     * Printed by printHelp after the usage text; it documents the exit-code meanings that main's
     * ReturnValue choices produce.
     */
    private static final String HELPMSG =
                "Symantec Protection Engine Command LineScanner scans the file for malware. The status of scan is indicated\n" +
                "using the return code.\n" +
                "  0:\tFile is clean. The file is clean and free of security risks.\n" +
                "  1:\tFile is blocked. The file is infected and/or is a security risk such as Spyware/Adware etc.\n" +
                "  2:\tFile is repaired. The file is repaired successfully by Symantec Protection Engine.\n" +
                "Server errors:\n" +
                " 11:\tSymantec Protection Engine reported internal server error.\n" +
                " 12:\tSymantec Protection Engine failed to access file.\n" +
                " 13:\tNo valid AV license installed at Symantec Protection Engine.\n" +
                "Client errors:\n" +
                " 21:\tUnknown error in execution.\n" +
                " 22:\tInvalid or less number of arguments supplied on the command line.\n" +
                " 23:\tFile not found.\n" +
                " 24:\tFailed to create output file.\n" +
                " 25:\tFailed to connect to server.\n" +
                " 26:\tIncorrect server details provided.\n" +
                "\n\nNOTE:\nSymantec Protection Engine Command Line Scanner by default replaces the\n" +
                "scanned file only if it is repaired. --clobber option forces the\n" +
                "scanned file to be overwritten with server response which can potentially\n" +
                "alter the type and contents of the file.\n";

    /**
     * Set once in main from the verbose option and read only after a scan finishes without an
     * error exit, to decide whether printReport runs.
     */
    private static boolean verbosity = false;

    /**
     * Called when there are too few arguments, from printHelp, and from the catch-all handler in
     * main just before it exits with INVALID_ARGUMENTS.
     */
    private static void usage()
    {
        Util.log("Usage:");
        Util.log("java -jar ssecls.jar [options] -f < file to scan> | --help\n\nOptions:\n" +
                "-s,--server\t<server>:<port>;[<server2>:<port2>...]. Defaults to 127.0.0.1:1344. \n" +
                "\t\tIf multiple servers are supplied then the server string should be enclosed in pair of double quotes.\n" +
                "\t\tFor example, \"<server>:<port>;<server2>:<port2>\".\n\n" +
                "-a,--action\tSCAN|SCANREPAIR|SCANREPAIRDELETE|DEFAULT\n\n" +
                "-c,--clobber\talways overwrite the scanned file with server response.\n\n" +
                "-b,--verbose\tprint the scan result on standard output.\n\n" +
                "-d,--disableinsight\tDisable insight scanning for file.\n\n" +
                "-l,--aggressionlevel\t<1|2|3>\n\tInsight aggression level to be used for scanning." +
                "\n\n-md5,--md5hash\tMD5 hash value of file.>\n\n" +
                "-sha,--sha256\t<SHA256 hash value of file.>\n\n" +
                "-i,--sourceip\t<Source IP of the file.>\n\n" +
                "-u,--sourceurl\t<Source URL of the file.>\n\n" +
                "-n,--digitallysigned\t<0|1>\n<File is not signed.>\n\n" +
                "-r,--reportinsightinfo\t<0|1>\n\n" +
                "\t0\tto disable insight result\n\n" +
                "\t1\tto enable insight result\n\n" +
                "-p,--api\t<0|1|2>\n\tUse 2 to scan file with new Insight API's, facilitates to provide file context (SHA256," +
                " MD5, digital signing status, source URL, source IP, etc) along with file scan request.Scan result provides more " +
                "information about threat detected and file details.\n\n" +
                "\tUse value 1 to scan file with new API's, provides more information about threat detected.\n\n" +
                "       \tUse value 0 to scan file with legacy API's. Defaults to 0.\n\n");
    }

    /**
     * System.exit never returns, so a call here ends the run at once: later statements in the
     * calling handler do not run and main's finally block is skipped, which is why each handler
     * closes fos first and why the temporary file relies on deleteOnExit.
     */
    private static void bailout(String message, ReturnValue value)
    {
        Util.err("ERROR: " + message);
        System.exit(value.code());
    }

    /**
     * Matches "-h" or "--help" ignoring case; main uses it only when that switch is the sole
     * argument, so "-h" mixed with other switches goes through normal parsing instead.
     */
    private static boolean checkHelp(String switchname)
    {
        if (switchname.equalsIgnoreCase("-h") || switchname.equalsIgnoreCase("--help"))
        {
            return true;
        }
        return false;
    }

    private static void printHelp()
    {
        usage();
        Util.log("\n");
        Util.log("Description:");
        Util.log("");
        Util.log(HELPMSG);
    }

    /**
     * returnCode starts at SUCCESS and is changed only to REPAIRED or INFECTED after a scan; every
     * other outcome leaves through bailout with its own code before the final System.exit is
     * reached.
     */
    public static void main(String[] args)
    {
        // If user asks for help, just show
        if (args.length == 1 && checkHelp(args[0]) == true)
        {
            printHelp();
            System.exit(ReturnValue.SUCCESS.code());
        }

        // Any run other than a lone help switch needs at least one switch and its value, such as
        // "-f file"; with no arguments or just one non-help argument, usage is printed and the
        // process exits with INVALID_ARGUMENTS.
        if (args.length < 2)
        {
            usage();
            System.exit(ReturnValue.INVALID_ARGUMENTS.code());
        }

        ReturnValue returnCode = ReturnValue.SUCCESS;
        File tempfile = null;
        FileOutputStream fos = null;

        // 204 responses are allowed unless explicitly disabled
        String allow_204 = System.getProperty("ssecls.allow_204");
        // A missing property or any value other than "false" in any case sets the engine-side
        // allow_204 property to "true"; only an explicit "false" leaves that property as it
        // already was.
        if (allow_204 == null || !allow_204.equalsIgnoreCase("false"))
        {
            allow_204 = "true";
            System.setProperty("com.lanretro.sse.allow_204",allow_204);
        }

        // Both values stay strings until ScanEngine.createScanEngine is called, where
        // Integer.parseInt turns them into numbers; a non-numeric property raises
        // NumberFormatException, which main's generic handler reports as invalid arguments.
        String read_timeout = System.getProperty("ssecls.read_timeout", "300000");
        String max_retry_time = System.getProperty("ssecls.fail_retry_time", "3000");
        ScanEngine.ScanEngineInfo engineInfo = null;
        List<ScanEngine.ScanEngineInfo> engineInfoList = new LinkedList<ScanEngine.ScanEngineInfo>();

        try
        {
            /* Get configuration options from command line */
            Map<String, String> argmap = parseCommandLine(args);

            /* set verbosity */
            String value = argmap.get(VERBOSE);
            // Only the literal "true" enables verbose output, and parseCommandLine stores exactly
            // that string for the -b flag.
            verbosity = value != null && value.equalsIgnoreCase("true");

            /* build server list */
            String optarg = argmap.get(SERVERLIST);
            // Without -s the scan goes to the default local server; parseScanEngineInfo then
            // separates host and port.
            if (optarg == null)
                optarg = "127.0.0.1:1344";
            // A value without ';' is one server; otherwise each piece becomes one entry in order,
            // so "a:1344;b:1345" yields a then b, and because String.split drops trailing empty
            // strings, "a:1344;" yields only a.
            if (optarg.indexOf(SERVER_DELIM) == -1)
            {
                engineInfo = parseScanEngineInfo(optarg);
                engineInfoList.add(engineInfo);
            }
            else
            {
                String servers[] = optarg.split(SERVER_DELIM);
                for (String server : servers)
                {
                    engineInfoList.add(parseScanEngineInfo(server));
                }
            }

                // Policy stays DEFAULT when -a is absent; it is passed unchanged to whichever
                // request form is built below.
                Policy policy = Policy.DEFAULT;
                
                // User has given the options, set the policy as follows.
                optarg = argmap.get(ACTION);
                if (optarg != null)
                {
                    // The upper-cased copy is what appears in the error message, so "-a foo" is
                    // reported as "FOO".
                    String uparg = optarg.toUpperCase();
                    if (uparg.equalsIgnoreCase(SCAN_ACTION_SCANONLY))
                        policy = Policy.SCAN;
                    else if (uparg.equalsIgnoreCase(SCAN_ACTION_SCANREPAIR))
                        policy = Policy.SCANREPAIR;
                    else if (uparg.equalsIgnoreCase(SCAN_ACTION_SCANREPAIRDELETE))
                        policy = Policy.SCANREPAIRDELETE;
                    else if (uparg.equalsIgnoreCase(SCAN_ACTION_DEFAULT))
                        policy = Policy.DEFAULT;
                    else
                        throw new ScannerException("Invalid scan action  value: " + uparg,
                            ReturnValue.INVALID_ARGUMENTS);
                }
                

            String inputfile = argmap.get(FILE_TO_SCAN);
            // The file switch is required; without it the run ends with INVALID_ARGUMENTS before
            // any temporary file or server connection is created.
            if (inputfile == null)
                throw new ScannerException("Incomplete arguments" + argmap.get(FILE_TO_SCAN) + ".",
                    ReturnValue.INVALID_ARGUMENTS);

            /* check access on input file */
            File inputfileobj = new File(inputfile);
            // The input must exist and be readable by this process; the check runs before any
            // network work, so a missing file ends the run with SCANFILE_NOT_FOUND without
            // contacting a server.
            if (inputfileobj.exists() == false || inputfileobj.canRead() == false)
                throw new ScannerException("Cannot read " + argmap.get(FILE_TO_SCAN) + ".",
                    ReturnValue.SCANFILE_NOT_FOUND);

            // clobber is a flag, so any stored value (parseCommandLine stores "true") turns the
            // request on.
            optarg = argmap.get(CLOBBER);
            boolean clobberRequested = false;
            if (optarg != null)
                clobberRequested = true;

            /* get a temporary file name */
            try
            {
                // The server's response is written into this file through fos; deleteOnExit also
                // removes it when a handler ends the run with System.exit, because main's finally
                // block does not run in that case.
                tempfile = File.createTempFile("ssecls$$$", null);
                tempfile.deleteOnExit();
            }
            catch (IOException e1)
            {
                throw new ScannerException("Cannot create temporary file :" + e1.getMessage(),
                    ReturnValue.CAN_NOT_CREATE_OUTPUT);
            }

            // fos is owned by main: it is closed after the status check, in each exception
            // handler, and again in finally; closing a FileOutputStream a second time has no
            // effect.
            fos = new FileOutputStream(tempfile);

            /* get the initial scan engine */
            ScanEngine scanEngine = ScanEngine.createScanEngine(engineInfoList,
                                                                Integer.parseInt(read_timeout),
                                                                Integer.parseInt(max_retry_time));
            // Exactly one of the three branches below assigns this, chosen by apiVersion, which
            // can only be 0, 1 or 2 once validated.
            StreamScanRequest streamApiObj = null;
            // Without -p the legacy form (0) is used; a non-numeric -p value makes
            // Integer.parseInt throw NumberFormatException, handled by the generic catch as
            // invalid arguments.
            int apiVersion = 0;

            //Set disable insight to false as default value
            boolean disableInsight = false;
            optarg = argmap.get(API);
            if (optarg != null)
            {
                apiVersion = Integer.parseInt(optarg);
                if (apiVersion != 2 && apiVersion != 1 && apiVersion != 0)
                    throw new ScannerException("Invalid api value\n  value: " + apiVersion,
                                               ReturnValue.INVALID_ARGUMENTS);
            }
            // Insight switches are read only on this path; with api 0 or 1, -d, -l, -sha, -md5,
            // -i, -u, -n and -r are still parsed into argmap but have no effect on the request.
            if (apiVersion == 2)
            {
                /* --disableinsight is specified - in that case need not scan
                 * file for insight result
                 */
                optarg = argmap.get(DISABLEINSIGHT);
                // disableinsight is a flag, so its stored value is "true" whenever the switch was
                // given.
                if (optarg != null && optarg.equalsIgnoreCase("true"))
                    disableInsight = true;

                //Set API default values
                InsightOptions insightOptions = new InsightOptions();
                // Setters on insightOptions are called only for options the user supplied, so any
                // field not set keeps the value the InsightOptions constructor gives it; these
                // locals only hold the parsed value on its way to the setter.
                int insightAggressionLevel = 0;
                String sourceIP = "";
                String sourceURL = "";
                int digitallySigned = -1;
                int reportInsightInfo = -1;
                String md5hash = "";
                String sha256 = "";

                //--insightaggressionlevel is specified
                optarg = argmap.get(AGGRESSIONLEVEL);
                if (optarg != null)
                {
                    insightAggressionLevel = Integer.parseInt(optarg);
                    // Accepted range is 1 to 3: "-l 4" throws ScannerException with
                    // INVALID_ARGUMENTS, while "-l x" fails in parseInt and reaches the generic
                    // handler, which also exits with INVALID_ARGUMENTS but prints usage first.
                    if (insightAggressionLevel < 1 || insightAggressionLevel > 3)
                    throw new ScannerException("Invalid aggressionlevel value\n" +
                                                   " value: " + insightAggressionLevel,
                                               ReturnValue.INVALID_ARGUMENTS);
                    insightOptions.setInsightAggressionLevel(insightAggressionLevel);
                }

                //--sha256 is specified
                optarg = argmap.get(SHA256);
                if (optarg != null)
                {
                    // Only the length is checked, 64 characters as in a hex SHA-256 digest; the
                    // characters themselves are not validated before being passed on.
                    if (optarg.length() == 64)
                    {
                        sha256 = optarg;
                        insightOptions.setFileSHA256Hash(sha256);
                    }
                    else
                        throw new ScannerException("Invalid sha256 value\n" +
                                                   " value: " + optarg,
                                                   ReturnValue.INVALID_ARGUMENTS);
                }

                //--md5hash is specified
                optarg = argmap.get(MD5);
                if (optarg != null)
                {
                    // Same length-only check, 32 characters as in a hex MD5 digest; a value of any
                    // other length ends the run with INVALID_ARGUMENTS.
                    if (optarg.length() == 32)
                    {
                        md5hash = optarg;
                        insightOptions.setFileMD5Hash(md5hash);
                    }
                    else
                        throw new ScannerException("Invalid md5 hash value\n" +
                                                   " value: " + optarg,
                                                   ReturnValue.INVALID_ARGUMENTS);
                }

                //source ip
                optarg = argmap.get(SOURCEIP);
                if (optarg != null)
                {
                    // Source IP and URL are passed to insightOptions exactly as typed, with no
                    // format check.
                    sourceIP = optarg;
                    insightOptions.setSourceIP(sourceIP);
                }

                //Source url
                optarg = argmap.get(SOURCEURL);
                if (optarg != null)
                {
                    sourceURL = optarg;
                    insightOptions.setSourceURL(sourceURL);
                }

                optarg = argmap.get(DIGITALLYSIGNED);
                if (optarg != null)
                {
                        // Only "0" or "1" is accepted; anything else, such as "yes", ends the run
                        // with INVALID_ARGUMENTS, and without -n digitallySigned stays -1 and no
                        // setter is called.
                        if (optarg.equalsIgnoreCase("0"))
                        {
                            digitallySigned = 0;
                            insightOptions.setFileDigitallySigned(digitallySigned);
                        }
                        else if (optarg.equalsIgnoreCase("1"))
                        {
                            digitallySigned = 1;
                            insightOptions.setFileDigitallySigned(digitallySigned);
                        }
                        else
                            throw new ScannerException("Invalid digitallysigned value\n" +
                                                           " value: " + optarg,
                                                       ReturnValue.INVALID_ARGUMENTS);
                }

                //-reportinsightinfo
                optarg = argmap.get(REPORTINSIGHTINFO);
                if (optarg != null)
                {
                        // Same 0/1 rule as digitallysigned; without -r the setter is not called
                        // and insightOptions keeps its own default.
                        if (optarg.equalsIgnoreCase("0"))
                        {
                            reportInsightInfo = 0;
                            insightOptions.setReportInsightInfo(reportInsightInfo);
                        }
                        else if (optarg.equalsIgnoreCase("1"))
                        {
                            reportInsightInfo = 1;
                            insightOptions.setReportInsightInfo(reportInsightInfo);
                        }
                        else
                            throw new ScannerException("Invalid reportinsightinfo value\n" +
                                                           " value: " + optarg,
                                                       ReturnValue.INVALID_ARGUMENTS);
                }
                //Getting MD5 hash value  
                optarg = argmap.get(MD5);
                if (optarg != null)
                {
                    md5hash = optarg;
                    insightOptions.setFileMD5Hash(md5hash);
                }

                //Create StreamScanRequest object for new API
                streamApiObj = scanEngine.createStreamScanRequest(
                                   argmap.get(FILE_TO_SCAN),
                                   inputfileobj.getName(), fos, policy, disableInsight,
                                   insightOptions);
            }
            else if (apiVersion == 0)
            {
                // Legacy request with only the path, display name, output stream and policy; later
                // the report prints without the extended threat fields.
                streamApiObj  = scanEngine.createStreamScanRequest(argmap.get(FILE_TO_SCAN), inputfileobj.getName(), fos, policy);
            }
            else
            {
                // Reached only for api 1, which passes an extra true argument; printReport later
                // treats api 1 like api 2 and prints extended fields when the result carries them.
                streamApiObj  = scanEngine.createStreamScanRequest(argmap.get(FILE_TO_SCAN), inputfileobj.getName(), fos, policy, true);
            }

            /* ask the package to scan the file */
            Result result = streamApiObj.scanFile();

            // Three statuses end the run with their own error codes; every other status, including
            // CLEAN, INFECTED_REPLACED, INFECTED_UNREPAIRED and FILE_SIZE_TOO_LARGE, falls through
            // to threat counting.
            switch (result.getStatus())
            {
            case FILE_ACCESS_FAILED:
            {
                throw new ScannerException("Symantec Protection Engine can not access file.",
                    ReturnValue.SSE_FAILED_TO_ACCESS_FILE);
            }
            case NO_AV_LICENSE:
            {
                throw new ScannerException("No valid AV license installed at Symantec Protection Engine.",
                    ReturnValue.NO_AV_LICENSE);
            }
            case INTERNAL_SERVER_ERROR:
            {
                throw new ScannerException("Symantec Protection Engine reported internal server error.",
                    ReturnValue.INTERNAL_SERVER_ERROR);
            }
            default:
            {
                break;
            }
            }

            // The temporary file must be closed before it is read back in the copy below, so that
            // every byte the scan wrote through fos is in the file.
            if (fos != null)
            {
                fos.close();
            }
            boolean repaired = false;
            boolean infected = false;
            int repairedcount;
            int infectedcount;
            int totalcount;
            /* now go through the scan results */
            ThreatInfoEx[] infoExArray = result.getThreatInfo();
            repairedcount = infectedcount = totalcount = 0;
            for (ThreatInfoEx ri : infoExArray)
            {
                try
                {
                    // Dispositions arrive as decimal strings: 0 counts as infected, 1 or 2 as
                    // repaired, any other number is logged and not counted, and a non-numeric
                    // value is skipped silently by the catch.
                    switch (Integer.parseInt(ri.getDisposition()))
                    {
                    case 0:
                        totalcount += 1;
                        infectedcount += 1;
                        break;
                    case 1:
                    case 2:
                        totalcount += 1;
                        repairedcount += 1;
                        break;
                    default:
                    {
                        Util.err("Fatal Error:Unknown Response from Symantec Protection Engine");
                        break;
                    }
                    }
                }
                catch (NumberFormatException ne)
                {
                }
            }
            // REPAIRED needs every entry to be repaired: dispositions 1,2,1 over three entries
            // give REPAIRED, while 1,1,0 give INFECTED; an entry with an unknown disposition also
            // blocks REPAIRED, and with no entries at all returnCode stays SUCCESS.
            if ((repaired = (repairedcount > 0 & repairedcount == infoExArray.length)) == true)
            {
                returnCode = ReturnValue.REPAIRED;
            }
            else if (infectedcount > 0)
            {
                infected = true;
                returnCode = ReturnValue.INFECTED;
            }

            // The input file is replaced with the server response only when all threats were
            // repaired or clobber was requested; a clean scan without clobber leaves the input
            // untouched.
            if (repaired || clobberRequested)
            {
                /* overwrite the input file */
                FileInputStream temp_in = null;
                FileOutputStream out_orig = null;
                // The original is deleted and recreated before copying. If either step or the copy
                // fails the scan result is not written back and the run exits with
                // CAN_NOT_CREATE_OUTPUT, leaving the input file possibly gone, empty or partial.
                if (!inputfileobj.delete() || !inputfileobj.createNewFile())
                    throw new ScannerException("Cannot clobber " + inputfileobj.getAbsolutePath()
                        + ".", ReturnValue.CAN_NOT_CREATE_OUTPUT);
                try
                {
                    // Copies the temporary file to the recreated input in 64 KiB chunks; read
                    // returns -1 at end of file, and each write uses only the bytes actually read
                    // in that pass.
                    byte[] temp_buffer = new byte[65536];
                    int num_read_bytes = -1;
                    temp_in = new FileInputStream(tempfile);
                    out_orig = new FileOutputStream(inputfileobj);
                    while ((num_read_bytes = temp_in.read(temp_buffer)) != -1)
                    {
                        out_orig.write(temp_buffer, 0, num_read_bytes);
                    }
                    out_orig.flush();
                    // On success both streams are closed here; if the copy throws, the catch below
                    // closes whichever streams were opened and converts the failure into
                    // CAN_NOT_CREATE_OUTPUT.
                    if (temp_in != null)
                    {
                        temp_in.close();
                    }
                    if (out_orig != null)
                    {
                        out_orig.close();
                    }
                }
                catch (Exception ioe)
                {
                    if (temp_in != null)
                    {
                        temp_in.close();
                    }
                    if (out_orig != null)
                    {
                        out_orig.close();
                    }
                    throw new ScannerException("Cannot clobber " + inputfileobj.getAbsolutePath()
                        + ": " + ioe.getMessage(), ReturnValue.CAN_NOT_CREATE_OUTPUT);
                }
            }

            /* Print a report at this point if in verbose mode */
            if (verbosity)
            {
                // Legacy scans (api 0) print only the basic threat fields; api 1 and 2 also print
                // extended threat, insight and APK details when the result marks them present.
                if(apiVersion == 0) {
                   printReport(inputfileobj, result, repaired, false);
                }
                else {
                    printReport(inputfileobj, result, repaired, true);
                }
            }
        }
        catch (ScannerException se)
        {
            // fos is closed here because bailout exits the process and the finally block will not
            // run afterwards.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException ie)
                {
                    ie.printStackTrace();
                }
            }
            bailout(se.getMessage(), se.errorcode);
        }
        catch (ScanException se)
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException ie)
                {
                    ie.printStackTrace();
                }
            }
            // bailout never returns, so each case ends the run at its own call; the case after
            // ERROR_INVALID_INPUT is never reached from it.
            switch (se.getExceptionCode())
            {
            case MAX_TRIES_REACHED:
                bailout("Failed to connect to server.", ReturnValue.SERVER_CONNECT_FAILED);
                break;
            case ERROR_INVALID_INPUT:
                bailout(se.getMessage(), ReturnValue.INVALID_ARGUMENTS);
            default:
                bailout("Unknown error in execution : " + se.getMessage(), ReturnValue.GENERIC_ERROR);
            }
        }
        catch (Exception e)
        {
            // Catches everything else, such as NumberFormatException from a port, api or level
            // value, a switch given twice, or a value switch left as the last token; usage is
            // printed and the exception message is not shown.
            usage();
            bailout("Invalid Arguments ", ReturnValue.INVALID_ARGUMENTS);
        }
        finally
        {
            // Reached only when no handler called bailout: the temporary file is deleted and fos
            // is closed again, with any failure here ignored.
            try
            {
                if (tempfile != null)
                    tempfile.delete();
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Final exit code for a completed scan: SUCCESS, REPAIRED or INFECTED as chosen above.
        System.exit(returnCode.code());
    }

    /**
     * Splits at the first ':' only: "host" keeps port 1344, "host:2000" gives port 2000, and
     * "host:" makes parseInt fail on an empty string, which main reports as invalid arguments.
     */
    private static ScanEngine.ScanEngineInfo parseScanEngineInfo(String server)
    {
        /* Convert input string in host and port format */
        String arg = server;
        ScanEngine.ScanEngineInfo engineInfo = null;
        int portno = 1344;
        String serverName = "";

        int colonLoc = -1;
        if ((colonLoc = arg.indexOf(':')) == -1)
            serverName = arg;
        else
        {
            serverName = arg.substring(0, colonLoc);
            portno = Integer.parseInt(arg.substring(colonLoc + 1, arg.length()));
        }
        
        engineInfo = new ScanEngine.ScanEngineInfo(serverName, portno);

        return engineInfo;
    }

    /**
     * Each token is compared with every CMDOPTS entry; tokens that match none are skipped
     * silently, and a value token is consumed with its switch, so it is never itself tested as a
     * switch.
     */
    private static Map<String, String> parseCommandLine(String[] args)
    {
        Map<String, String> args_map = new HashMap<String, String>();
        String currarg = null;
        String currval = null;
        for (int i = 0; i < args.length; i++)
        {
            currarg = args[i];
            for (CmdOption opt : CMDOPTS)
            {
                if (opt.shortswitch.equalsIgnoreCase(currarg)
                    || opt.longswitch.equalsIgnoreCase(currarg))
                {
                    // A repeated switch is rejected; this relies on stored values never being
                    // null, which holds because flags store "true" and values come from the
                    // argument array.
                    if (args_map.get(opt.optname) != null)
                        throw new IllegalArgumentException(
                            "Invalid Argument: argument specified more than once");
                    currval = null;
                    if (opt.hasargs)
                    {
                        // The next token is taken verbatim even if it looks like a switch, so "-f
                        // -b" scans a file named "-b"; when the switch is the last token, indexing
                        // past the array throws and main's generic handler reports invalid
                        // arguments.
                        currval = args[++i];
                    }
                    else
                        currval = "true";
                    args_map.put(opt.optname, currval);
                }
            }
        }
        return args_map;
    }

    /**
     * Prints the scanned path, a one-line status and, for each threat entry, its details;
     * isJsonReq is false only for api 0 and gates the extended, insight and APK sections.
     */
    private static void printReport(File inputfileobj, Result result, boolean repaired,
        boolean isJsonReq)
    {
        String FORMAT1_STR = "File Scanned: %s\n";
        String FORMAT2_STR = "Scan Status: %s\n";

        Util.logf(FORMAT1_STR, inputfileobj.getAbsolutePath());

        // Statuses not listed here print no status line; only the cases below produce one.
        switch (result.getStatus())
        {
        case FILE_ACCESS_FAILED:
        {
            Util.logf(FORMAT2_STR, "Symantec Protection Engine cannot access file.");
            break;
        }
        case NO_AV_LICENSE:
        {
            Util.logf(FORMAT2_STR, "No valid AV License installed at Symantec Protection Engine");
            break;
        }
        case CLEAN:
        {
            Util.logf(FORMAT2_STR, "Clean");
            break;
        }
        case FILE_SIZE_TOO_LARGE:
        {
            Util.logf(FORMAT2_STR, "Resource Unavailable");
            break;
        }
        // The same status is shown as Repaired or Infected depending on main's
        // all-entries-repaired count, so a partial repair still reads Infected.
        case INFECTED_REPLACED:
        {
            if (repaired)
                Util.logf(FORMAT2_STR, "Repaired");
            else
                Util.logf(FORMAT2_STR, "Infected");
            break;
        }
        case INFECTED_UNREPAIRED:
        {
            Util.logf(FORMAT2_STR, "Infected");
            break;
        }
        default:
        {
            break;
        }
        }
        /* now go through the scan results */
        ThreatInfoEx[] infoExArray = result.getThreatInfo();
        // The list header and entries appear only when the result holds at least one threat entry.
        if (infoExArray.length > 0)
        {
            Util.log("");
            Util.log("");
            Util.log("Infection(s) list:");
            for (ThreatInfoEx ri : infoExArray)
            {
                Util.logf("\tFile name  : %s\n", ri.getFileName());
                // Threat name and unscannable lines are printed only when the result supplies a
                // non-null value for them.
                if (ri.getViolationName() != null)
                    Util.logf("\tThreat Name: %s\n", ri.getViolationName());
                if (ri.getFileunscannable() != null)
                    Util.logf("\tUnscannable: %s\n", ri.getFileunscannable());
              //Check for extra threat info
                if (isJsonReq && ri.getIsExtraThreatInfoPresent()) {
                    Util.logf("\tThreatCategory  : %s\n", ri.getThreatCategory());
                    Util.logf("\tUberCategory  : %s\n", ri.getUberCategory());
                    Util.logf("\tSubcategoryID  : %s\n", ri.getSubCategoryID());
                    Util.logf("\tCumulative Risk Rating  : %s\n", ri.getCumulativeRiskRating());
                    Util.logf("\tPerformance Impact  : %s\n", ri.getPerformanceImpact());
                    Util.logf("\tPrivacy Impact  : %s\n", ri.getPrivacyImpact());
                    Util.logf("\tEase of Removal  : %s\n", ri.getEaseOfRemoval());
                    Util.logf("\tStealth  : %s\n", ri.getStealth());
                    Util.logf("\tSubCategory Description : %s\n", ri.getSubCategoryDescription());
                }
                // Insight result codes 1 to 5 each print one line of text, and only code 1 adds
                // reputation, age, prevalence, type and SHA-256 details; any other code prints
                // nothing.
                if (isJsonReq && ri.isInsightInfoPresent()) {
                                    if (ri.getInsightResult() == 1)
                                    {
                                        Util.logf("\tInsight Result  : %s\n", "Infected");
                                        Util.logf("\tFile Reputation  : %s\n", ri.getFileReputation());
                                        Util.logf("\tFile Age  : %s\n", ri.getFileAge());
                                        Util.logf("\tFile Prevalence: %s\n", ri.getFilePrevalence());
                                        Util.logf("\tFile Type  : %s\n", ri.getFileType());
                                        Util.logf("\tFile Sha256 value  : %s\n", ri.getFileSHA256());

                                    }
                                    if (ri.getInsightResult() == 2)
                                    {
                                        Util.logf("\tInsight Result  : %s\n", "Network timed out.");
                                    }
                                    if (ri.getInsightResult() == 3)
                                    {
                                        Util.logf("\tInsight Result  : %s\n",
                                                       "Insight information unavailable.");
                                    }
                                    if (ri.getInsightResult() == 4)
                                    {
                                        Util.logf("\tInsight Result  : %s\n", "No Insight license.");
                                    }
                                    if (ri.getInsightResult() == 5)
                                    {
                                        Util.logf("\tInsight Result  : %s\n", "Insight scannign error.");
                                    }
                  }
                // Printed for api 1 and 2 only, and only when the entry reports APK result data as
                // present.
                if (isJsonReq && ri.isAPKResultInfoPresent() ){
                    Util.logf("\tAPK Result Code  : %s\n", ri.getAPKResultCode());
                }
            }
        }
    }

    public static void writeResponseToDisk(String jsonreport)
    {
    }
}
