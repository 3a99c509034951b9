/*
 * MyBatis mapper interface: each method is bound by its name to a mapped statement, and MyBatis
 * runs that statement and maps the rows to the declared return type. The methods cover sessions
 * and their records, application profiles and their XStart entries, session sharing through
 * ShareUser and tokens, license usage and allocation history, crash reports and per-node cleanup.
 * Several Query-typed lookups have a count counterpart that takes the same Query, so one filter
 * object can drive both. Methods with several arguments name each one with @Param, and the
 * statements see those names, not the Java parameter names.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.LicenseUsage;
import com.weldero.connectivity.etx.core.model.NamedEntity;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SessionAccess;
import com.weldero.connectivity.etx.core.model.SessionInvite;
import com.weldero.connectivity.etx.core.model.SessionTotal;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionDynamicAttribute;
import com.weldero.connectivity.etx.core.model.XSessionFlat;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface XMapper {

    /**
     * Single-row lookup: MyBatis returns null when no row matches and throws
     * TooManyResultsException when more than one does, and the other single-object getters here
     * behave the same way.
     */
    XSession getXSession(ETXID id);

    XSession getXSessionFromArchive(ETXID id);

    XSession getLimitedXSessionById(ETXID id);

    /**
     * Returns a list even for one id; MyBatis yields an empty list, not null, when nothing
     * matches, as for every List-returning method here.
     */
    List<XSessionState> getXSessionStateById(ETXID id);

    List<XSession> getXSessions(ETXID nodeId);

    List<XSession> getSharedXSessions(ETXID sessionId);

    int getSessionsCount(ETXID userId);

    List<XSession> getAllXSessions();

    List<XSession> getSessions(Query query);

    /**
     * Takes the same Query type as getSessions, so the filter used to fetch rows can also give
     * their total.
     */
    int countSessions(Query query);

    List<SessionRecord> getSessionRecords(Query query);

    List<SessionTotal> getSessionsTotal(Query query);

    /**
     * The array reaches the statement under the name logins.
     */
    List<XSession> getXSessionsByLogins(@Param("logins") String[] logins);

    List<XAppProfile> getXAppProfiles(@Param("filter") String filter, @Param("userId") ETXID userId);

    XAppProfile getXAppProfileById(ETXID id);

    XAppProfile getUserXAppProfileById(@Param("id") ETXID id, @Param("userId") ETXID userId);

    XAppProfile getXAppProfileBySessionId(ETXID sessionId);

    XAppProfile getXAppProfileByCollectionId(ETXID id);

    List<XAppProfile> getXAppProfilesByName(@Param("filter") String filter, @Param("userId") ETXID userId);

    /**
     * The Java parameter is called filter but is bound as profileName, so the statement must refer
     * to profileName.
     */
    List<XAppProfile> getXAppProfilesByExactName(@Param("profileName") String filter, @Param("userId") ETXID userId);

    List<XAppProfile> getXAppForUser(ETXID userId);

    List<XAppProfile> getXAppForGroup(ETXID groupId);

    List<XAppProfile> getXAppProfilesOwnGroup(ETXID groupId);

    List<XAppProfile> getXAppProfilesOwnUser(ETXID userId);

    List<XAppProfile> getTemplateLinkedXAppProfiles(Query query);

    int countApplicationProfiles(ETXID id);

    int getTemplateLinkedXAppProfilesCount(Query query);

    int getGroupTemplatesCount(ETXID groupId);

    List<Integer> getXAppProfileIdsByName(String name);

    List<XAppTemplate> getXAppTemplatesByName(@Param("filter") String filter, @Param("userId") ETXID userId);

    List<XAppTemplate> getGroupXAppTemplatesByName(@Param("filter") String filter, @Param("groupId") ETXID groupId);

    /**
     * For update, insert and delete statements the int result is the affected-row count that
     * MyBatis reports.
     */
    int updateXAppProfile(XAppProfile xAppProfile);

    int updateXAppProfileOwner(XAppProfile xAppProfile);

    /**
     * Binds the profile id as xappId, alongside collectionId and an Integer type that may be
     * passed as null.
     */
    int deleteXAppProfile(@Param("xappId") ETXID id, @Param("collectionId") ETXID collectionId, @Param("type") Integer type);

    int insertXAppProfile(XAppProfile xAppProfile);

    /**
     * Takes both a profile id and a template id, while getXStartsForXAppTemplate and
     * getXStartsSimple each take a single id.
     */
    List<XStart> getXStartsForXAppProfile(@Param("xappId") ETXID xappId, @Param("templateId") ETXID templateId);

    List<XStart> getXStartsForXAppTemplate(ETXID id);

    List<XStart> getXStartsSimple(ETXID xappId);

    int deleteXStart(XStart start);

    int insertXStart(XStart start);

    /**
     * The annotation only silences the IDE inspection for callers that ignore the returned row
     * count.
     */
    @SuppressWarnings("UnusedReturnValue")
    int updateXStart(XStart start);

    int insertXSessionAccess(ShareUser shareUser);

    int updateXSessionAccess(ShareUser shareUser);

    /**
     * Returns void, so callers get no count of the access rows it changed; stopSharing and
     * updateXSession are the same.
     */
    void updateXSessionAccessToDeparted(ETXID xSessionId);

    /**
     * Takes the same session and user pair that getJoinToken and getSharingState look up by.
     */
    void saveJoinToken(@Param("sessionId") ETXID id, @Param("userId") ETXID xUserId, @Param("token") String token);

    String getJoinToken(@Param("sessionId") ETXID id, @Param("userId") ETXID xUserId);

    /**
     * Boxed Integer: when no row matches, MyBatis returns null here.
     */
    Integer getSharingState(@Param("sessionId") ETXID id, @Param("userId") ETXID xUserId);

    List<SessionAccess> getSessionAccesses(Query query);

    int updateSessionAccess(SessionAccess sessionAccess);

    @SuppressWarnings("UnusedReturnValue")
    List<ShareUser> getXSessionAccess(@Param("sessionId") ETXID sessionId, @Param("userId") ETXID userId);

    @SuppressWarnings("UnusedReturnValue")
    List<ShareUser> getOwnerAndUser(@Param("token") String token, @Param("owner") ETXID xOwnerId, @Param("user") ETXID xUserId);

    int removeXSessionAccess(ShareUser shareUser);

    List<String> getParticipantLogins(@Param("sessionId") ETXID sessionId, @Param("ownerId") ETXID xOwnerId);

    int insertXSessionInvite(ShareUser shareUser);

    int deleteXSessionInvite(ShareUser shareUser);

    int updateXSessionInvite(ShareUser shareUser);

    ShareUser getXSessionInvite(String token);

    List<SessionInvite> getSessionInvites(Query query);

    void stopSharing(ETXID xSessionId);

    /**
     * excludeState is a primitive int, so callers always pass a state value;
     * getWindowsLicensesInUse and getStandardLicensesInUse take the same pair.
     */
    LicenseUsage getLicensesInUse(@Param("userId") ETXID userId, @Param("excludeState") int excludeState);

    String getCrashStatus(ETXID crashId);

    /**
     * Each of the four values is bound by name, and a null argument reaches the statement as null.
     */
    List<CrashReport> getCrashReports(@Param("crashId") ETXID crashId, @Param("nodeId") ETXID nodeId, @Param("sessionId") ETXID sessionId, @Param("source") String source);

    void markCrashReportRead(ETXID crashId);

    String getIconURIBySessionId(ETXID sessionId);

    List<NamedEntity> getUserXApp(ETXID userId);

    List<NamedEntity> getGroupXApp(ETXID userId);

    XAppProfile canReadProfile(@Param("userId") ETXID userId, @Param("profileId") ETXID profileId);

    XAppProfile getSimpleProfileById(ETXID id);

    List<User> getNodeUserLogins(ETXID nodeId);

    List<User> getNodeGroupUserLogins(ETXID nodeId);

    List<XSession> getCompatibleXSessions(@Param("userId") ETXID userId, @Param("ip") String ip, @Param("digest") String digest, @Param("applicationId") ETXID applicationId, @Param("groupId") ETXID groupId, @Param("active") boolean active);

    /**
     * With a primitive int return type, MyBatis raises a binding error instead of returning 0 if
     * the statement produces no value.
     */
    int getDisplayIdById(ETXID sessionId);

    /**
     * metaId is a primitive long, so it cannot be passed as null.
     */
    List<XSessionDynamicAttribute> getXSessionDynamicAttribute(@Param("userId") ETXID userId, @Param("xappId") ETXID xappId, @Param("metaId") long metaId);

    /**
     * Like the deleteNodeSessions methods below, it takes only a node id and returns the
     * statement's row count.
     */
    int archieNodeSessions(ETXID nodeId);
    
    int deleteNodeSessions(ETXID nodeId);
    
    int deleteNodeSessionsArchive(ETXID nodeId);

    int deleteNodeSessionsAccess(ETXID nodeId);
    
    int deleteNodeSessionsAttr(ETXID nodeId);
    
    int deleteNodeSessionsInvite(ETXID nodeId);

    int deleteNodeSessionsHistory(ETXID nodeId);
    
    int deleteNodeSessionsSharing(ETXID nodeId);

    List<XSession> getXSessionsByNodeId(ETXID nodeId);

    LicenseUsage getWindowsLicensesInUse(@Param("userId") ETXID userId, @Param("excludeState") int excludeState);

    LicenseUsage getStandardLicensesInUse(@Param("userId") ETXID userId, @Param("excludeState") int excludeState);

     /**
      * The Java names filterJoinMode and filterStartMethod are bound as mode and startMethod.
      */
     List<XSessionFlat> getSessionsForLicense(@Param("mode") long filterJoinMode, @Param("startMethod") long filterStartMethod);

     List<XAppProfile> getEmptyHeaderXAppProfiles();

    int getCountActiveRuntimesInXSession(String version_runtime);

    // Application Profiles view
    List<XAppProfile> getProfiles(Query query);
    int countProfiles(Query query);
    int countProfilesQuickly(Query query);
    List<ProfileRecord> getProfileRecords(Query query);

    // set back to 'global default' all matching application profiles, which have the same runtime version like the given one.
    void resetXAppProfileMatchingRuntimeVersionToDefault(@Param("version_runtime") String version_runtime);

    /**
     * Takes a collection id, whereas deleteXStart is given a single XStart object.
     */
    int deleteXStarts(@Param("collectionId") ETXID collectionId);

    int insertLicenseAllocHistory(LicenseAllocHistory allocation);

    List<LicenseAllocHistory> getLicenseAllocHistory(Query query);

    LicenseAllocHistory getLastUploadedLicenseAllocHistory(ETXID siteId);

    int deleteLicenseAllocHistory(@Param("id") ETXID id, @Param("siteId") ETXID siteId, @Param("fromDate") Date fromDate, @Param("toDate") Date toDate);

    void updateXSession(XSession xSession);
}
