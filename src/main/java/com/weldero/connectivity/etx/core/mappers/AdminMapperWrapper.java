/*
 * Wraps the admin, X-mapper and attribute data mappers for the admin views, passing most counts
 * and lookups straight through and post-processing a few results. Session lists get sharing and
 * node status filled in, profile lists can be narrowed to the current user's favorites and
 * flagged, and user lists mark the built-in admin disabled when that account is off. License text
 * is stored encrypted with a prefix and handed back decrypted, while consumer names, site ids and
 * cluster consumers are normalized or expanded before or after the mapper call.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.DatastoreConfig;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AdminApiImpl;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.licensing.impl.MasterLicenseProvider;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionTotal;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminMapperWrapper {

    private static Logger logger = LoggerFactory.getLogger(AdminApiImpl.class);

    /**
     * Target of most count, list and license calls in this wrapper.
     */
    @Inject
    private AdminMapper adminMapper;

    /**
     * Wrapper-level X mapper used for profile counts and lists and for filling in session details;
     * the raw X mapper below is used for session queries.
     */
    @Inject
    private XMapperWrapper xMapper;

    @Inject
    private XMapper _xMapper;

    /**
     * Used only by the two screen-size lookups.
     */
    @Inject
    private AttributeCollectionMapperWrapper attrMapper;


    public int countSessions(Query q) {
        return _xMapper.countSessions(q);
    }

    /**
     * Loads raw session rows, then passes the same list through the sharing and node-status
     * populators before returning it, so callers see the enriched records.
     */
    public List<SessionRecord> getSessions(Query q) {
        List<SessionRecord> result = this._xMapper.getSessionRecords(q);

        // populate sharing info for returned items
        this.xMapper.populateSharingInfo((List)result);

        // populate the nodeActive status
        this.xMapper.populateNodeStatus((List)result);

        return result;
    }

    public List<SessionTotal> getSessionsTotal(Query q) {
        return _xMapper.getSessionsTotal(q);
    }

    public int countNodes(Query q) {
        return adminMapper.countNodes(q);
    }

    public List<NodeRecord> getNodes(Query q) {
        return adminMapper.getNodes(q);
    }

    public int countProfiles(Query q) {
        return this.xMapper.countProfiles(q);
    }

    public int countProfilesQuickly(Query q) {
        return this.xMapper.countProfilesQuickly(q);
    }

    /**
     * Splits a comma-separated favorites string and returns the trimmed entries that parse as
     * ETXIDs. It only does so when favorite is "1"; otherwise it returns an empty set and leaves
     * the query unchanged. For "a, b" where only "a" parses, the result is {"a"}.
     */
    protected HashSet<String> processFavoriteFilter(Query q, String favorite, String favorites) {
        String [] xappIds = favorites == null ? new String[0] : favorites.split(",");
        HashSet<String> xappIdsSet = new HashSet<String>();

        if (null != favorite && "1".equalsIgnoreCase(favorite)) {
            // filter given, retrieve those profiles contained this list only
            ArrayList<String> xappIdList = new ArrayList<String>();

            for (String theId : xappIds) {
                try {
                    // Any exception from parsing drops that entry silently, so one bad id never
                    // aborts the filter.
                    ETXID.fromString(theId.trim()); // skip entries that are not valid ids
                    xappIdList.add(theId.trim());
                    xappIdsSet.add(theId.trim()); // kept as a HashSet for quicker favorite flag check
                } catch (Exception e1) {
                }
            }

            if (!StringUtils.isEmpty(favorites)) {
                // Only the ids that parsed go into the temp table, so this list can be empty even
                // when favorites is non-empty.
                q.setTempTable(xappIdList);
            }
        }

        return xappIdsSet;
    }

    /**
     * When the favorite filter is "1", results are limited to the current user's favorite
     * profiles; the rows that match are then flagged as favorites.
     */
    public List<ProfileRecord> getProfiles(Query q) {
        // special handling of favorite filter, which is not handled in database query
        String favorite = q.getFilter("favorite");

        HashSet<String> xappIdsSet = null;
        if ("1".equalsIgnoreCase(favorite)) {
            String favorites = null;
            ETXID currentUserId = SecurityContext.getCurrentUserId();
            // With no current user, favorites stays null and the check below returns an empty list
            // before any database query.
            if (null != currentUserId) {
                // retrieve the favorite profile xappIds from UserPrefSettings
                UserPrefSettings userSettings = EtxCore.get().users().getUserPrefSettings(currentUserId);
                favorites = userSettings.getFavorites();
                xappIdsSet = processFavoriteFilter(q, favorite, favorites);
            }

            // return empty set if the admin does not have any favorite profiles set
            if (StringUtils.isEmpty(favorites)) {
                // An empty list is also returned when there is no current user.
                return new ArrayList<ProfileRecord>();
            }
        }

        List<ProfileRecord> results = xMapper.getProfileRecords(q);

        // enhance records with favorite flag
        if (null != results) {
            for (ProfileRecord profileRecord : results) {
                // check current response for favorite flag base on raw profile ID
                if (null != xappIdsSet && xappIdsSet.contains(String.valueOf(profileRecord.getId()))) {
                    profileRecord.setFavorite(true);
                }
            }
        }
        return results;
    }

    public int countGroups(Query q) {
        return adminMapper.countGroups(q);
    }

    public List<GroupRecord> getGroups(Query q) {
        return adminMapper.getGroups(q);
    }

    public int countUsers(Query q) {
        return adminMapper.countUsers(q);
    }

    /**
     * Rewrites the returned records only. When the built-in account is disabled, every row whose
     * role type is BuiltinAdmin is marked disabled, and rows with no role are left untouched.
     */
    public List<UserRecord> getUsers(Query q) {
        List<UserRecord> users = adminMapper.getUsers(q);

        if (!AuthBuiltinAccount.isAccountEnabled()) {
            // Disable builtin admin
            for (UserRecord userRecord : users) {
                if ((userRecord.getRole() != null) && (userRecord.getRole().getType() == Role.Type.BuiltinAdmin)) {
                    userRecord.setDisabled(true);
                }
            }
        }

        return users;
    }

    public int countApplications(Query q) {
        return adminMapper.countApplications(q);
    }

    public List<Application> getApplications(Query q) {
        return adminMapper.getApplications(q);
    }

    /**
     * Stored licenses that carry the Crypto prefix have the prefix stripped and are decrypted with
     * the datastore crypto pass; values without it are returned unchanged. This reverses what
     * addLicense and updateLicense write.
     */
    public List<LicenseData> getLicenseData(Query query) {
        List<LicenseData> licenses = adminMapper.getLicenseData(query);
        for (LicenseData ld : licenses) {
            String license = ld.getLicense();
            if (license != null && Crypto.isEncrypted(license)) {
                ld.setLicense(Crypto.decryptDBPassword(license.substring(Crypto.PREFIX.length()), DatastoreConfig.getCryptoPass()));
            }
        }
        return licenses;
    }

    /**
     * Encrypts the license text with the prefix just for the insert, then puts the plaintext back
     * on the caller's object. A null license is stored as null.
     */
    public void addLicense(LicenseData licenseData) {
        String oldLicense = licenseData.getLicense();
        if (oldLicense != null) {
            licenseData.setLicense(Crypto.PREFIX + Crypto.encryptDBPassword(oldLicense, DatastoreConfig.getCryptoPass()));
        }

        adminMapper.addLicense(licenseData);
        licenseData.setLicense(oldLicense);
    }

    public void updateLicense(LicenseData licenseData) {
        // A null signature is replaced with an empty string before the update.
        if (licenseData.getSignature() == null) {
            licenseData.setSignature("");
        }

        String oldLicense = licenseData.getLicense();
        // Unlike addLicense, there is no null check here, so the license is always passed to
        // encryption before the update and restored afterwards.
        licenseData.setLicense(Crypto.PREFIX + Crypto.encryptDBPassword(oldLicense, DatastoreConfig.getCryptoPass()));

        adminMapper.updateLicense(licenseData);
        licenseData.setLicense(oldLicense);
    }

    public void removeLicense(ETXID licenseId) {
        adminMapper.removeLicense(licenseId);
    }

    public void addLicenseConsumer(LicenseConsumer licenseConsumer) {
        // The consumer is passed to encodeConsumerName before it is stored.
        MasterLicenseProvider.encodeConsumerName(licenseConsumer);
        adminMapper.addLicenseConsumer(licenseConsumer);
    }

    public void updateLicenseConsumer(LicenseConsumer licenseConsumer) {
        // Same name encoding as on insert, so stored names stay in one form.
        MasterLicenseProvider.encodeConsumerName(licenseConsumer);
        adminMapper.updateLicenseConsumer(licenseConsumer);
    }

    public void touchLicenseConsumer(String host, String siteId) {
        // Null and empty site ids both reach the mapper as null.
        if (StringUtils.isEmpty(siteId))
            siteId = null;
        adminMapper.touchLicenseConsumer(host, siteId);
    }

    public void untouchLicenseConsumer(String host, String siteId) {
        // Same site-id normalization as touchLicenseConsumer.
        if (StringUtils.isEmpty(siteId))
            siteId = null;
        adminMapper.untouchLicenseConsumer(host, siteId);
    }

    public void updateLicenseConsumerUsage(LicenseConsumer licenseConsumer) {
        adminMapper.updateLicenseConsumerUsage(licenseConsumer);
    }

    public void removeLicenseConsumer(ETXID id) {
        adminMapper.removeLicenseConsumer(id);
    }

    public List<LicenseConsumer> getLicenseConsumer(Query query) {
        return adminMapper.getLicenseConsumer(query);
    }

    public LicenseConsumer getLicenseConsumerById(ETXID id) {
        return adminMapper.getLicenseConsumerById(id);
    }

    public LicenseConsumer getLicenseConsumerByHost(String hostPartial) {
        return adminMapper.getLicenseConsumerByHost(hostPartial);
    }

    /**
     * Fetches only the six screen-size attributes (width, height, full screen and the three
     * custom-size ids) for one application.
     */
    public List<AttributeEntity> getScreenSizeData(ETXID xAppId) {
        Set<Integer> filters = new HashSet<Integer>();
        filters.add(Meta.Width.getId());
        filters.add(Meta.Height.getId());
        filters.add(Meta.FullScreen.getId());
        filters.add(Meta.CustomWidth.getId());
        filters.add(Meta.CustomHeight.getId());
        filters.add(Meta.CustomSize.getId());
        return attrMapper.selectAttributesListByXAppId(xAppId, filters);
    }

    /**
     * Same six attribute ids as the single-application version; keep both sets in step.
     */
    public List<AttributeEntity> getScreenSizeData(List<ETXID> xAppIds) {
        Set<Integer> filters = new HashSet<Integer>();
        filters.add(Meta.Width.getId());
        filters.add(Meta.Height.getId());
        filters.add(Meta.FullScreen.getId());
        filters.add(Meta.CustomWidth.getId());
        filters.add(Meta.CustomHeight.getId());
        filters.add(Meta.CustomSize.getId());
        return attrMapper.selectAttributesListByXAppIds(xAppIds, filters);
    }

    public int countNodeGroups(Query q) {
        return adminMapper.countNodeGroups(q);
    }

    public List<NodeGroupRecord> getNodeGroups(Query q) {
        return adminMapper.getNodeGroups(q);
    }

    public long getDatabaseSize(String schemaName) {
        return adminMapper.getDatabaseSize(schemaName);
    }

    public List<Node> getAuthenticatorNodes() {
        return adminMapper.getAuthenticatorNodes();
    }

    public void allocateLicenses(LicenseConsumer l) {
        adminMapper.allocateLicenses(l);
    }

    /**
     * Turns each consumer with cluster hosts into one consumer per semicolon-separated host, with
     * name, host and display host set to that member. For example, "h1;h2" gives two consumers
     * named h1 and h2. Consumers without cluster hosts are added as the same object.
     */
    public List<LicenseConsumer> expandClusterConsumers(List<LicenseConsumer> consumers) {
        List<LicenseConsumer> expandedConsumers = new ArrayList<>();
        for (LicenseConsumer consumer : consumers) {
            if (StringUtils.isNotEmpty(consumer.getClusterHosts())) {
                // String.split keeps empty inner segments but drops trailing ones, so "h1;;h2"
                // yields a member with an empty host, while "h1;" yields only h1.
                String[] members = consumer.getClusterHosts().split(";");
                for (String member : members) {
                    LicenseConsumer client = new LicenseConsumer();
                    BeanUtils.copyProperties(client, consumer);
                    // Name, host and display host are set after the copy, so these three fields
                    // always hold the member, not the cluster values.
                    client.setName(member);
                    client.setHost(member);
                    client.setDisplayHost(member);
                    expandedConsumers.add(client);
                }
            } else {
                expandedConsumers.add(consumer);
            }
        }
        return expandedConsumers;
    }
}
