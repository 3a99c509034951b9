/*
 * Collects a report's settings and a filter list. addFilter removes before it adds, so the list
 * holds at most one filter per FilterType. Typed getters such as getUser return the ETXID value of
 * the matching filter. getLq turns every ETXID-valued filter into a map keyed by the type name
 * with a lower-case first letter.
 */
package com.weldero.connectivity.etx.core.model.reporting;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a report covers: type, period, time step, time zone and filters, at most one per filter
 * type. The time zone is UTC, or the client's, given by its offset in minutes.
 */
public class ReportQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum TimeZone {
		UTC, Local
	}

	private ReportType report;
	private Frequency frequency;
	private DateRange range;
	private Date fromDate;
	private Date toDate;
	/**
	 * Defaults to Local, so a new query uses the client's zone until UTC is chosen.
	 */
	private TimeZone timeZone = TimeZone.Local;
	private int tzOffset;
	private boolean autoFill;
	private boolean dateAdjusted;
	private int firstN;
	private LicenseUsage licenseUsage = LicenseUsage.Local;
	/**
	 * There is no setter, so the list changes only through addFilter and removeFilter.
	 */
	private List<Filter> filters = new ArrayList<>();

	/** Adds the filter, replacing the one of the same type. */
	public void addFilter(Filter filter) {
		// Removing first keeps one filter per type; the new filter then goes to the end of the
		// list.
		removeFilter(filter.getType());
		filters.add(filter);
	}

	public Filter getFilter(FilterType type) {
		for (Filter f : filters) {
			// The first match is returned, and since addFilter never lets a type appear twice it
			// is the only one.
			if (f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	public void removeFilter(FilterType type) {
		filters.removeIf(f -> f.getType() == type);
	}

	private ETXID getId(FilterType type) {
		Filter f = getFilter(type);
		// A filter whose value is not an ETXID, such as a Sessions filter holding a name, reads as
		// null here, just as a missing filter does.
		return f != null && f.getValue() instanceof ETXID ? (ETXID) f.getValue() : null;
	}

	public ETXID getProfile() {
		return getId(FilterType.Profile);
	}

	public ETXID getUser() {
		return getId(FilterType.User);
	}

	public ETXID getGroup() {
		return getId(FilterType.Group);
	}

	public ETXID getNode() {
		return getId(FilterType.Node);
	}

	public ETXID getNodeGroup() {
		return getId(FilterType.NodeGroup);
	}

	/** The id filters by property name (profile, user, group, node, nodeGroup, sessions). */
	public Map<String, ETXID> getLq() {
		// A HashMap, so the order of the returned entries is not defined.
		Map<String, ETXID> ids = new HashMap<>();
		for (Filter f : filters) {
			if (f.getValue() instanceof ETXID) {
				String name = f.getType().name();
				// Only the first letter is lowered: NodeGroup becomes "nodeGroup" and Profile
				// becomes "profile".
				ids.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), (ETXID) f.getValue());
			}
		}
		return ids;
	}

	public ReportType getReport() {
		return report;
	}

	public void setReport(ReportType report) {
		this.report = report;
	}

	public Frequency getFrequency() {
		return frequency;
	}

	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}

	public DateRange getRange() {
		return range;
	}

	public void setRange(DateRange range) {
		this.range = range;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public int getTzOffset() {
		return tzOffset;
	}

	public void setTzOffset(int tzOffset) {
		this.tzOffset = tzOffset;
	}

	public boolean isAutoFill() {
		return autoFill;
	}

	public void setAutoFill(boolean autoFill) {
		this.autoFill = autoFill;
	}

	public boolean isDateAdjusted() {
		return dateAdjusted;
	}

	public void setDateAdjusted(boolean dateAdjusted) {
		this.dateAdjusted = dateAdjusted;
	}

	public int getFirstN() {
		return firstN;
	}

	public void setFirstN(int firstN) {
		this.firstN = firstN;
	}

	public LicenseUsage getLicenseUsage() {
		return licenseUsage;
	}

	public void setLicenseUsage(LicenseUsage licenseUsage) {
		this.licenseUsage = licenseUsage;
	}
}
