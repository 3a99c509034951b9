/*
 * Manages an embedded database server kept in a data directory: it creates the directory with
 * initdb, starts and stops the etxdb executable, and checks its state. It also runs single-user
 * sessions, dumps and restores with pg_dump and pg_restore, and opens JDBC connections. A static
 * block resolves the data, binary and library locations once per class load. State is read from
 * three places: the binary control file, the lock file (via LockFile), and the live process table.
 * Marker files in the data directory track creation, initialization and applied fixes. start()
 * records the active directory and tuning values, and stop() clears the directory, so callers
 * should pair them.
 */
package com.weldero.connectivity.etx.ds;

import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CorePlatform;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.utils.ProcUtil;
import com.weldero.connectivity.etx.utils.ServerUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility to control and utilize the ETX Server (ETX Server) embedded database.
 */
public class Etxdb {

	private static final Logger logger = LoggerFactory.getLogger(Etxdb.class);

	/**
	 * Poll interval for readiness while etxdb starts on Unix-like systems; Windows uses the
	 * coarser ETXDB_STARTUP_CHECK_WIN_SEC instead.
	 */
	private static final int ETXDB_STARTUP_CHECK_MS = 100;
	private static final int ETXDB_STARTUP_CHECK_WIN_SEC = 10;

	/**
	 * Escalation waits used by stop() on Unix-like systems: SIGTERM, then SIGINT after 10 s, then
	 * SIGQUIT after another 20 s, so up to 30 s pass before the last signal.
	 */
	public static final int ETXDB_STOP_MAX_WAIT_SIGTERM = 10; // sec
	public static final int ETXDB_STOP_MAX_WAIT_SIGINT = 20; // sec
	public static final int ETXDB_STOP_MAX_WAIT_SIGQUIT = 30; // sec

	/**
	 * These four fields are filled only by the static block; if it fails they stay null and every
	 * path built from them is wrong.
	 */
	private static String defaultEtxdataDir = null;
	private static String execDir  = null;
	private static String libDir = null;
	private static String libPathEnvName = null;

	/**
	 * Read by getConnection() and getDatabaseIdentifier(), which fall back to defaultEtxdataDir
	 * while this is null.
	 */
	private static String activeEtxdataDir = null; // the last successfully start etxdataDir, cleared on stop

	/**
	 * These three are updated only when start() receives a non-null value for them, so they hold 0
	 * until then and keep their last value across stop().
	 */
	private static int currentShmSize = 0;
	private static int currentMaxWorkerProcess = 0;
	private static int currentWorkMemory = 0;

	private static boolean isWindows = false;

	static {
		// Any exception here is only logged at debug level, leaving the class usable but with null
		// directories.
		try {
			String homeDir = ServerUtil.getRootDir();
			homeDir.length(); // fails early when the root directory is unknown
			CorePlatform corePlatform = EtxCorePlatform.getCorePlatform();

			// With a root of "/opt/x", this gives "/opt/x/data/etxdata", and the binaries live
			// under "/opt/x/lib/libexec/<osName>-<osArch>/bin".
			defaultEtxdataDir = Paths.get(homeDir, "data", "etxdata").toAbsolutePath().toString();
			String libexecDir = Paths.get(homeDir, "lib", "libexec", corePlatform.getOsName() + "-" + corePlatform.getOsArch()).toAbsolutePath().toString();
			execDir = Paths.get(libexecDir, "bin").toString();
			libDir = Paths.get(libexecDir, "lib").toString();
			isWindows = corePlatform.isWindows();
			libPathEnvName = EtxCorePlatform.getLibPathEnvName();

			logger.debug("Datastore directory = {}", defaultEtxdataDir);
		}
		catch (Exception exp) {
			logger.debug("Error setting up etxdb directory. " + exp.getMessage());
		}
	}

	public static String getDeafultEtxdataDir() {
		return defaultEtxdataDir;
	}

	public static String getTempEtxdataDir() {
		// The temporary directory is a sibling with a ".temp" suffix, e.g.
		// ".../data/etxdata.temp".
		return defaultEtxdataDir + ".temp";
	}

	public static String getActiveEtxdataDir() {
		return activeEtxdataDir;
	}

	public static int getCurrentShmSize() {
		return currentShmSize;
	}

	public static int getCurrentMaxWorkerProcess() {
		return currentMaxWorkerProcess;
	}

	public static int getCurrentWorkMemory() {
		return currentWorkMemory;
	}

	private static String getExecDir() {
		return execDir;
	}

	private static String getLibDir() {
		return libDir;
	}

	private static String getLibPathEnvName() {
		return libPathEnvName;
	}
	
	/**
	 * On Windows the ".exe" suffix is appended, so "etxdb" resolves to ".../bin/etxdb.exe";
	 * elsewhere it becomes ".../bin/etxdb".
	 */
	public static Path getExecPath(String file) {
		Path path = Paths.get(getExecDir(), file);
		if (isWindows) {
			path = path.resolveSibling(path.getFileName() + ".exe");
		}
		return path;
	}

	/**
	 * The binary control file whose header getControlFileData() decodes.
	 */
	private static Path getControlPath(String etxdataDir) {
		return Paths.get(etxdataDir, "global", "pg_control");
	}

	/**
	 * Lock file that LockFile reads for the PID and port; canstart() deletes it when the server
	 * was not shut down cleanly and is not running.
	 */
	public static Path getPIDPath(String etxdataDir) {
		return Paths.get(etxdataDir, "postmaster.pid");
	}

