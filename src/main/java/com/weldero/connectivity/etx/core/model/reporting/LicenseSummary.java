package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Licence report figures: the peak use, its share of the licences available, and the times of the
 * week's busiest day and hour.
 */
public class LicenseSummary extends SummaryInfo {

	private static final long serialVersionUID = 1L;

	private int maxUsage;
	private int maxUsagePct;
	private long peakUsageDay;
	private long peakUsageHour;

	public int getMaxUsage() {
		return maxUsage;
	}

	public void setMaxUsage(int maxUsage) {
		this.maxUsage = maxUsage;
	}

	public int getMaxUsagePct() {
		return maxUsagePct;
	}

	public void setMaxUsagePct(int maxUsagePct) {
		this.maxUsagePct = maxUsagePct;
	}

	public long getPeakUsageDay() {
		return peakUsageDay;
	}

	public void setPeakUsageDay(long peakUsageDay) {
		this.peakUsageDay = peakUsageDay;
	}

	public long getPeakUsageHour() {
		return peakUsageHour;
	}

	public void setPeakUsageHour(long peakUsageHour) {
		this.peakUsageHour = peakUsageHour;
	}
}
