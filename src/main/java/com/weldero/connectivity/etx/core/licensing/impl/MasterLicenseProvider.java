/*
 * Runs license distribution on the master server. It keeps an in-memory list of license consumers
 * read through adminMapper and a map of per-host allocations built from the installed license. It
 * answers client register, unregister and usage-update requests through the Processor interface.
 * Each request is resolved to a consumer by a chain of match strategies, dynamic availability is
 * recomputed over all allocations, and stats events are pushed or committed. initialize must load
 * consumers before the master record is ensured and before unavailable hosts are zeroed. Every
 * consumer change is persisted first, then consumers and allocations are reloaded from storage.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.licensing.SummaryData;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Processor;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * The master's own consumer is recognised only by the literal host "host:MasterServer". Register,
 * unregister and consumer lookup rewrite a local host to that value before matching.
 */
public class MasterLicenseProvider extends LocalLicenseProvider implements Processor {

	/**
	 * Keyed by LicenseClient.getAllocationKey(). loadAllocations replaces the whole map and
	 * cleanup sets it to null. Values are mutated in place, under each HostLicense's update lock
	 * where the code takes it.
	 */
	private ConcurrentMap<String, HostLicense> allocations = new ConcurrentHashMap<String, HostLicense>();
	/**
	 * Cached consumer rows, sorted by id. This is null until loadConsumers runs, after cleanup, or
	 * when the mapper returns null. lookupConsumer, getLicenseConsumer(ETXID) and getSummary
	 * iterate it without a null check.
	 */
	private List<LicenseConsumer> consumers;
	/**
	 * Synthetic client that addresses the master's own allocation in lookupAllocation. It is built
	 * once in initConsumerMaster and carries the master consumer id, so the first lookup pass can
	 * match by id.
	 */
	private LicenseClient licenseClientMaster;

	@Override
	public void initialize() {
		// The consumer list must be loaded first, because initConsumerMaster scans it for the
		// master record and initConsumers resolves allocation hosts against it.
		loadConsumers();
		initConsumerMaster();
		initConsumers();

		// starting license watcher timer
		startLicenseWatcherTimer();

		logger.debug("Master License Provider initialized");
	}

	/**
	 * Walks a snapshot of the current allocations. Any allocation whose host decodes to no
	 * consumer, or to a disabled or deleted one, is overwritten with an empty license so it stops
	 * receiving licenses.
	 */
	private void initConsumers() {
		List<HostLicense> allHosts = allLicenses();
		for (HostLicense license : allHosts) {
			LicenseConsumer tmp = getLicenseConsumer(LicenseClient.decodeHost(license.getHost()));
			if (tmp == null || tmp.isDisabled() || tmp.isDeleted()) {
				logger.debug("License record for host {} is not available. License distribution stopped",
						license.getHost());
				// With no consumer found, a null id is passed, so updateAllocation falls back to
				// locating the entry by host and site id.
				setNullLicense(tmp != null ? tmp.getId() : null, license.getHost(), license.getSiteId());
			}
		}
	}

	/**
	 * Builds licenseClientMaster, then either creates and persists a Dynamic, connected master
	 * consumer, or brings the existing one up to date. The existing one is written back only when
	 * its major.minor version differs from the running core or its site id is empty.
	 */
	private void initConsumerMaster() {
		licenseClientMaster = new LicenseClient();
		licenseClientMaster.setHost("host:MasterServer");
		licenseClientMaster.setSiteId(CoreFactory.getCore().getSiteId());

		VersionNumber masterVersion = null;
		VersionNumber coreVersion = CoreUtils.getCoreVersion();
		LicenseConsumer masterLC = null;
		for (LicenseConsumer consumer : consumers) {
			if (isMaster(consumer)) {
				licenseClientMaster.setLicenseConsumerId(consumer.getId());
				// Both this value and the core version on the version check are trimmed to the
				// same depth, so a difference beyond the trimmed components does not trigger a
				// write.
				masterVersion = CoreUtils.trimVersion(VersionNumber.toVersion(consumer.getVersion()), 2);
				masterLC = consumer;
				break;
			}
		}
		if (masterLC == null) {
			masterLC = new LicenseConsumer();
			masterLC.setHost("host:MasterServer");
			masterLC.setSiteId(CoreFactory.getCore().getSiteId());

			masterLC.setType(AllocationType.Dynamic);
			setConsumerVersion(masterLC, coreVersion);
			masterLC.setConnected(true);

			// The master consumer is persisted before its id is copied to licenseClientMaster.
			adminMapper.addLicenseConsumer(masterLC);

			// Appended to the cached list so lookups in this run find the master without another
			// loadConsumers.
			consumers.add(masterLC);
			licenseClientMaster.setLicenseConsumerId(masterLC.getId());
		} else {
			boolean updateLC = false;

			// LC version is locally detected and independent from others
			if (CoreUtils.trimVersion(coreVersion, 2).compare(masterVersion) != 0) {
				setConsumerVersion(masterLC, coreVersion);
				updateLC = true;
			}
			if (StringUtils.isEmpty(masterLC.getSiteId())) {
				masterLC.setSiteId(CoreFactory.getCore().getSiteId());
				updateLC = true;
			}
			if (updateLC) {
				adminMapper.updateLicenseConsumer(masterLC);
			}
		}
	}

	/**
	 * The full version text is stored, while the display version keeps major.minor only.
	 */
	private void setConsumerVersion(LicenseConsumer consumer, VersionNumber version) {
		consumer.setVersion(version.toString());
		consumer.setDisplayVersion(version.getMajor() + "." + version.getMinor());
	}

	/**
	 * Drops both caches. After this, getLicensesUsage, allLicenses and getLicenseConsumers return
	 * empty results because they null-check; the other readers do not.
	 */
	@Override
	public void cleanup() {
		// maps
		allocations = null;
		consumers = null;

		// stopping timer
		stopLicenseWatcherTimer();

		logger.debug("MasterLicenseProvider stopped");
	}

	/**
	 * Timer callback. It pushes one stats event when local usage changed since the previous tick,
	 * or when lastCommittedEvent is non-zero. Clearing lastCommittedEvent before the push folds
	 * any number of committed events into a single push.
	 */
	@Override
	protected void licenseWatcher() {
		boolean push = false;

		// 1. update local license used
		int usage = getLocalLicensesUsage();
		// lastUsage is inherited state. It is updated before updateAllocationUsage so the same
		// usage value is not pushed again on the next tick.
		if (usage != lastUsage) {
			lastUsage = usage;

			// updating master allocation usage by event occurred
			updateAllocationUsage(usage);
			push = true;
		}

		// 2. any activity
		if (lastCommittedEvent > 0) {
			push = true;
		}

		if (push) {
			lastCommittedEvent = 0;
			pushLicenseStatsEvent();
		}
	}

