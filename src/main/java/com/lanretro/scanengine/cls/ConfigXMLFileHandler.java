/*
 * Turns the mode-2 XML config into values the command-line scanner reads back through the getters.
 * intialize must run first: until then the getters return the field defaults and empty lists. It
 * reads the root element's three numbers, then builds one ScanEngineInfo per server element and
 * one ScanRequestInfo per scan element, in document order. Each attribute goes through attr, so a
 * missing attribute takes a default while a present one is trimmed. Any failure while parsing
 * surfaces as a single ScannerException with INVALID_ARGUMENTS.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.InsightOptions;
import com.lanretro.scanengine.api.ScanEngine;
import com.lanretro.scanengine.api.ScanException;
import com.lanretro.scanengine.api.SecureConnectionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML config of mode 2 (-mode 2 -cfg FILE):
 * <pre>
 * &lt;ssecls threads="2" maxtries="5" socketbuffersize="8"&gt;
 *   &lt;server host="127.0.0.1" port="1344" persistent="true" connections="2"
 *           failretrytime="1000" readwritetime="30000" secure="false"
 *           truststorepath="" truststorepasswd="" keystorepath="" keystorepasswd=""
 *           privatekeypasswd=""/&gt;
 *   &lt;scan filemode="false" path="/data/a.doc" action="SCANREPAIR" api="2"
 *         extendedinfo="true" clobber="false"&gt;
 *     &lt;insight insightaggressionlevel="2" SHA256="" MD5="" SourceIP="" SourceURL=""
 *              digitallysigned="0" reportinsightinfo="1"/&gt;
 *   &lt;/scan&gt;
 * &lt;/ssecls&gt;
 * </pre>
 * A missing attribute takes the default that ScanEngineInfo and Main use; the insight element
 * is optional, and each of its attributes is set only when given.
 */
final class ConfigXMLFileHandler {

	private final String configFile;
	/**
	 * These three defaults match the ones intialize passes to attr, so a file without the
	 * attributes reads the same as an unparsed handler.
	 */
	private int threadCount = 1;
	private int connMaxTries = 5;
	private int socketBufferSize = 4;
	/**
	 * One entry per server element, in document order.
	 */
	private final List<ScanEngine.ScanEngineInfo> scanEngineInfoList = new LinkedList<ScanEngine.ScanEngineInfo>();
	/**
	 * One entry per scan element, in document order.
	 */
	private final Vector<ScanRequestInfo> scanRequestList = new Vector<ScanRequestInfo>();

	ConfigXMLFileHandler(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * Parses the file; a file that is missing, unreadable or holds a bad value makes it throw
	 * INVALID_ARGUMENTS.
	 */
	void intialize() throws ScannerException {
		// Every exception is caught below: a parser error, a NumberFormatException from any
		// parseInt, or a ScanException from readInsightOptions. Fields set before the failure keep
		// their new values.
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(configFile)).getDocumentElement();
			// A present but empty attribute is not replaced by the default. For example,
			// threads="" makes attr return "", parseInt throws, and the whole file is rejected.
			threadCount = Integer.parseInt(attr(root, "threads", "1"));
			connMaxTries = Integer.parseInt(attr(root, "maxtries", "5"));
			socketBufferSize = Integer.parseInt(attr(root, "socketbuffersize", "4"));

			// getElementsByTagName searches all descendants, so a server element is read at any
			// depth under the root.
			NodeList servers = root.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				boolean isSecure = Boolean.parseBoolean(attr(server, "secure", "false"));
				SecureConnectionInfo sci = null;
				// The TLS attributes are read only when secure parses as true
				// (case-insensitively); each one that is missing is passed as null.
				if (isSecure) {
					sci = new SecureConnectionInfo(attr(server, "truststorepath", null),
							attr(server, "truststorepasswd", null), attr(server, "keystorepath", null),
							attr(server, "keystorepasswd", null), attr(server, "privatekeypasswd", null));
				}
				// Defaults used here: port 1344, not persistent, 0 connections, failretrytime
				// 1000, readwritetime 3000.
				scanEngineInfoList.add(new ScanEngine.ScanEngineInfo(attr(server, "host", "127.0.0.1"),
						Integer.parseInt(attr(server, "port", "1344")),
						Boolean.parseBoolean(attr(server, "persistent", "false")),
						Integer.parseInt(attr(server, "connections", "0")),
						Integer.parseInt(attr(server, "failretrytime", "1000")),
						Integer.parseInt(attr(server, "readwritetime", "3000")), isSecure, sci));
			}

