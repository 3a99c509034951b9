/*
 * Defines a background task that runs on a shared ScheduledThreadPoolExecutor and can be started,
 * stopped and restarted. Its timing is given either as raw delays in seconds or as schedule text,
 * and each timing value has a default to fall back on.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.weldero.connectivity.etx.core.model.CoreConstants;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public interface Daemon extends Runnable {

	/**
	 * Selects scheduleAtFixedRate, where runs are spaced from one start to the next, or
	 * scheduleWithFixedDelay, where the gap is measured from the end of one run.
	 */
	enum ScheduleType {
			fixedDelay,
			fixedRate
	}
	/**
	 * Weekday values follow Calendar.DAY_OF_WEEK numbering, Sunday 1 to Saturday 7, so they can be
	 * subtracted from a calendar's weekday. EveryDay and EveryHour have their own handling.
	 */
	public enum ScheduleFrequency {
		Sun(1),
		Mon(2),
		Tue(3),
		Wed(4),
		Thu(5),
		Fri(6),
		Sat(7),
		EveryDay(0),
		EveryHour(0);
		private int value;
		ScheduleFrequency(int value) {
	        this.value = value;
	    }
		public int getValue() {
	        return value;
	    }
	}

	/**
	 * Periods in seconds: 3600, 86400 and 604800.
	 */
	static final int hourlyInterval = 60*60 ;
	static final int dailyInterval = 60*60 * 24 ;
	static final int weeklyInterval = 60*60 * 24 * 7 ;
	
	public void start();
	public void stop();
	public void restart(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ScheduleType scheduleType);
	public boolean isStarted();
	public String getName();
	public String getSimpleName();
	public void setWakeUpDelay(int wakeUpDelay);
	public int getWakeUpDelay();

	public Date startTime();
	public void setRunner(ScheduledFuture runner);
	
	public void applySchedule(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ScheduleType scheduleType);
	public void applySchedule(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor,ScheduleType scheduleType, String scheduleAt, Integer intitalDelay, Integer wakeUpDelay);
	public void setInitialDelay(int startDelay);
	public int getInitialDelay();
	/**
	 * 
	 * @param scheduleType
	 * @param hour
	 * @param minute
	 * @param second
	 * @return true: success false: failed
	 */
	public boolean  scheduleAt(Daemon.ScheduleFrequency scheduleType,int hour, int minute, int second);
	public boolean  scheduleAt(String scheduleAt);
	public String  getScheduleAt();
	public boolean isDisabled();//by default
	/**
	 * 
	 * @return true: scheduleAt is set to -,which means the daemon should not be running
	 */
	public boolean isDisabled(String scheduleAt);//parameter specified
	public boolean isDisabled(CoreConstants.ServerUndoc flag);//parameter specified
	
	public void setScheduleAt(String scheduleAt);
	public void setInitialDelayDefault(int startDelay);
	public int getInitialDelayDefault();

	public void setWakeUpDelayDefault(int wakeUpDelay);
	public int getWakeUpDelayDefault();
	public String getScheduleAtDefault();
	public void setScheduleAtDefault(String scheduleAt);
	public ScheduleType getScheduleType();
	public void setScheduleType(ScheduleType scheduleType);
}
