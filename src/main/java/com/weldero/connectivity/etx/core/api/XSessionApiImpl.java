/*
 * Serves the core's per-session operations: it loads sessions through the injected mappers,
 * decides from permissions, ownership and sharing rows whether the current user may view,
 * terminate, suspend, resume, save or control one, and then acts. Acting mostly means sending a
 * TXPM query to the session's node. Most replies are handled in callbacks that notify users,
 * publish events or persist changes, while token registration and reassignment wait for the reply.
 * Launch requirements, join, resume and panel tokens, dynamic attributes, suspend timeouts,
 * screenshots on disk and license allocation history all pass through here. The current user is
 * read from SecurityContext throughout.
 */
package com.weldero.connectivity.etx.core.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreSessionEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.impl.ClientLicenseProvider;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.NodeModelWrapperMapper;
import com.weldero.connectivity.etx.core.mappers.PackagesMapper;
import com.weldero.connectivity.etx.core.mappers.RuntimePackagesMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttrMeta;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.IDataColumnAware;
import com.weldero.connectivity.etx.core.model.LaunchRequirementsPackage;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.LicenseUsage;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.PanelLaunchRequirements;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ProfileContext;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionAccess;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SharingToken;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionDynamicAttribute;
import com.weldero.connectivity.etx.core.model.XSessionScreenshot;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.node.NmXsession;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.install.data.ActiveLauncherManager;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMReplyFuture;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.TXPMTimeoutException;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;
import com.weldero.connectivity.etx.utils.AttributeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSessionApiImpl extends BaseApiImpl implements CoreXSessionApi {

    /**
     * Millisecond-precision timestamp pattern exposed as a shared public constant.
     */
    public static final DateFormat FORMAT_yyyyMMddHHmmssSSS = new DateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Name shown as the suspending user by setAddInfo when a session was suspended by the
     * screensaver, autosuspend, a disconnected desktop or Windows direct access rather than by a
     * person.
     */
    public static final String SYSTEM_USER_NAME = "System";
    /**
     * Entry name of the CSV inside the zip that pushLicenseAllocHistory writes and
     * importLicenseAllocHistory reads back, so both sides must agree on it.
     */
    public final static String LICENSE_ALLOC_HISTORY_FILE = "licenseallochistory.csv";
    private static Logger logger = LoggerFactory.getLogger(XSessionApiImpl.class);
    @Inject
    private EtxCore _core;
    @Inject
    private XMapperWrapper _xMapper;
    @Inject
    private SimpleNodeMapperWrapper _nodeMapper;
    @Inject
    private RuntimePackagesMapper _rtMapper_old;
    @Inject
    private PackagesMapper _rtMapper;
    @Inject
    private UserGroupsMapper _userMapper;
    @Inject
    private AttributeCollectionMapperWrapper _attrMapper;
    /**
     * Node-model table access for the session rows themselves: archiving and deleting orphans on
     * forced termination, removing rows, and changing the owner on reassignment.
     */
    @Inject
    private NodeModelWrapperMapper nodeModel;

    /**
     * True only when the session, its owner id and the current user's id line up. A null session
     * or a session without an owner is never owned, so the can* checks fall through to their
     * permission branches or errors.
     */
    protected boolean isSessionOwner(XSession session) {
        return session != null
                && session.getOwnerId() != null
                && session.getOwnerId().equals(SecurityContext.getCurrentUserId());
    }

    /**
     * Passes when the current user has any sharing-state row for the session, whatever its value,
     * and lets a null session through. Without a row it throws 403 PermissionDenied, using the
     * given error's name as the detail so callers can say which action was refused.
     */
    protected void checkShareToMe(XSession session, ApiErrors error) {
        if (session != null) {
            Integer sharingState = _xMapper.getSharingState(session.getId(),
                    SecurityContext.getCurrentUserId());
            if (sharingState == null) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, error.name(),
                        session.getId());
            }
        }
    }

    /**
     * Never returns null: a missing session raises 404 XSessionNotFound. With loadDynamicAttrs the
     * session-level attribute rows are attached and AllowParticipantToShare is copied into its own
     * flag, which canEditShareUsers reads; when that attribute row is absent the flag keeps
     * whatever the mapper set.
     */
    protected XSession findXSession(ETXID xSessionId, boolean loadDynamicAttrs) {
        XSession session = _xMapper.getXSession(xSessionId);
        if (session == null) {
            throw ApiErrors.XSessionNotFound.throwBusinessWithHttpErrorCode(404, ApiErrors.notFoundSession.name(), xSessionId);
        }
        if (loadDynamicAttrs) {
            List<AttributeEntity> attrs = _attrMapper.selectDynamicAttributeCollection(xSessionId);
            session.setDynamicAttrs(attrs);

            AttributeEntity ae = CoreUtils.getAttribute(attrs, Meta.AllowParticipantToShare.getId());
            if (ae != null) {
                session.setAllowParticipantToShare(CoreUtils.toBoolean(ae.getValue()));
            }
        }
        return session;
    }

    /**
     * Resolves a session through the user's access row, looked up by the id's string form, so the
     * id may be a session id or an invite id as stored there. A null id returns null, the only
     * null result; a null user or no access row raises 403, and a row pointing at a missing
     * session raises 404 from findXSession.
     */
    protected XSession findSharedXSession(ETXID userId, ETXID xSessionOrInviteId, boolean loadDynamicAttrs) {
        if (xSessionOrInviteId == null) {
            return null;
        }
        if (userId == null) {
            throw ApiErrors.SharingAccessDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedNotInParticipants.name(), xSessionOrInviteId);
        }
        SessionAccess sessionAccess = _xMapper.getSessionAccess(userId, xSessionOrInviteId.toString());
        if (sessionAccess == null) {
            throw ApiErrors.SharingAccessDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDenied.name(), xSessionOrInviteId);
        }
        return findXSession(sessionAccess.getSessionId(), loadDynamicAttrs);
    }

    /**
     * Three tiers: holders of details, shadow or sessions-read permission see any session, the
     * owner sees their own, and anyone else needs a sharing row. The session is loaded first, so a
     * bad id fails with 404 before permissions are checked, and the result is never null.
     */
    protected XSession canView(ETXID xSessionId) {
        XSession session = findXSession(xSessionId, false);
        if (hasPermission(Permission.XDetails, Permission.XShadow, Permission.APISessionsRead)) {
            return session;
        }
        if (isSessionOwner(session)) {
            return session;
        }
        checkShareToMe(session, ApiErrors.notAllowViewSessionOthers);

        return session;
    }

    /**
     * Terminate permission or ownership is enough; anyone else gets 403 with the session id as
     * detail.
     */
    protected void canTerminate(XSession session) {
        if (hasPermission(Permission.XTerminate, Permission.APISessionsTerminate)) {
            return;
        }
        if (isSessionOwner(session)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowTerminateSessionOthers.name(), session.getId());
    }

    /**
     * Same shape as canTerminate, keyed on the suspend permissions.
     */
    protected void canSuspended(XSession session) {
        if (hasPermission(Permission.XSuspend, Permission.APISessionsSuspend)) {
            return;
        }
        if (isSessionOwner(session)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowSuspendSessionOthers.name(), session.getId());
    }

    /**
     * Resuming has no permission override: only the owner may resume, whatever role the caller
     * holds.
     */
    protected void canResume(XSession session) {
        if (isSessionOwner(session)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowResumeSessionOthers.name(), session.getId());
    }

    /**
     * Any of suspend, details or shadow permission, or ownership, allows saving dynamic
     * attributes. Unlike the other checks the error detail is the caller's login, not the session
     * id.
     */
    protected void canSave(XSession session) {
        if (hasPermission(Permission.XSuspend, Permission.XDetails, Permission.XShadow) || isSessionOwner(session)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.PermissionDenied.name(), SecurityContext.getCurrentUserLogin());
    }

    /**
     * When a share user is given, the decision is about that participant: it passes if they hold
     * control or are the owner, else 403 naming their login. With no share user it falls back to
     * whether the current user owns the session.
     */
    protected void canControl(ShareUser u, XSession session) {
        if (u != null) {
            if (u.isInControl()) {
                return;
            }
            if (session.getOwnerId().equals(u.getId())) {
                return;
            }
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notInSessionControl.name(), u.getLogin());
        }
        if (isSessionOwner(session)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notInSessionControl.name(), SecurityContext.getCurrentUserLogin());
    }

    /**
     * Two checks in order. If a target is given, passing control is refused with 400 on
     * collaborative sessions, and the target must be the owner or a participant with an id whose
     * state is not INVITED, DEPARTED or NONE; a JOINED participant passes, an INVITED one gets 403
     * naming their email, and the owner passes in any state. Then the caller must own the session
     * or be a participant in control who is not view-only.
     */
    protected void canPassControl(XSession session, ShareUser me, ShareUser toUser) {
        if (toUser != null) {
            if (session.isCollaborative()) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(400, ApiErrors.cannotPassControl.name());
            }
            if ((toUser.getId() == null || !session.getOwnerId().equals(toUser.getId()))
                    && (toUser.getId() == null
                    || toUser.getState() == ShareUser.State.INVITED
                    || toUser.getState() == ShareUser.State.DEPARTED
                    || toUser.getState() == ShareUser.State.NONE)) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notJoinedUser.name(), toUser.getEmail());
            }
        }
        if (isSessionOwner(session) || (me != null && me.isInControl() && !me.isViewOnly())) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SessionAccessDenied.name(), SecurityContext.getCurrentUserLogin());
    }

    /**
     * Owners may always edit participants. Anyone else needs a collaborative session, an
     * AllowParticipantToShare flag that is not explicitly false (null counts as allowed;
     * findXSession fills it only when dynamic attributes are loaded), and their own share record
     * that is not view-only. A null session is refused outright.
     */
    protected void canEditShareUsers(XSession session, ShareUser me) {
        if (session == null) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SessionAccessDenied.name(), SecurityContext.getCurrentUserLogin());
        }
        if (!isSessionOwner(session)) {
            if (!session.isCollaborative()) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedNonCollaborative.name());
            }
            if (session.getAllowParticipantToShare() != null && !session.getAllowParticipantToShare()) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedParticipants.name());
            }
            if (me == null || me.isViewOnly()) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedViewOnly.name());
            }
        }
    }

    /**
     * Participants without an id skip both checks. Others may not be removed if they are the owner
     * or the current user, each refused with 403 naming their email.
     */
    protected void canRemoveShareUser(XSession session, ShareUser u) {
        if (u.getId() != null) {
            if (session.getOwnerId().equals(u.getId())) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedRemoveSessionOwner.name(), u.getEmail());
            }
            if (SecurityContext.getCurrentUserId().equals(u.getId())) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.SharingAccessDeniedRemoveSessionSelf.name(), u.getEmail());
            }
        }
    }

    /**
     * Generates Token and Adds on respective node
     */
    private void addProxyToken(final SimpleNode node, final String sessionID, final ETXID sessionid, final String token, final byte tokentype) {
        // ProxyAddToken replies on a callback, so a one-count latch turns it into a blocking call
        // and a token leaves this method only after the node has answered. Token types used by the
        // callers here are 1 for resume, 2 for join and 6 for the performance panel.
        final CountDownLatch tokenLatch = new CountDownLatch(1);
        // Written by the callback with the reply code when it is not SUCCESS and left empty on
        // success, which is how the outcome is told apart after the wait.
        final StringBuilder error = new StringBuilder();

        _core.getCoreNodesApi().executeTXPM(QueryType.ProxyAddToken, node)
                .params(sessionID, token, tokentype)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        logger.debug("Response for TXPMProxyAddToken = {} for Session [{}] = {}.", response.toString(), sessionid, node.getNameAndPort());

                        if (response.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS) {
                            error.append(response.getReplyCode());
                        }
                        tokenLatch.countDown();
                    }
                });

        try {
            // Waits at most five seconds; an interrupt just ends the wait early and is then
            // treated like a timeout if no reply has arrived.
            tokenLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
        }

        // A count still at 1 means the callback never ran, so the node is reported as timed out
        // with NodeConnectionTimeout.
        if (tokenLatch.getCount() > 0) {
            logger.error("(Token could not be sent to {} reason:connection time out", node.getNameAndPort());
            throw ApiErrors.NodeConnectionTimeout.throwBusiness();
        }
        if (error.length() > 0) {
            logger.error("(Token could not be sent to {} reason:{}", node.getNameAndPort(), error);
            // The reply code was appended as text, so it is compared case-insensitively with the
            // SESSION_NOT_FOUND name to map that case to NotFoundXSessionOnNode; every other
            // failure code becomes GeneralError.
            if (TXPMConstants.ReplyCode.SESSION_NOT_FOUND.name().equalsIgnoreCase(error.toString())) {
                throw ApiErrors.NotFoundXSessionOnNode.throwBusiness(sessionid, node.getNameAndPort());
            } else {
                throw ApiErrors.GeneralError.throwBusiness();
            }
        }
    }

    /**
     * Builds what a client needs to open a session: the runtime package, a command-line format
     * with ${Key} placeholders and their values, environment values, and a join or resume token
     * when one applies. Access follows canView's rules, the runtime package is validated, the
     * client type is chosen from version and attributes, and tokens are registered on the node
     * before being returned, so a failure there aborts the whole call.
     */
    @Override
    public LaunchRequirementsPackage getClientLaunchRequirements(ETXID xsessionId) {
        String joinToken = null;
        String resumeToken = null;

        CoreSettings coreSettings = _core.getSettings();
        // Read straight from the mapper instead of findXSession, so a missing session raises
        // XSessionNotFound without the 404 detail.
        XSession xSession = _xMapper.getXSession(xsessionId);

        if (xSession == null) {
            throw ApiErrors.XSessionNotFound.throwBusiness();
        }
        // The same three tiers as canView, written out inline.
        if (!hasPermission(Permission.XDetails, Permission.XShadow, Permission.APISessionsRead)
                && !isSessionOwner(xSession)) {
            checkShareToMe(xSession, ApiErrors.notAllowViewSessionOthers);
        }

        CoreSimpleNode node = _nodeMapper.getCoreSimpleNode(xSession.getNode().getId());
        // Set before the join-or-resume decision further down, which reads isOwnSession.
        xSession.setOwnSession(SecurityContext.getCurrentUserId().equals(xSession.getOwnerId()));

        LaunchRequirementsPackage returnval = null;
        logger.debug("Retrieving Client LaunchRequirements for xSessionId:{}, RuntimeVersion:{}", xsessionId, xSession.getVersion());
        String runtimeVersion;
        //select the proper / matched runtime for agent 
        VersionNumber proxyVer = VersionNumber.toVersion(xSession.getVersion());
        // A proxy version whose build part is 0 is treated as a developer build and the configured
        // default runtime is used; otherwise the session's own version selects the package.
        if (proxyVer.getBuild() == 0) {
            runtimeVersion = coreSettings.getDefaultRunTimeVersion();
            logger.warn("Selecting default client runtime {} (developer build of proxy runtime {} detected)",
                    coreSettings.getDefaultRunTimeVersion(), xSession.getVersion());
        } else {
            runtimeVersion = xSession.getVersion();
        }

        // May be null when no package exists for that version; the checks below decide whether
        // that is fatal.
        returnval = _rtMapper.getClientLaunchRequirementsForThisRuntimeVersion(runtimeVersion);

        // && binds tighter than ||, so this reads launching OR (not shared either way AND not
        // suspended). Those sessions need a package that exists, whose state does not contain
        // "deleted" in any case, and that is enabled; shared or suspended sessions only need the
        // package to exist, so joining or resuming still works on a disabled runtime.
        boolean checkRuntime = xSession.isLaunching() || !xSession.isSharedToMe() && !xSession.isSharedByMe() && !xSession.isSuspended();

        if (checkRuntime) {
            if (returnval == null || returnval.getState().toLowerCase().contains("deleted")) {
                throw ApiErrors.SessionLaunchRuntimeError.throwBusiness(new Object[]{runtimeVersion, "LAUNCH_REQUIREMENT_NOT_FOUND"});
            } else if (!returnval.isEnabled()) {
                throw ApiErrors.SessionLaunchRuntimeDisabled.throwBusiness(new Object[]{xSession.getVersion()});
            }
        } else if (returnval == null) {
            throw ApiErrors.SessionLaunchRuntimeError.throwBusiness(new Object[]{runtimeVersion, "LAUNCH_REQUIREMENT_NOT_FOUND"});
        }

        ETXID userLaunchingSession = SecurityContext.getCurrentUserId();
        User user = _core.users().getUser(userLaunchingSession);
        // The ${username} value is the login of the current user, loaded by id, which on a join is
        // not the session owner.
        String sessionOwnerName = user.getLogin();

        // Node certificate validation adds -certfp to the default command line and a certfp value
        // to the placeholders below.
        boolean certfp = coreSettings.isClientValidateNodeCertificate();

        //From runtime version 12.0.1 on the default command line also carries the user name
        VersionNumber verRuntimeVersion = VersionNumber.toVersion(runtimeVersion);
        VersionNumber minVerForUser = VersionNumber.toVersion("12.0.1");
        // A default format is filled in only when the package has none. Runtimes older than 12.0.1
        // get it without -username, so 12.0.0 yields the form without it while 12.0.1 and later
        // add -username ${username}.
        if (verRuntimeVersion.compare(minVerForUser) < 0) {
            if (returnval.getCommandline_Format() == null || returnval.getCommandline_Format().length() == 0) {
                if (certfp) {
                    returnval.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL} -certfp ${certfp}");
                } else {
                    returnval.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL}");
                }
            }
        } else {
            if (returnval.getCommandline_Format() == null || returnval.getCommandline_Format().length() == 0) {
                if (certfp) {
                    returnval.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL} -certfp ${certfp} -username ${username}");
                } else {
                    returnval.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL} -username ${username}");
                }
            }
        }

        //Runtimes before 12.0.4.7300 support the native client only; newer ones pick the client type
        VersionNumber minVerForWebClient = VersionNumber.toVersion("12.0.4.7300");
        // Runtimes older than 12.0.4.7300 have no web client: only native is ready and the client
        // type is forced to 1.
        if (verRuntimeVersion.compare(minVerForWebClient) < 0) {
            returnval.setWebClientReady(0);
            returnval.setNativeClientReady(1);
            returnval.setClientType(1);
        } else {
            returnval.setWebClientReady(1);

            // Client type codes are 0 for the user's choice, 1 native and 2 web. A STRING
            // attribute is matched case-insensitively by its index in clientValues, so "Web" gives
            // 2 and an unknown string leaves 0; the null entry never matches. An INTEGER attribute
            // is used as parsed. Without the attribute a session client type of 15 selects web and
            // anything else native.
            AttributeEntity ae = _core.xAppProfile().getXAppAttrByXSession(xsessionId, Meta.ClientType);
            int clientType = 0;
            if (ae != null) {
                String[] clientValues = {"user", "native", "web", null};
                if (ae.getType() == AttrType.STRING) {
                    int result = 0;
                    for (String cv : clientValues) {
                        if (cv != null && cv.compareToIgnoreCase(ae.getValueAsString()) == 0) {
                            clientType = result;
                            break;
                        }
                        result++;
                    }
                } else if (ae.getType() == AttrType.INTEGER) {
                    clientType = Integer.parseInt(ae.getValue());
                }
            } else if (xSession.getClientType() == 15) {
                //no client type attribute: session client type 15 means web, anything else native
                clientType = 2;
            } else {
                clientType = 1;
            }
            // Type 1 clears the web flag and type 2 clears the native flag; type 0 keeps both
            // ready so the user can pick. For example type 2 ends with web 1 and native 0.
            if (clientType == 1) {
                returnval.setWebClientReady(0);
            }
            if (clientType == 2) {
                returnval.setNativeClientReady(0);
            } else {
                returnval.setNativeClientReady(1);
            }
            returnval.setClientType(clientType);
        }

        // Any caller who is not the owner joins, as does the owner when the session is flagged as
        // shared to them; a join runs ensureLicense(false) and registers a join token on the node.
        // The owner of a suspended session resumes instead, and the owner of a running session
        // gets neither token.
        if (xSession.isSharedToMe() || (!xSession.isOwnSession() && xSession.isActive() && !xSession.isLaunching()) || !xSession.getOwnerId().equals(SecurityContext.getCurrentUserId())) {
            //join it
            _core.ensureLicense(false);
            joinToken = prepareJoinToken(xSession, node);
            returnval.appendToCommandLine("-join", " -join " + joinToken);
        } else if (xSession.isSuspended()) {
            _core.ensureLicense(true);
            CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_RESUMED,
                    SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(),
                    xSession.getNode().getId(),
                    xSession.getDisplayNumber(),
                    xSession.getId(),
                    0l, null, null);
            resumeToken = prepareResumeToken(xSession, node);
            returnval.appendToCommandLine("-resume", " -resume " + resumeToken);
        }

        //now process the cmd-line replacements
        Map<String, String> cmdline_props = new HashMap<>();
        // Values for the ${Key} placeholders; resumeSession later substitutes these into the
        // format. LangCode and ETXURL are not set here.
        cmdline_props.put("NodeAddress", node.getAddressForClient());
        cmdline_props.put("cookie", xSession.getXSessionId());
        if (certfp) {
            TXPMService txpm = TXPMService.getInstance();
            String fp = null;
            // With this undocumented flag set to "1" a fixed sample fingerprint is sent instead of
            // asking TXPMService for the node certificate's fingerprint, for testing.
            String debugCertfpError = coreSettings.getUndocFlag("undoc.server.DebugCertfpError");
            if ("1".equalsIgnoreCase(debugCertfpError)) {
                //if using this flag pass a sample one to do testing.
                fp = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
            } else {
                fp = txpm.getNodeCertFingerPrint(node.getNameAndPort());
            }
            cmdline_props.put("certfp", fp);
        }
        cmdline_props.put("username", sessionOwnerName);

        returnval.setNodeaddress(node.getAddressForClient());
        returnval.setWebNodeaddress(node.getAddressForWebClient());
        returnval.setCmdline_props(cmdline_props);

        Map<String, String> environment_props = new HashMap<>();
        // Tokens are repeated as environment variables only when one was issued, so at most one of
        // JOINTOKEN and RESUMETOKEN is present.
        environment_props.put("ETXCOOKIE", xSession.getXSessionId());
        if (joinToken != null) {
            environment_props.put("JOINTOKEN", joinToken);
        }
        if (resumeToken != null) {
            environment_props.put("RESUMETOKEN", resumeToken);
        }
        returnval.setEnvironment_props(environment_props);
        returnval.setSessionId(String.valueOf(xsessionId));
        VersionNumber launcherVer = ActiveLauncherManager.getInstance().getLauncherVersion();
        returnval.setLauncher_version(launcherVer.toString());
        if (!_core.getSettings().getUndocFlagBoolean(CoreConstants.ServerUndoc.UseETX11URI, false)) {
            returnval.setURIPrefix("etx12://");
        } else {
            returnval.setURIPrefix("etx://");
        }
        return returnval;
    }

    /**
     * @return A placeholder Client LaunchRequirements object carrying only the launcher version
     */
    @Override
    public LaunchRequirementsPackage getDummyClientLaunchRequirements() {
        LaunchRequirementsPackage returnval = new LaunchRequirementsPackage();
        returnval.setCmdline_props(null);
        returnval.setBrowser_arch(null);
        returnval.setBrowser_dataModel(null);
        returnval.setEnvironment_props(null);
        returnval.setPackageId("dummy");
        // Uses the core's pseudo null id constant instead of a real package id, and the package
        // stays disabled.
        returnval.setId(CoreConstants.PSEUDO_INTERNAL_NULL_ID_FOR_REST);
        returnval.setTarget(0);
        returnval.setCommandline_Format("");
        returnval.setEnabled(false);
        returnval.setProxyApiLevel("");
        returnval.setXmlFileHash("");
        returnval.setXmlFilename("");
        returnval.setXmlFileData(null);
        // Both client kinds are reported ready, and the version fields carry the launcher version
        // since there is no runtime to take them from.
        returnval.setNativeClientReady(1);
        returnval.setWebClientReady(1);

        VersionNumber launcherVer = ActiveLauncherManager.getInstance().getLauncherVersion();
        returnval.setLauncher_version(launcherVer.toString());
        returnval.setVersion(launcherVer.toString());
        if (!_core.getSettings().getUndocFlagBoolean(CoreConstants.ServerUndoc.UseETX11URI, false)) {
            returnval.setURIPrefix("etx12://");
        } else {
            returnval.setURIPrefix("etx://");
        }
        return returnval;
    }

    /**
     * Resume tokens start with R. Callers without SMAccess must resume from the IP the session
     * recorded unless their user settings allow resuming elsewhere, otherwise
     * SessionResumeErrorIP. The token is registered on the node as type 1 before it is returned.
     */
    private String prepareResumeToken(XSession xSession, SimpleNode node) {
        String resumeToken = "R" + ETXID.generateCompactId();
        if (!core.roles().getCurrentUserRole().hasPermission(Permission.SMAccess)) {
            UserSettings us = _core.users().getUserSettings(SecurityContext.getCurrentUserId());
            if (!us.isResumeSession()
                    && !xSession.getClientIP().equals(SecurityContext.getCurrentUserIP())) {
                throw ApiErrors.SessionResumeErrorIP.throwBusiness();
            }
        }
        addProxyToken(node, xSession.getXSessionId(), xSession.getId(), resumeToken, (byte) 1);
        return resumeToken;
    }

    /**
     * Panel tokens use reason 0 and are registered as type 6; the warn-level log records each one
     * issued.
     */
    private String preparePerformancePanelToken(XSession xSession, SimpleNode node) {
        int reason = 0;
        String performancePanelToken = generatePerformancePanelToken(xSession, reason);
        logger.warn("performancePanelToken prepared for session {}", xSession.getId());
        addProxyToken(node, xSession.getXSessionId(), xSession.getId(), performancePanelToken, (byte) 6);
        return performancePanelToken;
    }

    /**
     * Same layout as a join token with a P prefix, for example P<id>:0:<owner>:<caller>.
     */
    private String generatePerformancePanelToken(XSession xSession, int reason) {
        return "P" + ETXID.generateCompactId() + ":" + reason + ":" + xSession.getOwnerId() + ":" + SecurityContext.getCurrentUserId();
    }

    /**
     * Reason becomes 1 when the caller's share record is view-only and stays 0 otherwise,
     * including when they have no share record. The token is stored on the access row only after
     * the node accepted it, so the stored token is always one the proxy knows.
     */
    private String prepareJoinToken(XSession xSession, SimpleNode node) {
        int reason = 0;
        ShareUser shareUser = _xMapper.getXSessionAccess(xSession.getId(), SecurityContext.getCurrentUserId());
        if (shareUser != null && shareUser.isViewOnly()) {
            reason = 1;
        }

        String joinToken = generateJoinToken(xSession, reason);
        addProxyToken(node, xSession.getXSessionId(), xSession.getId(), joinToken, (byte) 2);

        _xMapper.updateSessionAccessToken(SecurityContext.getCurrentUserId(), xSession.getId(), joinToken);
        return joinToken;
    }

    /**
     * For a view-only participant this yields J<id>:1:<owner>:<caller>; parseJoinToken reads the
     * same fields back.
     */
    private String generateJoinToken(XSession xSession, int reason) {
        //J + compact id : reason (0 = share write, 1 = view only) : session owner id : requesting user id
        return "J" + ETXID.generateCompactId() + ":" + reason + ":" + xSession.getOwnerId() + ":" + SecurityContext.getCurrentUserId();
    }

    /**
     * Returns null for an empty token or one with fewer than four parts. Because IPv6 addresses
     * contain colons, everything from the fifth part on is rejoined: a token ending in :fe80::1
     * splits so that parts from index 4 are "fe80", "" and "1", which rejoin as fe80::1. Tokens
     * made by generateJoinToken have four parts and so no address.
     */
    private SharingToken parseJoinToken(String token) {
        if (StringUtils.isNotEmpty(token)) {
            String[] tokens = token.split(":");
            if (tokens != null) {
                SharingToken st = new SharingToken();
                if (tokens.length >= 4) {// id:reason:owner:user
                    st.setCompactId(tokens[0]);
                    st.setReason(tokens[1]);
                    st.setOwnerId(ETXID.fromString(tokens[2]));
                    st.setUserId(ETXID.fromString(tokens[3]));
                    if (tokens.length == 5) { //IPv4
                        st.setIpAddress(tokens[4]);
                    } else if (tokens.length > 5) { //IPv6
                        StringJoiner sj = new StringJoiner(":");
                        for (int i = 4; i < tokens.length; i++) {
                            sj.add(tokens[i]);
                        }
                        st.setIpAddress(sj.toString());
                    }
                    return st;
                }
            }
        }
        return null;
    }

    /**
     * Uses the modification time of the combined allinone file, so the date moves only when a
     * merged screenshot is saved; a missing or unreadable file gives null.
     */
    public Date getLastSnapshotDate(ETXID sessionId) {
        Path file = Paths.get(ServerDir.getScreenshotsPath("xsession-" + sessionId.toString()), CoreConstants.ScreenshotType.allinone.name());
        if (Files.exists(file)) {
            try {
                return new Date(Files.getLastModifiedTime(file).to(TimeUnit.MILLISECONDS));
            } catch (IOException e) {
                logger.error("error", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the small file, which only the non-merged branch of saveScreenshot writes, and returns
     * it Base64-encoded; null when the file is absent or unreadable.
     */
    public String getSnapshotIcon(ETXID sessionId, boolean hasAccess, ETXID userId) {
        byte[] icon = null;
        Path file = Paths.get(ServerDir.getScreenshotsPath("xsession-" + sessionId.toString()), CoreConstants.ScreenshotType.small.name());
        if (Files.exists(file)) {
            try {
                icon = Files.readAllBytes(file);
            } catch (IOException e) {
                logger.error("error", e);
            }
        }
        if (icon == null) {
            return null;
        }
        return DatatypeConverter.printBase64Binary(icon);
    }

    public String getCrashStatus(ETXID id) {
        return _xMapper.getCrashStatus(id);
    }

    /**
     * Crash id is passed as null, so all reports for the node, session and source are requested.
     */
    public List<CrashReport> getCrashReport(ETXID nodeId, ETXID xSessionId, String source) {
        return _xMapper.getCrashReports(null, nodeId, xSessionId, source);
    }

    /**
     * Passes "%" as the source and returns only the first report found, or null when there is
     * none.
     */
    @Override
    public CrashReport getCrashReport(ETXID crashId, ETXID xSessionId) {
        List<CrashReport> crashReports = _xMapper.getCrashReports(crashId, null, xSessionId, "%");
        if (crashReports != null && crashReports.size() > 0) {
            return crashReports.get(0);
        }
        return null;
    }

    /**
     * Access comes only from the caller's sharing or invite row, not from canView, and the result
     * is enriched without detail fields.
     */
    public XSession getInvitedXSessionById(ETXID id) {
        XSession xs = findSharedXSession(SecurityContext.getCurrentUserId(), id, false);
        if (xs == null) {
            return null;
        }
        setAddInfo(xs, false);
        return xs;
    }

    /**
     * Special method. Restriction is not applied. WARNING: please do not use
     * from User API
     *
     * @return not memory, but real XSession from database
     */
    @Override
    public XSession getXSessionByIdUnrestricted(ETXID id) {
        XSession xs = _xMapper.getXSession(id);
        if (xs == null) {
            return null;
        }
        setAddInfo(xs, false);
        return xs;
    }

    /**
     * Access is checked by canView before any join data is added.
     */
    @Override
    public XSession getXSessionById(ETXID id, boolean detailed) {
        XSession xs = canView(id);
        if (xs == null) {
            return null;
        }
        setAddInfo(xs, detailed);
        return xs;
    }

    /**
     * Join token and join state are looked up for the current user only when the session is
     * shared, so they describe the caller's own participation. In detailed mode the suspending
     * user is named: System for automatic reasons, the owner's login for user-initiated and
     * remote-user suspends, with the client IP also recorded for user-initiated ones.
     */
    @Override
    public void setAddInfo(XSession xs, boolean detailed) {
        xs.setOwnSession(SecurityContext.getCurrentUserId().equals(xs.getOwnerId()));
        if (xs.isShared()) {
            String jt = _xMapper.getJoinToken(xs.getId(), SecurityContext.getCurrentUserId());
            xs.setJoinToken(jt);
            Integer joinState = _xMapper.getSharingState(xs.getId(), SecurityContext.getCurrentUserId());
            if (joinState != null) {
                xs.setJoinState(joinState);
            }
        }
        if (detailed) {
            switch (xs.getSuspendReason()) {
                case screensaver:
                    xs.setSuspendUserName(SYSTEM_USER_NAME);
                    break;
                case user_initiated:
                case user_initiated_with_desc: {
                    xs.setSuspendRemoteIP(xs.getClientIP());
                    User u = _core.users().getUser(xs.getOwnerId());
                    if (u != null) {
                        xs.setSuspendUserName(u.getLogin());
                    }
                }
                break;
                case remote_user: {
                    User u = _core.users().getUser(xs.getOwnerId());
                    if (u != null) {
                        xs.setSuspendUserName(u.getLogin());
                    }
                }
                break;
                case autosuspend:
                    xs.setSuspendUserName(SYSTEM_USER_NAME);
                    break;
                case disconnected_desktop:
                    xs.setSuspendUserName(SYSTEM_USER_NAME);
                    break;
                case bywindowsdirectaccess:
                    xs.setSuspendUserName(SYSTEM_USER_NAME);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns 1 once the Terminate request has been dispatched, not when the node has finished,
     * since the reply is handled later in a callback. In silent mode any exception is logged at
     * debug and turned into 0.
     */
    @Override
    public int terminateSession(final ETXID sessionId, boolean force, boolean silent, boolean checkPermission, boolean sendNotification, boolean audit) {
        if (silent) {
            try {
                terminateSessionImpl(sessionId, force, silent, checkPermission, sendNotification, audit);
            } catch (Exception ignore) {
                logger.debug("error:{}", ignore);
                return 0;
            }
        } else {
            terminateSessionImpl(sessionId, force, silent, checkPermission, sendNotification, audit);
        }
        return 1;
    }

    private void terminateSessionImpl(final ETXID sessionId, boolean force, boolean silent, boolean checkPermission, final boolean sendNotification, boolean audit) {

        final XSession session = _xMapper.getXSession(sessionId);
        if (session == null && !silent) {
            throw ApiErrors.XSessionNotFound.throwBusinessWithHttpErrorCode(404, ApiErrors.notFoundSession.name(), sessionId);
        }
        if (checkPermission) {
            canTerminate(session);
        }
        SimpleNode node = session.getNode();

        // Ownership, login and role are fixed here as final values, so the reply callback works
        // from request-time values instead of reading SecurityContext when it runs.
        final boolean byOwner = session.getOwnerId().equals(SecurityContext.getCurrentUserId());
        final String login = SecurityContext.getCurrentUserLogin();
        final Role role = core.roles().getCurrentUserRole();
        SecurityContext.getCurrentUserId();

        // The audit entry is written before the request goes out, so the log shows the attempt
        // whatever the node replies.
        if (audit) {
            CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_TERMINATED,
                    SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(),
                    node.getId(),
                    session.getDisplayNumber(),
                    session.getId(),
                    0l, null, null);
        }
        // The second parameter tells the node who terminated: 2 for the owner, 1 for someone else;
        // the caller's login goes along.
        _core.getCoreNodesApi().executeTXPM(QueryType.Terminate, node)
                .params(session.getXSessionId(),
                        (byOwner ? (byte) 2 : (byte) 1),
                        login)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        // On success only a termination by someone other than the owner notifies
                        // the owner. SESSION_NOT_FOUND with force, from a role holding XTerminate,
                        // is handled as an orphan: the row is archived unless an archive copy
                        // already exists, then deleted. Any other outcome publishes a failure
                        // event on the caller's /user/<login> topic.
                        if (response.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS) {
                            logger.debug("Session terminated: {}", sessionId);
                            if (!byOwner && sendNotification) {
                                _core.getCoreMessagesApi().sendNotification(
                                        session.getOwnerId(), login,
                                        NotificationType.SessionTerminatedByAdmin,
                                        session.getSessionTitle(), session.getDisplay(), login);
                            }
                        } else if (force && response.getReplyCode() == TXPMConstants.ReplyCode.SESSION_NOT_FOUND && role.hasAnyPermission(new Permission[]{Permission.XTerminate})) {
                            if (nodeModel.selectNmXsessionArchiveById(sessionId) != null) {
                                logger.warn("Session not found on {} but it's already in the session archive. Skipping archiving the session...", node);
                            } else {
                                nodeModel.archiveNmXsession(sessionId);
                            }
                            nodeModel.deleteNmXsession(sessionId);
                            logger.warn("Session not found on {}. The orphaned session {} removed from session database", node, sessionId);
                        } else {
                            logger.error("Session {} termination failed: {}", sessionId, response.getReplyCode());
                            CoreSessionEvent e = new CoreSessionEvent(EventType.SessionControlTerminateFailure, session.getId());
                            _core.coreEventsService().publishEvent("/user/" + login, e);
                        }
                    }
                });
    }

    /**
     * Terminates the session with permission check, notification and audit
     */
    @Override
    public void terminateSession(final ETXID sessionId, boolean force) {
        terminateSession(sessionId, force, false, true, true, true);
    }

    /**
     * A disabled node returns 0 without touching its sessions. In silent mode each failure is
     * logged and the session still counted, so the total is the number attempted; otherwise the
     * first exception stops the loop and propagates. The count reflects dispatched requests, as
     * each termination completes asynchronously.
     */
    @Override
    public int terminateSessions(ETXID nodeId, boolean force, boolean silent, boolean checkPermission, boolean sendNotification, boolean audit) {
        Node n = core.nodes().getNode(nodeId);
        checkNotFound(n, ApiErrors.NodeNotExists);
        if (!n.isEnabled()) {
            return 0;
        }

        List<XSession> sessions = core.xSessions().getXSessionsByNodeId(nodeId);
        int total = 0;

        if (silent) {
            for (XSession xs : sessions) {
                try {
                    terminateSession(xs.getId(), force, silent, checkPermission, sendNotification, audit);
                } catch (Exception ignore) {
                    logger.debug("error:{}", ignore);
                }
                total++;
            }
        } else {
            for (XSession xs : sessions) {
                terminateSession(xs.getId(), force, silent, checkPermission, sendNotification, audit);
                total++;
            }
        }
        return total;
    }

    /**
     * Deletes only the node-model row: nothing is sent to the node and no archive copy is made,
     * unlike the orphan handling in terminateSessionImpl.
     */
    @Override
    public void removeSession(ETXID sessionId) {
        nodeModel.deleteNmXsession(sessionId);
    }

    /**
     * Performs no permission check of its own; suspendSession(ETXID, String) runs canSuspended
     * before calling it. The audit entry is written before the request, and the reply is handled
     * asynchronously: a suspend by someone other than the owner notifies the owner, and a failure
     * publishes an event on the caller's topic.
     */
    @Override
    public void suspendSession(final XSession session) {

        SimpleNode node = session.getNode();
        final ETXID userId = SecurityContext.getCurrentUserId();
        final String user = SecurityContext.getCurrentUserLogin();
        final String ipAddress = SecurityContext.getCurrentUserIP();

        final boolean byOwner = SecurityContext.getCurrentUserId().equals(session.getOwnerId());

        CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_SUSPENDED,
                userId,
                ipAddress,
                node.getId(),
                session.getDisplayNumber(),
                session.getId(),
                0l, null, null);

        // Parameters in order: node-side session id, description, caller login, caller IP and
        // whether the caller is the owner.
        _core.getCoreNodesApi().executeTXPM(QueryType.Suspend, node)
                .params(session.getXSessionId(), session.getSuspendDescription(), user, ipAddress, byOwner)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        if (response.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS) {
                            logger.debug("Session suspended: {}", session.getId());
                            if (!byOwner) {
                                User u = _core.users().getUser(session.getOwnerId());
                                // An owner who can no longer be found is named as an empty string
                                // in the notification.
                                String ownname = u != null ? u.getLogin() : "";
                                _core.getCoreMessagesApi().sendNotification(
                                        session.getOwnerId(), user,
                                        NotificationType.SessionSuspendedByAdmin,
                                        session.getSessionTitle(), session.getDisplay(), user, ownname);
                            }

                        } else {
                            logger.error("Session {} suspend failed: {}", session.getId(), response.getReplyCode());
                            CoreSessionEvent e = new CoreSessionEvent(EventType.SessionControlSuspendFailure, session.getId());
                            _core.coreEventsService().publishEvent("/user/" + user, e);
                        }
                    }
                });
    }

    /**
     * Acts only when the session's context marks a rename. The new description goes to the node as
     * the SuspendDescription attribute, and executeTXPMChangeSettings persists the session once
     * the node reports success.
     */
    public void updateSession(final XSession session) {
        if (session.getContext().isRenameSession()) {
            AttrMeta meta = new AttrMeta(Meta.SuspendDescription);
            AttributeEntity ae = new AttributeEntity();
            ae.setId(Meta.SuspendDescription.getId());
            ae.setValue(session.getSuspendDescription());
            ae.setMeta(meta);
            String dynamicJson = serializeDynamicAttributes(ae);

            executeTXPMChangeSettings(session, dynamicJson, true);

            CoreUserEvent event = new CoreUserEvent(EventType.SessionChanged, session.getId());
            List<ShareUser> shareUsers = null;
            // For a shared session every participant gets the event and the cluster notice lists
            // their non-empty logins, as <sessionId>/<login1>,<login2>; otherwise only the
            // session's login gets the event and appears after the slash.
            if (session.getSharingStateValue() > 0) {
                shareUsers = core.sharing().getShareUsers(session);
            }
            if (shareUsers != null) {
                publishEventToUsers(shareUsers, event);
                String participants = shareUsers.stream()
                        .filter(u -> StringUtils.isNotEmpty(u.getLogin()))
                        .map(u -> u.getLogin()).collect(Collectors.joining(","));
                _core.notifyCluster(CoreConstants.ClusterNotification.SessionRenamed, session.getXSessionId() + "/" + participants);
            } else {
                String username = session.getLogin();
                core.coreEventsService().publishEvent("/user/" + username, event);
                _core.notifyCluster(CoreConstants.ClusterNotification.SessionRenamed, session.getXSessionId() + "/" + username);
            }
        }
    }

    /**
     * Order matters: 404 for a missing session, 400 if already suspended, then the permission
     * check, and only then is the description set and the request sent. The returned session
     * reflects the request, not the node's answer.
     */
    @Override
    public XSession suspendSession(ETXID sessionId, String description) {
        XSession session = findXSession(sessionId, false);
        if (session.isSuspended()) {
            throw ApiErrors.BadRequest.throwBusinessWithHttpErrorCode(400, ApiErrors.sessionAlreadySuspended.name(), sessionId);
        }
        canSuspended(session);
        session.setSuspendDescription(description);
        suspendSession(session);
        return session;
    }

    /**
     * Returns the launch command line, placeholders filled, as Base64 of its UTF-8 bytes; the
     * launch requirements supply the -resume token for the owner's suspended session.
     */
    @Override
    public String resumeSession(ETXID sessionId) {
        XSession session = findXSession(sessionId, false);
        if (!session.isSuspended()) {
            throw ApiErrors.BadRequest.throwBusinessWithHttpErrorCode(400, ApiErrors.sessionNotsuspended.name(), sessionId);
        }
        canResume(session);
        LaunchRequirementsPackage requirements = getClientLaunchRequirements(session.getId());

        if (requirements.getCommandline_Format() == null || requirements.getCommandline_Format().length() == 0) {
            requirements.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL}");
        }
        String cmd_lineexpanded = requirements.getCommandline_Format();
        // Every "join" substring in the format is rewritten, so "-join ${x}" would become "-resume
        // ${x}".
        cmd_lineexpanded = cmd_lineexpanded.replace("join", "resume");
        String replacethis = null;
        Map.Entry<String, String> entry;
        // Each ${Key} is replaced by its value, for example ${NodeAddress} by the node's client
        // address; placeholders without an entry, such as ${LangCode}, stay literally in the line.
        for (Iterator<Map.Entry<String, String>> fItr = requirements.getCmdline_props().entrySet().iterator(); fItr.hasNext() == true;) {
            entry = fItr.next();
            replacethis = "${" + entry.getKey() + "}";
            cmd_lineexpanded = cmd_lineexpanded.replace(replacethis, entry.getValue());
        }
        Base64.Encoder b64 = Base64.getEncoder();
        String result = null;
        try {
            // Every Java platform must support UTF-8, so the fallback only answers the checked
            // exception.
            result = b64.encodeToString(cmd_lineexpanded.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            result = b64.encodeToString(cmd_lineexpanded.getBytes());
        }
        return result;
    }

    /**
     * Checks state and ownership the same way as the other resumeSession and returns the session;
     * nothing is sent to the node and no token is made here.
     */
    @Override
    public XSession resumeSession(ETXID sessionId, String url, String userSessionTopic) {
        XSession session = findXSession(sessionId, false);
        if (!session.isSuspended()) {
            throw ApiErrors.BadRequest.throwBusinessWithHttpErrorCode(400, ApiErrors.sessionNotsuspended.name(), sessionId);
        }
        canResume(session);

        return session;
    }

    /**
     * Asks the node for a new screenshot when the session can be resolved; an invalid context is
     * ignored silently.
     */
    public void updateSessionScreenshot(ETXID sessionId) {
        ProfileContext ctx = new ProfileContext(sessionId);
        if (!ctx.isValid()) {
            return;
        }
        requestScreenshot(ctx.getNode(), ctx.getSession().getXSessionId());
    }

    public String getIconURIBySessionId(ETXID sessionId) {
        return _xMapper.getIconURIBySessionId(sessionId);
    }

    /**
     * The caller must be able to view the session and must not own it. If the caller already has a
     * join token no request is sent; otherwise the node gets a JoinConfirm carrying
     * login:sessionId:userId, and the reply is only logged.
     */
    public XSession requestShadow(ETXID sessionId) {
        XSession ret = getXSessionById(sessionId, false);
        if (ret != null) {
            if (ret.isOwnSession()) {
                throw ApiErrors.ShadowOwnDenied.throwBusiness();
            }
            ret.setJoinToken(_xMapper.getJoinToken(ret.getId(), SecurityContext.getCurrentUserId()));
            if (ret.getJoinToken() == null) {
                // send TXPM message to the node
                SimpleUser user = _userMapper.getUserById(SecurityContext.getCurrentUserId());
                final String token = SecurityContext.getCurrentUserLogin() + ":" + sessionId.toString() + ":" + SecurityContext.getCurrentUserId();
                _core.getCoreNodesApi().executeTXPM(QueryType.JoinConfirm, ret.getNode()).params(ret.getXSessionId(), user.getName(), token).run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        logger.debug("Shadowing request {} for {}, response {}", token, q, response);
                    }
                });
            }
            return ret;
        }
        throw ApiErrors.XSessionNotFound.throwBusiness();
    }

    /**
     * Sends the same JoinConfirm token prefixed with "-", which marks it as a cancellation; the
     * reply is only logged.
     */
    public void cancelShadowRequest(ETXID sessionId) {
        final XSession ret = getXSessionById(sessionId, false);
        if (ret != null) {
            SimpleUser user = _userMapper.getUserById(SecurityContext.getCurrentUserId());
            final String cancelToken = "-" + SecurityContext.getCurrentUserLogin() + ":" + sessionId.toString() + ":" + SecurityContext.getCurrentUserId();
            _core.getCoreNodesApi().executeTXPM(QueryType.JoinConfirm, ret.getNode()).params(ret.getXSessionId(), user.getName(), cancelToken).run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response) {
                    logger.debug("Cancelled shadowing request for {}, id {}, {}", ret.getTitle(), ret.getId(), cancelToken);
                }
            });
        }
    }

    /**
     * The node must both offer a web adaptor and have it enabled, a null enabled flag counting as
     * off. The panel token is registered on the node before the requirements are returned, so a
     * timeout or refusal aborts the call, and the panel is set up for the web client only.
     */
    public PanelLaunchRequirements requestPerformancePage(ETXID sessionId) {
        XSession xSession = getXSessionById(sessionId, true);
        if (xSession != null) {
            CoreSimpleNode node = _nodeMapper.getCoreSimpleNode(xSession.getNode().getId());
            if (!node.isWebAdaptorAvail()) {
                throw ApiErrors.PerformancePanelWebClientNotAvailableOnNode.throwBusiness();
            }
            if ((node.isEnableWebAdaptor() == null) || !node.isEnableWebAdaptor()) {
                throw ApiErrors.PerformancePanelWebClientNotEnabledOnNode.throwBusiness();
            }

            String token = preparePerformancePanelToken(xSession, xSession.getSimpleNode());

            PanelLaunchRequirements panelLaunchRequirements = new PanelLaunchRequirements();
            panelLaunchRequirements.setSessionId(xSession.getXSessionId());
            panelLaunchRequirements.setWebClientReady(1);
            panelLaunchRequirements.setWebNodeaddress(node.getAddressForWebClient());
            panelLaunchRequirements.setNodeaddress(node.getAddressForClient());
            panelLaunchRequirements.setPanelToken(token);
            panelLaunchRequirements.setVersion(xSession.getClientVersion());
            panelLaunchRequirements.setDevMode("");

            return panelLaunchRequirements;
        } else {
            throw ApiErrors.XSessionNotFound.throwBusiness();
        }
    }

    /**
     * Takes a fresh screenshot on every suspend before any notification or sharing update.
     */
    @Override
    public void onSessionSuspended(XSession s) {
        requestScreenshot(s.getNode(), s.getXSessionId());

        // The server sends the auto-suspend notification itself only for clients older than
        // 12.0.3; an internal build marker or a version that does not parse skips it.
        VersionNumber sp3Version = VersionNumber.toVersion("12.0.3");
        VersionNumber clientVersion = VersionNumber.toVersion(s.getClientVersion());
        if (!VersionNumber.INTERNALBUILD.equalsIgnoreCase(s.getClientVersion()) && clientVersion != null && clientVersion.compare(sp3Version) < 0) {
            switch (s.getSuspendReason()) {
                case autosuspend: {
                    User user = _core.users().getUser(s.getOwnerId());
                    String username = user != null ? user.getLogin() : "";
                    _core.getCoreMessagesApi().sendNotification(s.getOwnerId(), null,
                            NotificationType.SessionAutoSuspended,
                            s.getSessionTitle(), s.getDisplay(), username);
                }
                break;
                default:
                    break;
            }
        }

        // Unless sharing was stopped or is suspended, the participants' access rows are updated
        // through updateXSessionAccessToDeparted.
        if (s.getSharingState() != XSession.SharingState.Stopped && !s.isShareSuspended()) {
            // update departed status for all listeners
            _xMapper.updateXSessionAccessToDeparted(s.getId());
        }
    }

    /**
     * Fire-and-forget: the reply only logs its request id.
     */
    private void requestScreenshot(SimpleNode node, String sessionID) {
        _core.getCoreNodesApi().executeTXPM(QueryType.GetScreenshot, node)
                .params(sessionID)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        logger.debug("Screenshot requested. ReqId:{}", response.getRequestId());
                    }
                });
    }

    /**
     * Changes the stored PrivateSession value only when a row for it exists and differs; no row is
     * inserted, and unlike the share-suspended and prompt-owner setters nothing is sent to the
     * node.
     */
    public void setPrivateStatus(ETXID xSessionId, boolean privateSession) {
        XAppProfile profile = _xMapper.getXAppProfileBySessionId(xSessionId);
        checkProfileAvaiable(profile, ApiErrors.notFoundProfile);
        String value = privateSession ? "1" : "0";
        List<AttributeEntity> savedValues = _attrMapper.selectDynamicAttributeCollection(xSessionId);
        for (AttributeEntity e : savedValues) {
            if (e.getMetaId() == Meta.PrivateSession.getId()) {
                // do not update unchanged values
                if (!value.equals(e.getValue())) {
                    e.setValue(value);
                    _attrMapper.updateDynamicValue(e);
                }
            }
        }
    }

    /**
     * Updates the stored ShareSuspended row only when its value changes, then pushes that single
     * attribute to the node with throwOnFail set. The database row is written first, then the node
     * is asked.
     */
    @Override
    public void setSessionShareSuspended(ETXID xSessionId, boolean shareSuspended) {
        XAppProfile profile = _xMapper.getXAppProfileBySessionId(xSessionId);
        checkProfileAvaiable(profile, ApiErrors.notFoundProfile);
        String value = shareSuspended ? "1" : "0";
        List<AttributeEntity> savedValues = _attrMapper.selectDynamicAttributeCollection(xSessionId);
        for (AttributeEntity e : savedValues) {
            if (e.getMetaId() == Meta.ShareSuspended.getId()) {
                // do not update unchanged values
                if (!value.equals(e.getValue())) {
                    e.setValue(value);
                    _attrMapper.updateDynamicValue(e);

                    List<AttributeEntity> data = new ArrayList<>();
                    data.add(e);
                    String dynamicJson = serializeDynamicAttributes(data);
                    XSession session = _xMapper.getXSession(xSessionId);
                    e.setCollectionId(session.getId());
                    executeTXPMChangeSettings(session, dynamicJson, true);
                }
            }
        }
    }

    /**
     * Same pattern as setSessionShareSuspended for PromptOwnerToJoin: update only a changed
     * existing row, then push it to the node.
     */
    public void setSessionPromptOwnerToJoin(ETXID xSessionId, boolean promptOwnerToJoin) {
        XAppProfile profile = _xMapper.getXAppProfileBySessionId(xSessionId);
        checkProfileAvaiable(profile, ApiErrors.notFoundProfile);
        String value = promptOwnerToJoin ? "1" : "0";
        List<AttributeEntity> savedValues = _attrMapper.selectDynamicAttributeCollection(xSessionId);
        for (AttributeEntity e : savedValues) {
            if (e.getMetaId() == Meta.PromptOwnerToJoin.getId()) {
                // do not update unchanged values
                if (!value.equals(e.getValue())) {
                    e.setValue(value);
                    _attrMapper.updateDynamicValue(e);

                    List<AttributeEntity> data = new ArrayList<>();
                    data.add(e);
                    String dynamicJson = serializeDynamicAttributes(data);
                    XSession session = _xMapper.getXSession(xSessionId);
                    e.setCollectionId(session.getId());
                    executeTXPMChangeSettings(session, dynamicJson, true);
                }
            }
        }
    }

    /**
     * Unlike the setters above this upserts, so the attribute row is created when missing, and the
     * value is pushed even when unchanged.
     */
    @Override
    public void updateSessionDynamicValue(ETXID xSessionId, Meta meta, String value) {
        XAppProfile profile = _xMapper.getXAppProfileBySessionId(xSessionId);
        checkProfileAvaiable(profile, ApiErrors.notFoundProfile);
        AttributeEntity e = new AttributeEntity();
        e.setCollectionId(xSessionId);
        e.setMeta(new AttrMeta(meta));
        e.setValue(value);
        _attrMapper.upsertDynamicValue(e);

        String dynamicJson = serializeDynamicAttributes(e);
        XSession session = _xMapper.getXSession(xSessionId);
        e.setCollectionId(session.getId());
        executeTXPMChangeSettings(session, dynamicJson, true);
    }

    /**
     * findXSession is used here only for its 404 on a missing session. Attributes are flagged as
     * not owned unless the current user owns the session's profile; with no profile every
     * attribute is flagged not owned.
     */
    @Override
    public AttributeCollection getDynamicAttributes(ETXID sessionId) {
        findXSession(sessionId, false);
        XAppProfile profile = _xMapper.getXAppProfileBySessionId(sessionId);

        AttributeCollection ret = new AttributeCollection();
        List<AttributeEntity> data = _attrMapper.selectDynamicAttributeCollection(sessionId);
        if (profile == null || !SecurityContext.getCurrentUserId().equals(profile.getUserId())) {
            for (AttributeEntity e : data) {
                e.setNotOwned(true);
            }
        } else {
            for (AttributeEntity e : data) {
                e.setNotOwned(false);
            }
        }
        ret.setAttributes(data);
        return ret;
    }

    /**
     * Updates the session's dynamic attributes and, if requested, the xapp
     * collection
     */
    @Transactional
    public void saveDynamicAttributes(AttributeCollection modifiedCollection, boolean updateProfile) {
        // A null collection is a no-op. The collection's id is the session id, used for both the
        // session and the profile lookup, and the node is contacted only when at least one
        // attribute was actually dirty.
        if (modifiedCollection == null) {
            return;
        }
        XSession s = findXSession(modifiedCollection.getId(), false);
        canSave(s);

        XAppProfile profile = _xMapper.getXAppProfileBySessionId(modifiedCollection.getId());
        checkProfileAvaiable(profile, ApiErrors.notFoundProfile);

        List<AttributeEntity> changed = saveDynamicAttributesImpl(modifiedCollection, profile, updateProfile);
        if (changed.size() == 0) {
            return;
        }

        String dynamicJson = serializeDynamicAttributes(changed);
        executeTXPMChangeSettings(s, dynamicJson, true);
    }

    /**
     * The query runs asynchronously. SUCCESS has no break and falls through to SESSION_NOT_FOUND,
     * so both log as applied, but only SUCCESS writes a renamed session to the database. Other
     * codes are logged, and with throwOnFail the DynamicUpdateFail exception is raised inside the
     * reply callback rather than in this method's caller.
     */
    private void executeTXPMChangeSettings(final XSession session, String dynamicJson, final boolean throwOnFail) {
        _core.getCoreNodesApi().executeTXPM(QueryType.ChangeSettings, session.getNode(), session.getXSessionId(), dynamicJson)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
                        switch (response.getReplyCode()) {
                            case SUCCESS:
                                if (session.getContext().isRenameSession()) {
                                    _xMapper.updateXSession(session);
                                }
                            case SESSION_NOT_FOUND:
                                logger.debug("Changes to session {} applied successfully.", session);
                                break;
                            default:
                                logger.error("Changes to session {} could not be applied: {}", session, response);
                                if (throwOnFail) {
                                    throw ApiErrors.DynamicUpdateFail.throwBusiness();
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * The modifiedCollection has id of session
     */
    @Transactional
    private List<AttributeEntity> saveDynamicAttributesImpl(AttributeCollection modifiedCollection, XAppProfile profile, boolean updateProfile) {
        ETXID sessionId = (modifiedCollection != null) ? modifiedCollection.getId() : null;
        // With updateProfile, a profile owner copies every unlocked stored session value into the
        // profile's own attribute collection; anyone else goes through updateXApp with permission
        // checking switched on.
        if (updateProfile) {
            if (isOwner(profile.getUserId())) {
                List<AttributeEntity> savedValues = _attrMapper.selectDynamicAttributeCollection(sessionId);
                for (AttributeEntity e : savedValues) {
                    if (!e.isLocked()) {
                        e.setCollectionId(profile.getAttrCollectionId());
                        _attrMapper.upsertCollectionValue(e);
                    }
                }
            } else {
                profile.setCheckPermission(true);
                core.getCoreXAppProfileApi().updateXApp(profile, modifiedCollection, null);
            }
        }
        // Only attributes that are dirty and not locked are stored against the session and
        // returned, so the caller pushes exactly these to the node.
        List<AttributeEntity> changed = new ArrayList<>();
        for (AttributeEntity e : modifiedCollection.getAttributes()) {
            if (e.isDirty() && !e.isLocked()) {
                changed.add(e);
                e.setCollectionId(sessionId);
                _attrMapper.upsertDynamicValue(e);
            }
        }
        return changed;
    }

    /**
     * Turns each attribute into a typed value keyed by its meta name and renders the set as
     * profile JSON. The cast requires xAppProfile() to be an XAppProfileApiImpl.
     */
    private String serializeDynamicAttributes(List<AttributeEntity> data) {
        XAppProfileData pData = new XAppProfileData();
        for (AttributeEntity e : data) {
            String name = e.getMeta().getName();
            String value = e.getValue();
            pData.put(name, AttributeUtils.attributeFromStrValue(value, e.getMeta().getType(),e.getMeta().isReuseMatch()));
        }
        return ((XAppProfileApiImpl) _core.xAppProfile()).convertXAppProfileToJson(pData);
    }

    /**
     * Single-attribute form of the method above, producing the same JSON shape.
     */
    private String serializeDynamicAttributes(AttributeEntity e) {
        XAppProfileData pData = new XAppProfileData();
        String name = e.getMeta().getName();
        String value = e.getValue();
        pData.put(name, AttributeUtils.attributeFromStrValue(value, e.getMeta().getType(), e.getMeta().isReuseMatch()));
        return ((XAppProfileApiImpl) _core.xAppProfile()).convertXAppProfileToJson(pData);
    }

    @Override
    public void onCoreSettingsChange(CoreSettings oldSettings, CoreSettings settings) {
        if (oldSettings.getActualTerminateSuspendedDelay() == settings.getActualTerminateSuspendedDelay()) {
            return;
        }
    }

    /**
     * Global settings are skipped; a change in a user's effective terminate-suspended delay is
     * pushed to that user's sessions as SuspendTimeout.
     */
    @Override
    public void onUserSettingsChange(UserSettings oldSettings, UserSettings settings) {
        if (!CoreConstants.GLOBAL_SETTINGS_USER_ID.equals(settings.getUserId()) && (oldSettings.getActualTerminateSuspendedDelay() != settings.getActualTerminateSuspendedDelay())) {
            updateUserSessionsDynamicValue(settings.getUserId(), Meta.SuspendTimeout, String.valueOf(settings.getActualTerminateSuspendedDelay()));
        }
    }

    /**
     * Any failure, including a non-numeric value, is logged and swallowed. The pseudo all-users id
     * becomes a null user filter. For each session whose timeout differs, a lower new value is
     * applied directly with the prebuilt JSON, say 60 to 30; a higher one, say 60 to 120, is
     * recomputed with getTerminateSuspendedDelay from the global delay, the new user value, the
     * app's own delay and whether the owner's role is not a plain user.
     */
    public void updateUserSessionsDynamicValue(ETXID userId, Meta meta, String value) {
        try {
            if (CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(userId)) {
                userId = null;
            }
            if (Meta.SuspendTimeout.equals(meta)) {
                CoreSettings settings = core.getSettings();
                List<XSessionDynamicAttribute> sessionAttrs = _xMapper.getXSessionDynamicAttribute(userId, null, Meta.SuspendTimeout.getId());
                AttributeEntity e = _attrMapper.selectMetaDefault(meta.getId());
                e.setValue(value);
                String jsonValue = serializeDynamicAttributes(e);
                int usValue = Integer.valueOf(value);
                for (XSessionDynamicAttribute attr : sessionAttrs) {
                    if (attr.getIntValue() != usValue) {
                        if (usValue < attr.getIntValue()) {
                            changeXsessionDynamicValue(attr.getSession(), Meta.SuspendTimeout, value, jsonValue);
                        } else {
                            List<AttributeEntity> xappSettings = _attrMapper.selectAttributesListByXAppId(attr.getSession().getProfileId());
                            int actualValue = getTerminateSuspendedDelay(settings.getActualTerminateSuspendedDelay(), usValue, getXappTerminateSuspendedDelay(xappSettings), !attr.getUser().getRole().isUser());
                            changeXsessionDynamicValue(attr.getSession(), Meta.SuspendTimeout, String.valueOf(actualValue), null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    /**
     * A null value passes Integer.MAX_VALUE as the app delay. Each session's timeout is recomputed
     * from the global delay, its owner's current user setting, that app delay and the owner's
     * role, and changed only when it differs; errors are logged, not thrown.
     */
    @Override
    public void updateXappSessionsDynamicValue(ETXID xappId, Meta meta, String value) {
        try {
            CoreSettings settings = core.getSettings();
            if (Meta.SuspendTimeout.equals(meta)) {
                List<XSessionDynamicAttribute> sessionAttrs = _xMapper.getXSessionDynamicAttribute(null, xappId, Meta.SuspendTimeout.getId());
                int xsDelay = Integer.MAX_VALUE;
                if (value != null) {
                    xsDelay = Integer.valueOf(value);
                }

                for (XSessionDynamicAttribute attr : sessionAttrs) {
                    int usDelay = core.users().getUserSettings(attr.getUser().getId()).getActualTerminateSuspendedDelay();
                    int actualValue = getTerminateSuspendedDelay(settings.getActualTerminateSuspendedDelay(), usDelay, xsDelay, !attr.getUser().getRole().isUser());
                    if (attr.getIntValue() != actualValue) {
                        changeXsessionDynamicValue(attr.getSession(), Meta.SuspendTimeout, String.valueOf(actualValue), null);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    /**
     * The meta's default entity serves as a template, so the row carries the meta's definition
     * with the new value. JSON is built here unless the caller passed one, and the node push has
     * throwOnFail off, so node failures are only logged.
     */
    private void changeXsessionDynamicValue(XSession xSession, Meta meta, String value, String jsonValue) {
        try {
            if (xSession != null) {
                AttributeEntity e = _attrMapper.selectMetaDefault(meta.getId());
                e.setValue(value);

                e.setCollectionId(xSession.getId());
                _attrMapper.upsertDynamicValue(e);

                if (jsonValue == null) {
                    jsonValue = serializeDynamicAttributes(e);
                }

                executeTXPMChangeSettings(xSession, jsonValue, false);
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    /**
     * The launch id is the session id in string form.
     */
    public String getLaunchId(ETXID xSessionId) {
        return xSessionId.toString();
    }

    /**
     * Merged mode stores one serialized object in the allinone file, which fetchSnapshotImage and
     * getLastSnapshotDate read; otherwise three raw files small, medium and full are written, and
     * getSnapshotIcon reads small. Errors are logged, never thrown.
     */
    @Override
    public void saveScreenshot(ETXID xsessionId, byte[] thumb, byte[] medium, byte[] large, boolean mergedfile) {
        try {
            if (mergedfile) {
                XSessionScreenshot xSessionScreenshot = new XSessionScreenshot();
                xSessionScreenshot.setId(xsessionId);
                xSessionScreenshot.setThumb(thumb);
                xSessionScreenshot.setMedium(medium);
                xSessionScreenshot.setLarge(large);
                saveScreenshotFile(xSessionScreenshot);
            } else {
                saveScreenshotFile(xsessionId.toString(), CoreConstants.ScreenshotType.small.name(), thumb);
                saveScreenshotFile(xsessionId.toString(), CoreConstants.ScreenshotType.medium.name(), medium);
                saveScreenshotFile(xsessionId.toString(), CoreConstants.ScreenshotType.full.name(), large);
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    private void saveScreenshotFile(XSessionScreenshot xSessionScreenshot) {
        try {
            Path folder = Paths.get(ServerDir.getScreenshotsPath("xsession-" + xSessionScreenshot.getId()));
            // Locks on the interned canonical folder path, so every writer for the same session
            // folder in this JVM shares one monitor even with different Path objects.
            synchronized (folder.toFile().getCanonicalPath().intern()) {
                if (!Files.exists(folder)) {
                    Files.createDirectories(folder);
                }
                String allinone = Paths.get(folder.toString(), CoreConstants.ScreenshotType.allinone.name()).toString();
                // The old file is deleted first, so the append-mode stream still starts an empty
                // file.
                Files.deleteIfExists(Paths.get(allinone));
                try (FileOutputStream out = new FileOutputStream(allinone, true)) {
                    try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                        oos.writeObject(xSessionScreenshot);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("error", e);
        }
    }

    private void saveScreenshotFile(String xsessionId, String filename, byte[] data) {
        try {
            Path folder = Paths.get(ServerDir.getScreenshotsPath("xsession-" + xsessionId));
            // Same per-folder lock as the merged writer, so the two forms do not interleave for
            // one session.
            synchronized (folder.toFile().getCanonicalPath().intern()) {
                if (!Files.exists(folder)) {
                    Files.createDirectories(folder);
                }
                String one = Paths.get(folder.toString(), filename).toString();
                Files.deleteIfExists(Paths.get(one));
                Files.write(Paths.get(one), data);
            }
        } catch (IOException e) {
            logger.error("error", e);
        }
    }

    /**
     * Reads the allinone object and writes the requested size; size must be the name of a
     * ScreenshotType or valueOf throws and the method returns false. A missing file also gives
     * false, while allinone as the size writes nothing and still returns true.
     */
    public boolean fetchSnapshotImage(ETXID sessionId, String size, boolean hasAccess, OutputStream os) {
        Path file = Paths.get(ServerDir.getScreenshotsPath("xsession-" + sessionId.toString()), CoreConstants.ScreenshotType.allinone.name());
        try (FileInputStream inputStream = new FileInputStream(file.toFile())) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                XSessionScreenshot xSessionScreenshot = (XSessionScreenshot) objectInputStream.readObject();
                CoreConstants.ScreenshotType screenshotType = CoreConstants.ScreenshotType.valueOf(size);
                switch (screenshotType) {
                    case small:
                        os.write(xSessionScreenshot.getThumb());
                        break;
                    case medium:
                        os.write(xSessionScreenshot.getMedium());
                        break;
                    case full:
                        os.write(xSessionScreenshot.getLarge());
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            logger.debug("Problem pumping image to {}", os, e);
            return false;
        }
        return true;
    }

    /**
     * Resumed, Running and ShareConnected take a license.
     */
    public boolean isLicenseAllocEvent(final TXPMConstants.EventType eventType) {
        switch (eventType) {
            case Resumed:
            case Running:
            case ShareConnected:
                return true;
            default:
                return false;
        }
    }

    /**
     * Suspended, Terminated and ShareDisconnected give one back.
     */
    public boolean isLicenseFreeEvent(final TXPMConstants.EventType eventType) {
        switch (eventType) {
            case Suspended:
            case Terminated:
            case ShareDisconnected:
                return true;
            default:
                return false;
        }
    }

    /**
     * Share events identify the user through the join token rather than the session owner.
     */
    public boolean isSharedSessionEvent(TXPMConstants.EventType eventType) {
        switch (eventType) {
            case ShareConnected:
            case ShareDisconnected:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for exactly the six alloc and free events above.
     */
    public boolean isLicenseUsageChangeEvent(final TXPMConstants.EventType eventType) {
        if (!isLicenseFreeEvent(eventType) && !isLicenseAllocEvent(eventType)) {
            return false;
        }
        return true;
    }

    /**
     * Takes the event type by name; a null session is ignored, and an unknown name makes valueOf
     * throw, which is logged.
     */
    @Override
    public void logLicenseAllocHistory(ETXID sessionId, String eventTypeName, String token, Date eventDate) {
        try {
            if (sessionId != null) {
                TXPMConstants.EventType eventType = TXPMConstants.EventType.valueOf(eventTypeName);
                if (isLicenseUsageChangeEvent(eventType)) {
                    logLicenseAllocHistory(sessionId, token, eventType, eventDate);
                }
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    /**
     * For free events a session already moved to the archive is still found. The user is the join
     * token's user for share events and the owner otherwise. A record is written only when an
     * alloc event sees a count of exactly 1 or a free event sees 0; a Running event with a count
     * of 2 writes nothing.
     */
    public void logLicenseAllocHistory(ETXID sessionId, String token, final TXPMConstants.EventType eventType, Date eventDate) {
        try {
            if (isLicenseUsageChangeEvent(eventType)) {
                XSession xs = null;
                ETXID userId = null;

                xs = _xMapper.getXSession(sessionId);
                if (xs == null && isLicenseFreeEvent(eventType)) {
                    // check xs_archive
                    xs = _xMapper.getXSessionFromArchive(sessionId);
                }
                if (xs == null) {
                    logger.warn("Session not found for a new license alloc history: {}/{}", eventType, sessionId);
                } else {
                    SharingToken st = null;
                    if (isSharedSessionEvent(eventType)) {
                        st = parseJoinToken(token);
                        userId = st != null ? st.getUserId() : null;
                    } else {
                        userId = xs.getOwnerId();
                    }
                    boolean logit = false;
                    int allocated = 0;
                    // The second argument is 3 for a premium license type and 1 otherwise.
                    LicenseUsage lu = _xMapper.getLicensesInUse(userId, LicenseProviderFactory.getInstance().getProvider().getLicense().getType().isPremium() ? 3 : 1);
                    if (isLicenseAllocEvent(eventType)) {
                        if (lu.getUserCnt() == 1) {
                            allocated = 1;
                            logit = true;
                        }
                    } else if (isLicenseFreeEvent(eventType)) {
                        if (lu.getUserCnt() == 0) {
                            logit = true;
                        }
                    }
                    if (logit) {
                        logLicenseAllocHistory(xs, st, allocated, eventDate);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    /**
     * The site name is the cluster server name in a cluster and the hostname otherwise. Without a
     * token the owner holds the license and the session's client IP is used; with one, the token's
     * user and address. The user's last login address fills in a missing IP, and a null date means
     * now. Integrity violations on insert, such as a repeated record, are ignored; other errors
     * propagate.
     */
    @Transactional
    public void logLicenseAllocHistory(XSession xs, SharingToken token, int allocated, Date eventDate) {
        LicenseAllocHistory lah = new LicenseAllocHistory();
        lah.setSiteId(ETXID.fromString(core.getSiteId()));
        lah.setSiteName(core.isCluster() ? core.getServerNameInCluster() : core.getServerHostname());
        lah.setSessionId(ETXID.fromString(xs.getXSessionId()));
        if (token == null) {
            // no sharing token: the license holder is the session owner
            lah.setUserId(xs.getOwnerId());
            User u = _userMapper.getUserById(xs.getOwnerId());
            if (u != null) {
                lah.setUserName(u.getLogin());
                lah.setIpAddress(xs.getClientIP() != null ? xs.getClientIP() : u.getLastLoginFrom());
            }
        } else {
            lah.setUserId(token.getUserId());
            User u = _userMapper.getUserById(token.getUserId());
            if (u != null) {
                lah.setUserName(u.getLogin());
                lah.setIpAddress(token.getIpAddress() != null ? token.getIpAddress() : u.getLastLoginFrom());
            }
        }
        eventDate = eventDate != null ? eventDate : new Date();
        lah.setDateTime(eventDate);
        lah.setNodeId(xs.getNodeId());
        lah.setProfileId(xs.getProfileId());
        lah.setAllocated(allocated);
        try {
            _xMapper.insertLicenseAllocHistory(lah);
        } catch (Exception ex) {
            if (!ExceptionHelper.isIntegrity(ex)) {
                throw ex;
            }
        }
    }

    /**
     * Only a ClientLicenseProvider uploads. Rows for this site since the last uploaded record's
     * date, with a null from-date before any upload, are zipped as the CSV entry and pushed by
     * path; the temporary zip is removed afterwards whether or not the push worked, and nothing
     * happens when there are no rows.
     */
    @Override
    public void pushLicenseAllocHistory() {
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof ClientLicenseProvider) {
            LicenseAllocHistoryV2 lastHistory = lp.getLastUploadedLicenseAllocHistory();
            Date lastDate = null;
            if (lastHistory != null) {
                lastDate = lastHistory.getDateTime();
            }
            Query query = new Query();
            query.setETXUUIDFilter("siteId", ETXID.fromString(_core.getSiteId()));
            query.getDq().put("fromDate", lastDate);
            query.setPageSize(0);
            List<LicenseAllocHistory> histories = _xMapper.getLicenseAllocHistory(query);

            File tmpFile = null;
            if (histories != null && histories.size() > 0) {
                try {
                    tmpFile = createTempFile("outgoing", "report", "report-", ".zip");
                    tmpFile = saveToZipFile(histories, tmpFile, LICENSE_ALLOC_HISTORY_FILE, false, IDataColumnAware.Viewer.all.name(), null);
                    lp.pushLicenseAllocHistory(tmpFile.getAbsolutePath());
                } catch (IOException e) {
                    logger.error("error", e);
                } finally {
                    if (tmpFile != null) {
                        CoreUtils.removeFileSilent(tmpFile);
                    }
                }
            }
        }
    }

    /**
     * Unzips the file, inserts one record per CSV line and returns the number inserted. Lines that
     * fail to parse or insert are skipped with a trace log. A missing path gives the error
     * NoSuchFileException:<filename>, any other failure its message, and the unzipped folder is
     * removed in every case.
     */
    @Override
    @Transactional
    public Result importLicenseAllocHistory(String filename) {
        Result<Integer> result = new Result();
        File tempFolder = null;

        try {
            File tmpFile = new File(filename);

            if (tmpFile.exists() && tmpFile.isFile()) {
                tempFolder = unzipFile(filename);
                Path lahFile = Path.of(tempFolder.getAbsolutePath(), LICENSE_ALLOC_HISTORY_FILE);
                int total = 0;
                try (BufferedReader fileReader = new BufferedReader(new FileReader(lahFile.toFile()))) {
                    String line;
                    while ((line = fileReader.readLine()) != null) {
                        try {
                            LicenseAllocHistory lah = new LicenseAllocHistory();
                            lah.fromRow(line, IDataColumnAware.Viewer.all.name(), null);
                            _xMapper.insertLicenseAllocHistory(lah);
                            ++total;
                        } catch (Exception e) {
                            logger.trace("error", e);
                        }
                    }
                }
                result.setResult(total);
            } else {
                result.setFormatError("NoSuchFileException:" + filename);
            }
        } catch (Exception e) {
            result.setFormatError(e.getMessage());
        } finally {
            if (tempFolder != null) {
                CoreUtils.removeFolderSilent(tempFolder.toPath());
            }
        }
        return result;
    }

    @Override
    public LicenseAllocHistory getLastUploadedLicenseAllocHistory(String siteId) {
        return _xMapper.getLastUploadedLicenseAllocHistory(ETXID.fromString(siteId));
    }

    @Override
    public List<LicenseAllocHistory> getLicenseAllocHistory(Query q) {
        return _xMapper.getLicenseAllocHistory(q);
    }

    @Override
    public int deleteLicenseAllocHistory(ETXID id, ETXID siteId, Date fromDate, Date toDate) {
        return _xMapper.deleteLicenseAllocHistory(id, siteId, fromDate, toDate);
    }

    /**
     * The current OWNER becomes JOINED if it holds a token and INVITED otherwise, and a
     * participant with toUser's login becomes OWNER. If nobody matched, toUser is appended, so
     * reassigning to someone never invited adds them. An empty or null list is left alone and
     * nothing is saved.
     */
    private void switchShareUsersOwner(List<ShareUser> shareUsers, ShareUser toUser) {
        if (shareUsers != null && shareUsers.size() > 0) {
            boolean toInvitedUser = false;
            for (ShareUser su : shareUsers) {
                if (ShareUser.State.OWNER.equals(su.getState())) {
                    if (su.getToken() != null) {
                        su.setState(ShareUser.State.JOINED);
                    } else {
                        su.setState(ShareUser.State.INVITED);
                    }
                } else {
                    if (toUser.getLogin().equals(su.getLogin())) {
                        toInvitedUser = true;
                        su.setState(ShareUser.State.OWNER);
                    }
                }
            }
            if (!toInvitedUser) {
                shareUsers.add(toUser);
            }
            _xMapper.saveShareUsers(shareUsers, false);
        }
    }

    /**
     * Checks run first: the node-model row, reassign rights on its app, and the target user must
     * exist. The node is then told the new owner and login and waited on for up to 30 seconds; a
     * timeout or runtime error counts as failure and returns null with nothing changed. On success
     * the owner row, share list, events, notifications, cluster notice and audit follow, and the
     * former owner's id is returned.
     */
    public ETXID reassignSession(ETXID sessionId, ETXID userId) {
        NmXsession nmx = nodeModel.selectNmXsessionById(sessionId);
        checkNotFound(nmx, ApiErrors.notFoundSession);

        XAppProfile xapp = _xMapper.getXAppProfileById(nmx.getXappId());
        canReassign(xapp);

        User toUser = _userMapper.getUserById(userId);
        checkNotFound(toUser, ApiErrors.notFoundUser);

        XSession session = _xMapper.getXSession(sessionId);

        User fromUser = _userMapper.getUserById(nmx.getOwnerId());
        final String fromUserLogin = (fromUser != null) ? fromUser.getLogin() : "-";

        // Payload sent as ChangeSettings JSON: {"OwnerID": <new owner id>, "UserLoginName": <new
        // owner login>}.
        ObjectMapper m = new ObjectMapper();
        m.configure(SerializationFeature.INDENT_OUTPUT, true);
        ObjectNode rootNode = m.createObjectNode();

        rootNode.put("OwnerID", userId.toString());
        rootNode.put("UserLoginName", toUser.getLogin());

        try {
            String json = m.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
            TXPMReplyFuture<TXPMReply> future = _core.getCoreNodesApi().executeTXPM(QueryType.ChangeSettings, session.getNode(), session.getXSessionId(), json).run();
            TXPMReply response;
            try {
                response = future.getOrFail(30, TimeUnit.SECONDS);
            } catch (TXPMTimeoutException te) {
                response = TXPMReply.TIMEOUT_REPLY;
            } catch (RuntimeException re) {
                response = TXPMReply.REJECTED_REPLY;
            }
            if (response.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS) {
                return null;
            }
            nmx.setOwnerId(userId);
            nodeModel.updateNmXsessionOwnerId(nmx);

            List<ShareUser> shareUsers = null;
            if (session.isShared()) {
                shareUsers = core.sharing().getShareUsers(session);
                // toUser to OWNER 
                ShareUser owner = new ShareUser(toUser, session, ShareUser.State.OWNER);
                // The new owner is marked OWNER in the share list, which switchShareUsersOwner
                // merges with the previous owner's record.
                switchShareUsersOwner(shareUsers, owner);
            }
            this.publishEventToUsers(shareUsers, new CoreUserEvent(EventType.ShareStateChanged, sessionId));

            // send notification
            if (fromUser != null) {
                _core.getCoreMessagesApi().sendNotification(fromUser.getId(), null,
                        NotificationType.SessionReassignedTo,
                        session.getSessionTitle(), session.getTitle(),
                        SecurityContext.getCurrentUserLogin(),
                        toUser.getLogin(),
                        fromUserLogin);
                // The former owner gets SessionTerminated when the session was not shared and
                // SessionChanged when it was.
                if (shareUsers == null) {
                    core.coreEventsService().publishEvent("/user/" + fromUserLogin, new CoreUserEvent(EventType.SessionTerminated, sessionId));
                } else {
                    core.coreEventsService().publishEvent("/user/" + fromUserLogin, new CoreUserEvent(EventType.SessionChanged, sessionId));
                }
            }
            _core.getCoreMessagesApi().sendNotification(toUser.getId(), null,
                    NotificationType.SessionReassignedFrom,
                    session.getSessionTitle(), session.getTitle(),
                    SecurityContext.getCurrentUserLogin(),
                    toUser.getLogin(),
                    fromUserLogin);
            core.coreEventsService().publishEvent("/user/" + toUser.getLogin(), new CoreUserEvent(EventType.SessionChanged, sessionId));

            // Without sharing the participants are just the two owners, so a cluster notice reads
            // <sessionId>/<from>/<to>/<from>,<to>; a former owner who cannot be found is written
            // as "-".
            String participants = (shareUsers != null)
                    ? shareUsers.stream()
                            .filter(u -> StringUtils.isNotEmpty(u.getLogin()))
                            .map(u -> u.getLogin())
                            .collect(Collectors.joining(","))
                    : fromUserLogin + "," + toUser.getLogin();
            _core.notifyCluster(CoreConstants.ClusterNotification.SessionReassigned, sessionId.toString() + "/" + fromUserLogin + "/" + toUser.getLogin() + "/" + participants);

            core.audit().logEvent(LogMessage.XSESSION_REASSIGN, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), nmx.getNodeId(), nmx.getDisplayNumber(), nmx.getId(), 0l, fromUserLogin, toUser.getId());

            return fromUser != null ? fromUser.getId() : null;
        } catch (JsonProcessingException e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * Several rows can match one id. The preferred one has the same id and source "xsession", the
     * last such row winning; otherwise the first row is used, and the duplicates are logged. An
     * empty or null result gives null.
     */
    @Override
    public XSessionState getXSessionStateById(ETXID id) {
        List<XSessionState> results = _xMapper.getXSessionStateById(id);
        XSessionState result = null;
        if (results != null) {
            if (results.size() > 1) {
                List<String> ids = new ArrayList();
                for (XSessionState state : results) {
                    if (id.equals(state.getId()) && "xsession".equals(state.getSource())) {
                        result = state;
                    }
                    ids.add(state.getId().toString());
                }
                if (result == null) {
                    result = results.get(0);
                }
                logger.warn("more than one xsession records ({}) found while searching {}", String.join(",", ids), id);
            } else if (results.size() == 1) {
                result = results.get(0);
            }
        }
        return result;
    }
}
