/*
 * Decides whether a notification may be sent, either once per notification type or per type plus a
 * target id, by keeping a record of earlier sends. Per-target records sit in one map per type,
 * built lazily by getTarget from Lru.syncLru with DEF_SIZE. verifyAndSetWithDelay throttles
 * repeats with a DelayConfig that starts with a short delay and moves to a long one when
 * throttling persists. updateConfig parses per-type delay settings that getConfig returns. The
 * reset methods drop records, so the next check for that key passes again.
 */
package com.weldero.connectivity.etx.core.model.notification;

import com.google.inject.Singleton;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.utils.Lru;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationHistory {

	private static Logger logger = LoggerFactory.getLogger(NotificationHistory.class);
	
	private static final int DEF_SIZE = 10000;

	private static class NtfHistoryData {
		
	}
	
	/**
	 * All times are epoch milliseconds; firstDelayed of 0 means no call has been throttled since
	 * short-delay mode was last restored.
	 */
	private static class DelayedNtfHistoryData extends NtfHistoryData {
		private long lastCalled;
		private long lastSend;
		private boolean shortDelay = true;
		private long firstDelayed = 0;
		private long skippedCount;
		
		private DelayedNtfHistoryData() {
			lastCalled = System.currentTimeMillis();
			lastSend = lastCalled;
		}
		
		private void incSkippedCount() {
			skippedCount++;
		}
	}
	
	public static class DelayConfig {
		private static final int DEF_SHORT_DELAY = 5000;
		private static final int DEF_SHORT_DELAY_LIMIT = 60000;
		private static final int DEF_LONG_DELAY = 60000;
		
		private long shortDelay = DEF_SHORT_DELAY;
		private long shortDelayLimit = DEF_SHORT_DELAY_LIMIT;
		private long longDelay = DEF_LONG_DELAY;
		
		/**
		 * Parses "short,limit,long" in seconds and stores milliseconds; missing parts keep their
		 * current values, and a part that fails to parse takes its default, e.g. "10,120" gives
		 * 10000 and 120000 and leaves longDelay as it was.
		 */
		public void setDelays(String delays) {
			if (delays == null || delays.trim().length() == 0) {
				shortDelay = DEF_SHORT_DELAY;
				shortDelayLimit = DEF_SHORT_DELAY_LIMIT;
				longDelay = DEF_LONG_DELAY;
			} else {
				String[] parts = delays.split(",");
				if (parts.length > 0) {
					shortDelay = getValue(parts[0], DEF_SHORT_DELAY);
				}
				if (parts.length > 1) {
					shortDelayLimit = getValue(parts[1], DEF_SHORT_DELAY_LIMIT);
				}
				if (parts.length > 2) {
					longDelay = getValue(parts[2], DEF_LONG_DELAY);
				}
			}
		}
		
		private long getDelay(boolean shortDelay) {
			return shortDelay ? this.shortDelay : longDelay;
		}
		
		private long getValue(String val, long defValue) {
			try {
				// parseLong does not trim, so a part like " 10" (from "5, 10") falls back to the
				// default.
				return Long.parseLong(val) * 1000;
			} catch (Exception e) {
				return defValue;
			}
		}
	}

	private Map<NotificationType, NtfHistoryData> history = new ConcurrentHashMap<NotificationType, NtfHistoryData>();
	
	private Map<NotificationType, Map<String, NtfHistoryData>> targetHistory = new ConcurrentHashMap<NotificationType, Map<String, NtfHistoryData>>();
	
	/**
	 * The cast assumes the id's record was created by a delay-based method; the first call for an
	 * id only records it and returns true.
	 */
	public boolean verifyAndSetWithDelay(NotificationType type, String id, DelayConfig delayConfig) {
		
		Map<String, NtfHistoryData> targets = getTarget(type);
		DelayedNtfHistoryData data = (DelayedNtfHistoryData)targets.get(id);
		if (data == null) {
			targets.put(id, new DelayedNtfHistoryData());
			return true;
		}
	
		// Kept to measure the gap since the previous call, skipped calls included.
		long prevCalled = data.lastCalled;
		data.lastCalled = System.currentTimeMillis();		
		// With defaults: sent at 0s, a call at 2s is skipped and sets firstDelayed; a call at 6s
		// passes and stays in short mode, since 6000-2000 is not over 60000.
		if (data.lastCalled - data.lastSend < delayConfig.getDelay(data.shortDelay)) {
			if (data.firstDelayed == 0) {
				data.firstDelayed = data.lastCalled;
			}
			data.incSkippedCount();
			return false;
		}
		if (data.skippedCount != 0) {
			logger.debug("Duplicated {} notifications for {} was skipped {} times", type, id, data.skippedCount);
			data.skippedCount = 0;
		}
		// A quiet gap longer than longDelay restores short mode; otherwise, once throttling has
		// lasted past shortDelayLimit, the long delay applies.
		if (data.lastCalled - prevCalled > delayConfig.longDelay) { 
			data.shortDelay = true;
			data.firstDelayed = 0;
		} else if (data.firstDelayed != 0 && data.lastCalled - data.firstDelayed > delayConfig.shortDelayLimit) {
			data.shortDelay = false;
		}
		data.lastSend = data.lastCalled;
		return true;
	}
	
	/**
	 * Uses the type's own config, or the default one.
	 */
	public boolean verifyAndSetWithDelay(NotificationType type, String id) {
		return verifyAndSetWithDelay(type, id, getConfig(type, true));
	}

	public boolean verifyAndSetRepeatly(NotificationType type, String id, int repeatEverySeconds) {
		
		Map<String, NtfHistoryData> targets = getTarget(type);
		DelayedNtfHistoryData data = (DelayedNtfHistoryData)targets.get(id);
		if (data == null) {
			targets.put(id, new DelayedNtfHistoryData());
			return true;
		}
		
		data.lastCalled = System.currentTimeMillis();		
		// Strict comparison, and the limit is computed in int arithmetic before widening.
		if (data.lastCalled - data.lastSend > repeatEverySeconds * 1000) {
			data.lastSend = data.lastCalled;
			return true;
		}
		return false;
	}
	
	/**
	 * When the flag is false, returns false without touching any record.
	 */
	public boolean verifyAndSetRepeatly(boolean verifyAndSet, NotificationType type, String id, int repeatEverySeconds) {
		if (verifyAndSet) {
			return verifyAndSetRepeatly(type, id, repeatEverySeconds);
		}
		return false;
	}
	
	/**
	 * Passes only once per id until that id is reset or its record is dropped from the map.
	 */
	public boolean verifyAndSet(NotificationType type, String id) {
		Map<String, NtfHistoryData> targets = getTarget(type);
		NtfHistoryData data = targets.get(id);
		if (data == null) {
			targets.put(id, new NtfHistoryData());
			return true;
		}
		return false;
	}
	
	public void reset(NotificationType type, String id) {
		Map<String, NtfHistoryData> targets = targetHistory.get(type);
		if (targets != null) {
			targets.remove(id);
		}
	}

	public void reset(NotificationType type, HashSet<String> ids) {
		if (ids != null) {
			for (String id: ids) {
				reset(type, id);
			}		
		}
	}

	public void resetAll(NotificationType type) {
		Map<String, NtfHistoryData> targets = targetHistory.get(type);
		if (targets != null) {
			targets.clear();
		}
	}

	/**
	 * Type-level one-shot, kept in history, separate from the per-id records.
	 */
	public boolean verifyAndSet(NotificationType type) {
		NtfHistoryData data = history.get(type);
		if (data == null) {
			history.put(type, new NtfHistoryData());
			return true;
		}
		return false;
	}
	
	public void reset(NotificationType type) {
		history.remove(type);
	}

	/**
	 * Synchronized so concurrent first calls for one type share a single map.
	 */
	private synchronized Map<String, NtfHistoryData> getTarget(NotificationType type) {
		Map<String, NtfHistoryData> ntf = targetHistory.get(type);
		if (ntf == null) {
			ntf = Lru.syncLru(DEF_SIZE);
			targetHistory.put(type, ntf);
		}
		return ntf;
	}
	
	/**
	 * Replaced as a whole by updateConfig, never changed in place.
	 */
	private Map<NotificationType, DelayConfig> delayConfigs = new HashMap<NotificationType, DelayConfig>();
	
	private DelayConfig defDelayConfig = new DelayConfig();
	
	//NotificationType1 : shortDelay, limit, longDelay;NotificationType2 : ...
	public void updateConfig(String config) {
		// New maps are built first and swapped in only at the end, so an entry without ':' or an
		// unknown type name throws, gets logged, and leaves the old config in force; format is
		// "Type: short,limit,long;Default: ...".
		try {
			Map<NotificationType, DelayConfig> delayConfigs = new HashMap<NotificationType, DelayConfig>();
			DelayConfig defDelayConfig = new DelayConfig();
			if (config != null && config.trim().length() != 0) {
				String[] perTypes = config.split(";");
				for (String perType : perTypes) {
					int pos = perType.indexOf(':');
					String typeName = perType.substring(0, pos).trim();
					String params = perType.substring(pos + 1).trim();
					
					if ("Default".equalsIgnoreCase(typeName)) {
						defDelayConfig.setDelays(params);
					} else {
						NotificationType type = NotificationType.valueOf(typeName);
						DelayConfig cfg = new DelayConfig();
						cfg.setDelays(params);
						delayConfigs.put(type, cfg);
					}
				}
			}
			
			this.defDelayConfig = defDelayConfig;
			this.delayConfigs = delayConfigs;
		} catch (Exception e) {
			logger.warn("Can't parse NotificationDelayConfig setting {} {} ", config, e);
		}
	}
	
	/**
	 * With retDef false, returns null when the type has no config of its own.
	 */
	public DelayConfig getConfig(NotificationType type, boolean retDef) {
		DelayConfig cfg = delayConfigs.get(type);
		if (cfg != null) {
			return cfg;
		}
		if (retDef) {
			return defDelayConfig;
		}
		return null;
	}

	/**
	 * Without a per-type config, parses delays into a new config that is not stored, ignoring the
	 * default config.
	 */
	public DelayConfig getConfig(NotificationType type, String delays) {
		DelayConfig cfg = delayConfigs.get(type);
		if (cfg != null) {
			return cfg;
		}
		cfg = new DelayConfig();
		cfg.setDelays(delays);
		return cfg;
	}
}