			NodeList scans = root.getElementsByTagName("scan");
			for (int i = 0; i < scans.getLength(); i++) {
				Element scan = (Element) scans.item(i);
				// Only the first insight element inside this scan is used; without one, the
				// request gets null options.
				NodeList insight = scan.getElementsByTagName("insight");
				InsightOptions insightOptions = null;
				if (insight.getLength() > 0) {
					insightOptions = readInsightOptions((Element) insight.item(0));
				}
				// A missing path or action is passed as null, and a missing api as 0.
				scanRequestList.add(new ScanRequestInfo(Boolean.parseBoolean(attr(scan, "filemode", "false")),
						attr(scan, "path", null), attr(scan, "action", null),
						Integer.parseInt(attr(scan, "api", "0")),
						Boolean.parseBoolean(attr(scan, "extendedinfo", "false")),
						Boolean.parseBoolean(attr(scan, "clobber", "false")), insightOptions));
			}
		} catch (Exception e) {
			throw new ScannerException("Cannot read config file " + configFile + " : " + e.getMessage(),
					ReturnValue.INVALID_ARGUMENTS);
		}
	}

	/**
	 * Each option is set only when its attribute is present, so an absent option keeps whatever
	 * the InsightOptions constructor gives it. A value the setter rejects, such as aggression
	 * level 9 in the tests, escapes as ScanException and becomes INVALID_ARGUMENTS in intialize.
	 */
	private static InsightOptions readInsightOptions(Element insight) throws ScanException {
		InsightOptions insightOptions = new InsightOptions();
		String value;
		if ((value = attr(insight, "insightaggressionlevel", null)) != null)
			insightOptions.setInsightAggressionLevel(Integer.parseInt(value));
		if ((value = attr(insight, "SHA256", null)) != null)
			insightOptions.setFileSHA256Hash(value);
		if ((value = attr(insight, "MD5", null)) != null)
			insightOptions.setFileMD5Hash(value);
		if ((value = attr(insight, "SourceIP", null)) != null)
			insightOptions.setSourceIP(value);
		if ((value = attr(insight, "SourceURL", null)) != null)
			insightOptions.setSourceURL(value);
		if ((value = attr(insight, "digitallysigned", null)) != null)
			insightOptions.setFileDigitallySigned(Integer.parseInt(value));
		if ((value = attr(insight, "reportinsightinfo", null)) != null)
			insightOptions.setReportInsightInfo(Integer.parseInt(value));
		return insightOptions;
	}

	/**
	 * hasAttribute is what tells a missing attribute, which gets the default, from an empty one,
	 * which returns "".
	 */
	private static String attr(Element element, String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name).trim() : defaultValue;
	}

	int getThreadPoolThreadCount() {
		return threadCount;
	}

	int getConnMaxTries() {
		return connMaxTries;
	}

	int getSocketBufferSize() {
		return socketBufferSize;
	}

	/**
	 * Returns the live list, so a caller that changes it changes the handler's state.
	 */
	List<ScanEngine.ScanEngineInfo> getScanEngineInfoList() {
		return scanEngineInfoList;
	}

	/**
	 * Like the server list, this returns the live Vector rather than a copy.
	 */
	Vector<ScanRequestInfo> getScanRequestList() {
		return scanRequestList;
	}
}
