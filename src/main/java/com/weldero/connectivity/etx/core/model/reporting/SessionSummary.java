package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Session report figures; durations in milliseconds.
 */
public class SessionSummary extends SummaryInfo {

	private static final long serialVersionUID = 1L;

	private int sessionsLaunched;
	private int sessionsResumed;
	private int avgDurationActive;
	private int avgDurationSuspended;

	public int getSessionsLaunched() {
		return sessionsLaunched;
	}

	public void setSessionsLaunched(int sessionsLaunched) {
		this.sessionsLaunched = sessionsLaunched;
	}

	public int getSessionsResumed() {
		return sessionsResumed;
	}

	public void setSessionsResumed(int sessionsResumed) {
		this.sessionsResumed = sessionsResumed;
	}

	public int getAvgDurationActive() {
		return avgDurationActive;
	}

	public void setAvgDurationActive(int avgDurationActive) {
		this.avgDurationActive = avgDurationActive;
	}

	public int getAvgDurationSuspended() {
		return avgDurationSuspended;
	}

	public void setAvgDurationSuspended(int avgDurationSuspended) {
		this.avgDurationSuspended = avgDurationSuspended;
	}
}
