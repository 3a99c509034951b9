/*
 * Keeps log disk use in check once a day, a little after midnight, on every host. It zips access
 * logs more than a day old when access logging and compression are both on. It then deletes access
 * logs, plain or zipped, older than the retention days, and empties the run "logs" folder. The age
 * of an access log comes only from the date in its filename, parsed by isDaysAgoFile. Compression
 * runs before cleanup, so a file zipped in this run is already the .zip that the cleanup step
 * checks.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.utils.LoggerHelper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class DiskspaceManager extends DaemonBase {
	@Inject private EtxCore _core;
	
    /**
     * Pattern of the date part of an access log name, the text between "access-" and the first
     * dot, for example access-<yyyy_MM_dd>.log.
     */
    public static final DateFormat DATEFORMAT_LOG_FILENAME = new DateFormat("yyyy_MM_dd");
    private static final String ACCESS_LOG_PREFIX = "access-";
    private static final String ACCESS_LOG_SUFFIX = ".log";
    private static final String COMPRESSED_ACCESS_LOG_SUFFIX = ".zip";

    public DiskspaceManager() {
		scheduleAt("00:30:00"); // 0:30 AM
	}
    
    @Override
    protected void processFromAnyHost() {
		// Each step has its own try, so an exception in one step is dropped and the later steps
		// still run.
		try {
			compressAccessLogFiles();
		} catch(Exception ignore) {
		}
		try {
			cleanupAccessLogFiles();
		} catch(Exception ignore) {
		}
		try {
			cleanupRunLogsFolder();
		} catch(Exception ignore) {
		}
    }

    @Override
    protected void processFromMasterOnly() {
    }

    private void compressAccessLogFiles() {
		// Both settings must be on; with either off, no file is zipped.
		if (!ServerMain.getInstance().getServerSettings().isAccessLogEnable() || !ServerMain.getInstance().getServerSettings().isAccessLogCompress())
			return;
		
		File logDir = LoggerHelper.getLogDir();
		File[] listOfFiles = logDir.listFiles();
		for(int i = 0; i < listOfFiles.length; i++) {
			File accessLogFile = listOfFiles[i];
			try {
				// Name matching ignores case, and days=1 selects only files dated more than one
				// day before the current moment.
				if (!accessLogFile.isDirectory() && accessLogFile.getName().toLowerCase().startsWith(ACCESS_LOG_PREFIX) &&
						accessLogFile.getName().toLowerCase().endsWith(ACCESS_LOG_SUFFIX) && isDaysAgoFile(accessLogFile.getName(), 1)) {
					// The zip is written next to the log with ".zip" appended, so
					// access-<date>.log becomes access-<date>.log.zip and its date still parses.
					CoreUtils.zipFile(listOfFiles[i], accessLogFile.getCanonicalPath() + COMPRESSED_ACCESS_LOG_SUFFIX, 
							true);
				}
			} catch(Exception e) {			
				logger.debug("compressAccessLogFiles error {}", e.getMessage());
			}
		}    	
    }
    
    private void cleanupRunLogsFolder() {
    	// Clears everything under the run "logs" folder: subfolders are removed recursively and
    	// files one by one. A failure on one entry is logged at debug level and the loop goes on.
    	Path tmpFolder = Paths.get(ServerDir.getRunPath("logs"));
		File[] listOfFiles = tmpFolder.toFile().listFiles();
		for(int i = 0; i < listOfFiles.length; i++) {
			File file = listOfFiles[i];
			try {
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					file.delete();
				}
			} catch(Exception e) {			
				logger.debug("cleanupRunLogsFolder error {}", e.getMessage());
			}
		}    	
    }

    private void cleanupAccessLogFiles() {
		if (!ServerMain.getInstance().getServerSettings().isAccessLogEnable())
			return;
		
		// Number of days an access log is kept; files dated before now minus this many days are
		// deleted.
		int retainDays = ServerMain.getInstance().getServerSettings().getAccessLogRetainDays();

		File logDir = LoggerHelper.getLogDir();
		File[] listOfFiles = logDir.listFiles();
		for(int i = 0; i < listOfFiles.length; i++) {
			File accessLogFile = listOfFiles[i];
			try {
				// Matches zipped logs as well, because the date sits before the first dot in both
				// access-<date>.log and access-<date>.log.zip.
				if (!accessLogFile.isDirectory() && accessLogFile.getName().toLowerCase().startsWith(ACCESS_LOG_PREFIX) &&
					(accessLogFile.getName().toLowerCase().endsWith(ACCESS_LOG_SUFFIX) || accessLogFile.getName().toLowerCase().endsWith(COMPRESSED_ACCESS_LOG_SUFFIX))) {
					if (isDaysAgoFile(accessLogFile.getName(), retainDays))
					FileUtils.deleteQuietly(accessLogFile);
				}
			} catch(Exception e) {			
				logger.debug("cleanupAccessLogFiles error {}", e.getMessage());
			}
		}
    }
    
    /**
     * Returns true when the filename's date is strictly before the current time minus the given
     * days. A date part that fails to parse returns false, so that file is kept. Callers pass only
     * names ending in .log or .zip, so the dot that ends the date is always found.
     */
    private boolean isDaysAgoFile(String filename, int days) {
    	String fileDate = filename.substring(ACCESS_LOG_PREFIX.length(), filename.indexOf("."));
    	try {
	    	Date logFileDate = DATEFORMAT_LOG_FILENAME.parse(fileDate);
	    	Calendar calendar = Calendar.getInstance();
	    	// The cutoff keeps the current time of day; only the day is moved back.
	    	calendar.add(Calendar.DAY_OF_MONTH, -days);
	    	return logFileDate.before(calendar.getTime());
    	} catch(DateTimeParseException e) {    		
    		return false;
    	}
    }
}