	/**
	 * Every field other than consumer id, host and site id keeps its HostLicense default.
	 * copyHostLicense then writes those defaults over the existing entry, and keeps the entry's
	 * usage if it was already updated.
	 */
	private void setNullLicense(ETXID licenseConsumerId, String host, String siteId) {
		HostLicense nullLicense = new HostLicense();
		nullLicense.setLicenseConsumerId(licenseConsumerId);
		nullLicense.setHost(host);
		nullLicense.setSiteId(siteId);
		updateAllocation(nullLicense);
	}

	@Override
	protected void installedLicensesChangedHandler() {
		// push license stats event
		pushLicenseStatsEvent();
	}

	@Override
	public LicenseMode getMode() {
		return LicenseMode.Master;
	}

	/**
	 * Load allocations for all consumers and perform initial licenses
	 * distribution
	 * 
	 */
	protected void loadAllocations() {
		// Built in a fresh map and assigned at the end, so concurrent readers see either the old
		// map or the finished new one.
		ConcurrentMap<String, HostLicense> allocationsData = new ConcurrentHashMap<String, HostLicense>();
		LicenseSummary installedLicense = getInstalledLicense();

		// Returning here leaves the previous allocations map and the installed license's allocated
		// count untouched.
		if (consumers == null) {
			// error in getting consumer list. Stop load allocations
			return;
		}

		// Reset before the loop so allocate() draws each reload from the full installed pool.
		// Static grants are requested in consumer list order, which loadConsumers sorts by id.
		installedLicense.resetAllocated();
		for (LicenseConsumer consumer : consumers) {

			HostLicense allocation = new HostLicense();
			allocation.setLicenseConsumerId(consumer.getId());
			allocation.setHost(consumer.getHost());
			allocation.setSiteId(consumer.getSiteId());
			allocation.setLicenseType(installedLicense.getType());
			allocation.setVersion(installedLicense.getVersion());
			allocation.setUpdated(consumer.getUpdated());
			allocation.setUsage(consumer.getUsage());

			// The master entry carries the whole installed available count and the live local
			// usage, not the usage stored for the consumer.
			if (isMaster(consumer)) {
				allocation.setAvailable(installedLicense.getAvailable());
				allocation.setUsage(getLocalLicensesUsage());
				allocation.setLicenseConsumerVersion(core.getCoreVersion());
			} else {
				allocation.setLicenseConsumerVersion(consumer.getVersion());
			}
			// Disabled or deleted consumers get type None, which populateAllocation later turns
			// into zero available.
			if (consumer.isDisabled() || consumer.isDeleted()) {
				allocation.setAllocationType(AllocationType.None);
			} else {
				allocation.setAllocationType(consumer.getType());
				if (consumer.getType() == AllocationType.Static) {
					// The amount actually granted is cached on the consumer, and getSummary
					// reports it separately from the requested getAllocated().
					allocation.setAllocated(installedLicense.allocate(consumer.getAllocated()));
					// cache allocated
					consumer.setCurrentAllocated(allocation.getAllocated());
				}
			}

			logger.debug("License allocation:[{} {} {} {} {} {} {} {} {}] ", allocation.getHost(),
					allocation.getSiteId(), allocation.getLicenseConsumerId(), allocation.getAllocationType().name(),
					allocation.getAvailable(), allocation.getMaxDynamic(), allocation.getAllocated(),
					allocation.getVersion(), allocation.getLicenseConsumerVersion());

			// If two consumers produce the same allocation key, they share one entry and the later
			// consumer's license fields overwrite the earlier's.
			addAllocation(allocationsData, allocation);
		}

		this.allocations = allocationsData;
	}

	/**
	 * Sums reported usage over allocations of the given type, and gives 0 when the map is null.
	 */
	@Override
	public int getLicensesUsage(AllocationType allocationType) {
		int usage = 0;
		if (allocations != null) {
			for (HostLicense clientLicense : allocations.values()) {
				if (clientLicense.getAllocationType() == allocationType) {
					usage += clientLicense.getUsage();
				}
			}
		}

		return usage;
	}

	/**
	 * The static total uses the requested amount of each enabled Static consumer. For example, an
	 * installed available count of 100 with static requests of 20 and 30 gives a Dynamic summary
	 * with available 50, or a Static summary with allocated 50.
	 */
	@Override
	public LicenseSummary getLicense(AllocationType allocationType) {
		LicenseSummary license = getInstalledLicense();
		int allocated = 0;
		if (consumers != null) {
			for (LicenseConsumer consumer : consumers) {
				if (consumer.getType() == AllocationType.Static && consumer.isEnabled()) {
					allocated += consumer.getAllocated();
				}
			}
		}

		LicenseSummary summary = new LicenseSummary();
		summary.setType(license.getType());
		summary.setAllocationType(allocationType);
		if (allocationType == AllocationType.Dynamic) {
			summary.setAvailable(license.getAvailable() - allocated);
		} else {
			summary.setAllocated(allocated);
		}
		summary.setVersion(license.getVersion());
		return summary;
	}

	@Override
	public void loadSummary() {
		super.loadSummary();

		loadAllocations();

		HostLicense allocation = lookupAllocation(licenseClientMaster);
		populateDynamicAllocation(allocation);
		updateSummary(allocation);
	}

	/**
	 * Each entry is a new LicenseConsumer filled from the cached one, with usage and connection
	 * state refreshed. Callers therefore get detached objects, unlike
	 * getLicenseConsumer(LicenseClient).
	 */
	@Override
	public List<LicenseConsumer> getLicenseConsumers() {
		List<LicenseConsumer> res = new ArrayList<LicenseConsumer>();
		if (consumers != null) {
			for (LicenseConsumer consumer : consumers) {
				LicenseConsumer lc = new LicenseConsumer();
				BeanUtils.copyProperties(lc, consumer);
				populateConsumerUsage(lc);
				res.add(lc);
			}
		}

		return res;
	}