	public static Path getSchemaVersionPath(String etxdataDir) {
		return Paths.get(etxdataDir, "etxdata_version");
	}

	/**
	 * The presence of this marker is what isDatabaseInitialized() checks; init() writes it and
	 * removes it again on failure.
	 */
	private static Path getInitializedPath(String etxdataDir) {
		return Paths.get(etxdataDir, "etxdata_init");
	}

	private static Path getCreatedPath(String etxdataDir) {
		return Paths.get(etxdataDir, "etxdata_created");
	}

	/**
	 * Holds one "yyyy-MM-dd HH:mm:ss - item" line per fix applied to the data.
	 */
	public static Path getFixedPath(String etxdataDir) {
		return Paths.get(etxdataDir, "etxdata_fixed");
	}

	public static boolean isEtxdataDirExists(String etxdataDir) {
		Path path = Paths.get(etxdataDir);
		return Files.exists(path);
	}

	/**
	 * Reads only the leading header fields in order: an 8-byte identifier, three 4-byte ints
	 * (version, catalog version, state) and an 8-byte time.
	 */
	private static ControlFileData getControlFileData(String etxdataDir) {

		ControlFileData cfd = new ControlFileData();	
	
		try (FileInputStream fis = new FileInputStream(getControlPath(etxdataDir).toString());
			 DataInputStream dis = new DataInputStream(fis)) {
			// DataInputStream always decodes big-endian, while the file is written in the host's
			// native order, so on little-endian hosts each value is byte-reversed back.
			if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
				cfd.system_identifier	 	= Long.reverseBytes(dis.readLong());
				cfd.pg_control_version		= Integer.reverseBytes(dis.readInt());
				cfd.catalog_version_no	 	= Integer.reverseBytes(dis.readInt());
				cfd.state					= Integer.reverseBytes(dis.readInt());
				cfd.time					= Long.reverseBytes(dis.readLong());
			} else {
				cfd.system_identifier	 	= dis.readLong();
				cfd.pg_control_version	  	= dis.readInt();
				cfd.catalog_version_no	  	= dis.readInt();
				cfd.state	 				= dis.readInt();
				cfd.time	 				= dis.readLong();				
			}
		}
		catch (IOException e) {
			// A missing or short control file yields null, which callers treat as an unknown state
			// or an invalid directory.
			logger.error("Cannot get etxdata state: {}", e);
			return null;
		}

