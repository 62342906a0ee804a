/*
 * Supplies a shared java.util.logging Logger that writes formatted records to a file. getInstance
 * lazily builds the default instance, whose constructor stores the logger in the static field and
 * attaches a FileHandler for sseclsdefault.log, overwritten on each start. Any constructor
 * replaces the static logger, and the three-argument one attaches no handler until initialize() is
 * called.
 */
package com.lanretro.scanengine.cls;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class SSECLSLogger {

	final String logFileName;
	final boolean bAppendLogFile;
	public static Logger loggerInst = null;
	final Level logLevel;

	SSECLSLogger() {
		logFileName = "sseclsdefault.log";
		bAppendLogFile = false;
		loggerInst = Logger.getLogger("SSECLS-DEFAULTLogger");
		logLevel = Level.ALL;
		initialize();
	}

	SSECLSLogger(String fileName, boolean doAppend, Level level) {
		logFileName = fileName;
		bAppendLogFile = doAppend;
		loggerInst = Logger.getLogger("SSECLSLogger");
		logLevel = level;

	}

	public static synchronized Logger getInstance() {
		if (loggerInst == null) {
			new SSECLSLogger();
		}
		return loggerInst;
	}

	void initialize() {
		try {
			FileHandler fileHandler = new FileHandler(logFileName, bAppendLogFile);
			fileHandler.setFormatter(new SSECLSLogFormatter());
			loggerInst.addHandler(fileHandler);

			loggerInst.setLevel(logLevel);
			loggerInst.info("Logger Initialized START ----->");

		} catch (Exception e) {
			// Handler creation failures are printed and swallowed, leaving the logger without the
			// file handler.
			System.out.println("ERROR CREATING LOGGER FOR SSECLS : " + e.getMessage());
		}
	}

	void logMsg(Level level, String msg) {
		loggerInst.log(level, msg);
	}

	static public class SSECLSLogFormatter extends Formatter {
		/**
		 * Six S letters pad the millisecond count to six digits, so 45 ms shows as 000045, and hh
		 * is the 12-hour clock. A line reads like [02:15:07.000045 main:1 SSECLSLogger
		 * pkg.Cls::run]<INFO>:message.
		 */
		private static final MessageFormat messageFormat
        = new MessageFormat("[{3,date,hh:mm:ss.SSSSSS} {2} {0} {5}]<{1}>:{4} \n");
		@Override
		public String format(LogRecord record) {

            Object[] arguments = new Object[6];
		
			arguments[0] = record.getLoggerName();
			arguments[1] = record.getLevel();
			arguments[2] = Thread.currentThread().getName()+":"+ Thread.currentThread().getId();
			arguments[3] = new Date(record.getMillis());
			arguments[4] = record.getMessage();
			arguments[5] = record.getSourceClassName() + "::" + record.getSourceMethodName();

			return messageFormat.format(arguments);

		}

	}
}
