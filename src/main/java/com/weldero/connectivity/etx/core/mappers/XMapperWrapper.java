/*
 * Wraps an injected session and profile mapper so that callers get rows with runtime facts added.
 * Session lists are marked with node readiness from the TXPMService singleton, and with sharing
 * and join state for the user in SecurityContext. Profile and start-entry reads are combined with
 * attribute collections from the attribute mapper wrapper to fill header fields, and client
 * versions are checked against the active runtime versions from the packages mapper. Sharing
 * writes use update-then-insert sequences for access and invite rows, and node cleanup deletes
 * dependent rows before the sessions themselves. Many methods just forward to the mapper, and no
 * state is held beyond the injected collaborators and the logger.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.LicenseUsage;
import com.weldero.connectivity.etx.core.model.NamedEntity;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionAccess;
import com.weldero.connectivity.etx.core.model.SessionInvite;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionDynamicAttribute;
import com.weldero.connectivity.etx.core.model.XSessionFlat;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.IAttribute;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.annotations.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMapperWrapper {

    /**
     * Used only to log an unparsable application id at debug level and a failed access insert at
     * error level.
     */
    private static Logger logger = LoggerFactory.getLogger(XMapperWrapper.class);
    @Inject
    private XMapper _mapper;

    /**
     * Reads and saves attribute collections. Each header-filling and migration step in this class
     * goes through it.
     */
    @Inject
    private AttributeCollectionMapperWrapper _attrMapper;
    
    @Inject
    private AttributeCollectionMapper _attrMapperRaw;
    
    /**
     * Supplies the list of active runtime versions that getAvailableClientVersion checks client
     * versions against.
     */
    @Inject
    PackagesMapper rtmapper;
    
    /**
     * Asks TXPMService about each session's node, but only when that node is enabled and not
     * deleted. Sessions on disabled or deleted nodes keep whatever nodeReady value the mapper set.
     * Both the list and each session's node are dereferenced without a check, so neither may be
     * null.
     */
    private void populateXSessions(List<? extends XSession> sessions) {
        for (XSession xSession : sessions) {
            SimpleNode node = xSession.getNode();
            if (node.isEnabled() && !node.isDeleted()) {
                xSession.setNodeReady(TXPMService.getInstance().isReady(xSession.getNode()));
            }
        }
    }

    /**
     * A single-session variant that tolerates null. Unlike the list version, it queries readiness
     * whatever the node's enabled or deleted state is.
     */
    private void populateXSession(XSession session) {
        if (session != null) {
            boolean connected = TXPMService.getInstance().isReady(session.getNode());
            session.setNodeReady(connected);
        }
    }

    /**
     * Returns null when the mapper finds no row. Otherwise node readiness is filled in before the
     * session is returned.
     */
    public XSession getXSession(ETXID id) {
        XSession result = _mapper.getXSession(id);
        populateXSession(result);
        return result;
    }

    public XSession getXSessionFromArchive(ETXID id) {
        XSession result = _mapper.getXSessionFromArchive(id);
        populateXSession(result);
        return result;
    }

    /**
     * Skips readiness population, so nodeReady stays as the mapper left it.
     */
    public XSession getLimitedXSessionById(ETXID id) {
        return _mapper.getLimitedXSessionById(id);
    }

    public List<XSessionState> getXSessionStateById(ETXID id) {
        return _mapper.getXSessionStateById(id);
    }

    public List<XSession> getXSessions(ETXID userId) {
        // The mapper's list is passed straight to populateXSessions, so it must not be null here.
        List<XSession> result = _mapper.getXSessions(userId);
        populateXSessions(result);
        return result;
    }

    /**
     * Readiness is filled in first, then every entry is flagged as not owned by the caller,
     * because these sessions belong to other users.
     */
    public List<XSession> getSharedXSessions(ETXID userId) {
        List<XSession> result = _mapper.getSharedXSessions(userId);
        populateXSessions(result);
        for (XSession s : result) {
            s.setOwnSession(false);
        }

        return result;
    }

    public XSession getSharedXSession(ETXID xsessionId, ETXID userId) {
        // Loads every session shared to the user and scans them linearly by id. Only the match
        // gets its readiness queried, and null is returned when the session is not shared to this
        // user.
        List<XSession> result = _mapper.getSharedXSessions(userId);
        for (XSession s : result) {
            if (s.getId().equals(xsessionId)) {
                populateXSession(s);
                s.setOwnSession(false);
                return s;
            }
        }
        
        return null;
    }

    public int getSessionsCount(ETXID userId) {
        return _mapper.getSessionsCount(userId);
    }

    /**
     * When detailed is false, the per-node readiness calls are skipped entirely. A null result is
     * passed through unchanged.
     */
    public List<XSession> getAllXSessions(boolean detailed) {
        List<XSession> result = _mapper.getAllXSessions();
        if (result != null && detailed) {
            populateXSessions(result);
        }
        return result;
    }

    /**
     * Uses the bulk readiness path, with one getReadyNodes call compared against every node id,
     * rather than one isReady call per session. Sharing info for the current user is added as
     * well. The two steps set different fields, so their order does not matter.
     */
    public List<XSession> getSessions(Query q) {
        List<XSession> result = _mapper.getSessions(q);
        populateSharingInfo(result);
        populateNodeStatus(result);
        return result;
    }

    public int countSessions(Query q) {
        return _mapper.countSessions(q);
    }

    //
    // Marks the sessions that are shared to the current user and copies
    // their join state.
    //
    public void populateSharingInfo(List<? extends XSession> sessions) {
        // The current user's shared sessions are fetched once and then matched against every
        // session. The nested scan costs sessions times shared sessions, and a shared row only
        // counts when its sharing state is non-null.
        List<XSession> sharedSessions = _mapper.getSharedXSessions(SecurityContext.getCurrentUserId());
        for (XSession xs : sessions) {
            // Reset for each session, so a flag set true by an earlier call is overwritten with
            // false when there is no match. The join state, however, is only written on a match.
            boolean sharedToMe = false;
            for (XSession sxs : sharedSessions) {
                if (sxs.getSharingState() != null && xs.getId().equals(sxs.getId())) {
                    xs.setJoinState(sxs.getJoinState());
                    sharedToMe = true;
                    break;
                }
            }
            xs.setShareToMe(sharedToMe);
        }
    }

    /**
     * A null list does nothing. Sessions without a node keep their previous flag, and the rest are
     * checked against a single ready-node snapshot.
     */
    public void populateNodeStatus(List<? extends XSession> sessions) {
        if (sessions != null) {
            ArrayList<ETXID> nodeIds = TXPMService.getInstance().getReadyNodes();
            for (XSession session : sessions) {
                if (session.getNode() != null) {
                    session.setNodeReady(isReadyNode(session.getNode().getId(), nodeIds));
                }
            }
        }
    }

    /**
     * A linear equals scan. For example, with ready nodes [A, B], node B gives true and node C
     * gives false. A null id or a null list gives false.
     */
    private boolean isReadyNode(ETXID nodeId, ArrayList<ETXID> nodeIds) {
        if (nodeId != null && nodeIds != null) {
            for (ETXID theNodeId : nodeIds) {
                if (theNodeId.equals(nodeId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null result is passed through; otherwise readiness is filled in for each session.
     */
    public List<XSession> getXSessionsByLogins(String[] logins) {
        List<XSession> result = _mapper.getXSessionsByLogins(logins);
        if (result != null) {
            populateXSessions(result);
        }
        return result;
    }

    public List<XAppProfile> getXAppProfiles(String filter, ETXID userId) {
        return _mapper.getXAppProfiles(filter, userId);
    }

    public XAppProfile getXAppProfileById(ETXID id) {
        return _mapper.getXAppProfileById(id);
    }

    public XAppProfile getUserXAppProfileById(ETXID id, ETXID userId) {
        return _mapper.getUserXAppProfileById(id, userId);
    }

    public XAppProfile getXAppProfileBySessionId(ETXID id) {
        return _mapper.getXAppProfileBySessionId(id);
    }

    public List<XAppProfile> getXAppProfilesByName(String filter, ETXID userId) {
        return _mapper.getXAppProfilesByName(filter, userId);
    }

    public List<XAppProfile> getXAppProfilesByExactName(String profileName, ETXID userId) {
        return _mapper.getXAppProfilesByExactName(profileName, userId);
    }

    public List<XAppProfile> getXAppForUser(ETXID userId) {
        return _mapper.getXAppForUser(userId);
    }

    public List<XAppProfile> getXAppForGroup(ETXID groupId) {
        return _mapper.getXAppForGroup(groupId);
    }

    public List<XAppProfile> getXAppProfilesOwnGroup(ETXID groupId) {
        return _mapper.getXAppProfilesOwnGroup(groupId);
    }

    public List<XAppProfile> getXAppProfilesOwnUser(ETXID userId) {
        return _mapper.getXAppProfilesOwnUser(userId);
    }

    public List<XAppProfile> getTemplateLinkedXAppProfiles(Query q) {
        return _mapper.getTemplateLinkedXAppProfiles(q);
    }

    public int countApplicationProfiles(ETXID appId) {
        return _mapper.countApplicationProfiles(appId);
    }

    public int getTemplateLinkedXAppProfilesCount(Query q) {
        return _mapper.getTemplateLinkedXAppProfilesCount(q);
    }

    public int getGroupTemplatesCount(ETXID groupId) {
        return _mapper.getGroupTemplatesCount(groupId);
    }

    public List<Integer> getXAppProfileIdsByName(String filter) {
        return _mapper.getXAppProfileIdsByName(filter);
    }

    public List<XAppTemplate> getXAppTemplatesByName(String filter, ETXID userId) {
        return _mapper.getXAppTemplatesByName(filter, userId);
    }

    public List<XAppTemplate> getGroupXAppTemplatesByName(String filter, ETXID groupId) {
        return _mapper.getGroupXAppTemplatesByName(filter, groupId);
    }

    /**
     * Writes the profile's header fields as set on the object. adjustXAppHeader calls the mapper's
     * update directly rather than this method.
     */
    public int updateXAppProfile(XAppProfile profile) {
        return _mapper.updateXAppProfile(profile);
    }
    
    /**
     * Overrides the owner of the provided XAppProfile.
     */
    public int updateXAppProfileOwner(XAppProfile profile) {
    	return _mapper.updateXAppProfileOwner(profile);
    }

    /**
     * Forwards the profile id, collection id and type unchanged to the mapper's delete.
     */
    public int deleteXAppProfile(ETXID xAppId, ETXID collectionId, Integer type) {
        return _mapper.deleteXAppProfile(xAppId, collectionId, type);
    }

    public int insertXAppProfile(XAppProfile profile) {
        // After the insert, header fields are derived from the profile's attributes and written
        // back in a second update. The returned count comes from the insert alone.
        int result = _mapper.insertXAppProfile(profile);
        adjustXAppHeader(profile);
        return result;
    }

    /**
     * For each start entry, loads its attribute collection and copies the application id, start
     * method and application node into the entry. The collection returned for each entry is
     * iterated without a null check.
     */
    private void populateXStartHeader(List<XStart> xstarts) {
        if (xstarts != null) {
            for (XStart xStart : xstarts) {
                List<AttributeEntity> attributeEntities = _attrMapper.selectAttributeCollection(xStart.getCollectionId());
                for (AttributeEntity ae : attributeEntities) {
                    if (ae.getId() == Meta.ApplicationId.getId()) {
                        // An unparsable application id is only logged, and the entry keeps its
                        // previous application id.
                        try {
                            xStart.setApplicationId(ETXID.fromString(ae.getValue()));
                        } catch (Exception e) {
                             logger.debug("Invalid Application Id {}", ae.getValue());
                        }
                    } else if (ae.getId() == Meta.StartMethod.getId()) {
                        // Not guarded, so a non-numeric stored start method raises
                        // NumberFormatException out of every caller.
                        xStart.setStartMethod(Integer.valueOf(ae.getValue()));
                    } else if (ae.getId() == Meta.ApplicationNode.getId()) {
                        xStart.setApplicationNode(ae.getValue());
                    }
                }
                // A zero or negative start method, whether stored or left from the mapper, is
                // replaced by the StartMethod meta's default value.
                if (xStart.getStartMethod() <= 0) {
                    xStart.setStartMethod(Integer.valueOf(Meta.StartMethod.getDefValue()));
                }
            }
        }
    }

    public List<XStart> getXStartsForXAppProfile(ETXID xAppId, ETXID templateId) {
        // a profile whose template id is its own id is queried without a template
        if (templateId != null && templateId.equals(xAppId)) {
            templateId = null;
        }
        // Runs after the self-template check above, so a profile whose template id equals its own
        // id is queried with a null template.
        List<XStart> result = _mapper.getXStartsForXAppProfile(xAppId, templateId);
        populateXStartHeader(result);
        return result;
    }

    public List<XStart> getXStartsForXAppTemplate(ETXID xAppId) {
        List<XStart> result = _mapper.getXStartsForXAppTemplate(xAppId);
        populateXStartHeader(result);
        return result;
    }

    public List<XStart> getXStartsSimple(ETXID xAppId) {
        List<XStart> result = _mapper.getXStartsSimple(xAppId);
        populateXStartHeader(result);
        return result;
    }

    /**
     * Type 2 uses the simple query, templates use the template query, and every other type uses
     * the profile query together with its own template id. All three paths fill the start headers.
     */
    public List<XStart> getXStarts(XAppProfile p) {
        if (p.getType() == 2) {
            return getXStartsSimple(p.getId());
        } else if (p.getType() == Profile.TYPE_TEMPLATE) {
            return getXStartsForXAppTemplate(p.getId());
        } else {
            return getXStartsForXAppProfile(p.getId(), p.getTemplateId());
        }
    }

    public int deleteXStart(XStart xStart) {
        return _mapper.deleteXStart(xStart);
    }

    public int insertXStart(XStart xStart) {
        return _mapper.insertXStart(xStart);
    }

    public int updateXStart(XStart xStart) {
        return _mapper.updateXStart(xStart);
    }

    /**
     * Tries the update first and inserts only when no row was changed. A failed insert is logged
     * and yields 0, so a 0 return covers both "nothing written" and "insert failed". Unlike the
     * invite upsert, nothing is retried.
     */
    public int upsertXSessionAccess(ShareUser user) {

        int updated = _mapper.updateXSessionAccess(user);
        if (updated > 0) {
            return updated;
        }
        try {
            return _mapper.insertXSessionAccess(user);
        } catch (Exception ex) {
          logger.error("error", ex);
        } 

        return 0;
    }

    public void updateXSessionAccess(ShareUser u) {
        _mapper.updateXSessionAccess(u);
    }

    public void updateXSessionAccessToDeparted(ETXID sessionId) {
        _mapper.updateXSessionAccessToDeparted(sessionId);
    }

    public void saveJoinToken(ETXID xSessionId, ETXID currentUserId, String joinToken) {
        _mapper.saveJoinToken(xSessionId, currentUserId, joinToken);
    }

    public String getJoinToken(ETXID xSessionId, ETXID currentUserId) {
        return _mapper.getJoinToken(xSessionId, currentUserId);
    }

    public Integer getSharingState(ETXID xSessionId, ETXID currentUserId) {
        return _mapper.getSharingState(xSessionId, currentUserId);
    }

    public List<SessionAccess> getSessionAccesses(Query query) {
        return _mapper.getSessionAccesses(query);
    }

    /**
     * Filters by both user and session. When several rows match, the first in the mapper's order
     * is returned; when none match, null is returned.
     */
    public SessionAccess getSessionAccess(ETXID userId, ETXID sessionId) {
        Query query = new Query();
        query.setETXUUIDFilter("userId", userId);
        query.setETXUUIDFilter("sessionId", sessionId);
        List<SessionAccess> sessionAccesses = _mapper.getSessionAccesses(query);
        if (sessionAccesses != null && sessionAccesses.size() > 0) {
            return sessionAccesses.get(0);
        } else {
            return null;
        }
    }

    public SessionAccess getSessionAccess(ETXID userId, String token) {
        ETXID sessionId = null;
        // The empty catch means that any token that is not an id just leaves sessionId null before
        // the first query runs.
        try {
            sessionId = ETXID.fromString(token);
        } catch (Exception e) {
        }

        Query query = new Query();
        query.setETXUUIDFilter("userId", userId);
        query.setETXUUIDFilter("sessionId", sessionId);
        List<SessionAccess> sessionAccesses = _mapper.getSessionAccesses(query);
        if (sessionAccesses != null && sessionAccesses.size() != 0) {
            return sessionAccesses.get(0);
        }

        // Second attempt: filters by user and the raw token string, for when the id-based lookup
        // found nothing.
        query = new Query();
        query.setETXUUIDFilter("userId", userId);
        query.setFilter("token", token);
        sessionAccesses = _mapper.getSessionAccesses(query);
        if (sessionAccesses != null && sessionAccesses.size() != 0) {
            return sessionAccesses.get(0);
        }

        return null;
    }
    
    public int updateSessionAccess(SessionAccess sessionAccess) {
        // When all three keys are null, both update flags are cleared, so the mapper is told to
        // change neither the state nor the token.
        if (sessionAccess.getUserId() == null && sessionAccess.getSessionId() == null && sessionAccess.getToken() == null) {
            sessionAccess.setUpdateState(false);
            sessionAccess.setUpdateToken(false);
        }
        return _mapper.updateSessionAccess(sessionAccess);
    }

    public void updateSessionAccessState(ETXID sessionId, String token, ETXID userId, ShareUser.State state) {
        // Returns before any mapper call when every key is null. Otherwise it builds an access row
        // with only the state flag set, so the token is not rewritten.
        if (sessionId == null && token == null && userId == null) {
            return;
        }
        SessionAccess sessionAccess = new SessionAccess(userId, sessionId, token, state);
        sessionAccess.setUpdateState(true);
        updateSessionAccess(sessionAccess);
    }
    
    public void updateSessionAccessToken(ETXID userId,ETXID sessionId,String token) {
        // Same guard as for the state update. Here the state is null and only the token flag is
        // set.
        if (sessionId == null && token == null && userId == null) {
            return;
        }
        SessionAccess sessionAccess = new SessionAccess(userId,sessionId,token,null);
        sessionAccess.setUpdateToken(true);
        updateSessionAccess(sessionAccess);
    }

    /**
     * Tolerates a null list, and calls applyViewOnly on every share user before it is handed out.
     */
    private void applyViewOnly(List<ShareUser> shareUsers) {
        if (shareUsers != null) {
            for (ShareUser u : shareUsers) {
                u.applyViewOnly();
            }
        }
    }

    public List<ShareUser> getXSessionAccess(ETXID sessionId) {
        // A null user id asks the mapper for every share user of the session.
        List<ShareUser> shareUsers = _mapper.getXSessionAccess(sessionId, null);
        applyViewOnly(shareUsers);
        return shareUsers;
    }

    public ShareUser getXSessionAccess(ETXID sessionId, ETXID userId) {
        List<ShareUser> shareUsers = _mapper.getXSessionAccess(sessionId, userId);
        applyViewOnly(shareUsers);
        // Returns the first matching share user, or null when there is none.
        if (shareUsers != null && shareUsers.size() > 0) {
            return shareUsers.get(0);
        }
        return null;
    }

    public List<ShareUser> getOwnerAndUser(String joinToken, ETXID owner, ETXID user) {
        List<ShareUser> shareUsers = _mapper.getOwnerAndUser(joinToken, owner, user);
        applyViewOnly(shareUsers);
        return shareUsers;
    }

    public int removeXSessionAccess(ShareUser user) {
        return _mapper.removeXSessionAccess(user);
    }

    public List<String> getParticipantLogins(ETXID sessionId, ETXID ownerId) {
        return _mapper.getParticipantLogins(sessionId, ownerId);
    }

    public int upsertXSessionInvite(ShareUser user) {

        // The loop ends only by a return or a throw. After an integrity conflict the retried
        // update is expected to find the row that the other writer inserted. Any other exception
        // is rethrown to the caller.
        while (true) {
            int updated = _mapper.updateXSessionInvite(user);
            if (updated > 0) {
                return updated;
            } else {
                try {
                    return _mapper.insertXSessionInvite(user);
                } catch (Exception ex) {
                    if (ExceptionHelper.isIntegrity(ex)) {
                        continue; // if an integrity error is thrown it means
                                  // that another thread inserted an invite with
                                  // the same id/token in between previous
                                  // update and insert calls
                    }
                    throw ex;
                }
            }
        }
    }

    public int deleteXSessionInvite(ShareUser user) {
        return _mapper.deleteXSessionInvite(user);
    }

    public int updateXSessionInvite(ShareUser user) {
        return _mapper.updateXSessionInvite(user);
    }

    public ShareUser getXSessionInvite(String token) {
        // applyViewOnly is called only when an invite was found for the token; null is returned
        // otherwise.
        ShareUser shareUser = _mapper.getXSessionInvite(token);
        if (shareUser != null) {
            shareUser.applyViewOnly();
        }
        return shareUser;
    }

    public List<SessionInvite> getSessionInvites(Query query) {
        return _mapper.getSessionInvites(query);
    }

    public void stopSharing(ETXID sessionId) {
        _mapper.stopSharing(sessionId);
    }

    public LicenseUsage getLicensesInUse(ETXID userId, int state) {
        return _mapper.getLicensesInUse(userId, state);
    }

    public String getCrashStatus(ETXID sessionId) {

        // The stored status is passed through CoreUtils.trim before it is returned.
        return CoreUtils.trim(_mapper.getCrashStatus(sessionId));

    }

    public List<CrashReport> getCrashReports(ETXID nodeId, String source) {

        // Delegates to the four-argument query with the crash id and session id left null.
        return _mapper.getCrashReports(null, nodeId, null, source);

    }

    public List<CrashReport> getCrashReports(ETXID crashId, ETXID nodeId, ETXID sessionId, String source) {

        return _mapper.getCrashReports(crashId, nodeId, sessionId, source);

    }

    public void markCrashReportRead(ETXID nodeId) {

        _mapper.markCrashReportRead(nodeId);

    }

    public String getIconURIBySessionId(ETXID sessionId) {
        return _mapper.getIconURIBySessionId(sessionId);
    }

    public List<NamedEntity> getUserXApp(ETXID userId) {
        return _mapper.getUserXApp(userId);
    }

    public List<NamedEntity> getGroupXApp(ETXID groupId) {
        return _mapper.getGroupXApp(groupId);
    }

    public XAppProfile canReadProfile(ETXID userId, ETXID profileId) {

        return _mapper.canReadProfile(userId, profileId);
    }

    public XAppProfile getSimpleProfileById(ETXID profileId) {
        return _mapper.getSimpleProfileById(profileId);
    }

    public List<User> getNodeUserLogins(ETXID nodeId) {
        return _mapper.getNodeUserLogins(nodeId);
    }

    public List<User> getNodeGroupUserLogins(ETXID nodeId) {
        return _mapper.getNodeGroupUserLogins(nodeId);
    }

    public List<XSession> getCompatibleXSessions(ETXID userId, String ip, String digest, ETXID applicationId, ETXID groupId, boolean active) {

        // The ip is not sent to the mapper, because null is passed in its place. IP filtering
        // happens in memory below, after readiness has been filled in.
        List<XSession> result = _mapper.getCompatibleXSessions(userId, null, digest, applicationId, groupId, active);
        if (result != null) {
            populateXSessions(result);

            // With a null or empty ip, the mapper's list is returned unfiltered. Otherwise a new
            // list is returned that holds only sessions whose client IP equals ip, ignoring case.
            if (StringUtils.isNotEmpty(ip)) {
                List<XSession> filteredResult = new ArrayList<XSession>();
                for (XSession xSession : result) {
                    if (ip.equalsIgnoreCase(xSession.getClientIP())) {
                        filteredResult.add(xSession);
                    }
                }
                return filteredResult;
            }
        }
        return result;
    }

    public int getDisplayIdById(ETXID sessionId) {
        return _mapper.getDisplayIdById(sessionId);
    }
    
    public List<XSessionDynamicAttribute> getXSessionDynamicAttribute(ETXID userId, ETXID xappId, long metaId) {
        return _mapper.getXSessionDynamicAttribute(userId, xappId, metaId);
    }

    public int deleteAllNodeSessions(ETXID nodeId, boolean fromRemote) {
        // Access, attribute and invite rows are deleted only when the call is not from a remote
        // source. Sharing, archive and history rows are always deleted.
        if (!fromRemote) {
            _mapper.deleteNodeSessionsAccess(nodeId);
            _mapper.deleteNodeSessionsAttr(nodeId);
            _mapper.deleteNodeSessionsInvite(nodeId);
        }
        _mapper.deleteNodeSessionsSharing(nodeId);
        _mapper.deleteNodeSessionsArchive(nodeId);
        _mapper.deleteNodeSessionsHistory(nodeId);
        // Session rows go last, after the rows tied to them. Only this final count is returned.
        return _mapper.deleteNodeSessions(nodeId);
    }

    public List<XSession> getXSessionsByNodeId(ETXID nodeId) {
        // A null result is passed through; otherwise readiness is filled in for each session.
        List<XSession> result = _mapper.getXSessionsByNodeId(nodeId);
        if (result != null) {
            populateXSessions(result);
        }
        return result;
    }

    public LicenseUsage getWindowsLicensesInUse(ETXID userId, int state) {
        return _mapper.getWindowsLicensesInUse(userId, state);
    }

    public LicenseUsage getStandardLicensesInUse(ETXID userId, int state) {
        return _mapper.getStandardLicensesInUse(userId, state);
    }

    public List<XSessionFlat> getSessionsForLicense(long mode,  long startMethod) {
        return _mapper.getSessionsForLicense(mode, startMethod);
    }

    public List<XAppProfile> getEmptyHeaderXAppProfiles() {
        return _mapper.getEmptyHeaderXAppProfiles();
    }

    /**
     * Templates read their template collection scoped to the XAPP component, and every other type
     * reads the application collection. Each attribute is applied to the header.
     */
    public void adjustXAppHeader(XAppProfile profile) {
        List<AttributeEntity> attributeEntities = null;
        if (profile.getType() == Profile.TYPE_TEMPLATE) {
            attributeEntities = _attrMapper.selectXTemplateAttributeCollection(profile.getXAppId(), Component.XAPP.getId());
        } else {
            attributeEntities = _attrMapper.selectXAppAttributeCollection(profile.getXAppId());
        }

        if (attributeEntities != null) {
            for (AttributeEntity ae : attributeEntities) {
                applyXAppHeader(profile, ae);
            }
            // Runs whenever the list is non-null, even if no attribute touched the header, because
            // the return value of applyXAppHeader is ignored here.
            _mapper.updateXAppProfile(profile);
        }
    }
    
    
    /**
     * Handles three metas: Mode sets the startup mode, client_version sets the runtime version,
     * and MultipleWindowMode sets the window mode. It returns true only for these three. Window
     * mode is parsed with Integer.valueOf, so non-numeric text throws.
     */
    public boolean applyXAppHeader(XAppProfile profile, AttributeEntity ae) {
        boolean headerChanged = false;
        boolean isProfile = false;
        // Only the plain profile type uses the meta default for locked attributes. Templates and
        // any other type take the stored value even when it is locked.
        if(profile.getType() == Profile.TYPE_PROFILE) {
            isProfile = true;
        }
        if (ae.getMetaId() == Meta.Mode.getId()) {
            headerChanged = true;
            if(ae.isLocked() && isProfile) {
                profile.setStartupMode(ae.getMeta().getDefaultValue());
            } else {
                profile.setStartupMode(ae.getValue());
            }
        } else if (ae.getMetaId() == Meta.client_version.getId()) {
            headerChanged = true;
            if(ae.isLocked() && isProfile) {
                profile.setVersionRuntime(ae.getMeta().getDefaultValue());
            } else {
                // An unlocked client version is replaced by the meta default unless it is
                // currently an active runtime.
                String clientVersion = getAvailableClientVersion(ae.getValue());
                profile.setVersionRuntime(clientVersion);
            }
        } else if (ae.getMetaId() == Meta.MultipleWindowMode.getId()) {
            headerChanged = true;
            if(ae.isLocked() && isProfile) {
                profile.setWindowMode(Integer.valueOf(ae.getMeta().getDefaultValue()));
            } else {
                profile.setWindowMode(Integer.valueOf(ae.getValue()));
            }
        }
        return headerChanged;
    }
    
    /**
     * Returns the caller's string, with the caller's casing, when it equals an active runtime
     * version ignoring case. For example, with active ["A","B"], the input "a" returns "a", and
     * "C" returns the client_version default. Null or empty input returns the default without
     * querying.
     */
    private String getAvailableClientVersion(String clientVersion) {
        if(!StringUtils.isEmpty(clientVersion)) {
            List<String> versions = rtmapper.getActiveListRuntimeVersions();
            for (String activeVersion: versions) {
                if (clientVersion.equalsIgnoreCase(activeVersion)){
                    return clientVersion;
                }
            }
        }
        return Meta.client_version.getDefValue();
    }
    
    public int getCountActiveRuntimesInXSession(String runtimeVersion) {
        return _mapper.getCountActiveRuntimesInXSession(runtimeVersion);
    }
    
    
    public List<XAppProfile> getProfiles(Query query) {
        return _mapper.getProfiles(query);
    }

    /**
     * Replaces each profile's attribute list with the list adjusted for the XAPP component and
     * keyed by the profile id. Templates also get their start-template attributes adjusted, and
     * each start entry is adjusted by its collection id. A null list does nothing.
     */
    public void populateProfilesAttributes(List<XAppProfile> results) {
        if(results!=null){
            for (XAppProfile profile : results) {
                profile.setAttributes(_attrMapper.adjustAttributeEnityList(profile.getAttributes(), Component.XAPP, profile.getId(), null));
                if (profile.getType() == Profile.TYPE_TEMPLATE) {
                    profile.setXstartTemplateAttributes(_attrMapper.adjustAttributeEnityList(profile.getXstartTemplateAttributes(), Component.XSTART, profile.getId(), null));   
                }

                if (profile.getXstarts() != null) {
                    for (XStart xStart : profile.getXstarts()) {
                        xStart.setAttributeList(_attrMapper.adjustAttributeEnityList(xStart.getAttributeList(), Component.XSTART, null, xStart.getCollectionId()));
                    }
                }

            }
        }
    }


    public int countProfiles(Query q) {
        return _mapper.countProfiles(q);
    }

    public int countProfilesQuickly(Query q) {
        return _mapper.countProfilesQuickly(q);
    }
    
    public List<ProfileRecord> getProfileRecords(Query q) {
        return _mapper.getProfileRecords(q);
    }

    public XAppProfile getXAppProfileByCollectionId(ETXID collectionId) {
        return _mapper.getXAppProfileByCollectionId(collectionId);
    }

    /**
     * Uses the same attribute source as adjustXAppHeader but saves attributes one at a time. The
     * profile row itself is not updated.
     */
    public void adjustXAppAttributes(XAppProfile profile) {
        List<AttributeEntity> attributeEntities = null;
        if (profile.getType() == Profile.TYPE_TEMPLATE) {
            attributeEntities = _attrMapper.selectXTemplateAttributeCollection(profile.getXAppId(), Component.XAPP.getId());
        } else {
            attributeEntities = _attrMapper.selectXAppAttributeCollection(profile.getXAppId());
        }

        if (attributeEntities != null) {
            for (AttributeEntity ae : attributeEntities) {
                adjustXAppAttribute(profile, ae);
            }
        }
    }

    /**
     * Host values are copied into RdpHost. A client version is normalised through
     * getAvailableClientVersion and saved into the profile's collection. This mutates the passed
     * entity's value and collection id, and every other meta is ignored.
     */
    public void adjustXAppAttribute(XAppProfile profile, AttributeEntity ae) {
        if (ae == null) {
            return;
        }
        ETXID xAppCollectionId = profile.getAttrCollectionId();
        boolean isTemplate = false;
        if (profile.getType() == Profile.TYPE_TEMPLATE) {
            isTemplate = true;
        }
        if (ae.getMetaId() == Meta.Host.getId()) {
            adjustXAppHost(ae, xAppCollectionId, isTemplate);
        } else if (ae.getMetaId() == Meta.client_version.getId()) {
            String clientVersion = getAvailableClientVersion(ae.getValue());
            ae.setValue(clientVersion);
            ae.setCollectionId(xAppCollectionId);
            _attrMapper.saveCollectionValue(ae);
        }
    }

    /**
     * Checks the meta again, so a direct call with any other attribute does nothing. A null host
     * also writes nothing. Otherwise a new RdpHost entity is saved, and for templates it is also
     * locked with the XAPP lockers.
     */
    public void adjustXAppHost(AttributeEntity ae, ETXID collectionId, boolean isTemplate) {
        if (ae == null) {
            return;
        }

        if (ae.getMetaId() == Meta.Host.getId()) {
            String rdpHost = ae.getValue();
            if (rdpHost != null) {
                AttributeEntity e = new AttributeEntity();
                e.setIdByMeta(Meta.RdpHost);
                e.setCollectionId(collectionId);
                e.setValueAsString(rdpHost);
                _attrMapper.saveCollectionValue(e);
                if (isTemplate) {
                    _attrMapper.saveLockValue(e, true, Meta.getLockers(Component.XAPP));
                }
            }
        }
    }
    /**
     * Runs only for profiles whose system version compares at or below "12.0.1.0000". It rewrites
     * older attribute settings: ExitOnReset "1" becomes ActionOnLastWindowClosed "terminate", and
     * RunOnNode under windowsdirect mode is set to "1". Then, for each start entry enabled for the
     * mode, a close timeout above 10 turns on UseInteractiveShell, and RDPSignOut is copied to
     * WindowsHostSignOut on the profile collection.
     */
    public void adjustMigratedXApp(XAppProfile profile) {
        VersionNumber versionNumber = VersionNumber.toVersion(profile.getSystemVersion());
        if (versionNumber.compareTo(VersionNumber.toVersion("12.0.1.0000")) <= 0) {
            List<AttributeEntity> profileAttrs = _attrMapper.selectAttributesListByXAppId(profile.getXAppId());
            // The Mode attribute is found by meta name in the same list. It may be null, in which
            // case isEnabledXStart treats every start entry as enabled.
            IAttribute mode = CoreUtils.getIAttribute((List) profileAttrs, Meta.Mode.name());
            if (profileAttrs != null) {
                for (AttributeEntity ae : profileAttrs) {
                    if (ae.getMetaId() == Meta.ExitOnReset.getId()) {
                        // Only the exact text "1", ignoring case, triggers the terminate action.
                        // Other values leave the new attribute unset.
                        if ("1".equalsIgnoreCase(ae.getValue())) {
                            _attrMapper.saveAttrValue(profile.getAttrCollectionId(), Meta.ActionOnLastWindowClosed, "terminate");
                        }
                    } else if (ae.getMetaId() == Meta.RunOnNode.getId()) {
                        if (mode != null && Mode.windowsdirect.name().equalsIgnoreCase(mode.getValue())) {
                            _attrMapper.saveAttrValue(profile.getAttrCollectionId(), Meta.RunOnNode, "1");
                        }
                    }
                }
            }

            List<XStart> xStarts = getXStarts(profile);
            if (xStarts != null) {
                for (XStart xStart : xStarts) {
                    // Only the start entry reserved for the profile's mode is migrated, unless the
                    // mode is missing or unrecognised.
                    if (isEnabledXStart(mode, xStart)) {
                        List<AttributeEntity> xstartAttrs =  _attrMapper.selectAttributeCollection(xStart.getCollectionId());
                        if (xstartAttrs != null) {
                            for (AttributeEntity ae : xstartAttrs) {
                                if (ae.getMetaId() == Meta.CloseTimeout.getId()) {
                                    try {
                                        int closeTimeout = Integer.valueOf(ae.getValueAsString());
                                        // For example, "15" sets UseInteractiveShell and "10" does
                                        // not. Non-integer text throws inside the try and that
                                        // attribute is skipped.
                                        if (closeTimeout > 10) {
                                            _attrMapper.saveAttrValue(xStart.getCollectionId(), Meta.UseInteractiveShell, "1");
                                        }
                                    } catch(Exception e) {
                                        continue;
                                    }
                                } else if (ae.getMetaId() == Meta.RDPSignOut.getId()) {
                                    // Written to the profile's collection, not the start entry's,
                                    // so the last enabled start entry holding this attribute
                                    // decides the value.
                                    _attrMapper.saveAttrValue(profile.getAttrCollectionId(), Meta.WindowsHostSignOut, ae.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the mode to one reserved start name and matches it ignoring case. For example, mode
     * windowsdirect accepts "#etxWindowsDesktopXStart" and rejects "#etxApplicationXStart". A null
     * or unrecognised mode accepts every start entry.
     */
    public boolean isEnabledXStart(IAttribute mode, XStart start) {
        if (mode != null) {
            if (Mode.application.name().equalsIgnoreCase(mode.getValue())) {
                if ("#etxApplicationXStart".equalsIgnoreCase(start.getName())) {
                    return true;
                } else {
                    return false;
                }
            } else if (Mode.windowsdesktop.name().equalsIgnoreCase(mode.getValue()) || Mode.windowsdirect.name().equalsIgnoreCase(mode.getValue())) {
                if ("#etxWindowsDesktopXStart".equalsIgnoreCase(start.getName())) {
                    return true;
                } else {
                    return false;
                }
            } else if (Mode.windowsapp.name().equalsIgnoreCase(mode.getValue())) {
                if ("#etxWindowsAppXStart".equalsIgnoreCase(start.getName())) {
                    return true;
                } else {
                    return false;
                }
            }

        }
        return true;
    }

    public int deleteLinkedXStarts(ETXID collectionId) {
        // Looks up the collections linked to the given one, passing null as the second filter,
        // then deletes them.
        List<AttrCollection> linkedXStarts = _attrMapper.getLinkedAttrCollections(collectionId, null);
        return deleteLinkedXStarts(collectionId, linkedXStarts);
    }

    /**
     * A null list deletes nothing and returns 0. An empty list still deletes the collection's
     * linked attributes but returns 0, because only start rows are counted.
     */
    public int deleteLinkedXStarts(ETXID collectionId, List<AttrCollection> linkedXStarts) {
        if (linkedXStarts != null) {
            int total = 0;
            _attrMapper.deleteLinkedAttributes(collectionId);
            for (AttrCollection ac: linkedXStarts) {
               // Each linked collection is removed before its start entries. The running total
               // counts only the start rows the mapper reports deleted.
               _attrMapper.deleteAttrCollection(ac.getId()); 
                int deleteXStarts = _mapper.deleteXStarts(ac.getId());
                total += deleteXStarts;
            }
            return total;
        }
        return 0;
    }
    
    public int insertLicenseAllocHistory(LicenseAllocHistory licenseAllocHistory) {
        return _mapper.insertLicenseAllocHistory(licenseAllocHistory);
    }
    
    public List<LicenseAllocHistory> getLicenseAllocHistory(Query query) {
        return _mapper.getLicenseAllocHistory(query);
    }
    
    public LicenseAllocHistory getLastUploadedLicenseAllocHistory(ETXID siteId) {
        return _mapper.getLastUploadedLicenseAllocHistory(siteId);
    }
    
    public int deleteLicenseAllocHistory(@Param("id") ETXID id, @Param("siteId")ETXID siteId, @Param("fromDate") Date fromDate ,@Param("toDate") Date toDate) {
        // Forwards the id, site and date range unchanged to the mapper.
        return _mapper.deleteLicenseAllocHistory(id, siteId, fromDate, toDate);
    }
    
    public void updateXSession (XSession session) {
        _mapper.updateXSession(session);
    }

    public void saveShareUsers(List<ShareUser> users, boolean invite) {
        if (users != null && users.size() > 0) {
            // A null or empty list does nothing. Permission is applied relative to the current
            // user before the user is routed to the access or invite table.
            for (ShareUser u : users) {
                // Update User with Permission
                u.applyPermission(SecurityContext.getCurrentUserId());

                // Needs both an id and a non-empty login. A user missing either one is stored as
                // an invite instead.
                if (u.getId() != null && !StringUtils.isEmpty(u.getLogin())) {
                    // Users with both an id and a login get a session access entry
                    upsertXSessionAccess(u);

                    // In case it was previously added as Invite, delete the share
                    // information from invite table as we will use the information
                    // of the Access table.
                    if (ShareUser.State.OWNER.equals(u.getState())) {
                        deleteXSessionInvite(u);
                    }

                } else {
                    // For invites the token is the invite id, or a newly
                    // generated id when there is none.
                    if (invite) {
                        // When invite is false the token is left as the caller set it.
                        if (u.getId() != null) {
                            u.setToken(u.getId().toString());
                        } else {
                            u.setToken(ETXID.generate().toString());
                        }
                    }
                    // Invite upserts retry on integrity conflicts and rethrow other failures,
                    // whereas access upsert failures above are only logged.
                    upsertXSessionInvite(u);
                }
            }
        }
    }
}