		return cfd;
	}

	/**
	 * An unreadable control file maps to DB_UNKNOWN rather than an error.
	 */
	private static DBState getDatabaseState(String etxdataDir) {

		ControlFileData cfd = getControlFileData(etxdataDir);
		if (cfd == null) {
			return DBState.DB_UNKNOWN;
		}
		return DBState.fromInt(cfd.state);
	}

	/**
	 * Returns a PID only when three checks pass in order: the control file reports
	 * DB_IN_PRODUCTION, the lock file has a positive PID, and ProcUtil sees that process alive.
	 */
	public static Integer getDatabasePid(String etxdataDir) {
		if (getDatabaseState(etxdataDir) != DBState.DB_IN_PRODUCTION) {
			return null; // if state != IN_PRODUCTION, then a pid exist but it's not etxdb
		}

		int pid = LockFile.getPID(etxdataDir);
		if (pid <= 0) {
			return null; // no lock file
		}

		try {
			if (ProcUtil.isProcessRunning(pid)) {
				return pid; // process with specified pid is running
			}
		}
		catch (IOException | InterruptedException e) {
			logger.debug("Cannot check if pid: {} is running: {}.", pid, e);
		}

		return null;
	}

	/**
	 * Adds a fourth check on top of getDatabasePid(): the process at that PID must be running the
	 * exact etxdb path, which guards against a reused PID.
	 */
	public static boolean isDatabaseRunning(String etxdataDir) {
		if (!isEtxdataDirExists(etxdataDir)) {
			return false;
		}

		Integer pid = getDatabasePid(etxdataDir);
		if (pid == null) {
			return false;
		}

		Optional<ProcessHandle> handle = ProcessHandle.of(pid);
		if (!handle.isPresent()) {
			return false;
		}

		ProcessHandle ph = handle.get();
		ProcessHandle.Info info = ph.info();
		// When the OS does not expose the command, orElse(null) never equals the path, so the
		// result is false.
		if (!getExecPath("etxdb").toString().equals(info.command().orElse(null))) {
			return false; // etxdb command is not running at pid
		}

		return true;
	}

	/**
	 * True only for the DB_SHUTDOWNED state; stop() and canstart() use it to detect a clean
	 * shutdown.
	 */
	private static boolean isDatabaseShutdown(String etxdataDir) {

		return (getDatabaseState(etxdataDir) == DBState.DB_SHUTDOWNED);
	}

	public static String getDatabaseIdentifier(String etxdataDir) {

		ControlFileData cfd = getControlFileData(etxdataDir);
		if (cfd == null) {
			return null;
		}
		return String.valueOf(cfd.system_identifier);
	}

	/**
	 * Uses the directory of the last successful start, or the default directory when none is
	 * active.
	 */
	public static String getDatabaseIdentifier() {

		String etxdataDir = (activeEtxdataDir == null) ? defaultEtxdataDir : activeEtxdataDir;
		return getDatabaseIdentifier(etxdataDir);
	}

	/**
	 * Valid simply means the control file header could be read.
	 */
	private static boolean isDatabaseValid(String etxdataDir) {

		return (getDatabaseIdentifier(etxdataDir) != null);
	}

	/**
	 * Requires a non-empty directory and the init marker; an empty or missing directory counts as
	 * not initialized.
	 */
	private static boolean isDatabaseInitialized(String etxdataDir) {
		File file = new File(etxdataDir);
		if (!(file.isDirectory() && file.list().length != 0)) {
			return false;
		}
		return Files.exists(getInitializedPath(etxdataDir));
	}

	// write string to file at path
	private static void writeStringAtPath(Path path, String out, boolean append)
		throws IOException {
		// With append false the file is truncated first; with true the text is added at the end.
		FileWriter fileWriter = new FileWriter(path.toFile(), append);
		fileWriter.write(out);
		fileWriter.flush();
		fileWriter.close();
	}

	/**
	 * The marker's content is whatever string is passed; init() passes the current date's
	 * toString().
	 */
	private static void noteDatabaseInitialized(String etxdataDir, String version)
		throws IOException {
		Path path = getInitializedPath(etxdataDir);
		writeStringAtPath(path, version, false);
	}

	// write date string to file at path. used to track when etxdata was created
	private static void noteDatabaseCreated(String etxdataDir, String createType)
		throws IOException {
		Path path = getCreatedPath(etxdataDir);
		DateFormat dateFormat = new DateFormat("yyyy-MM-dd HH:mm:ss");
		// The empty write truncates any old content, so the file ends up with a single line such
		// as "yyyy-MM-dd HH:mm:ss - <createType>".
		writeStringAtPath(path, "", false);
		writeStringAtPath(path, dateFormat.format(new Date()) + " - " + createType
			+ System.lineSeparator(), true);
	}

	// checks whether item was already noted in the etxdata fixed file
	public static boolean isDatabaseFixed(String etxdataDir, String item) {
		// An empty or missing data directory, or a missing fixed file, means nothing has been
		// fixed.
		File file = new File(etxdataDir);
		if (!(file.isDirectory() && file.list().length != 0)) {
			return false;
		}
		Path path = getFixedPath(etxdataDir);
		if (!Files.exists(path)) {
			return false;
		}
		try {
			final BufferedReader r = new BufferedReader(new FileReader(path.toFile()));
			String s = r.readLine();
            boolean match = false;
			while (s != null) {
				// Matching is by line suffix, so the timestamp prefix written by
				// noteDatabaseFixed() is ignored.
				if (s.endsWith(" - " + item)) {
					match = true;
                    break;
                }
				s = r.readLine();
			}
			r.close();
			return match;
		}
		catch (IOException e) {
			logger.warn("Failed to check if etxdata is fixed: ", e);
			return false;
		}
	}

	// appends a dated line for item to the etxdata fixed file
	public static void noteDatabaseFixed(String etxdataDir, String item) 
		throws IOException {

		// check if item is already fixed
		if (isDatabaseFixed(etxdataDir, item)) return;

		// The call above makes this idempotent: an item already present is not appended a second
		// time.
		Path path = getFixedPath(etxdataDir);
		DateFormat dateFormat = new DateFormat("yyyy-MM-dd HH:mm:ss");

		writeStringAtPath(path, dateFormat.format(new Date()) + " - " + item
			+ System.lineSeparator(), true);
	}

	/**
	 * Both of these delegate to LockFile, which reads the lock file in the given directory.
	 */
	public static int getPort(String etxdataDir) {
		return LockFile.getPort(etxdataDir);
	}

	public static int getPID(String etxdataDir) {
		return LockFile.getPID(etxdataDir);
	}

	/**
	 * Each probe below reads the control file or lock file again, so the logged values may come
	 * from slightly different moments.
	 */
	private static void dumpStatus(String etxdataDir) {
		logger.debug("etxdata state: {}", getDatabaseState(etxdataDir));
		logger.debug("etxdata isDatabaseRunning: {}", isDatabaseRunning(etxdataDir));
		logger.debug("etxdata isDatabaseShutdown: {}", isDatabaseShutdown(etxdataDir));
		logger.debug("etxdata getDatabasePort: {}", getPort(etxdataDir));
		logger.debug("etxdata getDatabaseIdentifier: {}", getDatabaseIdentifier(etxdataDir));
		logger.debug("etxdata getDatabasePID: {}", getPID(etxdataDir));
	}

	/**
	 * Returns -1 if the directory already exists or initdb cannot be run; otherwise it returns
	 * initdb's exit code, where 0 means success.
	 */
	public static int create(String etxdataDir, String createType) {

		if (isEtxdataDirExists(etxdataDir)) {
			logger.error("Cannot create etxdata: data directory {} exists.", etxdataDir);
			return -1;
		}

		Path pathInitdb = getExecPath("initdb");

		if (!Files.exists(pathInitdb) || !Files.isExecutable(pathInitdb)) {
			logger.error("Cannot create etxdata: cannot run {}.", pathInitdb);
			return -1;
		}

		logger.info("Creating etxdata using {}.", pathInitdb);

		ProcessBuilder pb = new ProcessBuilder(pathInitdb.toString());
		Map<String, String> env = pb.environment();
		// initdb takes the target directory from PGDATA rather than from a command-line argument.
		env.put("PGDATA", etxdataDir);

		int exitValue;
		try {
			Process process = pb.start();

			// Both output streams are drained on separate threads so the child cannot block on a
			// full pipe while waitFor() runs.
			Thread stdoutLogger = new Thread(new ProcUtil.ChildLogger(process.getInputStream(), logger::debug), "initdb-watcher");
			Thread stderrLogger = new Thread(new ProcUtil.ChildLogger(process.getErrorStream(), logger::error), "initdb-err-watcher");

			stderrLogger.start();
			stdoutLogger.start();
			/*
			 * wait while initdb command exists on its own.
			 */
			exitValue = process.waitFor();

			// Joining ensures all initdb output has been logged before the exit code is acted on.
			stderrLogger.join();
			stdoutLogger.join();

		} catch (IOException e) {
			logger.error("Cannot create etxdata: {}.", e);
			/* errors on process start or on invocation */
			throw new RuntimeException(e);
		}
		catch (InterruptedException e) {
			logger.error("Cannot create etxdata: {}.", e);
			try {
				// An interrupted initdb may leave a partial directory, which is removed so a later
				// create() does not fail its exists check.
				FileUtils.deleteDirectory(new File(etxdataDir));
			}
			catch (IOException ex) {
				logger.error("Cannot remove directory {}: {}.", etxdataDir, e);
			}
			throw new RuntimeException(e);
		}

		if (exitValue == 0) {
			logger.info("Etxdata created successfully.");
		}
		else {
			logger.error("Cannot create etxdata etxdata (exit code: {}). See ETX Server log file for more details", exitValue);
		}

		try {
			// The creation file is written even when initdb returned a non-zero code, as long as
			// the directory can be written.
			noteDatabaseCreated(etxdataDir, createType);
		} catch (IOException e) {
			logger.error("Failed to create etxdata creation date file: {}", e);
		}

		return exitValue;
	}

	/**
	 * Returns false if already initialized or if population fails; an IOException while writing
	 * the marker propagates to the caller.
	 */
	public static boolean init(String etxdataDir, boolean migration) throws IOException {
		if (isDatabaseInitialized(etxdataDir)) {
			logger.error("Cannot initialize etxdata as it is already initialized.");
			return false;
		}

		// The marker is written before population and removed again if population fails, so a
		// later init can retry.
		noteDatabaseInitialized(etxdataDir, (new Date()).toString());

		// Etxdata performs the actual population; migration is passed through unchanged.
		Etxdata etxdata = new Etxdata();
		try {
			etxdata.populateInitialData(migration);
		} catch (IOException e) {
			logger.error("Cannot initialize etxdata. {}", e.getMessage());
			Files.deleteIfExists(getInitializedPath(etxdataDir));
			return false;
		}

		// The audit entry is logged only after population succeeded, under the built-in admin
		// user.
		EtxCore.get().audit().logEvent(LogMessage.DATASTORE_INITIALIZED, CoreConstants.BUILTIN_ADMIN_USER_ID, null);
		
		return true;
	}

	/**
	 * Refuses while isDatabaseRunning() is true; otherwise the whole directory tree is removed.
	 */
	public static boolean delete(String etxdataDir) {
		if (isDatabaseRunning(etxdataDir)) {
			logger.error("Cannot delete etxdata. Etxdb is currently running.");
			return false;
		}

		try {
			FileUtils.deleteDirectory(new File(etxdataDir));
		}
		catch (IOException e) {
			logger.error("Cannot delete etxdata: {}", e);
			return false;
		}

		logger.info("Etxdata deleted successfully.");
		return true;
	}

	/**
	 * Shared precondition for start(), startStandalone() and processStatementsInStandalone(): a
	 * readable control file, no live server, and an executable etxdb.
	 */
	private static boolean canstart(String etxdataDir) {
		if (!isDatabaseValid(etxdataDir)) {
			logger.error("Cannot start etxdb: etxdata not valid.");
			return false;
		}

		// A state other than DB_SHUTDOWNED with no live etxdb means an unclean stop; the stale
		// lock file is removed so the new server is not blocked by it.
		if (!isDatabaseShutdown(etxdataDir)) {
			if (isDatabaseRunning(etxdataDir)) {
				logger.error("Cannot start etxdb. Etxdb is already running.");
				return false;
			}
			else {
				logger.warn("Etxdb wasn't shut down properly (sate: {}).", getDatabaseState(etxdataDir));
				if (Files.exists(getPIDPath(etxdataDir))) {
					try {
						logger.warn("Deleting stale {} file", getPIDPath(etxdataDir));
						Files.delete(getPIDPath(etxdataDir));
					}
					catch (IOException e) {
						logger.error("Cannot delete stale {} file: {}", getPIDPath(etxdataDir), e);
					}
				}
			}
		}

		// Checked last, so a damaged data directory is reported before a missing binary.
		Path pathEtxdb = getExecPath("etxdb");

		if (!Files.exists(pathEtxdb) || !Files.isExecutable(pathEtxdb)) {
			logger.error("Cannot start etxdb: cannot run {}.", pathEtxdb);
			return false;
		}

		return true;
	}

	public static Process start(String etxdataDir) {
		return start(etxdataDir, null, null, null);
	}

	/**
	 * Null tuning arguments leave the server's own settings in place; the method returns the live
	 * process, or null when startup fails or the process exits early.
	 */
	public static Process start(String etxdataDir, Integer shmSize, Integer maxWorkerProcess, Integer workMemory) {

		logger.info("Starting etxdb...");

		if (!canstart(etxdataDir)) {
			return null;
		}

		ArrayList<String> command = new ArrayList<String>();

		command.add(getExecPath("etxdb").toString());

		// For example shmSize 256 and workMemory 4 give "etxdb -c shared_buffers=256MB -c
		// work_mem=4MB".
		if (shmSize != null) {
			command.add("-c");
			command.add("shared_buffers=" + shmSize + "MB");
		}
		if (maxWorkerProcess != null) {
			command.add("-c");
			command.add("max_worker_processes=" + maxWorkerProcess);
		}
		if (workMemory != null) {
			command.add("-c");
			command.add("work_mem=" + workMemory + "MB");
		}

		ProcessBuilder pb = new ProcessBuilder(command);
		Map<String, String> env = pb.environment();

		env.put("PGDATA", etxdataDir);
		// Passes this JVM's own PID to the server process.
		env.put("ETXSVR_PID", String.valueOf(ProcUtil.getPID()));

		// On Unix-like systems the library path variable points at libDir; on Windows the working
		// directory is set to libDir instead, since DLLs are also looked up in the current
		// directory.
		if (!isWindows) {
			env.put(getLibPathEnvName(), getLibDir());
		}
		else {
			pb.directory(new File(getLibDir()));
		}

		// Merging stderr into stdout lets a single watcher thread drain all output.
		pb.redirectErrorStream(true);

		Process process;
		try {
			logger.debug("Waiting etxdb to be ready...");
			process = pb.start();

			// Each output line goes to Watcher.etxdbWatcher, and Watcher is also what reports
			// readiness below.
			Thread stdoutLogger = new Thread(new ProcUtil.ChildLogger(process.getInputStream(), Watcher.etxdbWatcher), "etxdb-watcher");

			stdoutLogger.start();

			// Loops until both the process checks and Watcher report ready, or the process exits;
			// waitFor() returns early on exit, so a crash ends the wait at once.
			while (process.isAlive()) {
				if (isDatabaseRunning(etxdataDir) && Watcher.isDatabaseReady()) {
					logger.debug("Etxdb is ready.");
					break;
				}
				if (isWindows) {
					process.waitFor(ETXDB_STARTUP_CHECK_WIN_SEC, TimeUnit.SECONDS);
				}
				else {
					process.waitFor(ETXDB_STARTUP_CHECK_MS, TimeUnit.MILLISECONDS);
				}
			}

			// With BDR enabled, a second wait holds start() until Watcher reports BDR ready as
			// well.
			if (Replication.isBdrEnabled(etxdataDir)) {
				while (process.isAlive()) {
					if (isDatabaseRunning(etxdataDir) && Watcher.isBdrReady()) {
						logger.debug("BDR is ready.");
						break;
					}
					if (isWindows) {
						process.waitFor(ETXDB_STARTUP_CHECK_WIN_SEC, TimeUnit.SECONDS);
					}
					else {
						process.waitFor(ETXDB_STARTUP_CHECK_MS, TimeUnit.MILLISECONDS);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			logger.error("Cannot start etxdb: {}.", e);
			return null;
		}

		// A process that exited during the waits is reported with its exit code, and no state is
		// recorded.
		if (!process.isAlive()) {
			logger.error("Cannot start etxdb (exit code: {}). See ETX Server log file for more details", process.exitValue());
			return null;
		}

		// Recorded only after a successful start, which makes this directory the default for
		// getConnection() and getDatabaseIdentifier().
		activeEtxdataDir = etxdataDir;
		if (shmSize != null) {
			currentShmSize = shmSize;
		}
		if (maxWorkerProcess != null) {
			currentMaxWorkerProcess = maxWorkerProcess;
		}
		if (workMemory != null) {
			currentWorkMemory = workMemory;
		}

		logger.info("Etxdb started successfully.");
		return process;
	}

	private static Process startEtxdbSingle(String etxdataDir) throws IOException {
		// start etxdb --single to cleanup/examine corrupted data or other techniques
		// postgres --help for further options

		ProcessBuilder pb = new ProcessBuilder(getExecPath("etxdb").toString(), "--single", "etxdata");

		// Unlike start(), no library path or working directory is set here.
		Map<String, String> env = pb.environment();
		env.put("PGDATA", etxdataDir);
		pb.redirectErrorStream(true);

		return pb.start();
	}

	/**
	 * Returns the single-user process's exit code as a string, or null if the preconditions fail
	 * or the process cannot be started.
	 */
	public static String startStandalone(String etxdataDir) {

		logger.info("Starting etxdb stand-alone shell.");

		if (!canstart(etxdataDir)) {
			return null;
		}

		Process process;
		try {
			process = startEtxdbSingle(etxdataDir);
		}
		catch (IOException e) {
			logger.error("Cannot start etxdb stand-alone shell: {}.", e);
			return null;
		}

		try (
			 InputStream out = process.getInputStream();
			 OutputStream in = process.getOutputStream()) {
			// Polls both directions every 100 ms using available(), so neither read blocks the
			// other; the loop ends when the process exits or a stream reports end of input.
			do {
				byte[] buffer = new byte[4000];
				int no = out.available();
				if (no > 0) {
					int n = out.read(buffer, 0, Math.min(no, buffer.length));
					if (n == -1) {
						break;
					}
					// Bytes are decoded with the platform default charset.
					System.out.print(new String(buffer, 0, n));
				}

				int ni = System.in.available();
				if (ni > 0) {
					int n = System.in.read(buffer, 0, Math.min(ni, buffer.length));
					if (n == -1) {
						break;
					}
					// Flushing after each chunk delivers the typed input to the backend at once.
					in.write(buffer, 0, n);
					in.flush();
				}

				Thread.sleep(100);
			} while (process.isAlive());
		}
		catch (IOException | InterruptedException e) {
			logger.debug("IOException: {}.", e);
		}

		try {
			// Waits again after the loop so exitValue() below cannot throw on a still-running
			// process.
			process.waitFor();
		}
		catch (InterruptedException e) {
			// do nothing
		}

		return String.valueOf(process.exitValue());
	}

	/**
	 * Returns true when the server was not running; otherwise it reports whether the process, and
	 * on Unix-like systems the control-file state, ended up stopped.
	 */
	public static boolean stop(String etxdataDir, Process process) {

		if (!isDatabaseRunning(etxdataDir)) {
			logger.warn("Cannot stop etxdb which is not running.");
			return true;
		}

		// The PID comes from the lock file rather than from process, because the fallback signals
		// are sent to it directly.
		int pid = LockFile.getPID(etxdataDir);
		if (pid <= 0) {
			logger.warn("Cannot stop etxdb: Cannot get PID (INTERNAL ERROR).");
			return false;
		}

		// On Windows, signal 15 (SIGTERM) is delivered through the etxdb_shutdown helper, and
		// process.destroy() is used only if the helper returns non-zero.
		if (isWindows) {
			// Issue SIGTERM which is processed by etxdb through etxdb_shutdown

			if (etxdb_shutdown(pid, 15) != 0) {
				process.destroy();
			} else {
				logger.info("etxdb signal accepted.");
			}
		} else {
			// On Unix-like systems the JDK's destroy() sends SIGTERM, which starts the escalation
			// below.
			process.destroy();
		}

		try {
			if (!isWindows) {
				process.waitFor(ETXDB_STOP_MAX_WAIT_SIGTERM, TimeUnit.SECONDS);
				if (!process.isAlive()) {
					activeEtxdataDir = null;
					return true;
				}

				logger.warn("Failed to stop etxdb gracefully in {} seconds. Sending SIGINT signal to PID: {}.", ETXDB_STOP_MAX_WAIT_SIGTERM, pid);
				// ProcUtil.kill sends signal 2 (SIGINT); if it cannot be sent, stop() gives up
				// with false.
				if (!ProcUtil.kill(pid, 2)) {
					logger.error("Cannot stop etxdb: Sending SIGINT signal failed.");
					return false;
				}

				process.waitFor(ETXDB_STOP_MAX_WAIT_SIGINT, TimeUnit.SECONDS);
				if (!process.isAlive()) {
					activeEtxdataDir = null;
					return true;
				}

				logger.warn("Failed to stop etxdb gracefully in {} seconds. Sending SIGQUIT signal to PID: {}.", ETXDB_STOP_MAX_WAIT_SIGINT, pid);
				if (!ProcUtil.kill(pid, 3)) {
					logger.error("Cannot stop etxdb: Sending SIGQUIT signal failed.");
					return false;
				}
				// After SIGQUIT (signal 3), the wait is unbounded.
				process.waitFor();
				activeEtxdataDir = null;
				return !process.isAlive();
			}
			// On Windows the wait after the shutdown request has no timeout.
			process.waitFor();
		}
		catch (InterruptedException e) {
			logger.error("Cannot stop etxdb: {}.", e);
		}

		// On Unix-like systems this point is reached only when a wait above was interrupted.
		activeEtxdataDir = null;

		// Windows gets a one-second grace period before the final liveness check, with no
		// control-file check.
		if (isWindows) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
			return !process.isAlive();
		}

		if (!isDatabaseShutdown(etxdataDir)) {   // the control file must report a clean shutdown as well
			logger.warn("Failed to stop etxdb. Still not completely stopped. Sleeping 1 second...");
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
			if (!isDatabaseShutdown(etxdataDir)) {
				logger.warn("Failed to stop etxdb. Still running...");
				return false;
			}
		}

		return !process.isAlive();
	}
	
	/**
	 * Runs the helper binary and returns its exit code, or -1 if it cannot be started or the wait
	 * is interrupted.
	 */
	protected static int etxdb_shutdown(int pid, int signal) {

		int exitCode = -1;
		
		ProcessBuilder pb = new ProcessBuilder();
		// For PID 1234 and signal 15 the arguments are "-pid=1234 -signal=15".
		pb.command(getExecPath("etxdb_shutdown").toString(), "-pid="+String.valueOf(pid), "-signal="+String.valueOf(signal));

		if (!isWindows) {
			Map<String, String> env = pb.environment();
			env.put(getLibPathEnvName(), getLibDir());
		} else {
			pb.directory(new File(getLibDir()));
		}
		pb.redirectErrorStream(true);	
		
		Process process;

		try {
			process = pb.start();
		} catch (IOException io) {		
			return exitCode;
		}	

		// The helper's combined output is logged line by line before waiting on it.
		try  (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
		    String line;
		    while ((line = reader.readLine()) != null) {
		    	if (line.contains("\n")) {
		    		line = line.replaceAll("\n", "\\n");
		    	}
		        logger.info(line);
		    }
		} catch (IOException oi) {
			logger.warn("Could not attach to etxdb_shutdown");
		}
			
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			logger.warn("failed to shutdown extdb cleanly: interrupted");
		}


		return exitCode;
	}

	/**
	 * The server must be running, since the port is read from the lock file; any non-zero exit
	 * raises a RuntimeException carrying the last output line.
	 */
	public static void backup(String target, String etxdataDir, String format) throws IOException {

		ProcessBuilder pb = new ProcessBuilder();

		// -b includes large objects, -Z1 uses compression level 1, and -T excludes tables matching
		// bdr.* from the dump.
		pb.command(getExecPath("pg_dump").toString(),
				"-h", "127.0.0.1",
				"-p", String.valueOf(getPort(etxdataDir)),
				"-d", "etxdata", 
				"-f", target,
				"-b",
				"-F", format,
				"-Z1",
				"--no-security-labels",
				"-T", "bdr.*");

		if (!isWindows) {
			Map<String, String> env = pb.environment();
			env.put(getLibPathEnvName(), getLibDir());
		} else {
			pb.directory(new File(getLibDir()));
		}
		pb.redirectErrorStream(true);

		Process process = pb.start();
		String line;
		String lastLine = null;
		try  (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				// Only the last line is kept, as the most likely carrier of the error message.
				lastLine = line;
			}
		}

		int exitCode;
		try {
			exitCode = process.waitFor();
		}
		catch (InterruptedException e) {
			throw new RuntimeException("Failed to create etxdata dump: interrupted");
		}
		if (exitCode != 0) {
			throw new RuntimeException("Failed to create etxdata dump: exit code = " + exitCode + ": " + lastLine);
		}
	}

	/**
	 * Reads until the accumulated output ends with the "backend> " prompt; returns null at end of
	 * stream, otherwise the text before the prompt, trimmed.
	 */
	static String getStandalonePrompt(BufferedReader reader) throws IOException {

		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[8092];
		int len;
		// Partial reads are appended until the prompt appears, so a prompt split across reads is
		// still found.
		while ((len = reader.read(buffer)) > 0) {
			sb.append(buffer, 0, len);
			if (sb.toString().endsWith("backend> ")) {
				break;
			}
		}

		if (len == -1) {
			return null;
		}

		// For example "NOTICE: x\nbackend> " becomes "NOTICE: x"; a bare prompt becomes "" and is
		// not logged.
		String s = sb.toString().trim().replaceAll("backend>", "").trim();
		if (!s.isEmpty()) {
			logger.info("==> {}", s);
		}

		return s;
	}

	/**
	 * Runs each statement in a single-user session and returns null on success, the last response
	 * containing "ERROR:", or a message when the session cannot start or fails.
	 */
	public static String processStatementsInStandalone(String etxdataDir, boolean console, String... postFixStatements) {

		if (!canstart(etxdataDir)) {
			return "Cannot start etxdb stand-alone shell (see the log).";
		}

		Process process;
		try {
			process = startEtxdbSingle(etxdataDir);
		}
		catch (IOException e) {
			return "Cannot start etxdb stand-alone shell: " + e.getMessage();
		}

		String lastResponse;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())); 
			PrintWriter writer = new PrintWriter(process.getOutputStream())) {

			// The first read consumes the startup banner up to the initial prompt.
			lastResponse = getStandalonePrompt(reader);

			for (String statement : postFixStatements) {
				logger.info("<== {}", statement);
				writer.println(statement);
				writer.flush();
				// Each statement's response is read up to the next prompt before the next
				// statement is sent, so statements run strictly in order.
				lastResponse = getStandalonePrompt(reader);
			}

			// Closing stdin signals end of input, which ends the single-user session; the loop
			// then drains output until end of stream.
			writer.close();

			String response;
			while ((response = getStandalonePrompt(reader)) != null) {
				lastResponse = response;
			}

			reader.close();
			process.waitFor();
		}
		catch (IOException | InterruptedException e) {
			return "Cannot run SQL statements : " + e.getMessage();
		}

		// Only the last non-null response is inspected, so an error from an earlier statement that
		// a later one overwrote is not returned.
		if (lastResponse != null && lastResponse.contains("ERROR:")) {
			return lastResponse;
		}

		return null; // success
	}

	/**
	 * Restores into the server running on tempEtxdataDir, with the port taken from that
	 * directory's lock file; errors are reported like backup().
	 */
	public static void restore(String tempEtxdataDir, String dumpFile) throws IOException {

		ProcessBuilder pb = new ProcessBuilder();
		pb.command(getExecPath("pg_restore").toString(),
				"-h", "127.0.0.1",
				"-p", String.valueOf(getPort(tempEtxdataDir)),
				"-d", "etxdata",
				dumpFile);

		if (!isWindows) {
			Map<String, String> env = pb.environment();
			env.put(getLibPathEnvName(), getLibDir());
		} else {
			pb.directory(new File(getLibDir()));
		}
		pb.redirectErrorStream(true);

		Process process = pb.start();
		String line;
		String lastLine = null;
		try  (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				lastLine = line;
			}
		}

		int exitCode;
		try {
			exitCode = process.waitFor();
		}
		catch (InterruptedException e) {
			throw new RuntimeException("Failed to restore etxdata dump: interrupted");
		}
		if (exitCode != 0) {
			throw new RuntimeException("Failed to create etxdata dump: exit code = " + exitCode + ": " + lastLine);
		}
	}

	/**
	 * loggerLevel=OFF turns off the PostgreSQL JDBC driver's own logging; the database name is
	 * always etxdata.
	 */
	public static Connection getConnection(String host, int port, String user, String pass) throws SQLException {

		String url = "jdbc:postgresql://" + host + ":" + port + "/etxdata?loggerLevel=OFF";
		return DriverManager.getConnection(url, user, pass);
	}

	public static Connection getConnection(int port) throws SQLException {
		// Local connections use the OS-level user name with an empty password.
		return getConnection("127.0.0.1", port, EtxCorePlatform.getJavaSystemUserNameOrEquivalent(), "");
	}

	public static Connection getConnection() throws SQLException {
		// The port comes from the lock file of the active directory, or of the default directory
		// before any start.
		return getConnection(getPort((activeEtxdataDir != null) ? activeEtxdataDir : defaultEtxdataDir));
	}

	/**
	 * Any message containing "refused" is replaced with a hint that the server may not be running;
	 * other messages pass through unchanged.
	 */
	public static String getJdbcError(SQLException e) {

		String message;
		message = e.getMessage();
		if (message.contains("refused")) {
			message = "Connection refused: Is ETX Server (etxdb) running?";
		}
		return message;
	}

	/**
	 * Failures from Etxdata.updateData() are logged, not rethrown.
	 */
	public static void updateData() throws IOException {

		Etxdata etxdata = new Etxdata();
		try {
			etxdata.updateData();
		} catch(Exception e) {
			logger.error("Cannot update etxdata. {}", e.getMessage());
		}
	}

	public static boolean anyTransactionAborted() {
		return Watcher.anyTransactionAborted();
	}

	public static boolean isBdrReady() {
		return Watcher.isBdrReady();
	}

	/**
	 * One row of the table-size report, with the sizes already formatted as text by
	 * pg_size_pretty.
	 */
	public static class TableSizeInfo {

		/**
		 * The relation name is left-aligned in 26 columns and each other value is right-aligned in
		 * 12, so getHeader() lines up with getDumpStr().
		 */
		private static final String printFormat = "%-26s %12s %12s %12s %12s %12s";
		
		private String relation;
		private Integer row_estimate;
		private String total;
		private String index;
		private String toast;
		private String table;

		public TableSizeInfo(String relation, Integer row_estimate, String total, String index, String toast, String table) {
			this.relation = relation;
			this.row_estimate = row_estimate;
			this.total = total;
			this.index = index;
			this.toast = toast;
			this.table = table;
		}

		static public String getHeader() {
			return String.format(printFormat, "Relation", "Rows(EST)", "Total", "Index", "Toast", "Table");
		}

		public String getDumpStr() {
			return String.format(printFormat, relation, row_estimate.toString(), total, index, toast, table);
		}
	} 

	/**
	 * table_bytes is derived as total minus index minus toast, with a missing toast counted as 0,
	 * e.g. 100 MB total, 30 MB index and no toast give 70 MB; only ordinary tables (relkind 'r')
	 * outside the system schemas are listed.
	 */
	private static final String sqlGetTableSizes = "" +
		"SELECT table_name as relation, " +
		"      row_estimate, " +
		"      pg_size_pretty(total_bytes) AS total, " +
		"      pg_size_pretty(index_bytes) AS index, " +
		"      pg_size_pretty(toast_bytes) AS toast, " +
		"      pg_size_pretty(table_bytes) AS table " +
		" FROM ( " +
		" SELECT *, total_bytes-index_bytes-COALESCE(toast_bytes,0) AS table_bytes FROM ( " +
		"     SELECT c.oid,nspname AS table_schema, relname AS TABLE_NAME, " +
		"            c.reltuples AS row_estimate, " +
		"            pg_total_relation_size(c.oid) AS total_bytes, " +
		"            pg_indexes_size(c.oid) AS index_bytes, " +
		"            pg_total_relation_size(reltoastrelid) AS toast_bytes " +
		"         FROM pg_class c " +
		"         LEFT JOIN pg_namespace n ON n.oid = c.relnamespace " +
		"         WHERE relkind = 'r' " +
		"           AND nspname NOT IN ('pg_catalog', 'information_schema') " +
		" ) a) a ORDER by table_schema, table_name;";

	/**
	 * Opens its own connection to the port in the lock file; on an SQL error it prints the message
	 * and returns the rows read so far.
	 */
	public static List<TableSizeInfo> dumpTableSizeInfo(String etxdataDir) { // etxdata must exist and etxdb must be running

		List<TableSizeInfo> result = new ArrayList<TableSizeInfo>();
	
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			conn = getConnection(getPort(etxdataDir));
			statement = conn.createStatement();
			statement.execute(sqlGetTableSizes);
			rs = statement.getResultSet();

			// JDBC's getInt returns 0 for a NULL row_estimate.
			while (rs.next()) {
				result.add(new TableSizeInfo(
							rs.getString("relation"),
							rs.getInt("row_estimate"),
							rs.getString("total"),
							rs.getString("index"),
							rs.getString("toast"),
							rs.getString("table")
							));
			}
		}
		catch (SQLException e) {
			ServerUtil.errf("%s", getJdbcError(e));
		}

		finally {
			// Close errors are ignored so the collected result is still returned.
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {}
		}

		return result;
	}

	/**
	 * Reachable means a connection could be opened with the given credentials; that connection is
	 * closed right away.
	 */
	public static boolean isReachableFromRemote(String host, int port, String user, String pass) {
		Connection conn = null;
		try {
			conn = getConnection(host, port, user, pass);
		} catch (SQLException e) {}

		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {}
			return true;
		}
		else {
			return false;
		}
	}
}
