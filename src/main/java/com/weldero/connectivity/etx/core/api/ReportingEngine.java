/*
 * Builds time-series reports of session or license usage from rows fetched through an injected
 * mapper, or synthetic data when demo mode is on. loadReport first normalises the query's dates
 * into the report time zone, then loads rows for the report type, buckets them to the requested
 * frequency, optionally pads the whole range with placeholder slots, shifts hourly data forward by
 * the hour removed earlier, and flags rows that are not yet final. Summary figures such as
 * averages, top user and peak day and hour are attached beside the grid. The query is mutated
 * along the way: its dates, an adjustment flag, its filters and a first-N limit. A dbg field, set
 * from the query at the start of each loadReport, gates the debug logging helpers.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.mappers.ReportingMapper;
import com.weldero.connectivity.etx.core.model.DateDuration;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.ReportData;
import com.weldero.connectivity.etx.core.model.ReportDataElement;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.reporting.DataElement;
import com.weldero.connectivity.etx.core.model.reporting.DateRange;
import com.weldero.connectivity.etx.core.model.reporting.Filter;
import com.weldero.connectivity.etx.core.model.reporting.FilterType;
import com.weldero.connectivity.etx.core.model.reporting.Frequency;
import com.weldero.connectivity.etx.core.model.reporting.LicenseSummary;
import com.weldero.connectivity.etx.core.model.reporting.LicenseUsage;
import com.weldero.connectivity.etx.core.model.reporting.Report;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;
import com.weldero.connectivity.etx.core.model.reporting.ReportType;
import com.weldero.connectivity.etx.core.model.reporting.SessionSummary;
import com.weldero.connectivity.etx.core.model.reporting.SessionsType;
import com.weldero.connectivity.etx.core.model.reporting.SummaryInfo;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingEngine {
	private static Logger logger = LoggerFactory.getLogger(ReportingEngine.class);
	
	/**
	 * When true, loadReport returns random data from demoData and the mapper is never called.
	 */
	private boolean demoData = false;
	
	@Inject
	ReportingMapper rMapper;
	
	public void setDemoData(boolean demoData) {
		this.demoData = demoData;
	}
	

	public Report loadReportDbg(ReportQuery query) {
		
		// The default zone is JVM-wide, so for the whole loadReport call every zone-less
		// Calendar.getInstance(), as in trimDate and the license peak totals, works in UTC;
		// finally restores the previous default even if loading throws.
		TimeZone def = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			return loadReport(query);
		} finally {
			TimeZone.setDefault(def);
		}
	}
	
	public Report loadReport(ReportQuery query) {

		if (demoData == true) {
			return demoData(query);
		}
		
		// Must run before the dbg helpers below, which read the field it sets.
		setDbg(query);
		
		Report result = new Report();
		
		dbgQuery(query,"Initial");
		// The mapper queries read the adjusted dates, so this has to precede loading.
		adjustDateFilter(query);
		dbgQuery(query,"Adjusted");
		
		switch(query.getReport()) {
		case Session:
			loadSessionData(query, result);
			break;
		case License:
			loadLicenseData(query, result);
			break;
		}
		dbgData("Server", result.getData());
		
		// Padding needs both bounds; with either missing the grid holds only the server rows.
		if (query.getFromDate() != null && query.getToDate() != null && query.isAutoFill()) {
			fillNoData(query, result);
		}
		
		// adjustDateFilter pulled hourly bounds back one hour; every element is moved forward by
		// the same 3,600,000 ms, so a row at 09:00 is reported at 10:00.
		if (query.getFrequency() == Frequency.Hour)
			shiftHours(result, 3600000L);

		dbgData("Grid", result.getData());
		
		// if there are sessions in the archive that need to be processed
		result.setUnprocessedSessions(rMapper.checkSessionArchive(null));
		
		// Loop through the data and find entries containing non-final data
		markNonFinalValue(result, query.getFrequency());
		
		return result;
	}
	
	/**
	 * Loop through the data and find entries containing non-final data
	 */
	private void markNonFinalValue(Report result, Frequency frequency) {
		// Get last report generation time
		Date lastReportGenerationTime = rMapper.getLastReportGenerationTime();
		
		// With no generation time recorded, every element keeps the final flag it already had.
		if (lastReportGenerationTime != null) {
			// truncate date based on frequency (eg daily should truncate to the day)
			lastReportGenerationTime = trimDate(frequency,lastReportGenerationTime);
			if (result.getData() != null && result.getData().size() > 0) {
				for (DataElement de : result.getData()) {
					// trimDate leaves Hour untouched, so an hourly element is non-final only when
					// strictly after the exact generation time; other frequencies compare against
					// the truncated period start, e.g. generation at 14:30 on the 5th makes the
					// daily element at midnight on the 5th non-final.
					if (frequency == Frequency.Hour) {
						// data after the last report generation hour is non-final
						if (de.getDataTime().compareTo(lastReportGenerationTime) > 0) {
							de.setFinalValue(false);
						}
					} else {
						// data in or after the period of the last report generation is non-final
						if (de.getDataTime().compareTo(lastReportGenerationTime) >= 0) {
							de.setFinalValue(false);
						}
					}
				}
			}
		} 
	}


	/**
	 * Trim date based on frequency
	 */
	private Date trimDate(Frequency frequency, Date datetime) {
		// truncate date based on frequency (eg daily should truncate to the day)
		if (frequency == Frequency.Day) { // Trim day
			datetime = DateUtils.truncate(datetime, Calendar.DAY_OF_MONTH);
		} else if (frequency == Frequency.Week) { // Trim week
			// Uses the JVM default zone and locale, so the week start follows the locale; a
			// Thursday moves back to Sunday where weeks start on Sunday.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(datetime);
			calendar = DateUtils.truncate(calendar, Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
			datetime = calendar.getTime();
		} else if (frequency == Frequency.Month) { // Trim month
			datetime = DateUtils.truncate(datetime, Calendar.MONTH);
		}
		// Hour, or any other frequency, returns the date unchanged.
		return datetime;
	}

	/**
	 * Adjust the date for hourly graphs
	 * @param hours shift in milliseconds
	 */
	private void shiftHours(Report result, long hours) {
		// A zero shift leaves the data as is; otherwise each data time is replaced by a new Date.
		if (hours == 0) {
			return;
		}
		for (DataElement de : result.getData()) {
			de.setDataTime(new Date(de.getDataTime().getTime() + hours));
		}
	}
	
	public int countRawData(ReportQuery query) {
		// The adjustment runs only once per query, so a query already adjusted is not shifted
		// again before counting.
		adjustDateFilter(query);
		return rMapper.countSessionEvents(query.getFromDate(), query.getToDate());
	}
	
	public List<SessionEvent> loadRawData(ReportQuery query, int pageSize, ETXID firstSessionId) {
		adjustDateFilter(query);
		// Pages by pageSize starting from firstSessionId, within the adjusted bounds.
		return rMapper.selectSessionEvents(pageSize, query.getFromDate(), query.getToDate(), firstSessionId, query);
	}
	
	/**
	 * Recomputed by setDbg on every loadReport; countRawData and loadRawData leave it as last set.
	 */
	private boolean dbg;
	
	private void setDbg(ReportQuery query) {
		Filter filter = query.getFilter(FilterType.None);
		// True only when a None-type filter carries exactly the value "dbg".
		dbg = filter != null && "dbg".equals(filter.getValue());
	}
	
	private void dbgQuery(ReportQuery query, String kind) {
		if (!dbg)
			return;
		logger.debug("{} {} to {} {} {}",kind,query.getFromDate(), query.getToDate(),query.getTimeZone(),query.getTzOffset());
	}
	
	private void dbgData(String prefix, List<DataElement> data) {
		if (!dbg)
			return;
		logger.debug("{} Size >> {} ",prefix,data.size());
		
		for (DataElement de : data) {
			logger.debug("{} >> {} {}",prefix,de.getDataTime(),de.getMaxValue());
		}
	}
	
	private void dbgData(String prefix, DataElement de) {
		if (!dbg)
			return;
		logger.debug("{} >> {} {}",prefix,de.getDataTime(),de.getMaxValue());
	}
	

	private boolean adjustDateFilter(ReportQuery query) {
		// The dateAdjusted flag makes the adjustment happen once per query; later calls return at
		// once. The result is always true.
		if(query.isDateAdjusted()) return true;
		
		query.setDateAdjusted(true);
		
		TimeZone timeZoneReport = getReportTimeZone(query);

		DateRange dateRange = query.getRange();
		String range = null;
		if(dateRange != null) {
			range = dateRange.name();
		}
		
		
		Date toDate = query.getToDate();
		Date fromDate = query.getFromDate();
		// The named range, or null when none is set, the report zone and the given dates are
		// turned into bounds that replace both query dates.
		DateDuration dateDuration = CoreUtils.adjustDateRange(range, timeZoneReport, fromDate, toDate);
		query.setToDate(dateDuration.getToDate());
		query.setFromDate(dateDuration.getFromDate());
		
		// hourly
		if (query.getFrequency() == Frequency.Hour) {
			// Hourly reports pull each non-null bound back one hour, e.g. 10:00 becomes 09:00;
			// shiftHours later moves the rows forward again.
			if (query.getFromDate() != null)
				query.setFromDate(new Date(query.getFromDate().getTime() - 3600000L));
			if (query.getToDate() != null)
				query.setToDate(new Date(query.getToDate().getTime() - 3600000L));
	}
		
		return true;
	}


	private void fillNoData(ReportQuery query, Report result) {
		TimeZone timeZone = getReportTimeZone(query);
		
		// Both calendars are in the report zone, so day, week and month slot boundaries follow
		// that zone.
		Calendar from = Calendar.getInstance(timeZone);
		Calendar to = Calendar.getInstance(timeZone);
		from.setTime(query.getFromDate());
		to.setTime(query.getToDate());
		
		ReportData last = null;
		List<DataElement> rangeData = new ArrayList<>();
		// Walks from fromDate to toDate inclusive, one hour per step for Hour and one day
		// otherwise; every element starts with maxValue -1 until a server row fills it.
		while (from.compareTo(to) <= 0) {
			ReportData rd = new ReportData();
			rd.setDate(from.getTime(), timeZone); 
			if (query.getFrequency() == Frequency.Hour) {
				// Hourly: every step is a new slot.
				rangeData.add(createDataElement(query.getFrequency(), rd));
			} else if (last == null) {
				rangeData.add(createDataElement(query.getFrequency(), rd));
				last = rd;
			} else if (query.getFrequency() == Frequency.Day && rd.getDataDay().getTime() != last.getDataDay().getTime()) {
				last = rd;
				// A day starting at or after toDate gets no slot; continue skips the advance, so
				// the same date is seen again, now equal to last, and then advanced.
				if (rd.getDataDay().compareTo(to.getTime()) >= 0) {
					continue;
				}
				rangeData.add(createDataElement(query.getFrequency(), rd));
				
			} else if (query.getFrequency() == Frequency.Week && rd.getDataWeek().getTime() != last.getDataWeek().getTime()) {
				last = rd;
				rangeData.add(createDataElement(query.getFrequency(), rd));
				
			} else if (query.getFrequency() == Frequency.Month && rd.getDataMonth().getTime() != last.getDataMonth().getTime()) {
				last = rd;
				rangeData.add(createDataElement(query.getFrequency(), rd));
			}
			
			if (query.getFrequency() == Frequency.Hour) {
				from.add(Calendar.HOUR_OF_DAY, 1);
			} else {
				from.add(Calendar.DATE, 1);
			}
		}
		
		// A server row with no matching slot is skipped; the rows after it are still placed.
		for (DataElement de : result.getData()) {
			putInRange(rangeData,de);
		}
		
		// Slots with no matching server row keep maxValue -1 in the returned grid.
		result.setData(rangeData);
		
	}
	
	private TimeZone getClientTimeZone(ReportQuery query) {
		// tzOffset is in minutes, e.g. 120 becomes 7,200,000 ms; the first zone ID with that raw
		// offset is used, and with none the JVM default.
		String[] timeZoneIds = TimeZone.getAvailableIDs((int)(60000L * query.getTzOffset()));
		TimeZone timeZone;
		if (timeZoneIds != null && timeZoneIds.length > 0) {
			timeZone = TimeZone.getTimeZone(timeZoneIds[0]);
		} else {
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}
	
	private TimeZone getReportTimeZone(ReportQuery query) {
		TimeZone timeZone;
		// The UTC setting maps to the "UTC" zone; any other setting derives the zone from the
		// client offset.
		if (query.getTimeZone() == ReportQuery.TimeZone.UTC) {
			timeZone = TimeZone.getTimeZone(query.getTimeZone().name());
		} else {
			timeZone = getClientTimeZone(query); 		
		}
		return timeZone;
	}
	
	private DataElement createDataElement(Frequency frequency, ReportData rd) {
		DataElement de = new DataElement();
		// -1 marks a slot without data; putInRange overwrites it for matched rows.
		de.setMaxValue(-1);
		switch(frequency) {
		case Hour:
			de.setDataTime(rd.getDataHour());
			break;
		case Day:
			de.setDataTime(rd.getDataDay());
			break;
		case Week:
			de.setDataTime(rd.getDataWeek());
			break;
		case Month:
			de.setDataTime(rd.getDataMonth());
			break;
		}
		return de;
	}
	
	private boolean putInRange(List<DataElement> range, DataElement de) {
		for (DataElement e: range) {
			// Matching needs exact millisecond equality, so server bucket times must line up with
			// slot times; the first match takes the row's max value and final flag.
			if (e.getDataTime().getTime() == de.getDataTime().getTime()) {
				e.setMaxValue(de.getMaxValue());
				e.setFinalValue(de.isFinalValue());
				return true;
			}
		}
		// A row with no slot is only logged and returns false.
		dbgData("Out of range",de);
		return false;
	}
	
	private void loadSessionData(ReportQuery query, Report result) {
		List<ReportDataElement> data;
		
		data = queryGridData(query);
		
		data = toFrequencyData(query, data);
		
		copyData(data, result);
		
		// A missing summary is replaced by an empty one; the active and suspended averages come
		// from a second query and are copied only when it returns a row.
		SessionSummary sessionSummary = rMapper.selectSessionsSummary(query);
		if (sessionSummary == null) {
			sessionSummary = new SessionSummary();
		}
		SessionSummary sessionSummaryAvg = rMapper.selectSessionsSummaryActive(query);
		if (sessionSummaryAvg != null) {
			sessionSummary.setAvgDurationActive(sessionSummaryAvg.getAvgDurationActive());
			sessionSummary.setAvgDurationSuspended(sessionSummaryAvg.getAvgDurationSuspended());
		}
		
		result.setSummaryInfo(sessionSummary);
		
		// The limit stays set on the caller's query and restricts the top-user lookup to one row;
		// with none found the name is empty.
		query.setFirstN(1);
		TopUser topUser = rMapper.selectSessionsTimeTopUser(query);
		if (topUser != null) {
			sessionSummary.setTopUser(topUser.getName());
		} else {
			sessionSummary.setTopUser("");
		}
	}
	
	private List<ReportDataElement> queryGridData(ReportQuery query) {
		Filter sessionFilter = query.getFilter(FilterType.Sessions);
		// Queries without a Sessions filter get one for Total, added to the query itself.
		if (sessionFilter == null) {
			sessionFilter = new Filter(FilterType.Sessions, SessionsType.Total);
			query.addFilter(sessionFilter);
		}
		
		// Precedence is profile, user, group, node, node group; each branch removes filters that
		// would conflict before querying, and with none set the unfiltered query runs.
		if (query.getProfile() != null) {
			query.removeFilter(FilterType.Node);
			query.removeFilter(FilterType.User);
			return rMapper.selectReportWithFilter(query);
		}
		if (query.getUser() != null) {
			query.removeFilter(FilterType.Node);
			query.removeFilter(FilterType.Profile);
			return rMapper.selectReportWithFilter(query);
		}
		if (query.getGroup() != null) {
			query.removeFilter(FilterType.NodeGroup);
			return rMapper.selectReportWithGroupFilter(query);
		}
		if (query.getNode() != null) {
			query.removeFilter(FilterType.User);
			query.removeFilter(FilterType.Profile);
			return rMapper.selectReportWithFilter(query);
		}
		if (query.getNodeGroup() != null) {
			query.removeFilter(FilterType.Group);
			return rMapper.selectReportWithGroupFilter(query);
		}
		
		return rMapper.selectReportNoFilter(query);
		
	}
	
	private void copyData(List<ReportDataElement> data, Report result) {
		// Clears existing data so the list holds only the converted rows, in the order given.
		result.getData().clear();
		for (ReportDataElement elm : data) {
			result.getData().add(elm.getDataElement());
		}
	}

	private List<ReportDataElement> toFrequencyData(ReportQuery query, List<ReportDataElement> data) {
		
		TimeZone timeZoneReport = getReportTimeZone(query);		
		List<ReportDataElement> result = null;
		// Hourly rows are already at the target granularity and are returned as is.
		if (query.getFrequency() == Frequency.Hour) {
			return data;
		}
		
		TreeMap<Date, ReportDataElement> theDataMap = new TreeMap<>();
		
		ReportDataElement theDataElement;
		
		Date theDate = null;
		
		// Buckets are computed in the report zone, so a row's day, week or month is the one in
		// that zone.
		Calendar calendar = Calendar.getInstance(timeZoneReport);
		
		// The first row of a bucket is reused as the bucket element and its time is overwritten;
		// later rows only raise its maximum. The returned list is in date order.
		for (ReportDataElement elm : data) {
			calendar.setTime(elm.getDataTime());
			switch (query.getFrequency()) {
			case Day:
				theDate = DateUtils.truncate(calendar, Calendar.DAY_OF_MONTH).getTime();
				break;
			case Week:
				// Truncation returns a new Calendar, which replaces the variable and is reused for
				// later rows via setTime.
				calendar = DateUtils.truncate(calendar, Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
				theDate = calendar.getTime();
				
				break;
			case Month:
				theDate = DateUtils.truncate(calendar, Calendar.MONTH).getTime();
				break;

			default:
				break;
			}
				
			
			// E.g. daily rows at 09:00 with max 3 and 15:00 with max 5 on one day give a single
			// element at midnight with max 5.
			theDataElement = theDataMap.get(theDate);
			
			if (theDataElement != null) {
				if (theDataElement.getMaxValue() < elm.getMaxValue()) {
					theDataElement.setMaxValue(elm.getMaxValue());
				}
			} else {
				theDataElement = elm;
				theDataElement.setDataTime(theDate);
			}
			
			theDataMap.put(theDate, theDataElement);
		}
		
		if (theDataMap != null) {
			result = new ArrayList<ReportDataElement>(theDataMap.values());	
		}
		return result;
	}

	/**
	 * Running sum per key; date holds the time of the first record added, and ordering by total
	 * lets Collections.max pick the largest.
	 */
	private class Total implements Comparable<Total>{
		Date date;
		int total;
		
		@Override
		public int compareTo(Total o) {
			return total - o.total;
		}
	}
	
	private void loadLicenseData(ReportQuery query, Report result) {
		List<ReportDataElement> data;
		
		// Global usage reads the license-wide rows with no filters; otherwise the same filtered
		// selection as sessions is used.
		if (query.getLicenseUsage() == LicenseUsage.Global) {
			data = rMapper.selectReportLicenseNoFilter(query);
		} else {
			data = queryGridData(query);
		}
		
		data = toFrequencyData(query, data);
		
		copyData(data, result);
		
		LicenseSummary licenseSummary = new LicenseSummary();
		result.setSummaryInfo(licenseSummary);
		int maxUsagePct;
		for (ReportDataElement rec : data) {
			if (licenseSummary.getMaxUsage() < rec.getMaxValue()) {
				licenseSummary.setMaxUsage(rec.getMaxValue());
			}
			// Integer percentage of maximum over value, e.g. 15 of 20 gives 75; a zero value gives
			// 0 rather than dividing.
			maxUsagePct = rec.getValue() == 0 ?
					0
					:
					rec.getMaxValue()*100/rec.getValue();
			if (licenseSummary.getMaxUsagePct() < maxUsagePct) {
				licenseSummary.setMaxUsagePct(maxUsagePct);
			}
		}
		// Global reports carry no top user; others look up one, with an empty name when none is
		// found.
		if (query.getLicenseUsage() == LicenseUsage.Global) {
			licenseSummary.setTopUser(null);
		} else {
			query.setFirstN(1);
			TopUser topUser = rMapper.selectSessionsTimeTopUser(query);
			if (topUser != null) {
				licenseSummary.setTopUser(topUser.getName());
			} else {
				licenseSummary.setTopUser("");
			}
		}
		
		// Peak day and hour come from a separate hourly query over the seven days up to now in the
		// JVM default zone; its dates bypass adjustDateFilter.
		ReportQuery  tQuery = new ReportQuery();
		tQuery.setReport(ReportType.License);
		tQuery.setFrequency(Frequency.Hour);
		tQuery.setRange(DateRange.LastWeek);
		Calendar now = Calendar.getInstance();
		tQuery.setToDate(now.getTime());
		now.add(Calendar.DATE, -7);
		tQuery.setFromDate(now.getTime());
		
		// Local usage reads session rows; any other setting reads license rows.
		List<ReportDataElement> recs = query.getLicenseUsage() == LicenseUsage.Local
			? rMapper.selectReportNoFilter(tQuery)
			: rMapper.selectReportLicenseNoFilter(tQuery);
		
		Map<Integer,Total> dows = new HashMap<>();
		Map<Integer,Total> hours = new HashMap<>();
		Calendar tmp = Calendar.getInstance();
		// Sums max values per day of week (1 to 7) and hour of day (0 to 23) in the default zone.
		for (DataElement rec : recs) {
			tmp.setTime(rec.getDataTime());
			updateTotal(dows, tmp.get(Calendar.DAY_OF_WEEK), rec);
			updateTotal(hours, tmp.get(Calendar.HOUR_OF_DAY), rec);
		}
		
		Total topDow = dows.size() > 0 ? Collections.max(dows.values()) : null;
		// A peak is set only when its total is non-zero; the stored time is the first record in
		// that bucket, so it falls on the peak weekday or hour.
		if (topDow != null && topDow.total != 0) {
			licenseSummary.setPeakUsageDay(topDow.date.getTime());
		}
		Total topHour = hours.size() > 0 ? Collections.max(hours.values()) : null;
		if (topHour != null && topHour.total != 0) {
			licenseSummary.setPeakUsageHour(topHour.date.getTime());
		}
	}
	
	private void updateTotal(Map<Integer,Total> map, int key, DataElement rec) {
		// The first record for a key fixes the bucket's date; later records only add to the total.
		Total elm = map.get(key);
		if (elm == null) {
			elm = new Total();
			elm.date = rec.getDataTime();
			map.put(key, elm);
		}
		elm.total+=rec.getMaxValue();
	}
	
	private Report demoData(ReportQuery query) {
		
		Random random = new Random();
		
		List<DataElement> elms = new ArrayList<>();
		Date date = new Date();
		int count = 24;
		long step = 3600000L;
		boolean plain = true;
		// Without a range: 24 hourly points from now with values 0 to 19.
		if (query.getRange() != null) switch(query.getRange()) {
		case Today:
		case Yesterday:
			// Integer division by 86,400,000 floors to UTC midnight of the current day; Today and
			// Yesterday both give 24 hourly points from there.
			date = new Date((date.getTime()/86400000L)*86400000L);
			plain = false;
			break;
			
		case LastWeek:
			count = 7;
			// LastWeek gives 7 daily points starting seven days before today's UTC midnight.
			date = new Date((date.getTime()/86400000L)*86400000L);
			date = new Date(date.getTime()-7*86400000L);
			step = 86400000L;
			break;
			
		case LastMonth:
			count = 30;
			date = new Date((date.getTime()/86400000L)*86400000L);
			// LastMonth gives 30 daily points starting 31 days before today's UTC midnight.
			date = new Date(date.getTime()-31*86400000L);
			step = 86400000L;
			break;
		}
		
		for (int i=0;i<count;i++) {
			DataElement elm = new DataElement();
			elm.setDataTime(date);
			// Today and Yesterday use a daytime curve: points 8 to 16 get 0 to 9, the rest 0 to 2.
			if (plain)
				elm.setMaxValue(random.nextInt(20));
			else
				elm.setMaxValue(i >= 8 && i <= 16 ? random.nextInt(10) : random.nextInt(3));
			elms.add(elm);
			date = new Date(date.getTime() + step);
		}
		return new Report(elms, getSummaryInfo(query));
	}
	
	private SummaryInfo getSummaryInfo(ReportQuery query) {
		Random random = new Random();
		// Session summaries get random figures, license summaries fixed ones with peaks at the
		// current time, and any other report type gets null.
		switch(query.getReport()) {
		case Session:
			SessionSummary ss = new SessionSummary();
			ss.setSessionsLaunched(random.nextInt(100));
			ss.setSessionsResumed(random.nextInt(20));
			ss.setTopUser("User 321");
			ss.setAvgDurationActive(100000*random.nextInt(20));
			ss.setAvgDurationSuspended(120000*random.nextInt(20));
			return ss;
		case License:
			LicenseSummary ls = new LicenseSummary();
			ls.setMaxUsage(20);
			ls.setMaxUsagePct(75);
			ls.setTopUser("User 123");
			ls.setPeakUsageHour(new Date().getTime());
			ls.setPeakUsageDay(new Date().getTime());
			return ls;
		}
		return null;
	}

}
