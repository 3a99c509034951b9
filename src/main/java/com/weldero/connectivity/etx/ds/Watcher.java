/*
 * Watches the database server's log output one line at a time, fed in through the etxdbWatcher
 * consumer. Each line first updates static readiness and failure flags that other code polls
 * through the getters. It then goes to log, which writes it to the application log at a level
 * chosen by its severity prefix and keeps recent low-level lines in a small buffer that is dumped
 * when an error or warning arrives. Finally trigger parses the server's "apply ETX table" lines
 * into column lists and publishes replication or user events through the core's event service. All
 * of Watcher's state is static and shared between calls, so the order in which lines arrive
 * matters.
 */
package com.weldero.connectivity.etx.ds;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.events.ReplicationEvent;
import com.weldero.connectivity.etx.core.events.ReplicationEvent.Column;
import com.weldero.connectivity.etx.core.events.ReplicationEvent.Operation;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Watcher {

	private static final Logger logger = LoggerFactory.getLogger(Etxdb.class);

	/**
	 * Obtained lazily from EtxCore.get() by the dump and trigger paths, and stays null until one
	 * of those calls succeeds.
	 */
	private static EtxCore core = null;
	/**
	 * Set and cleared by etxdbWatcher from server log lines; volatile so that callers polling from
	 * other threads see each change.
	 */
	private static volatile boolean databaseReady = false;
	private static volatile boolean bdrReady = false;
	/**
	 * Like anyInitFailed, this is only ever set by etxdbWatcher and is never cleared within this
	 * class.
	 */
	private static volatile boolean anyTransactionAborted = false;
	private static volatile boolean anyInitFailed = false;
	/**
	 * Incremented once for each "node has been killed" worker line and never decremented.
	 */
	private static final AtomicInteger unregisteredNodeApplyWorkerCount = new AtomicInteger(0);

	/**
	 * Column lists from the most recently parsed apply line; lastListUpdateOnly holds the changed
	 * columns of an UPDATE and is null for INSERT and DELETE.
	 */
	private static List<Column> lastList = null;
	private static List<Column> lastListUpdateOnly = null;

	/**
	 * Holds the ten most recent lines that were not logged directly, keyed by arrival time, and
	 * prints them as DUMP lines when a dumping error or warning arrives.
	 */
	private static FifoMap lastLogMessagess = new FifoMap(10);
	/**
	 * Prefix of the last PANIC, FATAL, ERROR or WARNING line, so that the DETAIL lines after it
	 * can be raised to warn or error; null otherwise.
	 */
	private static String dumpFollowingDetail = null;

	public static boolean isDatabaseReady() {
		return databaseReady;
	}

	public static boolean isBdrReady() {
		return bdrReady;
	}
	
	public static boolean anyTransactionAborted() {
		return anyTransactionAborted;
	}

	public static boolean isInitFailed() {
		return anyInitFailed;
	}

	public static int getUnregisteredNodeApplyWorkerCount() {
		return unregisteredNodeApplyWorkerCount.get();
	}

	/**
	 * Clears the DETAIL marker first, so DETAIL lines after a dumping error or warning go back to
	 * the buffer instead of the warn or error log.
	 */
	private static void dumpLastLogMessagesAndReset() {
		dumpFollowingDetail = null;

		if (lastLogMessagess.size() <= 0) {
			return;
		}

		if (core == null) {
			try {
				core = EtxCore.get();
			} catch (final RuntimeException ignored) {
				// core is not available; dump the messages anyway
			}
		}
		// Printing is skipped only while the core is shutting down, but the buffer is cleared in
		// every case.
		if ((core == null) || (!core.isShuttingDown())) {
			lastLogMessagess.forEach((k, v) -> {
				logger.info("DUMP: {} - {}", CoreUtils.DATEFORMAT_HHMMSSSSS.format(k), v);
			});
		}
		lastLogMessagess.clear();
	}

	/**
	 * An insertion-ordered map that keeps at most max entries by evicting the oldest key once a
	 * put pushes the size past max.
	 */
	private static class FifoMap extends LinkedHashMap<Date, String> {
		int max;

		private static final long serialVersionUID = 1L;

		public FifoMap(int max) {
			super(max + 1);
			this.max = max;
		}

		@Override
		public String put(Date date, String string) {
			// Two lines stamped in the same millisecond share an equal Date key, so the later line
			// replaces the earlier value in its original position and nothing is evicted.
			final String forReturn = super.put(date, string);
			if (super.size() > max) {
				final Iterator<Date> iterator = keySet().iterator();
				if (iterator.hasNext()) {
					remove(iterator.next());
				}
			}
			return forReturn;
		}
	}

	/**
	 * Becomes true after a LOG line that was written at info, so that following lines without a
	 * top-level prefix are also written at info until the next top-level message.
	 */
	private static boolean logAdditionalAny = false;

	/**
	 * Picks the log level from the text before the first space. Errors and warnings are written
	 * out and can trigger a buffer dump, NOTICE and INFO go to info, and the remaining lines are
	 * logged conditionally or buffered.
	 */
	private static void log(String line) {
		final int index = line.indexOf(' ');
		// A line with no space has no prefix to classify, so it always goes to debug.
		if (index == -1) {
			logger.debug(line);
			return;
		}

		final String prefix = line.substring(0, index);

		// these are only logged at trace level
		if (line.equals("ERROR:  schema \"bdr\" does not exist")
				|| line.equals("ERROR:  duplicate key value violates unique constraint "
						+ "\"license_alloc_history_site_id_session_id_user_id_date_time_key\"")
				|| line.equals("ERROR:  duplicate key value violates unique constraint "
						+ "\"license_alloc_history_site_id_user_id_date_time_key\"")) {
			logger.trace(line);
			return;
		}

		// remember whether following DETAIL lines belong to a warning or an error
		switch (prefix) {
			case "PANIC:":
			case "FATAL:":
			case "WARNING:":
				dumpFollowingDetail = prefix;
			// The three cases above fall through into this one. For an ERROR line about the failed
			// BDR connection, the marker keeps its previous value.
			case "ERROR:":
				if(!line.startsWith("ERROR:  establish BDR: could not connect to server")){
					dumpFollowingDetail = prefix;
				}
				break;
			case "DETAIL:":
				break;
			case "NOTICE:":
			case "INFO:":
			case "LOG:":
			case "DEBUG:":
			default:
				// Any other prefix, including continuation lines without one, ends DETAIL
				// escalation.
				dumpFollowingDetail = null;
				break;
		}

		// a new top-level message ends the additional logging of the previous one
		switch (prefix) {
			case "PANIC:":
			case "FATAL:":
			case "ERROR:":
			case "WARNING:":
			case "NOTICE:":
			case "INFO:":
			case "LOG:":
				logAdditionalAny = false;
				break;
			default:
				// ignore
		}

		// Only the first "password=" is masked. For example, "password=s3cr_t host=x" becomes
		// "password=XXX host=x", because \w matches letters, digits and underscores.
		final int begin = line.indexOf("password=");
		if (begin > -1) {
			int end = begin + "password=".length();
			while ((end < line.length()) && String.valueOf(line.charAt(end)).matches("\\w")) {
				end++;
			}
			final StringBuilder buf = new StringBuilder(line);
			buf.replace(begin + "password=".length(), end, "XXX");
			line = buf.toString();
		}

		switch (prefix) {
			case "PANIC:":
			case "FATAL:":
			case "ERROR:":
				logger.error(line);
				// These known messages are still written at error level, but they do not dump the
				// buffered context.
				if (!line.equals("ERROR:  data stream ended")
						&& !line.startsWith("ERROR:  establish BDR: could not connect to server") &&
						!line.matches("ERROR:  replication slot \"\\w*\" does not exist")
						&& !line.equals("FATAL:  terminating connection due to administrator command")
						&& !line.equals(
								"WARNING:  Secondary unique constraint(s) exist on replicated table(s)")
						&& !line.equals("ERROR:  canceling statement due to user request")
				) {
					dumpLastLogMessagesAndReset();
				}
				return;
			case "WARNING:":
				logger.warn(line);
				if (!line.equals(
						"WARNING:  terminating connection because of crash of another server process")) {
					dumpLastLogMessagesAndReset();
				}
				return;
			case "NOTICE:":
			case "INFO:":
				logger.info(line);
				return;
			case "DEBUG:":
				break;
			default:
				break;
		}

		// With debug enabled, every remaining line goes straight to debug and the buffer is not
		// filled.
		if (logger.isDebugEnabled()) {
			logger.debug(line);
		} else if ((dumpFollowingDetail != null) && (prefix.equals("DETAIL:"))) {
			if (dumpFollowingDetail.equals("WARNING:")) {
				logger.warn(line);
			} else {
				logger.error(line);
			}
		} else if (logAdditionalAny) {
			logger.info(line);
		} else if (logger.isInfoEnabled() && (prefix.equals("LOG:"))) {
			if (line.startsWith(CONTEXT_APPLY)) {
				lastLogMessagess.put(new Date(), line);
			} else if (line.startsWith("LOG:  worker process: bdr (")
					|| line.startsWith("LOG:  starting background worker process \"bdr (")) {
				lastLogMessagess.put(new Date(), line);
			} else if (line.startsWith("LOG:  CONFLICT: remote ")) {
				logger.debug(line);
			} else {
				logger.info(line);
				logAdditionalAny = true;
			}
		} else {
			lastLogMessagess.put(new Date(), line);
		}

	}

	// splits the line into severity and text; no action is taken yet
	private static void monitor(final String line) {
		final String[] parts = line.split(" *: *", 2);
		if ((parts.length == 2) && (!parts[0].equals("ERROR")) && (parts[0].equals("FATAL"))) {
		}
	}

	private static final String CONTEXT_APPLY = "LOG:  apply ETX table ";

	/**
	 * Handles only lines that start with CONTEXT_APPLY, and does nothing unless the core is
	 * available, initialized and not shutting down.
	 */
	private static void trigger(final String line) {

		if (line.startsWith(CONTEXT_APPLY)) {

			if (core == null) {
				try {
					core = EtxCore.get();
				} catch (final RuntimeException ignored) {
					// core is not available
					return;
				}
			}
			if ((core == null) || (!core.isInitialized()) || core.isShuttingDown()) {
				return;
			}

			/*
			 * the following lines are generated:
			 *
			 * LOG:  apply ETX table URLS INSERT: <list>
			 *
			 * LOG:  apply ETX table URLS UPDATE: <list> to<tab><list>
			 *
			 * LOG:  apply ETX table URLS DELETE old-key: <list>
			 *
			 * format of <list>: name[type]:value<tab>name[type]:value...
			 * e.g
			 * delegateuser[text]:1112303
			 *
			 */
			final String[] strings = line.substring(CONTEXT_APPLY.length()).split(" ", 2);
			if (strings.length != 2) {
				return;
			}

			final String table = strings[0];
			final String message = strings[1];
			int pos = 0;

			int end;
			// The action word must be followed by a tab. Without one, the line is dropped.
			if ((end = message.indexOf('\t', pos)) < 0) {
				return;
			}

			Operation operation = null;
			final String action = message.substring(pos, end);
			switch (action) {
				case "INSERT:":
					operation = Operation.INSERT;
					lastList = parseColumns(message, end + 1);
					lastListUpdateOnly = null;
					break;

				case "UPDATE:": {
					// The old and new column lists are separated by " to" followed by a tab.
					final String[] parts = message.split(" to	");
					if (parts.length != 2) {
						logger.error("Cannot parse replication UPDATE list without 'to\\t': {}", message);
						return;
					}
					// Parsing of the old list starts after the first tab, which lies inside
					// parts[0].
					final List<Column> beforeList = parseColumns(parts[0], end + 1);
					lastList = parseColumns(parts[1], 0);
					if ((beforeList == null) || (lastList == null)) {
						logger.error("Cannot parse replication UPDATE with empty list");
						return;
					}
					// Removing every new column that equals an old one (by Column's equality)
					// leaves only the changed columns.
					lastListUpdateOnly = new ArrayList<>(lastList);
					lastListUpdateOnly.removeAll(beforeList);
					operation = Operation.UPDATE;
					break;

				}
				case "DELETE old-key:":
					operation = Operation.DELETE;
					lastList = parseColumns(message, end + 1);
					lastListUpdateOnly = null;
					break;

				default:
					return;

			}

			if (lastList == null) {
				return;
			}

			// An UPDATE in which no column changed publishes no event.
			if ((operation == Operation.UPDATE) && (lastListUpdateOnly.size() <= 0)) {
				logger.debug("FIXME: remote server updated database table '{}' with no changes", table);

			} else {

				final ReplicationEvent event = new ReplicationEvent(EventType.Replication, operation, table,
						lastList, lastListUpdateOnly);

				// Every table has its own rule. node INSERT and UPDATE, cluster_host DELETE and
				// some site_config rows are republished under /core/replication/<table>, xapp
				// becomes a user event, and the rest is only logged.
				if (table.equals("node") && ((operation == Operation.UPDATE) || (operation == Operation.INSERT))) {
					logger.debug("REPLICATION EVENT: action: {}, table: {}, columns: {}", operation, table,
							Arrays.toString(lastList.toArray()));
					core.coreEventsService().publishEvent("/core/replication/" + table, event);

				} else if (table.equals("site_config")) {
					final String notification = event.getValueForName("ClusterNotification");
					if (!StringUtils.isEmpty(notification)) {
						// The -1 limit keeps empty trailing fields. The value must have at least
						// four colon-separated fields, and the first must name a
						// ClusterNotification constant.
						final String[] parts = notification.split(":", -1);
						core.coreEventsService().publishEvent("/core/replication/" + table,
								new ReplicationEvent(EventType.Replication,
										CoreConstants.ClusterNotification.valueOf(parts[0]), parts[1], parts[2], parts[3]));
					} else if (StringUtils.isNotBlank(event.getValueForName("CoreSettings.lastActivityLogDate"))) {
						logger.debug("REPLICATION EVENT: lastActivityLogDate: {}", event.getColumnValue("value"));
						core.coreEventsService().publishEvent("/core/replication/" + table, event);
					} else {
						logger.debug("REPLICATION EVENT: action: {}, table: {}, columns: {}", operation, table,
								Arrays.toString(lastList.toArray()));
					}

				} else if (table.equals("xapp")) {
					logger.debug("REPLICATION EVENT: action: {}, table: {}, columns: {}", operation, table,
							Arrays.toString(lastList.toArray()));
					final ETXID etxid = ETXID.fromString(event.getColumnValue("xapp_id"));
					// INSERT and UPDATE both publish ProfileCreated, and DELETE publishes
					// ProfileRemoved.
					if ((operation != Operation.INSERT) && (operation != Operation.UPDATE)) {
						if (operation == Operation.DELETE) {
							core.coreEventsService().publishEvent("/user",
									new CoreUserEvent(EventType.ProfileRemoved, etxid));
						}
					} else {
						core.coreEventsService().publishEvent("/user",
								new CoreUserEvent(EventType.ProfileCreated, etxid));
					}
				} else if (table.equals("cluster_host") && (operation == Operation.DELETE)) {
					logger.debug("REPLICATION EVENT: action: {}, table: {}, columns: {}", operation, table,
							Arrays.toString(lastList.toArray()));
					core.coreEventsService().publishEvent("/core/replication/" + table, event);

				} else {
					// ignore other tables
					logger.debug("REPLICATION EVENT: IGNORED: action: {}, table: {}", operation, table);
				}
			}

		}
	}

	/**
	 * Reads tab-separated name[type]:value tokens, starting at pos and running to the end of the
	 * message. Returns null as soon as any token is malformed, including an empty token left by a
	 * trailing tab.
	 */
	private static List<Column> parseColumns(final String message, int pos) {
		int end;
		final List<Column> list = new ArrayList<>();
		do {
			end = message.indexOf('\t', pos);
			final String token = message.substring(pos, end == -1 ? message.length() : end);

			final Column column = new Column();
			// "delegateuser[text]:1112303" splits into delegateuser, text and 1112303. The limit
			// of three leaves any later "[" or "]:" inside the value.
			final String[] parts = token.split("(\\[|]:)", 3);

			if (parts.length != 3) {
				logger.error("Cannot parse replication token={}, size='{}', pos={}", token, parts.length, pos);
				return null;
			}
			column.setName(parts[0]);
			column.setType(parts[1]);
			column.setValue(parts[2]);
			logger.trace("ADDING {},{},{}", column.getName(), column.getType(), column.getValue());

			list.add(column);
			// After the last token end is -1, so pos becomes 0, but the loop ends on that same
			// iteration.
			pos = end + 1;
		} while (end != -1);
		return list;
	}

	/**
	 * Each log line updates at most one flag, because the checks form an else-if chain, and is
	 * then passed on to log, monitor and trigger in that order. Blank lines are dropped before any
	 * of that.
	 */
	static final Consumer<String> etxdbWatcher = (String line) -> {

		if (line.trim().isEmpty()) return;

		if (!databaseReady && line.equals("LOG:  database system is ready to accept connections")) {
			databaseReady = true;

		// either one indicates database can be used
		} else if (!bdrReady && line.equals("LOG:  Found 0 BDR-labeled DBs; registered 0 new per-db workers")) {
			bdrReady = true;
		} else if (!bdrReady && line.equals("LOG:  BDR is ready on db \"etxdata\"")) {
			bdrReady = true;

		} else if (!anyTransactionAborted && line.startsWith("ERROR:  current transaction is aborted,")) {
			anyTransactionAborted = true;

		} else if (line.equals("LOG:  unregistering worker, node has been killed")) {
			unregisteredNodeApplyWorkerCount.incrementAndGet();

		} else if (line.equals("ERROR:  previous init failed, manual cleanup is required")) {
			anyInitFailed = true;

		} else if (line.equals("LOG:  database system is shut down")) {
			// A shutdown message resets both readiness flags, so a restarted server has to report
			// readiness again.
			databaseReady = false;
			bdrReady = false;
		}

		Watcher.log(line);
		Watcher.monitor(line);
		Watcher.trigger(line);
	};

}
