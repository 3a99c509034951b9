/*
 * Holds one row of reporting figures, made of identifiers and integer counts, keyed by time
 * buckets. The two setDate methods derive those buckets from a single instant. The one-argument
 * form fills only the hour. The time-zone form fills hour, day, week and month by stepping one
 * Calendar through each in turn. Plain setters overwrite any field directly, so a later setter
 * call replaces a derived bucket.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.TimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReportData {
	private ETXID id;
	private ETXID reportDataId;
	/**
	 * Only setDate(Date, TimeZone) fills these four bucket dates together; the one-argument
	 * setDate changes dataHour alone.
	 */
	private Date dataHour;
	private Date dataDay;
	private Date dataWeek;
	private Date dataMonth;
	private ETXID nodeId;
	private ETXID userId;
	private ETXID profileId;
	private int total;
	private int active;
	private int suspended;
	private int joined;
	private int licenses;
	private int users;
	private int licensesAvailable;
	private int staticAlloc;
	private int staticAllocCurrent;
	private int staticUse;
	private int dynamicUse;

	public void setDate(Date date) {

		// Uses the JVM default time zone, so the hour bucket follows the host's local clock.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		TimeUtil.roundHour(c);

		this.dataHour = c.getTime();

	}

	public void setDate(Date date, TimeZone timeZone) {

		// Calendar fields are read in the given zone, so one instant can fall on a different day,
		// week or month for different zones.
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(date);
		TimeUtil.roundHour(c);

		this.dataHour = c.getTime();
		// Only the hour field is zeroed; each later step builds on the Calendar as
		// TimeUtil.roundHour left it.
		c.set(Calendar.HOUR_OF_DAY, 0);
		this.dataDay = c.getTime();
		// Moves to the Sunday of the same calendar week. Which week that is depends on the
		// Calendar's first day of week, so the result may lie before or after dataDay.
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		this.dataWeek = c.getTime();
		// Restores the day before finding the month start, because the week step may cross a month
		// edge. For example, day 2 whose week Sunday is day 30 of the prior month would otherwise
		// give the prior month.
		c.setTime(this.dataDay);
		c.set(Calendar.DAY_OF_MONTH, 1);
		this.dataMonth = c.getTime();

	}

	public ETXID getId() {
		return id;
	}

	public void setId(ETXID id) {
		this.id = id;
	}

	public ETXID getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(ETXID reportDataId) {
		this.reportDataId = reportDataId;
	}

	public Date getDataHour() {
		return dataHour;
	}

	public void setDataHour(Date dataHour) {
		this.dataHour = dataHour;
	}

	public Date getDataDay() {
		return dataDay;
	}

	public void setDataDay(Date dataDay) {
		this.dataDay = dataDay;
	}

	public Date getDataWeek() {
		return dataWeek;
	}

	public void setDataWeek(Date dataWeek) {
		this.dataWeek = dataWeek;
	}

	public Date getDataMonth() {
		return dataMonth;
	}

	public void setDataMonth(Date dataMonth) {
		this.dataMonth = dataMonth;
	}

	public ETXID getNodeId() {
		return nodeId;
	}

	public void setNodeId(ETXID nodeId) {
		this.nodeId = nodeId;
	}

	public ETXID getUserId() {
		return userId;
	}

	public void setUserId(ETXID userId) {
		this.userId = userId;
	}

	public ETXID getProfileId() {
		return profileId;
	}

	public void setProfileId(ETXID profileId) {
		this.profileId = profileId;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getSuspended() {
		return suspended;
	}

	public void setSuspended(int suspended) {
		this.suspended = suspended;
	}

	public int getJoined() {
		return joined;
	}

	public void setJoined(int joined) {
		this.joined = joined;
	}

	public int getLicenses() {
		return licenses;
	}

	public void setLicenses(int licenses) {
		this.licenses = licenses;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public int getLicensesAvailable() {
		return licensesAvailable;
	}

	public void setLicensesAvailable(int licensesAvailable) {
		this.licensesAvailable = licensesAvailable;
	}

	public int getStaticAlloc() {
		return staticAlloc;
	}

	public void setStaticAlloc(int staticAlloc) {
		this.staticAlloc = staticAlloc;
	}

	public int getStaticAllocCurrent() {
		return staticAllocCurrent;
	}

	public void setStaticAllocCurrent(int staticAllocCurrent) {
		this.staticAllocCurrent = staticAllocCurrent;
	}

	public int getStaticUse() {
		return staticUse;
	}

	public void setStaticUse(int staticUse) {
		this.staticUse = staticUse;
	}

	public int getDynamicUse() {
		return dynamicUse;
	}

	public void setDynamicUse(int dynamicUse) {
		this.dynamicUse = dynamicUse;
	}

}
