/*
 * Feeds hand-written reply lines to a StreamScanRequestImpl's parsing methods without any server.
 * Each test checks how status, counters, threat entries and definition info come out of the reply.
 * Every test builds its own request through request(), so no parsed state carries over between
 * tests.
 */
package com.lanretro.scanengine.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** The rules by which a request reads the server's scan reply. */
class ReplyParsingTest {

	/**
	 * Sets a fresh Result on the request before any parse method is called.
	 */
	private static StreamScanRequestImpl request() {
		StreamScanRequestImpl request = new StreamScanRequestImpl(InetAddress.getLoopbackAddress(), 1344, null,
				"a.txt", null, null, Policy.SCAN, false, true, false, null);
		request.result = new Result();
		return request;
	}

	@Test
	void parseHeaderReadsViolationsCountersAndUnscannableFiles() throws Exception {
		// After X-Violations-Found: 2, each violation takes four tab-prefixed lines: file name,
		// violation name, id and disposition. For example: bad.zip, Malformed container violation,
		// -8, 0. A 201 reply with violations gives INFECTED_REPLACED.
		Result result = request().parseHeader(new Vector<>(Arrays.asList("ICAP/1.0 201 Created",
				"ISTag: \"t\"", "X-Data-Scanned-Bytes: 68", "X-Total-Files-Scanned: 2",
				"X-File-True-Type: Text", "X-Violations-Found: 2",
				"\tbad.zip", "\tMalformed container violation", "\t-8", "\t0",
				"\teicar.com", "\tEICAR Test String", "\t-8", "\t1")));

		assertEquals(ResultStatus.INFECTED_REPLACED, result.getStatus());
		assertEquals(2, result.getTotalInfection());
		assertEquals(68, result.getDataScannedBytes());
		assertEquals(2, result.getTotalFilesScanned());
		assertEquals("Text", result.getTrueFileType());
		ThreatInfoEx[] threats = result.getThreatInfo();
		assertEquals("bad.zip", threats[0].getFileName());
		assertEquals("true", threats[0].getFileunscannable());
		assertEquals("0", threats[0].getDisposition());
		// id -8 counts as unscannable only together with a malformed-container name
		assertEquals("false", threats[1].getFileunscannable());
		assertEquals("EICAR Test String", threats[1].getViolationName());
		assertEquals("1", threats[1].getDisposition());
	}

	@Test
	void parseHeaderReadsServerErrorsAndStopsAtNoLicense() throws Exception {
		// After X-Error-Reason: 1, each error takes four lines: file, description, id and
		// component.
		Result error = request().parseHeader(new Vector<>(Arrays.asList("ICAP/1.0 500 Server Error",
				"X-Error-Reason: 1", "\ta.txt", "\tdecomposer failed", "\t42", "\tdecomposer")));
		assertEquals(ResultStatus.INTERNAL_SERVER_ERROR, error.getStatus());
		assertEquals(1, error.getInternalSrvErrCnt());
		InternalSrvErrInfo info = error.getInternalSrvErrInfoList()[0];
		assertEquals("decomposer failed", info.getErrDesc());
		assertEquals("42", info.getErrId());
		assertEquals("decomposer", info.getComponentName());

		// A 539 status gives NO_AV_LICENSE, and the violation lines that follow are not counted.
		Result noLicense = request().parseHeader(new Vector<>(Arrays.asList("ICAP/1.0 539 No License",
				"X-Violations-Found: 1", "\ta.txt")));
		assertEquals(ResultStatus.NO_AV_LICENSE, noLicense.getStatus());
		assertEquals(0, noLicense.getTotalInfection());
	}

	@Test
	void parseThreatDescSplitsTheExtendedDescription() {
		ThreatInfoEx threat = new ThreatInfoEx();
		// The name comes before the first "| "; each following key=value pair fills one field. The
		// extra-info flag is true when the full set is present.
		request().parseThreatDesc("EICAR Test String| ViralThreat=Virus| SubCategoryID=101| UberCategories=Test"
				+ "| CumulativeRiskRating=Low| PerformanceImpact=Low| PrivacyImpact=None| EaseOfRemoval=Easy"
				+ "| Stealth=Low| SubCategoryDescription=Test file", threat);
		assertEquals("EICAR Test String", threat.getViolationName());
		assertEquals("Virus", threat.getThreatCategory());
		assertEquals("101", threat.getSubCategoryID());
		assertEquals("Test", threat.getUberCategory());
		assertEquals("Low", threat.getCumulativeRiskRating());
		assertEquals("Easy", threat.getEaseOfRemoval());
		assertEquals("Low", threat.getStealth());
		assertEquals("Test file", threat.getSubCategoryDescription());
		assertTrue(threat.getIsExtraThreatInfoPresent());

		ThreatInfoEx partial = new ThreatInfoEx();
		// The category comes out as Adware although ViralThreat=Virus follows. With only these
		// keys, the subcategory stays null and the extra-info flag stays false.
		request().parseThreatDesc("Adware.X| NonViralThreat=Adware| ViralThreat=Virus", partial);
		assertEquals("Adware.X", partial.getViolationName());
		assertEquals("Adware", partial.getThreatCategory());
		assertNull(partial.getSubCategoryID());
		assertFalse(partial.getIsExtraThreatInfoPresent());

		ThreatInfoEx plain = new ThreatInfoEx();
		// With no pairs at all, the category is an empty string rather than null.
		request().parseThreatDesc("EICAR Test String", plain);
		assertEquals("EICAR Test String", plain.getViolationName());
		assertEquals("", plain.getThreatCategory());
	}

	@Test
	void parseInsightDescReadsEveryField() {
		ThreatInfoEx threat = new ThreatInfoEx();
		// The value keeps its leading tab, and a value may contain spaces, such as "3 seconds".
		request().parseInsightDesc("\tInsightResult=1| Reputation=Bad| Age=3 seconds| Prevalence=2| FileType=Text"
				+ "| SHA256=abc", threat);
		assertTrue(threat.isInsightInfoPresent());
		assertEquals(1, threat.getInsightResult());
		assertEquals("Bad", threat.getFileReputation());
		assertEquals("3 seconds", threat.getFileAge());
		assertEquals("2", threat.getFilePrevalence());
		assertEquals("Text", threat.getFileType());
		assertEquals("abc", threat.getFileSHA256());
	}

	@Test
	void getDefsDateRevReadsDateAndRevision() throws Exception {
		String prefix = "X-Insight-Cache-Revocation-Content:";
		AtomicReference<String> date = new AtomicReference<>();
		AtomicReference<String> rev = new AtomicReference<>();
		StreamScanRequestImpl request = request();

		// The date is parsed as yyyyMMdd and stored as that Date's toString(); the revision is
		// stored as given.
		assertTrue(request.getDefsDateRev(prefix + " 20200115 123", prefix, date, rev));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20200115").toString(), date.get());
		assertEquals("123", rev.get());

		// An all-zero date and revision are both reported as "NA".
		assertTrue(request.getDefsDateRev(prefix + " 00000000 000", prefix, date, rev));
		assertEquals("NA", date.get());
		assertEquals("NA", rev.get());

		// A one-digit revision is refused and the method returns false; a line with another prefix
		// is refused the same way.
		assertFalse(request.getDefsDateRev(prefix + " 20200115 1", prefix, date, rev));
		assertFalse(request.getDefsDateRev("X-Other: 20200115 123", prefix, date, rev));
	}
}