	/**
	 * Retrieve and set license consumer usage
	 * 
	 * @param consumer
	 */
	private void populateConsumerUsage(LicenseConsumer consumer) {

		LicenseClient licenseClient = new LicenseClient(consumer.getId(), consumer.getHost(), consumer.getSiteId());

		HostLicense allocation = lookupAllocation(licenseClient);
		if (allocation != null) {
			populateAllocation(allocation);

			if (isMaster(consumer)) {
				consumer.setConnected(true);
				consumer.setUsage(getLocalLicensesUsage());
			} else {
				consumer.setUsage(allocation.getUsage());
				consumer.setUpdated(allocation.getUpdated());
				// There are three cases. A last access time and a site id apply the age rule. No
				// last access time means disconnected. A last access time without a site id takes
				// the allocation's flag.
				if (consumer.getLastAccessTime() != null && consumer.getSiteId() != null) {
					// disconnected when not accessed within the last two minutes
					long diff = System.currentTimeMillis() - consumer.getLastAccessTime().getTime();
					// The limit is 120000 ms. A last access 90 s ago gives connected; one 150 s
					// ago gives disconnected.
					if (diff > 120000L) {
						consumer.setConnected(false);
					} else {
						consumer.setConnected(true);
					}
				} else if (consumer.getLastAccessTime() == null) {
					consumer.setConnected(false);
				} else {
					// no site id: fall back to the allocation's connection state
					consumer.setConnected(allocation.isConnected());
				}
			}
		}
	}

	/**
	 * Linear scan by id that returns a populated copy. Changing the result does not change the
	 * cached consumer.
	 */
	@Override
	public LicenseConsumer getLicenseConsumer(ETXID id) {
		for (LicenseConsumer consumer : consumers) {
			if (consumer.getId().equals(id)) {
				LicenseConsumer lc = new LicenseConsumer();
				BeanUtils.copyProperties(lc, consumer);
				populateConsumerUsage(lc);
				return lc;
			}
		}

		return null;
	}

	/**
	 * Compares against a fresh copy of the current record to decide what to audit. It then
	 * persists the change, reloads consumers and allocations, and pushes stats. An unknown id only
	 * logs a warning.
	 */
	@Override
	public void updateLicenseConsumer(LicenseConsumer consumer) {
		LicenseConsumer oldConsumer = getLicenseConsumer(consumer.getId());
		if (oldConsumer != null) {
			// log license usage changes
			EtxApi core = CoreFactory.getInstance();

			// A type change is audited under the new type. Static logs the new requested count;
			// Dynamic and Disabled log 0.
			if (oldConsumer.getType() != consumer.getType()) {
				switch (consumer.getType()) {
				case Static:
					core.audit().logEvent(LogMessage.LS_USAGE_STATIC, SecurityContext.getCurrentUserId(),
							SecurityContext.getCurrentUserIP(), consumer.getAllocated(), consumer.getSiteId(),
							consumer.getId());
					break;
				case Dynamic:
					core.audit().logEvent(LogMessage.LS_USAGE_DYNAMIC, SecurityContext.getCurrentUserId(),
							SecurityContext.getCurrentUserIP(), 0L, consumer.getSiteId(), consumer.getId());
					break;
				case Disabled:
					core.audit().logEvent(LogMessage.LS_USAGE_DISABLED, SecurityContext.getCurrentUserId(),
							SecurityContext.getCurrentUserIP(), 0L, consumer.getSiteId(), consumer.getId());
					break;
				default:
					break;
				}
			} else {
				// When the type is unchanged, only a Static consumer whose requested count changed
				// is audited.
				if (consumer.getType() == AllocationType.Static
						&& oldConsumer.getAllocated() != consumer.getAllocated()) {
					core.audit().logEvent(LogMessage.LS_USAGE_STATIC, SecurityContext.getCurrentUserId(),
							SecurityContext.getCurrentUserIP(), consumer.getAllocated(), consumer.getSiteId(),
							consumer.getId());
				}
			}

			adminMapper.updateLicenseConsumer(consumer);

			// Consumers are reloaded before loadSummary because loadAllocations builds entries
			// from the consumer list.
			loadConsumers();
			loadSummary();
			pushLicenseStatsEvent();
		} else {
			logger.warn("License client {} id={} doesn't exist. Update ignored", consumer.getHost(), consumer.getId());
		}
	}

	@Override
	public void touchLicenseConsumer(LicenseClient licenseClient) {
		LicenseConsumer lc = getLicenseConsumer(licenseClient);
		if (lc != null) {
			lc.setLastAccessTime(new Date());
		}
		adminMapper.touchLicenseConsumer(licenseClient.getHost(), licenseClient.getSiteId());

		commitLicenseStatsEvent();
	}

	/**
	 * Resolves the stored consumer from the id decoded from the request's host, persists
	 * allocations through the mapper, then reloads and pushes stats like updateLicenseConsumer.
	 */
	@Override
	public void allocateLicenses(LicenseConsumer licenseConsumer) {
		LicenseConsumer consumer = getLicenseConsumer(LicenseClient.decodeHost(licenseConsumer.getHost()));
		if (consumer != null) {
			adminMapper.allocateLicenses(consumer);
			loadConsumers();
			loadSummary();
			pushLicenseStatsEvent();
		} else {
			logger.warn("License client {} id={} doesn't exist. Allocate licenses ignored", licenseConsumer.getHost(),
					licenseConsumer.getId());
		}
	}

	/**
	 * Method removeLicenseConsumer is responsible for removing license client
	 * data from database.
	 * 
	 * @param id
	 *            String
	 */
	@Override
	public void removeLicenseConsumer(ETXID id) {
		LicenseConsumer consumer = getLicenseConsumer(id);
		// A connected consumer is refused without any result or log. An id with no cached consumer
		// still goes to the mapper.
		if (consumer != null && consumer.isConnected()) {
			// can not remove connected consumer
			return;
		}
		adminMapper.removeLicenseConsumer(id);

		loadLicenses(true);
		loadConsumers();
	}

	/**
	 * Loader for all registered consumers of licenses. It should be called after
	 * any change in consumer data
	 * 
	 */
	private void loadConsumers() {
		Query q = new Query();
		q.setPageSize(0);
		q.setSortColumn("id");
		List<LicenseConsumer> consumersData = adminMapper.getLicenseConsumer(q);
		if (consumersData != null) {
			for (LicenseConsumer consumer : consumersData) {
				populateConsumerBasic(consumer);
				populateConsumerUsage(consumer);

				logger.info("License consumer:[{} {} {} {} {} {}]", consumer.getHost(), consumer.getSiteId(),
						consumer.getVersion(), consumer.getClusterHosts(), consumer.getServerNameInCluster(),
						consumer.getUsage());
			}
		}
		// A null mapper result is stored as is, which later makes loadAllocations return early.
		consumers = consumersData;
	}

