/*
 * Base class for periodic jobs that submit themselves to a ScheduledThreadPoolExecutor, with all
 * delays in seconds. The five-argument applySchedule compares a new schedule string with the
 * stored one. It parses the string through scheduleAt(String), which sets initialDelay and
 * wakeUpDelay, then calls restart, which cancels the current future and submits this object again.
 * Each execution of run() calls processFromMasterOnly only when ClusterManager reports this host
 * as master, then always calls processFromAnyHost.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DaemonBase implements Daemon {

	/**
	 * Named through getName(), so a Guice-generated subclass logs under the declared daemon class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getName());
	

	@Inject
	protected EtxCore _core;

	/**
	 * Set by start() and cleared by stopRunner(); isStarted() reports it, but run() does not check
	 * it.
	 */
	protected boolean run;
	protected int wakeUpDelay;
	protected int initialDelay = 0;
	protected int wakeUpDelayDefault;
	protected int initialDelayDefault = 0;
	protected Date startTime;
	/**
	 * Future of the current submission; each applySchedule replaces it, and stopRunner cancels it.
	 */
	protected ScheduledFuture runner;
	protected String scheduleAt;
	protected String scheduleAtDefault;
	protected ScheduleType scheduleType;
	

	public void setRunner(ScheduledFuture runner) {
		this.runner = runner;
	}

	/**
	 * The stored scheduleType field wins over the parameter, which is used only when the field is
	 * null. The old runner is overwritten without being cancelled, so callers needing a clean swap
	 * go through restart().
	 */
	public void applySchedule(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ScheduleType scheduleType) {

		if (this.getScheduleType() != null) {
			if (ScheduleType.fixedRate == this.getScheduleType()) {
				this.runner = scheduledThreadPoolExecutor.scheduleAtFixedRate(this, initialDelay, wakeUpDelay, TimeUnit.SECONDS);
			} else {
				this.runner = scheduledThreadPoolExecutor.scheduleWithFixedDelay(this, initialDelay, wakeUpDelay, TimeUnit.SECONDS);
			}
		} else {
			if (ScheduleType.fixedRate == scheduleType) {
				this.runner = scheduledThreadPoolExecutor.scheduleAtFixedRate(this, initialDelay, wakeUpDelay, TimeUnit.SECONDS);
			} else {
				this.runner = scheduledThreadPoolExecutor.scheduleWithFixedDelay(this, initialDelay, wakeUpDelay, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * A value of "-" disables the daemon: it records "-" and cancels the future once, then
	 * returns. A schedule string equal to the stored one, ignoring case, changes nothing,
	 * including when both are null, so new delays alone are ignored then. An empty new string
	 * falls back to the default string, or to the delays when no default exists. For example,
	 * wakeUpDelay 60, initialDelay null and initialDelayDefault 0 give a run every 60 seconds
	 * starting at once.
	 */
	public void applySchedule(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ScheduleType scheduleType, String scheduleAt, Integer initialDelay, Integer wakeUpDelay) {
		
		if (isDisabled(scheduleAt)){
			if (!isDisabled(getScheduleAt())) {
				setScheduleAt(scheduleAt);
				stopRunner();
				logger.debug("Daemon [{}] is disabled!",getSimpleName());
			}
			return;
		}
		
		// Used only in the log lines; restart receives the raw scheduleType parameter.
		ScheduleType theScheduleType = getScheduleType(scheduleType, scheduleAt);
		if (!StringUtils.equalsIgnoreCase(getScheduleAt(),scheduleAt)) {
			if (StringUtils.isNotEmpty(scheduleAt)) {
				// A false result means disabled or unparsable; the old future keeps running
				// unchanged.
				if (!this.scheduleAt(scheduleAt)) {
					return;
				}
				logger.debug("{} Daemon [{}] is rescheduled at {}[{} seconds left]",
						theScheduleType, getSimpleName(), scheduleAt, getInitialDelay());
				this.restart(scheduledThreadPoolExecutor, scheduleType);
			} else {
				if (!StringUtils.equalsIgnoreCase(getScheduleAt(),getScheduleAtDefault())) {
					if (this.getScheduleAtDefault() != null) {
						this.scheduleAt(getScheduleAtDefault());
						logger.debug("{} Daemon [{}] is rescheduled at {}[{} seconds left]",
								theScheduleType, getSimpleName(), getScheduleAtDefault(), getInitialDelay());
						this.restart(scheduledThreadPoolExecutor, scheduleType);
					} else {
						if (wakeUpDelay != null) {
							this.setWakeUpDelay(wakeUpDelay);
							if (initialDelay != null) {
								this.setInitialDelay(initialDelay);
							} else {
								this.setInitialDelay(getInitialDelayDefault());
							}
						} else {
							this.setWakeUpDelay(getWakeUpDelayDefault());
							this.setInitialDelay(getInitialDelayDefault());
						}
						this.setScheduleAt(null);
						logger.debug(	"{} Daemon [{}] is rescheduled and wakeup every {} seconds,delay {} seconds",
										theScheduleType, getSimpleName(), getWakeUpDelay(), getInitialDelay());
						this.restart(scheduledThreadPoolExecutor, scheduleType);
					}
				}
			}
		}
	}

	/**
	 * A null schedule string uses the stored type; otherwise the parameter is used if non-null,
	 * else the stored type, which may itself be null.
	 */
	private ScheduleType getScheduleType(ScheduleType scheduleType, String scheduleAt) {
		
		ScheduleType theScheduleType = null;
		
		if (scheduleAt == null) {
			theScheduleType = this.getScheduleType();
		} else if (scheduleType != null) {
			theScheduleType = scheduleType;
		} else {
			if (this.getScheduleType() != null) {
				theScheduleType = getScheduleType();
			}
		}
		
		return theScheduleType;
		
	}

	public void start() {
		this.startTime = new Date();
		run = true;
	}

	public void stop() {

		boolean result = stopRunner();
		if (result) {
			logger.info("Daemon [{}] is stopped", getSimpleName());
		} else {
			logger.info("Daemon [{}] cannot be stopped properly", getSimpleName());
		}
	}

	/**
	 * The old future is cancelled before resubmitting, so two futures never both drive this
	 * object; start() also resets startTime.
	 */
	public void restart(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, ScheduleType scheduleType) {
		
		stopRunner();
		
		start();
		applySchedule(scheduledThreadPoolExecutor, scheduleType);
		
		logger.warn("Daemon [{}] is restarted", getSimpleName());
	}

	/**
	 * cancel(false) lets an execution already in progress finish. The method returns false only if
	 * cancel throws.
	 */
	private boolean stopRunner() {
		
		run = false;
		if (runner != null) {
			try {
				this.runner.cancel(false);
			} catch (Exception e) {
				logger.warn("Daemon [{}] cannot be stopped properly: {}", getSimpleName(), e);
				return false;
			}
		}

		return true;
	}
	
	public boolean isStarted() {
		return run;
	}

	public int getWakeUpDelay() {
		return wakeUpDelay;
	}

	public void setWakeUpDelay(int wakeUpDelay) {
		this.wakeUpDelay = wakeUpDelay;
	}
	

	public int getInitialDelay() {
		return initialDelay;
	}

	public void setInitialDelay(int initialDelay) {
		this.initialDelay = initialDelay;
	}
	

	public int getWakeUpDelayDefault() {
		return wakeUpDelayDefault;
	}

	public void setWakeUpDelayDefault(int wakeUpDelayDefault) {
		this.wakeUpDelayDefault = wakeUpDelayDefault;
	}
	public int getInitialDelayDefault() {
		return initialDelayDefault;
	}

	public void setInitialDelayDefault(int initialDelayDefault) {
		this.initialDelayDefault = initialDelayDefault;
	}
	

	public String getScheduleAt() {
		return scheduleAt;
	}
	
	/**
	 * Always false in this class.
	 */
	public boolean isDisabled() {
		return false;
	}
	
	/**
	 * Only "-" (any case) disables; null or any other string returns false.
	 */
	public boolean isDisabled(String scheduleAt) {
		
		if ("-".equalsIgnoreCase(scheduleAt)){
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the same "-" rule to the undoc flag value read from the core settings.
	 */
	public boolean isDisabled(CoreConstants.ServerUndoc undocFlag) {
		String scheduleAt=_core.getSettings().getUndocFlag(undocFlag.getKey());
		return isDisabled(scheduleAt);
	}
	

	public void setScheduleAt(String scheduleAt) {
		this.scheduleAt = scheduleAt;
	}

	public String getScheduleAtDefault() {
		return scheduleAtDefault;
	}

	public void setScheduleAtDefault(String scheduleAtDefault) {
		this.scheduleAtDefault = scheduleAtDefault;
	}
	
	public ScheduleType getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(ScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}
	public String getName() {
		String name=getClass().getName();
		// Guice subclasses carry this marker in their class name, so the superclass name is the
		// one the daemon was declared with.
		if (name.contains("$$EnhancerByGuice$$")){
			name=getClass().getSuperclass().getName();
		}
		return name;
	}
	public String getSimpleName() {
		String name=getClass().getSimpleName();
		if (name.contains("$$EnhancerByGuice$$")){
			name=getClass().getSuperclass().getSimpleName();
		}
		return name;
	}

	protected abstract void processFromAnyHost();
	protected abstract void processFromMasterOnly();

	/**
	 * Final, so subclasses cannot skip the master check. The check runs on every execution, so a
	 * change of master role takes effect on the next run. Catching Throwable matters because an
	 * exception escaping a periodic task stops all its later executions.
	 */
	public final void run() {
		
		try {
			if (ClusterManager.getInstance().isMaster()) {
				logger.trace("Daemon [{}:MasterOnly] processing started: {}", getSimpleName(), this);
				processFromMasterOnly();
				logger.trace("Daemon [{}:MasterOnly] processing ended", getSimpleName());
			}
			logger.trace("Daemon [{}] processing started", getSimpleName());
			processFromAnyHost();
			logger.trace("Daemon [{}] processing ended", getSimpleName());
		} catch (Throwable e) {
			if (ExceptionHelper.isDeadlock(e)) {
				logger.error("Daemon [{}] Deadlock exception: ", getSimpleName(), e);
			} else {
				logger.error("Daemon [{}] Exception: ", getSimpleName(), e);
			}
		}
	}

	public Date startTime() {
		return this.startTime;
	}
	

	/**
	 * 
	 * @param scheduleFrequency
	 * @param hour
	 * @param minute
	 * @param second
	 * @return true: success false: failed
	 */
	public boolean  scheduleAt(Daemon.ScheduleFrequency scheduleFrequency,int hour, int minute, int second){
		// Range check only; the frequency itself is not validated here.
		if (hour>23 || hour<0 || minute>59 || minute<0 || second>59 || second<0){
			logger.error("scheduleAt call error: hour:{} ,minute:{}, second:{}",hour,minute,second);
			return false;
		}
		Calendar cal=Calendar.getInstance();
		// EveryHour keeps the current hour, so the target is minute:second of this hour.
		if (scheduleFrequency!=ScheduleFrequency.EveryHour){
			cal.set(Calendar.HOUR_OF_DAY, hour);
		}
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		int delay=calculateInitialDelay(scheduleFrequency,cal);
		setInitialDelay(delay);
		switch (scheduleFrequency){
			case EveryHour:
				setWakeUpDelay(Daemon.hourlyInterval);
				break;
			case EveryDay:
				setWakeUpDelay(Daemon.dailyInterval);
				break;
			// Weekday frequencies land here; the two Calendar values exist only for the debug log.
			default:
				Calendar startTime=Calendar.getInstance();
				startTime.add(Calendar.SECOND, delay);
				logger.debug("weekly dameon {} will start at {}",getSimpleName(),startTime.getTime());
				startTime.add(Calendar.SECOND, Daemon.weeklyInterval);	
				logger.debug("weekly dameon {} will wakeup at {}",getSimpleName(),startTime.getTime());
				setWakeUpDelay(Daemon.weeklyInterval);
		}
		return true;
	}
	
	private int calculateInitialDelay(Daemon.ScheduleFrequency scheduleFrequency, Calendar time){
		// The time difference is cast to int while still in milliseconds and divided by 1000 after
		// the cast. Example: now 10:00:00 with a 09:30:00 EveryDay target gives -1800, which then
		// becomes -1800 + 86400 = 84600.
		int delay=(int)(time.getTimeInMillis()-System.currentTimeMillis())/1000;
		if (scheduleFrequency==null){
			scheduleFrequency=ScheduleFrequency.EveryDay;
		}
		int delayInterval=0;
		int intervalDays=0;
		switch (scheduleFrequency){
			case EveryHour:
				delayInterval=Daemon.hourlyInterval;
				break;
			case EveryDay:
				delayInterval=Daemon.dailyInterval;
				break;
			default:
				delayInterval=Daemon.weeklyInterval;
				//shift the delay to the requested week day
				int dayOfWeek=time.get(Calendar.DAY_OF_WEEK);
				// Compares today's Calendar.DAY_OF_WEEK with the frequency's value. Example: day 4
				// and value 2 give intervalDays 2, so 5 days are added; value 6 gives -2, so 2
				// days are added.
				intervalDays=dayOfWeek-scheduleFrequency.getValue();
				if (intervalDays<=-1){
					delay+=Daemon.dailyInterval*(0-intervalDays);
				} else if (intervalDays>=1){
					delay+=Daemon.dailyInterval*(7-intervalDays);
				}				
		}
		// Runs when the target time has passed or is exactly now; one full interval is added so
		// the first run is never immediate.
		if (delay<=0){
			delay+=delayInterval;
		}
		return delay;
	}
	
	
	/**
	 * Accepted forms are an optional "Frequency," prefix (an exact, case-sensitive
	 * ScheduleFrequency constant name) followed by H, H:M, *:M (hourly, which overrides any
	 * prefix) or H:M:S. The string is stored before parsing, including any prefix. An empty string
	 * clears the schedule and returns true. Any other part count returns true without changing the
	 * delays.
	 */
	public boolean  scheduleAt(String time){
		if (StringUtils.isEmpty(time)){
			setScheduleAt(null);
			return true;
		}
		setScheduleAt(time);
		if (isDisabled(time)){
			logger.debug("Daemon {} is disabled!",getSimpleName());
			return false;
		}
		ScheduleFrequency scheduleFrequency=ScheduleFrequency.EveryDay;
		int idxDay=time.indexOf(",");
		String day=null;
		// A comma in the first position is not treated as a prefix, because the index must be
		// above 0.
		if (idxDay>0){
			day=time.substring(0, idxDay);
			time=time.substring(idxDay+1);
			try {
				scheduleFrequency=ScheduleFrequency.valueOf(day);
			} catch (Exception e) {
				logger.error("error",e);
				return false;
			}
		}
		String[]timeArray=time.split(":");
		int timeSize=timeArray.length;
		try {
			if (timeSize==1){
				return scheduleAt(scheduleFrequency,Integer.valueOf(timeArray[0]),0,0);
			}  else if (timeSize==2) {
				if ("*".equalsIgnoreCase(timeArray[0])){
					return scheduleAt(ScheduleFrequency.EveryHour,0,Integer.valueOf(timeArray[1]),0);
				}
				return scheduleAt(scheduleFrequency,Integer.valueOf(timeArray[0]),Integer.valueOf(timeArray[1]),0);
			} else if (timeSize==3){
				return scheduleAt(scheduleFrequency,Integer.valueOf(timeArray[0]),Integer.valueOf(timeArray[1]),Integer.valueOf(timeArray[2]));
			}
		} catch (Exception e) {
			// Clearing the string on a number format error makes the next applySchedule with the
			// same string look new and retry. A range failure keeps the stored string, so the same
			// string is not retried.
			setScheduleAt(null);
			logger.error("Invalid format scheduleAt {} for {}",time,getSimpleName());
			return false;
		}
		return true;
		
	}
	
	/**
	 * Returns true when lastExecute is null or is strictly earlier than now minus delaySeconds.
	 * Example: with delaySeconds 60, a last execution exactly 60 seconds ago returns false.
	 */
	public boolean isReadyToExecute(Date lastExecute, int delaySeconds) {
		if (lastExecute == null) {
			return true;
		}
		Date currentTimestamp = new Date();
		Date timeLimit = DateUtils.addSeconds(currentTimestamp, -delaySeconds);
		return timeLimit.after(lastExecute);
	}	

}
