/*
 * Runs scan jobs on a fixed-size thread pool, one ScanningWorkerThread task per file or request.
 * The map-based constructor pairs with executeScanRequests, which reads a semicolon-separated file
 * list; the XML-config constructor builds the engine and request list used by
 * executeScanRequestFromList. Both execute methods shut the pool down and spin until every task
 * ends, so each instance runs one batch and the call blocks until then.
 */
package com.lanretro.scanengine.cls;

import com.lanretro.scanengine.api.ScanEngine;
import com.lanretro.scanengine.api.ScanException;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ScanningThreadPool {

	private int scanningThreadCnt;
	private ExecutorService threadExecutor;
	private Map<String, String> configMap;
	private ScanEngine scanEngine;
	private Vector<ScanRequestInfo> scRequestLst = null;
	private static final String FILELIST = "filelist";
	private static final String SERVER_DELIM = ";";

	ScanningThreadPool(int scanningThreadCount, Map<String, String> cMap, ScanEngine scanEng) {
		scanningThreadCnt = scanningThreadCount;
		threadExecutor = Executors.newFixedThreadPool(scanningThreadCnt);
		configMap = cMap;
		scanEngine = scanEng;
	}

	ScanningThreadPool(ConfigXMLFileHandler configXmlFileHandler) throws ScanException {
		scanningThreadCnt = configXmlFileHandler.getThreadPoolThreadCount();
		// Clamped to 1 because Executors.newFixedThreadPool throws IllegalArgumentException for a
		// count below one.
		if (scanningThreadCnt < 1) 
			scanningThreadCnt = 1;
		threadExecutor = Executors.newFixedThreadPool(scanningThreadCnt);
		scanEngine = ScanEngine.createScanEngine(configXmlFileHandler.getScanEngineInfoList(), 300000, 300000);
		scRequestLst = configXmlFileHandler.getScanRequestList();
		// The retry and buffer-size settings are static on ScanEngine and are applied only when
		// the engine was created.
		if (scanEngine != null){
			ScanEngine.setMaxConnectionTries(configXmlFileHandler.getConnMaxTries());
			ScanEngine.setSocketBufferSize(configXmlFileHandler.getSocketBufferSize());
		}
			
	}

	boolean executeScanRequestFromList() {
		boolean bRetVAl = true;
		if (scRequestLst.size() > 0) {
			int count = 1;
			for (ScanRequestInfo scReqInfo : scRequestLst) {
				System.out.println("Sending out scanrequest # : " + count);
				ScanningWorkerThread workerThread = new ScanningWorkerThread(scanEngine, scReqInfo);
				threadExecutor.execute(workerThread);
				count++;
			}
			threadExecutor.shutdown();
			while (!threadExecutor.isTerminated()) {
			}
			System.out.println("Finished all scanning requests");
			
		}
		// Returns true in every path, including an empty list, where no task is submitted and the
		// pool is left running.
		return bRetVAl;
	}

	boolean executeScanRequests() {
		boolean bRetVAl = true;
		String inputParam = configMap.get(FILELIST);
		if (inputParam == null) {
			System.out.println("File list provided null");
			bRetVAl = false;
		}

		if (bRetVAl) {
			// Example: a.txt becomes a.txt; and splits to just a.txt, as split drops trailing
			// empty strings; an empty list becomes a lone semicolon and submits no tasks.
			if (inputParam.indexOf(SERVER_DELIM) == -1) {
				inputParam += SERVER_DELIM;
			}

			for (String fileName : inputParam.split(SERVER_DELIM)) {

				ScanningWorkerThread workerThread = new ScanningWorkerThread(scanEngine, fileName, configMap);
				threadExecutor.execute(workerThread);
			}
			threadExecutor.shutdown();
			while (!threadExecutor.isTerminated()) {
			}
			System.out.println("Finished all scanning requests");
		}
		return bRetVAl;
	}

}
