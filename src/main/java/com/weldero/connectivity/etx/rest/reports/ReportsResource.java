/*
 * Produces CSV exports as streams over temporary files: raw session events, session reports, top
 * users, licence lists and time-bucketed session or licence totals. Each export turns its
 * parameters into a ReportQuery or Query with filters and a date range, asks the core admin API
 * for the data, writes an optional header and one CsvSupport row per record to a temp file, and
 * returns a TempFileInputStream over it. Most data and IO failures come back as an errorOut stream
 * carrying a message rather than being thrown, while bad dates raise bad-request errors. The two
 * totals exports share addQueryDateFilter for the range and generateReportTotals for output.
 */
package com.weldero.connectivity.etx.rest.reports;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.IDataColumnAware;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.reporting.DataElement;
import com.weldero.connectivity.etx.core.model.reporting.DateRange;
import com.weldero.connectivity.etx.core.model.reporting.Filter;
import com.weldero.connectivity.etx.core.model.reporting.FilterType;
import com.weldero.connectivity.etx.core.model.reporting.Frequency;
import com.weldero.connectivity.etx.core.model.reporting.Report;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;
import com.weldero.connectivity.etx.core.model.reporting.ReportType;
import com.weldero.connectivity.etx.core.model.reporting.SessionsType;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;
import com.weldero.connectivity.etx.core.utils.CsvSupport;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class ReportsResource extends RestApi {
	private static final int BUFFER_SIZE = 0;

	public ReportsResource() {
	}

	/**
	 * Takes ids that are already parsed and yyyy-MM-dd dates; only the to date is parsed with an
	 * explicit UTC zone. Returns an error stream when there is no current user, when a date does
	 * not parse, or when no events fall in the range.
	 */
	public InputStream getRawData(final String from, final String to, final boolean suppressHeader,
			final ETXID sessionId, final ETXID nodeId, final ETXID nodeGroupId, final ETXID userId,
			final ETXID userGroupId, final ETXID profileId) {

		ETXID uid = SecurityContext.getCurrentUserId();
		if (uid == null)
			return errorOut("");

		DateFormat df = new DateFormat("yyyy-MM-dd");
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Date fromDate, toDate;
		try {
			fromDate = df.parse(from);
		} catch (Exception e) {
			return errorOut("ERROR: 'from' parameter format should be yyyy-MM-dd");
		}
		try {
			toDate = df.parse(to, timeZone);
		} catch (Exception e) {
			return errorOut("ERROR: 'to' parameter format should be yyyy-MM-dd");
		}

		ReportQuery query = new ReportQuery();
		// The query is pinned to UTC with zero offset and a custom range between the two parsed
		// dates.
		query.setTimeZone(ReportQuery.TimeZone.UTC);
		query.setTzOffset(0);
		query.setRange(DateRange.Custom);
		query.setFromDate(fromDate);
		query.setToDate(toDate);

		// Each non-null id adds one filter; null ids add none.
		if (sessionId != null) {
			query.addFilter(new Filter(FilterType.Sessions, sessionId));
		}
		if (nodeId != null) {
			query.addFilter(new Filter(FilterType.Node, nodeId));
		}
		if (nodeGroupId != null) {
			query.addFilter(new Filter(FilterType.NodeGroup, nodeGroupId));
		}
		if (userId != null) {
			query.addFilter(new Filter(FilterType.User, userId));
		}
		if (userGroupId != null) {
			query.addFilter(new Filter(FilterType.Group, userGroupId));
		}
		if (profileId != null) {
			query.addFilter(new Filter(FilterType.Profile, profileId));
		}

		EtxApi core = CoreFactory.getInstance();
		try {
			List<SessionEvent> events = core.admin().loadReportRawData(query, 0, null);
			if (events.size() == 0)
				return errorOut("No data found for selected period.");

			File file = null;
			OutputStream os = null;
			// Rows go to a temporary file whose name ends in tmp, and that file is handed to the
			// returned TempFileInputStream.
			file = File.createTempFile("sessions", "tmp");
			os = new FileOutputStream(file);
			if (!suppressHeader)
				os.write(CsvSupport.headerRow(CsvSupport.SESSION_HEADER).getBytes());

			for (SessionEvent record : events) {
				os.write(CsvSupport.formatSession(record).getBytes());
			}
			os.flush();
			os.close();
			return new TempFileInputStream(file);
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		}
	}

	/**
	 * Scans the list for an event with the same session id, start time and user id, compared with
	 * equals, and the same action under ==.
	 */
	private boolean contain(List<SessionEvent> lastSession, SessionEvent record) {
		for (SessionEvent lsRecord : lastSession) {
			if (lsRecord.getXsessionId().equals(record.getXsessionId())
					&& lsRecord.getTimeStart().equals(record.getTimeStart())
					&& lsRecord.getUserId().equals(record.getUserId())
					&& lsRecord.getAction() == record.getAction()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the same output as getRawData, but ids arrive as strings and are converted by toETXID,
	 * whose label names the parameter, and there is no current-user check. Dates go through
	 * addQueryDateFilter with no time zone, so the range is read in the server's local zone.
	 */
	@AllowOnlyWith(Permission.APIReportsRead)
	public InputStream getSessionsReport(final Boolean suppressHeader, final String sessionId, final String nodeId,
			final String nodeGroupId, final String userId, final String userGroupId, final String profileId,
			final String from, final String to) {

		ReportQuery query = new ReportQuery();

		if (sessionId != null) {
			query.addFilter(new Filter(FilterType.Sessions, toETXID(sessionId, "Session id")));
		}
		if (nodeId != null) {
			query.addFilter(new Filter(FilterType.Node, toETXID(nodeId, "Node id")));
		}
		if (nodeGroupId != null) {
			query.addFilter(new Filter(FilterType.NodeGroup, toETXID(nodeGroupId, "Node group id")));
		}
		if (userId != null) {
			query.addFilter(new Filter(FilterType.User, toETXID(userId, "User id")));
		}
		if (userGroupId != null) {
			query.addFilter(new Filter(FilterType.Group, toETXID(userGroupId, "User group id")));
		}
		if (profileId != null) {
			query.addFilter(new Filter(FilterType.Profile, toETXID(profileId, "Profile id")));
		}

		addQueryDateFilter(query, from, to, null);

		EtxApi core = CoreFactory.getInstance();
		try {
			List<SessionEvent> events = core.admin().loadReportRawData(query, 0, null);
			if (events.size() == 0)
				return errorOut("No data found for selected period.");

			File file = null;
			OutputStream os = null;
			file = File.createTempFile("sessions", "tmp");
			os = new FileOutputStream(file);
			if (!suppressHeader)
				os.write(CsvSupport.headerRow(CsvSupport.SESSION_HEADER).getBytes());

			for (SessionEvent record : events) {
				os.write(CsvSupport.formatSession(record).getBytes());
			}
			os.flush();
			os.close();
			return new TempFileInputStream(file);
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		}
	}

	/**
	 * Lists top users filtered by groupId in descending order as CSV. A negative maxResults is
	 * clamped to 0, and null leaves the page size unset. Dates are optional and are put in the
	 * query's dq map, as null when absent.
	 */
	@AllowOnlyWith(Permission.APIReportsRead)
	public InputStream getReportTopUsers(final Boolean suppressHeader, final String userGroupId, final String from,
			final String to, Integer maxResults) {
		Query query = new Query();

		if (maxResults != null) {
			if (maxResults < 0)
				maxResults = 0;
			query.setPageSize(maxResults);
		} else
			query.setPageSize(null);

		query.setAscending(false);

		query.setETXUUIDFilter("groupId", toETXID(userGroupId, "User group id"));

		DateFormat df = new DateFormat("yyyy-MM-dd");
		Date fromDate = null, toDate = null;
		try {
			if (!StringUtils.isEmpty(from)) {
				fromDate = df.parse(from);
			}

			if (!StringUtils.isEmpty(to)) {
				toDate = df.parse(to);
			}

			// A from date after the to date is rejected as a bad request; only
			// DateTimeParseException from parsing is caught here.
			if (fromDate != null && toDate != null && fromDate.after(toDate)) {
				throwBadReqeustException("where_from_date should be before where_to_date!");
			}
		} catch (DateTimeParseException e) {
			throwBadReqeustException("Date parameter format should be yyyy-MM-dd");
		}

		query.getDq().put("fromDate", fromDate);
		query.getDq().put("toDate", toDate);
		query.setFilter("range", "Custom");

		EtxApi core = CoreFactory.getInstance();
		try {
			File file = null;
			OutputStream os = null;
			file = File.createTempFile("sessionsTopusers", "tmp");
			os = new FileOutputStream(file);
			QueryResult<TopUser> queryResult = core.admin().getReportTopUsers(query);
			List<TopUser> topUsers = queryResult.getData();
			if (!suppressHeader)
				os.write(CsvSupport.headerRow(CsvSupport.TOPUSERS_HEADER).getBytes());

			for (TopUser topUser : topUsers) {
				// Top users with a null or empty name are skipped, so a result made only of such
				// rows yields a file with just the header.
				if (!StringUtils.isEmpty(topUser.getName()))
					os.write(CsvSupport.formatTopusers(topUser).getBytes());
			}
			os.flush();
			os.close();
			return new TempFileInputStream(file);
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		}
	}

	/**
	 * Filters are passed as raw strings, not converted ids, and page size 0 is set. The
	 * getLicenses call sits outside the try, so its exceptions propagate instead of becoming an
	 * error stream; a null or empty list returns No data found.
	 */
	@AllowOnlyWith(Permission.APIReportsRead)
	public InputStream getLicenses(final Boolean suppressHeader, final String nodeGroupId, final String userGroupId,
			final String serverId) {
		ETXID uid = SecurityContext.getCurrentUserId();
		if (uid == null)
			return errorOut("");

		Query query = new Query();
		query.setPageSize(0);
		if (nodeGroupId != null)
			query.setFilter("nodeGroupId", nodeGroupId);
		if (userGroupId != null)
			query.setFilter("groupId", userGroupId);
		if (serverId != null)
			query.setFilter("serverId", serverId);

		EtxApi core = CoreFactory.getInstance();
		QueryResult<LicenseData> result = core.admin().getLicenses(query);
		try {
			List<LicenseData> licenseData = result.getData();
			if (licenseData != null && licenseData.size() > 0) {
				File file = null;
				OutputStream os = null;
				file = File.createTempFile("license", "tmp");
				os = new FileOutputStream(file);

				if (!suppressHeader)
					os.write(CsvSupport.headerRow(CsvSupport.LICENSE_HEADER).getBytes());

				for (LicenseData record : licenseData) {
					os.write(CsvSupport.formatLicense(record).getBytes());
				}
				os.flush();
				os.close();
				return new TempFileInputStream(file);
			}
			return errorOut("No data found.");
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		}

	}

	/**
	 * A null siteId falls back to the site id from core, and the work is handed to
	 * getLicenseAllocHistories with the site viewer.
	 */
	@AllowOnlyWith(Permission.APIReportsRead)
	public InputStream getLicensesReport(final Boolean suppressHeader, final String siteId, final String userId,
			final String nodeId, final String profileId, final String from, final String to) {

		String site = siteId;
		if (site == null)
			site = core.getSiteId();
		return getLicenseAllocHistories(IDataColumnAware.Viewer.site.name(), site, userId, nodeId, profileId, from,
				to);
	}

	/**
	 * Sets zone, offset and a custom range on the query. A time zone equal to UTC in any letter
	 * case selects UTC with offset 0; anything else, null included, selects Local with the server
	 * zone's current offset in minutes. Empty dates leave that bound null, while dates that do not
	 * parse and a from after to raise 400 business errors carrying the offending strings.
	 */
	private void addQueryDateFilter(ReportQuery query, String from, String to, String timeZone) {
		DateFormat df = new DateFormat("yyyy-MM-dd");
		if (!StringUtils.isEmpty(timeZone) && ReportQuery.TimeZone.UTC.name().equalsIgnoreCase(timeZone)) {
			query.setTimeZone(ReportQuery.TimeZone.UTC);
			query.setTzOffset(0);
		} else {
			query.setTimeZone(ReportQuery.TimeZone.Local);
			Calendar currentDate = Calendar.getInstance();
			// getOffset gives milliseconds at the current instant, divided by 60000 for minutes: a
			// zone at UTC+2 gives 7200000 / 60000 = 120. Daylight saving follows the current
			// instant, not the report range.
			query.setTzOffset(TimeZone.getDefault().getOffset(currentDate.getTimeInMillis()) / (1000 * 60));
		}
		query.setRange(DateRange.Custom);
		Date fromDate = null, toDate = null;
		if (!StringUtils.isEmpty(from)) {
			try {
				fromDate = df.parse(from);
			} catch (DateTimeParseException e) {
				throw ApiErrors.invalidDateFormatyyyyMMdd.throwBusinessWithHttpError(400, new Object[] { from });
			}
		}

		if (!StringUtils.isEmpty(to)) {
			try {
				toDate = df.parse(to);
			} catch (DateTimeParseException e) {
				throw ApiErrors.invalidDateFormatyyyyMMdd.throwBusinessWithHttpError(400, new Object[] { to });
			}
		}

		if (fromDate != null && toDate != null && fromDate.after(toDate)) {
			throw ApiErrors.invalidStartToEndDate.throwBusinessWithHttpError(400,
					new Object[] { from, to });
		}

		query.setFromDate(fromDate);
		query.setToDate(toDate);
	}

	/**
	 * Writes one CSV line per data element: the time formatted in the report's zone, then its max
	 * value. The title column reads sessions for session reports and Licenses for anything else.
	 * Null data yields an empty file.
	 */
	private InputStream generateReportTotals(ReportQuery query, Report report) {
		File file = null;
		OutputStream os = null;
		try {
			file = File.createTempFile("reportTotals", "tmp");
			os = new FileOutputStream(file);
			List<DataElement> data = report.getSortedData();
			String title = null;
			if (query.getReport() == ReportType.Session)
				title = "sessions";
			else
				title = "Licenses";

			if (data != null) {
				StringBuffer buffer = new StringBuffer();
				TimeZone timeZone = TimeZone.getDefault();

				if (ReportQuery.TimeZone.UTC.name().equalsIgnoreCase(query.getTimeZone().name())) {
					buffer.append("Date UTC( -0:00)," + title + "\n");
					timeZone = TimeZone.getTimeZone(ReportQuery.TimeZone.UTC.name());

				} else {
					// The header shows only whole hours because of integer division: a zone at
					// UTC+5:30 gives 19800000 / 3600000 = 5, printed as UTC 5:00, while rows are
					// still formatted in the full local zone.
					buffer.append("Date (UTC "
							+ TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000) + ":00),"
							+ title + "\n");
				}

				for (DataElement element : data) {
					// A negative max value is written as a blank cell.
					if (element.getMaxValue() >= 0) {
						buffer.append(CoreUtils.formatDate(CoreUtils.DATEFORMAT_YYYYMMDDHHMM, element.getDataTime(),
								timeZone) + "," + element.getMaxValue() + "\n");

					} else {
						buffer.append(CoreUtils.formatDate(CoreUtils.DATEFORMAT_YYYYMMDDHHMM, element.getDataTime(),
								timeZone) + ", " + "\n");
					}
				}
				os.write(buffer.toString().getBytes());
			}
			os.flush();
			os.close();
			return new TempFileInputStream(file);
		} catch (Exception e) {
			return errorOut("Error:" + e.getClass() + " " + e.getMessage());
		} finally {
			// Closes the stream when an exception skipped the close above; after a normal return
			// this is a second close, which FileOutputStream ignores.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Builds a session totals report with auto-fill on. Frequency.valueOf throws for a null or
	 * unknown frequency name before any query runs; a session state goes through
	 * SessionsType.parse, and the filter holds its enum name.
	 */
	public InputStream getSessionsTotals(String frequence, String sessionState, final String nodeId,
			final String nodeGroupId, final String userId, final String userGroupId, final String profileId,
			final String fromDate, final String toDate, final String timeZone) {
		ReportQuery query = new ReportQuery();
		query.setReport(ReportType.Session);
		query.setAutoFill(true);
		query.setFrequency(Frequency.valueOf(frequence));

		if (sessionState != null) {
			query.addFilter(new Filter(FilterType.Sessions, SessionsType.parse(sessionState).name()));
		}
		if (nodeId != null) {
			query.addFilter(new Filter(FilterType.Node, toETXID(nodeId, "Node id")));
		}
		if (nodeGroupId != null) {
			query.addFilter(new Filter(FilterType.NodeGroup, toETXID(nodeGroupId, "Node group id")));
		}
		if (userId != null) {
			query.addFilter(new Filter(FilterType.User, toETXID(userId, "User id")));
		}
		if (userGroupId != null) {
			query.addFilter(new Filter(FilterType.Group, toETXID(userGroupId, "User group id")));
		}
		if (profileId != null) {
			query.addFilter(new Filter(FilterType.Profile, toETXID(profileId, "Profile id")));
		}

		addQueryDateFilter(query, fromDate, toDate, timeZone);
		EtxApi core = CoreFactory.getInstance();
		Report report = core.admin().loadReport(query);
		return generateReportTotals(query, report);
	}

	/**
	 * Builds licence totals with auto-fill off and an optional user group filter; the range and
	 * output follow the same path as getSessionsTotals.
	 */
	@AllowOnlyWith(Permission.APIReportsRead)
	public InputStream getLicensesTotals(String frequence, final String userGroupId, final String fromDate,
			final String toDate, final String timeZone) {
		ReportQuery query = new ReportQuery();
		query.setReport(ReportType.License);
		query.setAutoFill(false);
		query.setFrequency(Frequency.valueOf(frequence));

		if (userGroupId != null) {
			query.addFilter(new Filter(FilterType.Group, toETXID(userGroupId, "User group id")));
		}

		addQueryDateFilter(query, fromDate, toDate, timeZone);

		EtxApi core = CoreFactory.getInstance();
		Report report = core.admin().loadReport(query);
		return generateReportTotals(query, report);
	}

}