	/**
	 * Every outcome is returned as a Result instead of thrown. An empty host gives EmptyHostName,
	 * a known client gives AlreadyRegistered with its host, success gives an empty Result, and any
	 * exception gives Unknown with the message.
	 */
	@Override
	public Result onRegister(LicenseClient licenseClient) {
		try {
			if (CoreUtils.isLocalHost(licenseClient.getHost())) {
				licenseClient.setHost("host:MasterServer");
			}

			String host = licenseClient.getHost();
			String siteId = licenseClient.getSiteId();
			String servername = licenseClient.getNameInCluster();
			String version = licenseClient.getCoreVersion();
			String clustHosts = licenseClient.getClusterHosts();

			logger.debug("License client {} registration request", host);

			if (host == null || host.trim().length() == 0) {
				logger.debug("License client registration request fail. Empty host name");
				return new Result(Result.Error.EmptyHostName, null);
			}

			// checking client is already registered
			LicenseConsumer consumer = getLicenseConsumer(licenseClient);
			if (consumer != null) {

				// These setters change the cached consumer itself, because the LicenseClient
				// lookup returns list entries.
				consumer.setName(servername);
				consumer.setVersion(version);
				consumer.setClusterHosts(clustHosts);

				// updating new parameters
				adminMapper.updateLicenseConsumer(consumer);
				// Re-decodes the persisted name and refreshes display host and version after the
				// update.
				populateConsumerBasic(consumer);

				logger.debug(
						"License client {} registration request ignored. Client already registered: host={},siteId={}",
						host, consumer.getHost(), consumer.getSiteId());
				// logging to audit log
				core.audit().logEvent(LogMessage.LS_USAGE_REQUEST, null, null, null, host);

				return new Result(Result.Error.AlreadyRegistered, host);
			}

			// add new client record to database
			consumer = new LicenseConsumer();
			consumer.setHost(host);
			consumer.setSiteId(siteId);
			consumer.setName(servername);
			consumer.setVersion(version);
			consumer.setClusterHosts(clustHosts);

			adminMapper.addLicenseConsumer(consumer);
			core.audit().logEvent(LogMessage.LS_USAGE_REQUEST, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), 0L, host, consumer.getSiteId());

			logger.debug("License client {} registered", host);

			// perform re-distribution of allocations
			loadLicenses(true);
			// reload consumers
			loadConsumers();
			pushLicenseStatsEvent();

			if (core.getNtfSettings().isLicenseMemberRegistered()) {
				core.getCoreMessagesApi().sendAdminNotification(NotificationType.LicenseMemberRegistered, host);
			}

			return new Result();
		} catch (Exception e) {
			logger.error("", e);
			return new Result(Result.Error.Unknown, e.getMessage());
		}
	}

	/**
	 * The master host is never removed and is reported as isConnected. Any other connected
	 * consumer is removed only when force is set.
	 */
	@Override
	public Result onUnregister(LicenseClient licenseClient, boolean force) {
		try {
			if (CoreUtils.isLocalHost(licenseClient.getHost())) {
				licenseClient.setHost("host:MasterServer");
			}

			// checking client is registered
			LicenseConsumer consumer = getLicenseConsumer(licenseClient);
			if (consumer == null) {
				logger.debug("License client {} un-registration request ignored. Client is not registered",
						licenseClient.getHost());
				return new Result(Result.Error.NotRegistered, null);
			}

			// Checked after the lookup, so an unregistered master host reports NotRegistered
			// rather than isConnected.
			if ("host:MasterServer".equalsIgnoreCase(licenseClient.getHost())) {
				return new Result(Result.Error.isConnected, null);
			}

			// checking that consumer is not connected
			if (force || !consumer.isConnected()) {
				// removing client record from DB
				adminMapper.removeLicenseConsumer(consumer.getId());

				core.audit().logEvent(LogMessage.LS_USAGE_DELETED, null, null, null, licenseClient.getSiteId());
				logger.debug("License client {} {} unregistered", licenseClient.getHost(), licenseClient.getSiteId());

				// perform re-distribution of allocations
				loadLicenses(true);
				loadConsumers();
				pushLicenseStatsEvent();

				return new Result();
			} else {
				return new Result(Result.Error.isConnected, null);
			}
		} catch (Exception e) {
			logger.error("", e);
			return new Result(Result.Error.Unknown, e.getMessage());
		}
	}

	/**
	 * Algorithm for getting license consumer closely matched to license client:
	 * 
	 * 1. by consumer id 2. by host of a standalone server 3. by site id of a
	 * standalone server 4. by site id of a cluster containing the host 5. by
	 * site id 6. by host 7. by host in cluster hosts
	 * 
	 * If none was found - license consumer is considered not registered
	 * 
	 * 
	 * @param licenseClient
	 * @return LicenseConsumer
	 */
	@Override
	public LicenseConsumer getLicenseConsumer(LicenseClient licenseClient) {
		if (CoreUtils.isLocalHost(licenseClient.getHost())) {
			licenseClient.setHost("host:MasterServer");
		}
		LicenseConsumer lc = null;

		lc = lookupConsumer(licenseClient, "consumerId");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "hostStandalone");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "siteIdStandalone");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "siteIdCluster");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "siteId");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "host");
		if (lc != null) {
			return lc;
		}

		lc = lookupConsumer(licenseClient, "clusterHost");
		return lc;
	}

	/**
	 * The first match in list order wins. Only the consumerId and hostStandalone strategies can
	 * return the master; the later ones skip it.
	 */
	private LicenseConsumer lookupConsumer(LicenseClient licenseClient, String lookupBy) {
		for (LicenseConsumer c : consumers) {

			if ("consumerId".equalsIgnoreCase(lookupBy)) {
				if (licenseClient.getLicenseConsumerId() != null
						&& licenseClient.getLicenseConsumerId().equals(c.getId())) {
					return c;
				}
				// continue keeps the consumerId strategy from reaching the master skip and the
				// later strategy branches.
				continue;
			}

			if ("hostStandalone".equalsIgnoreCase(lookupBy)) {
				if (licenseClient.getHost() != null && c.getHost() != null
						&& c.getHost().trim().equalsIgnoreCase(licenseClient.getHost().trim())
						&& StringUtils.isEmpty(licenseClient.getClusterHosts())
						&& StringUtils.isEmpty(c.getClusterHosts())) {
					return c;
				}
				continue;
			}

			// the master consumer is not matched by site id or host
			if (isMaster(c)) {
				continue;
			}

			LicenseConsumer lc = null;

			// Standalone means both sides have empty cluster hosts. A clustered client therefore
			// skips this branch and is tried by siteIdCluster next.
			if ("siteIdStandalone".equalsIgnoreCase(lookupBy)) {
				// compare by standalone site id
				if (StringUtils.isNotEmpty(licenseClient.getSiteId())
						&& licenseClient.getSiteId().equalsIgnoreCase(c.getSiteId())
						&& StringUtils.isEmpty(licenseClient.getClusterHosts())
						&& StringUtils.isEmpty(c.getClusterHosts())) {
					return c;
				}

			} else if ("siteIdCluster".equalsIgnoreCase(lookupBy)) {
				// compare by cluster site id
				if (StringUtils.isNotEmpty(licenseClient.getSiteId())
						&& licenseClient.getSiteId().equalsIgnoreCase(c.getSiteId())
						&& StringUtils.isNotEmpty(licenseClient.getClusterHosts())
						&& StringUtils.isNotEmpty(c.getClusterHosts())
						&& c.getClusterHosts().toLowerCase().contains(licenseClient.getHost().toLowerCase())) {
					return c;
				}
			} else if ("siteId".equalsIgnoreCase(lookupBy)) {
				// compare by siteId or clustered siteId
				if (StringUtils.isNotEmpty(licenseClient.getSiteId())
						&& licenseClient.getSiteId().equalsIgnoreCase(c.getSiteId())) {
					lc = c;
				}
			} else if ("host".equalsIgnoreCase(lookupBy)) {
				// compare by host
				if (licenseClient.getHost() != null && c.getHost() != null
						&& c.getHost().trim().equalsIgnoreCase(licenseClient.getHost().trim())) {
					lc = c;
				}
			} else if ("clusterHost".equalsIgnoreCase(lookupBy)) {
				// compare by cluster host
				if (c.getClusterHosts() != null
						&& c.getClusterHosts().toLowerCase().contains(licenseClient.getHost().toLowerCase())) {
					lc = c;
				}
			}

			// lc is set only by the siteId, host and clusterHost strategies, so only those matches
			// are debug-logged. The earlier strategies return directly.
			if (lc != null) {
				logger.debug("lookup consumer by {} licenseClient:{} {} {} {}", lookupBy, licenseClient.getHost(),
						licenseClient.getSiteId(), licenseClient.getClusterHosts(), licenseClient.getNameInCluster());
				logger.debug("lookup consumer by {} license consumer:{} {} {} {}", lookupBy, c.getHost(),
						c.getSiteId(), c.getClusterHosts(), c.getServerNameInCluster());

				return lc;
			}
		}
		return null;
	}

	//
	// Internal methods to manage allocations
	//
	@Override
	public HostLicense update(LicenseClient licenseClient, int usage) {
		logger.debug("License usage update : [{} {} {} {} {}]", usage, licenseClient.getHost(),
				licenseClient.getSiteId(), licenseClient.getCoreVersion(), licenseClient.getClusterHosts());
		LicenseConsumer consumer = updateConsumer(licenseClient, usage);
		if (consumer == null) {
			throw ApiErrors.notRegisteredLicenseConsumer.throwBusinessWithHttpError(403);
		}

		licenseClient.setLicenseConsumerId(consumer.getId());
		HostLicense allocation = lookupAllocation(licenseClient);
		if (allocation == null) {
			// A missing entry is created with only consumer id, host and site id set.
			allocation = addAllocation(licenseClient);
		}
		allocation.getUpdateLock().lock();
		try {
			allocation.setUsage(usage);

			if (allocation.getAllocationType() == AllocationType.Dynamic) {
				populateDynamicAllocation(allocation);

				// update summary allocation
				HostLicense master = lookupAllocation(licenseClientMaster);
				// The master entry is recomputed because the total dynamic usage has changed, then
				// the summary is refreshed from it.
				populateDynamicAllocation(master);
				updateSummary(master);
			}

			touchAllocation(allocation);
		} finally {
			allocation.getUpdateLock().unlock();
		}

		// push the event (scheduled to be committed soon)
		commitLicenseStatsEvent();
		return allocation;
	}

	/**
	 * Touch allocation by updating allocation updated time.
	 * 
	 * We know for sure that if consumer calls usage update that it is online.
	 * So let's make him online as well
	 * 
	 * @param allocation
	 *            HostLicense
	 */
	private void touchAllocation(HostLicense allocation) {
		allocation.setUpdated(new Date());
		allocation.setMasterOnline(true);
		allocation.setMasterAvailable(new Date());
		allocation.setConnected(true);
	}

	/**
	 * Writes the local usage into the master entry only. Nothing happens when no master allocation
	 * exists.
	 */
	private void updateAllocationUsage(int usage) {
		HostLicense allocation = lookupAllocation(licenseClientMaster);
		if (allocation != null) {
			allocation.getUpdateLock().lock();
			try {
				allocation.setUsage(usage);
			} finally {
				allocation.getUpdateLock().unlock();
			}
		}
	}

	/**
	 * Method updateAllocation is responsible for updating an existing
	 * HostLicense Object during license redistribution/refresh process.
	 * 
	 * @param available
	 *            HostLicense
	 * 
	 */
	private void updateAllocation(HostLicense available) {
		LicenseClient licenseClient = new LicenseClient(available.getLicenseConsumerId(), available.getHost(),
				available.getSiteId());
		HostLicense allocation = lookupAllocation(licenseClient);
		if (allocation == null) {
			// going to add here because we are here only in case of
			// running initConsumers that updating allocation for non-existing
			// consumer (particularly, disabled one)
			allocation = addAllocation(licenseClient);
		}
		allocation.getUpdateLock().lock();
		try {
			copyHostLicense(available, allocation);
		} finally {
			allocation.getUpdateLock().unlock();
		}
	}

	/**
	 * Copies the values from given source HostLicense Object to destination
	 * HostLicense Object
	 * 
	 * @param src
	 *            License to copy fields from
	 * @param dest
	 *            License to copy fields to
	 */
	private void copyHostLicense(HostLicense src, HostLicense dest) {
		dest.setLicenseType(src.getLicenseType());
		dest.setAvailable(src.getAvailable());
		dest.setAllocationType(src.getAllocationType());
		dest.setAllocated(src.getAllocated());
		dest.setVersion(src.getVersion());
		dest.setLicenseConsumerVersion(src.getLicenseConsumerVersion());

		// master is always connected
		if (dest.isMaster()) {
			dest.setConnected(true);
		}
		// keep usage info if it was already updated
		if (dest.getUpdated() == null) {
			dest.setUsage(src.getUsage());
			dest.setUpdated(src.getUpdated());
		}
	}

	/**
	 * Method addAllocation is responsible for creating a HostLicense Object using a
	 * given allocation and adding to it "allocations" HashMap Object.
	 * 
	 * 
	 * @param allocationsData
	 *            ConcurrentHashMap
	 * @param available
	 *            HostLicense
	 */
	private void addAllocation(ConcurrentMap<String, HostLicense> allocationsData, HostLicense available) {
		LicenseClient licenseClient = new LicenseClient(available.getLicenseConsumerId(), available.getHost(),
				available.getSiteId());
		HostLicense allocation = putAllocationIfAbsent(allocationsData, licenseClient);
		copyHostLicense(available, allocation);
	}

	private HostLicense addAllocation(LicenseClient licenseClient) {
		HostLicense allocation = putAllocationIfAbsent(allocations, licenseClient);
		return allocation;
	}

	/**
	 * putIfAbsent returns the previous value or null. Reading the key back afterwards gives
	 * whichever instance won, so concurrent callers with the same key share one HostLicense.
	 */
	private HostLicense putAllocationIfAbsent(ConcurrentMap<String, HostLicense> allocations,
			LicenseClient licenseClient) {
		String allocationKey = licenseClient.getAllocationKey();
		String host = licenseClient.getHost();
		String siteId = licenseClient.getSiteId();

		HostLicense allocation = new HostLicense(licenseClient.getLicenseConsumerId(), host, siteId);
		// putting allocation to internal map
		allocation = allocations.putIfAbsent(allocationKey, allocation);

		// if put was successfully, then allocation is null and must be
		// retrieved from map
		allocation = allocations.get(allocationKey);
		return allocation;
	}

	/**
	 * Sets the available count by type: None gives 0, Dynamic is computed, and Static mirrors the
	 * granted allocated amount. Any other type leaves available as is. An empty version falls back
	 * to the core license version.
	 */
	private void populateAllocation(HostLicense allocation) {
		if (allocation.getAllocationType() == AllocationType.None) {
			allocation.setAvailable(0);
		} else if (allocation.getAllocationType() == AllocationType.Dynamic) {
			populateDynamicAllocation(allocation);
		} else if (allocation.getAllocationType() == AllocationType.Static) {
			// allocation already set
			allocation.setAvailable(allocation.getAllocated());
		}
		if (StringUtils.isEmpty(allocation.getVersion())) {
			allocation.setVersion(core.getLicenseVersion());
		}
	}

	/**
	 * Returns the argument unchanged when it is null or not Dynamic. For example, with 100
	 * installed, 30 granted to static entries, this entry using 5 and other dynamic entries using
	 * 15: maxDynamic is 70, total usage is 20, and available is 70 − 20 + 5 = 55.
	 */
	private HostLicense populateDynamicAllocation(HostLicense allocation) {
		if (allocation != null && allocation.getAllocationType() == AllocationType.Dynamic) {
			int maxDynamic = getInstalledLicense().getAvailable();
			int usage = 0;
			for (HostLicense clientLicense : allocations.values()) {
				if (clientLicense.getAllocationType() == AllocationType.Static) {
					maxDynamic -= clientLicense.getAllocated();
				}

				// collect total dynamic usage
				if (clientLicense.getAllocationType() == AllocationType.Dynamic) {
					usage += clientLicense.getUsage();
				}
			}

			// available = maxDynamic - usage + own usage
			int available = maxDynamic - usage + allocation.getUsage();

			// enforcing available to be at least 0
			available = (available < 0) ? 0 : available;

			allocation.setAvailable(available);
			allocation.setMaxDynamic(maxDynamic);
		}
		return allocation;
	}

	/**
	 * Passes run in order, and the first hit returns: consumer id over all entries, the exact
	 * allocation key, a key ending with the site id (master keys excluded), a key equal to the
	 * host or host followed by "&", then any entry matching site id, host or cluster hosts. The
	 * third and fourth passes rewrite the found entry's host or site id.
	 */
	private HostLicense lookupAllocation(LicenseClient licenseClient) {
		if (licenseClient == null) {
			return null;
		}

		HostLicense allocation = null;

		if (licenseClient.getLicenseConsumerId() != null) {
			for (Map.Entry<String, HostLicense> entry : allocations.entrySet()) {
				allocation = entry.getValue();
				if (allocation.getLicenseConsumerId() != null
						&& allocation.getLicenseConsumerId().equals(licenseClient.getLicenseConsumerId())) {
					return allocation;
				}
			}
		}

		String allocationKey = licenseClient.getAllocationKey();
		allocation = allocations.get(allocationKey);
		if (allocation != null) {
			return allocation;
		}

		String host = licenseClient.getHost();
		String siteId = licenseClient.getSiteId();

		// second pass to locate by site ID only host name was changed
		if (!StringUtils.isEmpty(siteId)) {
			for (Map.Entry<String, HostLicense> entry : allocations.entrySet()) {
				// Keys starting with the master host are excluded so a client sharing the master's
				// site id is not mapped onto the master entry.
				if (entry.getKey().endsWith(siteId) && !entry.getKey().startsWith("host:MasterServer")) {

					// allocation found!!
					// almost all fields must be updated except for siteId
					allocation = entry.getValue();
					allocation.setHost(host);
					break;
				}
			}
		}
		// third pass to locate by hostname only site-id was initialized just
		// recently
		if (allocation == null && !StringUtils.isEmpty(host)) {
			for (Map.Entry<String, HostLicense> entry : allocations.entrySet()) {
				if (entry.getKey().equals(host + "&") || entry.getKey().equals(host)) {

					// allocation found!!
					// almost all fields must be updated including siteId
					allocation = entry.getValue();
					if (!StringUtils.isEmpty(siteId)) {
						allocation.setSiteId(siteId);
					}
					break;
				}
			}
		}

		// fourth pass to support clustered consumers and use host to locate
		// allocation
		if (allocation == null && !StringUtils.isEmpty(host)) {
			// ConcurrentHashMap iteration order is unspecified, so when several entries qualify in
			// this pass, the one returned is not fixed.
			for (Map.Entry<String, HostLicense> entry : allocations.entrySet()) {

				allocation = entry.getValue();
				if (StringUtils.isNotEmpty(licenseClient.getSiteId())
						&& licenseClient.getSiteId().equalsIgnoreCase(allocation.getSiteId())) {
					return allocation;
				}
				if (StringUtils.isNotEmpty(licenseClient.getHost())
						&& licenseClient.getHost().equalsIgnoreCase(allocation.getHost())) {
					return allocation;
				}

				// A match here means the entry's host occurs as a substring of the client's
				// cluster-hosts text.
				if (StringUtils.isNotEmpty(licenseClient.getClusterHosts())
						&& licenseClient.getClusterHosts().indexOf(allocation.getHost()) > -1) {
					return allocation;
				}
			}
			// Reset because the loop variable holds the last entry visited when nothing matched.
			allocation = null;
		}

		return allocation;
	}

	/**
	 * Update consumer allocation during usage update
	 * 
	 * @param client
	 * @param usage
	 * @return LicenseConsumer
	 */
	private LicenseConsumer updateConsumer(LicenseClient client, int usage) {
		LicenseConsumer consumer = getLicenseConsumer(client);
		if (consumer != null) {
			boolean different = false;

			consumer.setLastAccessTime(Calendar.getInstance().getTime());
			consumer.setDisplayHost(client.getHost());
			consumer.setClusterHosts(client.getClusterHosts());

			// update site id
			if (!StringUtils.equals(client.getSiteId(), consumer.getSiteId())
					&& StringUtils.isNotEmpty(client.getSiteId())) {
				consumer.setSiteId(client.getSiteId());
				different = true;
			}

			// update server-name
			if (!StringUtils.equals(client.getNameInCluster(), consumer.getName())) {
				consumer.setName(client.getNameInCluster());
				different = true;
			}

			// update server-version
			if (!StringUtils.equals(client.getCoreVersion(), consumer.getVersion())) {
				consumer.setVersion(client.getCoreVersion());
				different = true;
			}

			// update cluster-hosts
			if (!StringUtils.equals(client.getClusterHosts(), consumer.getClusterHosts())) {
				consumer.setClusterHosts(client.getClusterHosts());
				different = true;
			}

			// update host name
			if (!StringUtils.equals(client.getHost(), consumer.getHost())) {
				consumer.setHost(client.getHost());
				different = true;
			}

			if (different) {
				try {
					adminMapper.updateLicenseConsumer(consumer);
					// Re-decodes the stored name and refreshes display fields after the identity
					// write.
					populateConsumerBasic(consumer);
				} catch (Exception e) {
					logger.debug("error", e);
				}
			}

			// applying to memory consumer object
			consumer.setLastAccessTime(new Date());
			consumer.setUsage(usage);
			// update consumer with usage update
			adminMapper.updateLicenseConsumerUsage(consumer);
		}
		return consumer;
	}

	@Override
	public HostLicense license(LicenseClient licenseClient) {
		// The flag passed here differs from the true used by register and unregister.
		loadLicenses(false);
		HostLicense allocation = lookupAllocation(licenseClient);
		if (allocation != null) {
			populateAllocation(allocation);
		} else {
			// An unknown client gets a standalone HostLicense for its host that is not put into
			// the map.
			allocation = new HostLicense(licenseClient.getHost());
		}
		touchAllocation(allocation);

		return allocation;
	}

	/**
	 * Static consumers add requested, granted and used counts, and Dynamic consumers add usage.
	 * Other types contribute nothing. A consumer without an allocation contributes the usage of a
	 * blank HostLicense.
	 */
	@Override
	public SummaryData getSummary() {
		SummaryData data = new SummaryData();

		for (LicenseConsumer consumer : consumers) {
			LicenseClient licenseClient = new LicenseClient(consumer.getId(), consumer.getHost(), consumer.getSiteId());
			HostLicense allocation = lookupAllocation(licenseClient);
			if (allocation != null) {
				populateAllocation(allocation);
			} else {
				allocation = new HostLicense(licenseClient.getHost());
			}

			if (consumer.getType() == AllocationType.Static) {
				data.addStaticAlloc(consumer.getAllocated());
				data.addStaticAllocCurrent(consumer.getCurrentAllocated());
				data.addStaticUse(allocation.getUsage());
			} else if (consumer.getType() == AllocationType.Dynamic) {
				data.addDynamicUse(allocation.getUsage());
			}
		}

		return data;
	}

	@Override
	public List<HostLicense> allLicenses() {
		List<HostLicense> licenses = new ArrayList<HostLicense>();
		if (allocations != null) {
			for (HostLicense clientLicense : allocations.values()) {
				licenses.add(new HostLicense(clientLicense));
			}
		}

		return licenses;
	}

	/**
	 * Create collection of stats for generating of json REST response
	 * 
	 */
	@Override
	public Map<String, List<String[]>> createStats() {
		Map<String, List<String[]>> stats = initStats("ON");
		List<String[]> licenses = new ArrayList<String[]>();

		// Uses the detached consumers so connection flags and usage are freshly computed, then
		// lets the mapper expand cluster consumers into one row per member.
		List<LicenseConsumer> consumers = getLicenseConsumers();
		String licenseType = license.getType().name();
		HashMap<String, Integer> availablesStatic = calculateStaticAvailableLicenses(consumers);
		List<LicenseConsumer> expandedConsumers = adminMapper.expandClusterConsumers(consumers);
		for (LicenseConsumer consumer : expandedConsumers) {
			Integer available = getConsumerAvailable(consumer, availablesStatic);
			String displayHost = getConsumerDisplayHost(consumer);
			// Row columns: display host, site id, license type, available, allocation type,
			// requested allocated count, trimmed version, connection status, usage and last
			// update.
			String[] value = {
					displayHost, consumer.getSiteId(), licenseType, String.valueOf(available), String
							.valueOf(consumer.getType()), String.valueOf(consumer.getAllocated()),
					CoreUtils.trimVersion(consumer.getVersion(), 2), consumer.isConnected() ? "Connected" : "Disconnected",
					String.valueOf(consumer.getUsage()),
					consumer.getUpdated() == null ? "-" : DF_STATS.format(consumer.getUpdated()) };
			licenses.add(value);
		}
		// "Local" rows come first, then rows sort by site id and, within a site, by host. Null
		// site ids and hosts compare as empty text.
		Collections.sort(licenses, new Comparator<String[]>() {
			@Override
			public int compare(String[] s1, String[] s2) {
				String siteId1 = s1[1] != null ? s1[1] : "";
				String siteId2 = s2[1] != null ? s2[1] : "";

				String host1 = s1[0] != null ? s1[0] : "";
				String host2 = s2[0] != null ? s2[0] : "";

				if ("Local".equalsIgnoreCase(host1)) {
					return -1;
				}

				if (siteId1.equals(siteId2)) {
					return host1.compareTo(host2);
				} else {
					return siteId1.compareTo(siteId2);
				}
			}
		});
		stats.put("Licenses", licenses);

		return stats;
	}

	/**
	 * Calculates the static available licenses for each host/site-id, filles hash
	 * map with values, and returns resulting map
	 * 
	 * @param consumers
	 *            Collection of consumers
	 * @return HashMap containing site-id (or host in case of standalone) as a key,
	 *         and the number of available licenses (according to static allocation)
	 *         as value
	 */
	private HashMap<String, Integer> calculateStaticAvailableLicenses(List<LicenseConsumer> consumers) {
		HashMap<String, Integer> availables = new HashMap<String, Integer>();

		for (LicenseConsumer consumer : consumers) {
			if (consumer.getType() != AllocationType.Static) {
				continue;
			}

			String key = StringUtils.isEmpty(consumer.getSiteId()) ? consumer.getHost() : consumer.getSiteId();
			Integer allocated = availables.get(key);

			if (allocated == null) {
				allocated = consumer.getAllocated();
			} else {
				allocated = allocated + consumer.getAllocated();
			}
			availables.put(key, allocated);
		}

		return availables;
	}

	/**
	 * Returns the appropriate value for the number of available licenses for a
	 * license consumer
	 * 
	 * @param consumer
	 *            Given license consumer
	 * @param availablesStatic
	 *            HashMap containing site-id (or host in case of standalone) as a
	 *            key, and the number of available licenses (according to static
	 *            allocation) as value
	 * @return Available licenses number
	 */
	private Integer getConsumerAvailable(LicenseConsumer consumer, HashMap<String, Integer> availablesStatic) {

		Integer available = null;
		if (consumer.getType() == AllocationType.Static) {

			if (availablesStatic != null) {
				available = consumer.getSiteId() != null ? availablesStatic.get(consumer.getSiteId())
						: availablesStatic.get(consumer.getHost());
			}

			if (available == null) {
				available = 0;
			}
		} else {
			available = licenseInstalled.getAllocated();
		}

		return available;
	}

	/**
	 * A stored display host wins; otherwise the master shows as "Local" and any other consumer
	 * shows its raw host.
	 */
	private String getConsumerDisplayHost(LicenseConsumer consumer) {
		String displayHost = consumer.getDisplayHost();
		if (displayHost == null) {
			if ("host:MasterServer".equalsIgnoreCase(consumer.getHost())) {
				displayHost = "Local";
			} else {
				displayHost = consumer.getHost();
			}
		}
		return displayHost;
	}

	/**
	 * Exceptions are logged and swallowed, so one bad record does not stop loadConsumers. The
	 * master is marked connected and uses the running core version. A stored version with major 0
	 * on a consumer without site id and without an http(s) host is replaced by 11.5.
	 */
	private void populateConsumerBasic(LicenseConsumer consumer) {
		try {
			decodeConsumerName(consumer);

			VersionNumber version = null;
			if (isMaster(consumer)) {
				version = CoreUtils.getCoreVersion();
				consumer.setConnected(true);
			} else {
				version = VersionNumber.toVersion(consumer.getVersion());

				if (version.getMajor() == 0 && StringUtils.isEmpty(consumer.getSiteId()) && consumer.getHost() != null
						&& !consumer.getHost().toLowerCase().startsWith("http://")
						&& !consumer.getHost().toLowerCase().startsWith("https://")) {

					// silently ignoring 0.0 version for standalone servers
					version = VersionNumber.toVersion("11.5");
				}
			}
			consumer.setDisplayHost(CoreUtils.trimUrl(consumer.getHost()));
			consumer.setDisplayVersion(version.getMajor() + "." + version.getMinor());

		} catch (Exception e) {
			logger.error("error", e);
		}
	}

	/**
	 * LC may contain server name and hosts in cluster as well
	 * 
	 * Decode LC name containing server-name|version/version|clust-host decode LC
	 * name containing server-name
	 * 
	 * @param consumer
	 */
	public static void decodeConsumerName(LicenseConsumer consumer) {

		if ("|".equalsIgnoreCase(consumer.getName()) || "/".equalsIgnoreCase(consumer.getName())) {
			consumer.setName("");
		}

		if (!StringUtils.isEmpty(consumer.getName())) {
			String[] names = null;
			if (consumer.getName().contains("|")) {
				// String.split drops trailing empty parts, so "srv|12.1|" yields two parts and
				// leaves cluster hosts as they were.
				names = consumer.getName().split("\\|");
			} else {
				names = consumer.getName().split("/");
			}

			if (names != null) {
				if (names.length == 2) {
					consumer.setName(names[0]);
					consumer.setVersion(names[1]);
				} else if (names.length >= 3) {
					consumer.setName(names[0]);
					consumer.setVersion(names[1]);
					// The text "null" can appear when encodeConsumerName concatenated a null
					// cluster-hosts value, so it is not stored as cluster hosts.
					if (!"null".equalsIgnoreCase(names[2])) {
						consumer.setClusterHosts(names[2]);
					}
				}
			}
		}
	}

	/**
	 * LC may contain server name and hosts in cluster as well, but also may have
	 * plain name as well encode LC name to server-name|version/version|clust-host
	 * to persist in DB
	 * 
	 * @param consumer
	 */
	public static void encodeConsumerName(LicenseConsumer consumer) {
		if (consumer != null && !StringUtils.isEmpty(consumer.getVersion())) {
			if (StringUtils.isEmpty(consumer.getName())) {
				// Here a null cluster-hosts value is concatenated as the text "null", which
				// decodeConsumerName skips when reading it back.
				consumer.setName("|" + consumer.getVersion() + "|" + consumer.getClusterHosts());
			} else {
				// trim existing mixed
				int idx = consumer.getName().indexOf("|");
				if (idx > -1) {
					consumer.setName(consumer.getName().substring(0, idx));
				} else {
					idx = consumer.getName().indexOf("/");
					if (idx > -1) {
						consumer.setName(consumer.getName().substring(0, idx));
					}
				}

				String clusterHost = (consumer.getClusterHosts() != null) ? consumer.getClusterHosts() : "";
				consumer.setName(consumer.getName() + "|" + consumer.getVersion() + "|" + clusterHost);
			}
		}
	}

	/**
	 * Fills a missing consumer version from the consumer record. It is written both on every
	 * cached allocation equal to the argument and on the argument itself.
	 */
	private String obtainLicenseConsumerVersion(HostLicense hostLicense) {
		if (StringUtils.isEmpty(hostLicense.getLicenseConsumerVersion())) {
			LicenseConsumer lc = getLicenseConsumer(hostLicense.getLicenseConsumerId());
			if (lc != null) {
				for (HostLicense cachedHostLicense : allocations.values()) {
					if (cachedHostLicense.equals(hostLicense) && !StringUtils.isEmpty(lc.getVersion())) {
						cachedHostLicense.setLicenseConsumerVersion(lc.getVersion());
					}
				}
				hostLicense.setLicenseConsumerVersion(lc.getVersion());
			}
		}
		return hostLicense.getLicenseConsumerVersion();
	}

	/**
	 * Exact, case-sensitive host comparison against the master marker. A null consumer is not the
	 * master.
	 */
	private boolean isMaster(LicenseConsumer lc) {
		if (lc != null) {
			return "host:MasterServer".equals(lc.getHost());
		}
		return false;
	}

}
