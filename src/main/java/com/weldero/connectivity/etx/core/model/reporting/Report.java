/*
 * Carries a report's points, its summary and a count of unprocessed sessions. getSortedData
 * returns a time-ordered copy and leaves the stored list in whatever order the constructor or
 * setData supplied.
 */
package com.weldero.connectivity.etx.core.model.reporting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The points of a report and its summary.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<DataElement> data = new ArrayList<>();
	private SummaryInfo summaryInfo;
	private int unprocessedSessions;

	public Report() {
	}

	public Report(List<DataElement> data, SummaryInfo summaryInfo) {
		// The given list is kept as is rather than copied, so later changes through either
		// reference show in both.
		this.data = data;
		this.summaryInfo = summaryInfo;
	}

	/** The points in time order. */
	public List<DataElement> getSortedData() {
		List<DataElement> sorted = new ArrayList<>(data);
		// The sort is stable, so points with equal times keep their input order; every point needs
		// a non-null dataTime for the comparator to work.
		sorted.sort(Comparator.comparing(DataElement::getDataTime));
		return sorted;
	}

	public List<DataElement> getData() {
		return data;
	}

	public void setData(List<DataElement> data) {
		this.data = data;
	}

	public SummaryInfo getSummaryInfo() {
		return summaryInfo;
	}

	public void setSummaryInfo(SummaryInfo summaryInfo) {
		this.summaryInfo = summaryInfo;
	}

	public int getUnprocessedSessions() {
		return unprocessedSessions;
	}

	public void setUnprocessedSessions(int unprocessedSessions) {
		this.unprocessedSessions = unprocessedSessions;
	}
}
