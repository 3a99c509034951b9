/*
 * Declares the operations on one session: launch requirements, crash reports, lookups with or
 * without restriction, termination and removal, suspend and resume, share suspension, dynamic
 * attribute values, screenshots, and license allocation history logging, upload, import, query and
 * deletion.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchRequirementsPackage;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.util.Date;
import java.util.List;

/**
 * One session: launch requirements, suspend, resume, terminate, screenshots and license allocation history.
 */
public interface XSessionApi {

    LaunchRequirementsPackage getClientLaunchRequirements(ETXID xsessionId);

    LaunchRequirementsPackage getDummyClientLaunchRequirements();

    CrashReport getCrashReport(ETXID crashId, ETXID xSessionId);

    XSession getXSessionByIdUnrestricted(ETXID id);

    XSession getXSessionById(ETXID id, boolean detailed);

    /**
     * This is the full form of terminateSession, with flags for force, silent, permission check,
     * notification and audit, returning an int; the two-argument overload keeps only force.
     */
    int terminateSession(ETXID sessionId, boolean force, boolean silent, boolean checkPermission, boolean sendNotification, boolean audit);

    void terminateSession(ETXID sessionId, boolean force);

    /**
     * Takes the same flags as the full terminateSession, but a node id instead of a session id.
     */
    int terminateSessions(ETXID nodeId, boolean force, boolean silent, boolean checkPermission, boolean sendNotification, boolean audit);

    void removeSession(ETXID sessionId);

    void suspendSession(XSession session);

    XSession suspendSession(ETXID sessionId, String description);

    /**
     * resumeSession by id alone returns a String; the overload with url and userSessionTopic
     * returns the XSession.
     */
    String resumeSession(ETXID sessionId);

    XSession resumeSession(ETXID sessionId, String url, String userSessionTopic);

    void onSessionSuspended(XSession s);

    void setSessionShareSuspended(ETXID xSessionId, boolean shareSuspended);

    void updateSessionDynamicValue(ETXID xSessionId, Meta meta, String value);

    AttributeCollection getDynamicAttributes(ETXID sessionId);

    void updateXappSessionsDynamicValue(ETXID xappId, Meta meta, String value);

    /**
     * Takes three screenshot sizes as byte arrays (thumb, medium and large) and a mergedfile flag.
     */
    void saveScreenshot(ETXID xsessionId, byte[] thumb, byte[] medium, byte[] large, boolean mergedfile);

    void logLicenseAllocHistory(ETXID sessionId, String eventTypeName, String token, Date eventDate);

    void pushLicenseAllocHistory();

    Result importLicenseAllocHistory(String filename);

    LicenseAllocHistory getLastUploadedLicenseAllocHistory(String siteId);

    List<LicenseAllocHistory> getLicenseAllocHistory(Query q);

    /**
     * Deletion takes an id, a site id and a date range.
     */
    int deleteLicenseAllocHistory(ETXID id, ETXID siteId, Date fromDate, Date toDate);

    XSessionState getXSessionStateById(ETXID id);
}
