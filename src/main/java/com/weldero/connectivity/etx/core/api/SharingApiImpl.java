/*
 * Manages sharing lists and the sharing of X sessions. Sharing lists are named groups of users
 * with an owner, and session sharing covers who may access a session, invitations by login or
 * email, and sharing control on the session's node. List operations go straight to the
 * sharing-list mapper. Session operations check the caller through SecurityContext and permission
 * helpers, write access rows through the X mapper, then send ShareControl TXPM commands to the
 * node, whose replies arrive later in callbacks. Invites and removals also notify users, publish
 * per-user events and send a cluster notification listing the affected logins.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.SharingListMapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionAccess;
import com.weldero.connectivity.etx.core.model.SessionInvite;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SharingList;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionState;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.server.ServerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on helpers not declared here, such as findXSession, findSharedXSession, isSessionOwner
 * and the can* permission checks, which throw to reject the caller.
 */
public class SharingApiImpl extends XSessionApiImpl implements SharingApi
{
    private static Logger logger = LoggerFactory.getLogger(SharingApiImpl.class);

    /**
     * Core facade used for settings, the nodes API (TXPM commands), messages, event publishing and
     * cluster notifications.
     */
    @Inject
    EtxCore _core;

    /**
     * Persists sharing lists and their member rows.
     */
    @Inject
    SharingListMapper _shareMapper;

    /**
     * Reads and writes session access rows, invitations and sessions for the session-sharing
     * methods.
     */
    @Inject 
    XMapperWrapper _xMapper;

    /**
     * Looks up users by id, for owners and invitees.
     */
    @Inject
    UserGroupsMapper _userMapper;

    /**
     * The list is inserted first because each member row needs the id read from the list returned
     * by create(SharingList). Members are added through addUser, so each gets an empty email and
     * is not view-only. A duplicate list surfaces as DuplicateSharingList and the whole
     * transaction fails.
     */
    @Transactional
    public SharingList create(ETXID ownerId, String name, List<ETXID> userIds) 
    {
        SharingList sharingList = new SharingList();
        sharingList.setOwnerId(ownerId);
        sharingList.setName(name);
        sharingList.setCreated(new Date());
        sharingList = create(sharingList);

        for(ETXID usId : userIds)
            addUser(sharingList.getId(), usId);
        
        return sharingList;
    }

    /**
     * Same as create, but each member keeps its email and view-only flag, and a member without an
     * id is stored under a freshly generated id.
     */
    @Transactional
    public SharingList createSharingList(ETXID ownerId, String name, List<ShareUser> users) {
        SharingList sharingList = new SharingList();
        sharingList.setOwnerId(ownerId);
        sharingList.setName(name);
        sharingList.setCreated(new Date());
        sharingList = create(sharingList);

        for(ShareUser usId : users)
            addSharingUser(sharingList.getId(), usId);

        return sharingList;
    }

    /**
     * Membership is replaced wholesale: all member rows are deleted, then the given ids are
     * re-added. An empty userIds list therefore leaves the list with no members.
     */
    @Transactional
    public SharingList update(ETXID sharingListId, String name, List<ETXID> userIds) 
    {
        SharingList sharingList = load(sharingListId);
        sharingList.setName(name);
        update(sharingList);

        deleteUsers(sharingListId);
        for(ETXID usId : userIds)
            addUser(sharingList.getId(), usId);
        
        return sharingList;
    }

    /**
     * Replaces members like update, but through addSharingUser, so emails and view-only flags are
     * stored.
     */
    @Transactional
    public SharingList updateSharingList(ETXID sharingListId, String name, List<ShareUser> users) {
        SharingList sharingList = load(sharingListId);
        sharingList.setName(name);
        update(sharingList);

        deleteUsers(sharingListId);
        for(ShareUser user : users)
            addSharingUser(sharingListId, user);

        return sharingList;
    }

    /**
     * Integrity violations from the insert, such as a unique-key clash, become the
     * DuplicateSharingList business error; any other exception is rethrown unchanged.
     */
    public SharingList create(SharingList sharingList) 
    {
        try
        {
            _shareMapper.insertSharingList(sharingList);
            return sharingList;
        }
        catch(Exception e) 
        {
            if(ExceptionHelper.isIntegrity(e))
                throw ApiErrors.DuplicateSharingList.throwBusiness();

            throw e;
        }
        
    }

    /**
     * Returns the row count reported by the mapper and maps integrity violations the same way as
     * create.
     */
    public int update(SharingList sharingList) 
    {
        try 
        {
            return _shareMapper.updateSharingList(sharingList);
        }
        catch(Exception e) 
        {
            if(ExceptionHelper.isIntegrity(e))
                throw ApiErrors.DuplicateSharingList.throwBusiness();

            throw e;
        }
    }

    public SharingList load(ETXID sharingListId) 
    {
        return _shareMapper.loadById(sharingListId);
    }

    /**
     * Member rows are deleted before the list row, and both deletes share one transaction.
     */
    @Transactional
    public void delete(ETXID sharingListId) 
    {
        _shareMapper.deleteUsers(sharingListId);
        _shareMapper.deleteSharingList(sharingListId);
    }

    public List<SharingList> load(Query q) 
    {
        return _shareMapper.load(q);
    }

    public int count(Query q) 
    {
        return _shareMapper.count(q);
    }

    /**
     * Stores the member with an empty email and view-only set to false.
     */
    public int addUser(ETXID sharingListId, ETXID userId) {
        return _shareMapper.insertUser(sharingListId, userId, "", false);
    }

    /**
     * Mutates the passed ShareUser: a null email is replaced by an empty string before the insert.
     * The generated id is only passed to the mapper and is not set back on shareUser. Example: id
     * null, email null, viewOnly true gives a new id, email "" and viewOnly true.
     */
    public int addSharingUser(ETXID sharingListId, ShareUser shareUser) {
        ETXID userId = shareUser.getId();
        if(userId == null)
            userId = ETXID.generate();

        if (shareUser.getEmail() == null)
            shareUser.setEmail("");

        return _shareMapper.insertUser(sharingListId, userId, shareUser.getEmail(), shareUser.isViewOnly());
    }

    /**
     * Normalizes a null email to "" on the passed object, like addSharingUser, and returns the
     * mapper's row count.
     */
    public int updateSharingUser(ETXID shareId, ShareUser usr)
    {
        if (usr.getEmail() == null)
            usr.setEmail("");
        return _shareMapper.updateUser(shareId,usr.getId(),usr.getEmail(),usr.isViewOnly());
    }

    public void deleteUser(ETXID sharingListId, ETXID userId, String email) 
    {
        _shareMapper.deleteUser(sharingListId, userId, email);
    }

    public void deleteUsers(ETXID sharingListId) 
    {
        _shareMapper.deleteUsers(sharingListId);
    }

    /**
     * Keeps members that have a login, and login-less members only when they have a non-empty
     * email. For example, {login null, email ""} is dropped, {login null, email "x@y"} is kept and
     * {login "ann"} is kept. A null result from the mapper yields an empty list.
     */
    public List<ShareUser> loadUsers(ETXID sharingListId) 
    {
        List<ShareUser> users = _shareMapper.loadUsers(sharingListId);
        List<ShareUser> result = new ArrayList<>();
        if (users != null) {
            for (ShareUser u : users) {
                if (u.getLogin() == null)
                {
                    if (StringUtils.isNotEmpty(u.getEmail()))
                        result.add(u);
                    continue;
                }
                result.add(u);
            }
        }
        return result;
    }

    /**
      Returns list of users participating in XSession
     */
    @Override
    @Transactional
    public List<ShareUser> getShareUsers(XSession session) {

        List<ShareUser> ret = _xMapper.getXSessionAccess(session.getId());
        Iterator<ShareUser> i = ret.iterator();
        // Stays true only if every non-deleted row has a null id, meaning the only participants
        // are email invitees.
        boolean viaEmailOnly = true;
        while(i.hasNext()) {
            ShareUser user = i.next();
            // Deleted rows are removed from the returned list itself through the iterator, so
            // callers never see them.
            if(user.isDeleted()) {
                i.remove();
                continue;
            }
            
            if(user.getId() != null)
                viaEmailOnly = false;
        }

        // Example: rows [deleted bob, email-only x@y] leave [x@y] with viaEmailOnly true, so this
        // branch runs and may append the owner.
        if(ret.size() == 0 || viaEmailOnly) { // no registered participants

            // only for a running session
            XSessionState xss = _core.xSession().getXSessionStateById(session.getId());
            // A missing state or a non-zero end state means the session is not running, so the
            // list is returned without the owner row.
            if(xss == null || xss.getEndState() != 0)
                // do not generate this for ended or disconnected sessions
                return ret;
            
            // creating dummy participant for owner
            User ownerUser = _userMapper.getUserById(session.getOwnerId());
            ShareUser owner = new ShareUser(ownerUser, session, ShareUser.State.OWNER);
            // The owner row's token is the session's XSessionId, and the row is upserted so
            // repeated calls do not add a second owner.
            owner.setToken(session.getXSessionId());
            _xMapper.upsertXSessionAccess(owner);
            ret.add(owner);
        }
        
        return ret;
    }

    @Transactional
    public void saveShareUsers(XSession session, List<ShareUser> users) {
        saveShareUsers(session, users, false);
    }

    /**
     * Validates every user before anything is written, so a rejected user leaves the stored access
     * rows unchanged. When invite is true, it also assigns each user's state before the save.
     */
    private void saveShareUsers(XSession session, List<ShareUser> users, boolean invite) {
        // An empty list returns before any permission check. A null list passes this test and
        // reaches the loop below.
        if(users != null && users.size() < 1)
            return;

        XSession s = null;

        // check the rights:
        if(!isSessionOwner(session)) { 
            // A caller who does not own the session must see it as a shared session and hold an
            // access row that canEditShareUsers accepts. The owner instead loads it directly.
            s = findSharedXSession(SecurityContext.getCurrentUserId(), session.getId(), true);
            ShareUser me = _xMapper.getXSessionAccess(session.getId(), SecurityContext.getCurrentUserId());
            canEditShareUsers(s, me);
        } 
        else 
            s = findXSession(session.getId(), true);

        // restricted group check
        AttributeEntity restrictedGroupId = CoreUtils.getAttribute(
            s.getDynamicAttrs(), 
            Meta.RestrictSharingToGroup.getId());

            // Null when the session has no RestrictSharingToGroup attribute, which turns the group
            // check below off.
            Set<String> allowedUsers = restrictedGroupId != null ? getUsersInGroups(restrictedGroupId.getValue()) : null;
        
        boolean unregisterUser = false;
      
        for(ShareUser u : users) {

            // A user with no login is an unregistered invitee, so the email must be valid and the
            // server settings are checked after the loop.
            if(StringUtils.isEmpty(u.getLogin())) {
                if(isInvalidEmail(u.getEmail()))
                    throw ApiErrors.InvalidUserEmail.throwBusinessWithHttpError(400, 
                        u.getEmail());
                unregisterUser = true;
            }

            // In a restricted session, each user must match a group member by email or by login;
            // otherwise the call fails with 403 before anything is saved.
            if(allowedUsers != null && !allowedUsers.contains(u.getEmail()) && !allowedUsers.contains(u.getLogin()))
                    throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(
                        403,
                        ApiErrors.notInRestrictedSharingGroup.name(), 
                        u.getEmail());
            
            // The session owner is recorded as OWNER and everyone else as INVITED; outside invite
            // mode the states are left as supplied.
            if(invite) {
                if(session.getOwnerId().equals(u.getId()))
                    u.setState(ShareUser.State.OWNER);
                else
                    u.setState(ShareUser.State.INVITED);
            }
            

        }

        // Inviting an unregistered user requires both the email server and user auto-registration
        // to be enabled, otherwise a 403 error is raised.
        if(unregisterUser) {
            if(!_core.getSettings().isEnableEmailServer())
                throw ApiErrors.SmtpDisabled.throwBusinessWithHttpError(403);

            if(!_core.getSettings().isUserAutoRegister())
                throw ApiErrors.UserAutoRegisterDisabled.throwBusinessWithHttpError(403);
        }
        
        // All users are saved in one mapper call only after every check has passed.
        _xMapper.saveShareUsers(users, invite);
    }

    /**
     * Groups users by session id, then invites each group through its own transactional call.
     * Example: [a(s1), b(s2), c(s1)] gives {s1:[a,c], s2:[b]}. Sessions are processed in HashMap
     * order, which is unspecified.
     */
    @Override
    public void inviteShareUsers(List<ShareUser> users) {
        
        // we have to split list of share users by session and call separatelly transaction
        HashMap<ETXID, List<ShareUser>> shareSessions = new HashMap<>();
        for(ShareUser u : users) {
            // A user with a null session id falls into a group keyed by null, since HashMap allows
            // a null key.
            List<ShareUser> shareUsers = shareSessions.get(u.getSessionId());
            if(shareUsers == null) {
                shareUsers = new ArrayList<>();
                shareSessions.put(u.getSessionId(), shareUsers);
            }
            shareUsers.add(u);
        }

        for(Map.Entry<ETXID, List<ShareUser>> entry : shareSessions.entrySet()) {
            inviteShareUsers(entry.getKey(), entry.getValue());
        }
    }    
    
    /**
     * Saves the users with invite states, then notifies each one. Users with both an id and a
     * login get an in-app notification and a ShareInvited event on "/user/<login>". All others get
     * an email carrying their token, but only when the email server is enabled. It ends with a
     * SessionRenamed cluster notification for the registered logins.
     */
    @Transactional
    protected void inviteShareUsers(ETXID sid, List<ShareUser> users) {
        
        XSession session = _xMapper.getXSession(sid);

        // record state, invite users:
        saveShareUsers(session, users, true);

        // send email/notification with invitation to the user.. also if they are already here (edit)
        String sessionTitle = session.getTitle();
        SimpleUser owner = _userMapper.getUserById(session.getOwnerId());

        // The invitation emails use the site base URL with the https scheme.
        String serverUrl = ServerFactory.getInstance().getSiteBaseURL("/", CoreConstants.SCHEME.https);

        for(ShareUser u : users) {
            
            // if there is user id, notificate locally
            if(u.getId() != null && !StringUtils.isEmpty(u.getLogin())) {
                _core.getCoreMessagesApi().sendNotification(
                    u.getId(), 
                    null, 
                    NotificationType.NTSessionShared, 
                    sessionTitle, 
                    SecurityContext.getCurrentUserLogin(), 
                    u.getSessionId().toString());

                // event for currently logged in user
                _core.coreEventsService().publishEvent("/user/"+u.getLogin(), 
                    new CoreUserEvent(EventType.ShareInvited, u.getSessionId()));
            }
            else
            { // email notification
                if(_core.getSettings().isEnableEmailServer()) {
                    _core.getCoreMessagesApi().sendEmail(
                        owner, 
                        u.getEmail(), 
                        NotificationType.ETSessionShared, 
                        owner.getLogin(), 
                        null,
                        SecurityContext.getCurrentUserLogin(), 
                        u.getToken(), 
                        serverUrl);
                }
            }
        }

        // generate cluster event for renaming
        String usersCSV = users
            .stream()
            .filter(u -> StringUtils.isNotEmpty(u.getLogin()))
            .map(u -> u.getLogin())
            .collect(Collectors.joining(","));

        _core.notifyCluster(
            CoreConstants.ClusterNotification.SessionRenamed, 
            session.getXSessionId() + "/" + usersCSV);
        
    }
    
    /**
     * The session id is taken from the first user, so all users are treated as belonging to that
     * session. The caller's own access row and shared view of the session are checked before any
     * change. Every user passes canRemoveShareUser before the first delete. The method returns the
     * total number of rows removed.
     */
    @Override
    public int removeShareUsers(List<ShareUser> users)
    {
        int totalRemoved = 0;
        
        // we always need sessionId, fetch it from first user..
        ETXID xSessionID = users != null && users.size() > 0 ? users.get(0).getSessionId() : null;
        // check the rights:

        // find me in the session
        ShareUser me = _xMapper.getXSessionAccess(xSessionID, SecurityContext.getCurrentUserId());
        
        // we need store copy of XSession here.. underlying users are removed by "users"!
        XSession xs = findSharedXSession(SecurityContext.getCurrentUserId(), xSessionID, true);
        
        // Runs before the removal loops, so a caller without edit rights removes nothing.
        canEditShareUsers(xs, me);

        if(users != null) {
            for(ShareUser u : users) {
                canRemoveShareUser(xs, u);
            } //for
            
                for(ShareUser u : users) {
                    int removed = 0; // number of removed
                    // A user missing either a login or an id is only an invitation, so just the
                    // invite row is deleted and no node command is sent.
                    if(StringUtils.isEmpty(u.getLogin()) || u.getId() == null) {
                    // remove just invitation:
                        removed = _xMapper.deleteXSessionInvite(u);
                        totalRemoved += removed;

                    } else {
                        // disconnect user
                        {
                            // disconnect the current participant
                        removed = _xMapper.removeXSessionAccess(u);
                        totalRemoved += removed;
                        // A null token is sent to the node as an empty string.
                        String token =  u.getToken();
                        if(token == null)
                            token = "";
                            
                        // Registered users are told through their per-user channel first.
                        // ShareControl code 2 then asks the node to disconnect them; the reply is
                        // only logged.
                        _core.coreEventsService().
                                publishEvent("/user/"+u.getLogin(), 
                                new CoreUserEvent(EventType.ShareRemoved, u.getSessionId()));
                        
                            // disconnect (connect) from etxpm when user is online:
                            _core.getCoreNodesApi()
                                .executeTXPM(QueryType.ShareControl, xs.getNode())
                                .params( xs.getXSessionId(), token, (byte)2)
                                .run(new TXPMQuery.IOnReply()
                            {
                                @Override
                                public void onReply(TXPMQuery q, TXPMReply response)
                                {
                                    logger.debug("Sharing disconnected:{}", response.getReplyCode());
                                }
                            });
                        }
                    }
                } // for
                // generate cluster event for renaming
                String usersCSV = users
                    .stream()
                    .filter(u -> StringUtils.isNotEmpty(u.getLogin()))
                    .map(u -> u.getLogin())
                    .collect(Collectors.joining(","));

                _core.notifyCluster(
                    CoreConstants.ClusterNotification.SessionRenamed, 
                    xs.getXSessionId() + "/" + usersCSV);
        }

        // Example: removing one invitation row and one participant row returns 2.
        return totalRemoved;
    }


    /**
     * The caller must pass canControl. An audit entry is written before the node is contacted.
     */
    @Override
    public void pauseSharing(XSession session) {
                
        // check the rights:
        ShareUser me = _xMapper.getXSessionAccess(session.getId(), SecurityContext.getCurrentUserId());
        canControl(me, session);

        CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_SHARED_PAUSE, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), session.getNode().getId(), session.getDisplayNumber(), session.getId(), 0, null, null );
        // first pass control to the owner, then stop the sharing.. this will also send message to the owner...
        _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, session.getNode())
                .params(session.getXSessionId(), session.getXSessionId(), (byte)1)
                .run(new TXPMQuery.IOnReply() {
            @Override
            public void onReply(TXPMQuery q, TXPMReply response)
            {
                // The stop command (code 4, empty token) is issued from inside the first reply, so
                // it is sent only after the node has answered the pass-control command (code 1,
                // with the session's own XSessionId as the token).
                logger.debug("Sharing control passed to {}, result:{}", session.getOwnerId(), response.getReplyCode());
                // now we can stop sharing:
                _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, session.getNode()).params(session.getXSessionId(), "", (byte)4)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response)
                    {
                        logger.debug("Sharing paused:" + response.getReplyCode());
                    }
                });
            }
        });
    }

    /**
     * Public entry point; it always checks the caller's control rights.
     */
    @Override
    public void start(XSession session) {
        start(session, true);
    }
    /**
     * With checkPermission false, the caller's access row is not checked, as joinAdmin needs.
     * Getting the share users may create the owner row as a side effect. The audit entry lists at
     * most about ten participant names.
     */
    public void start(XSession session, boolean checkPermission) {
        if(checkPermission) {
            // check the rights:
            ShareUser me = _xMapper.getXSessionAccess(session.getId(), SecurityContext.getCurrentUserId());
            canControl(me, session);
        }

        String ipAddress = SecurityContext.getCurrentUserIP();
        List<ShareUser> users = getShareUsers(session);
        String sharedUsers = getSharedUserNames(users, 10);

        CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_SHARED, session.getOwnerId(), ipAddress, session.getNode().getId(), session.getDisplayNumber(), session.getId(), 0, sharedUsers, null);
        // ShareControl code 3 starts sharing. Everything after the log line runs later in the
        // node's reply.
        _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, session.getNode()).params(session.getXSessionId(), "", (byte)3)
            .run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response)
                {
                    logger.debug("Sharing started:{}", response.getReplyCode());

                    // Reads the sharing state of the session object passed in, so the
                    // window-manager launch happens only when that object showed sharing as
                    // Stopped.
                    if (session.getSharingState() != XSession.SharingState.Stopped)
                        return;

                    AttributeEntity tmp = ((XAppProfileApiImpl)_core.xAppProfile()).getXAppAttrByXSession(session.getId(),Meta.Mode);
                    AttributeEntity mwm = ((XAppProfileApiImpl)_core.xAppProfile()).getXAppAttrByXSession(session.getId(),Meta.MultipleWindowModeWManager);

                    // The window manager is considered only when the MultipleWindowModeWManager
                    // attribute exists and is not "X".
                    if(mwm != null && !"X".equals(mwm.getValueAsString()))
                    {
                        Mode mode = null;
                        // A missing Mode attribute or an unknown value raises an exception that is
                        // swallowed here, leaving mode null so no window manager is launched.
                        try {
                            mode = Mode.valueOf(tmp.getValueAsString());
                        } catch (Exception e) {}

                        if( mode == Mode.passive || mode == Mode.application )
                        {
                            // for passive and application modes make sure a window manager
                            // is running to correctly handle Mirroring Points.
                            Map<String, String> unDocs = new HashMap<>();
                            CoreSettings settings = _core.getSettings();

                                // An optional undocumented flag can override which window manager
                                // the launch uses; a blank value is ignored.
                                String customWM = settings.getUndocFlags().get("undoc.server.ShareSessionXWindowsManager");
                            if(customWM != null && customWM.trim().length() > 0)
                                unDocs.put("ShareSessionXWindowsManager", customWM);
                                
                                ((XAppProfileApiImpl)_core.xAppProfile()).launch(
                                    session,
                                    "HSWindowManager",
                                    unDocs);
                            logger.debug("Supporting window manager started, sessionId {}", session.getId());
                        }
                    }

                }
                });
    }

    /**
     * Builds a comma-separated audit string, using the login when present and the email otherwise.
     * It returns null for a null or empty list, or for a non-positive max.
     */
    private String getSharedUserNames(List<ShareUser> users, int max) {

        if ( (users == null) || (users.size()==0) || (max <= 0) )
            return null;

        String sharedUsers = "";
        int counter = 0;
        for (ShareUser u : users)
        {
            if(StringUtils.isNotEmpty(u.getLogin()))
                sharedUsers += u.getLogin()+",";
            else
                sharedUsers += u.getEmail()+",";

            if (++counter > max )
                break;
        }
        // When there are more users than max, "..." is appended after the trailing comma;
        // otherwise the last comma is dropped. Example: [alice, login-less bob@x] with max 10
        // gives "alice,bob@x".
        if (max < users.size() )
            sharedUsers += "...";
        else
            sharedUsers = sharedUsers.substring(0, sharedUsers.length() - 1); //remove last comma


        return sharedUsers;
    }

    /**
     * Requires canControl and writes an audit entry, then sends ShareControl code 5 with an empty
     * token; the reply is only logged.
     */
    @Override
    public void stop(XSession session) {
        // check the rights:
        ShareUser me = _xMapper.getXSessionAccess(session.getId(), SecurityContext.getCurrentUserId());
        canControl(me, session);

        CoreFactory.getInstance().audit().logEvent(LogMessage.SESSION_SHARED_STOP, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), session.getNode().getId(), session.getDisplayNumber(), session.getId(), 0, null, null );
        _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, session.getNode()).params(session.getXSessionId(), "", (byte)5)
            .run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response)
                {
                    logger.debug("Sharing stopped:{}", response.getReplyCode());
                }
            });
    }

    @Override
    public void passControl(XSession session, ShareUser user)
    {
        // A null user means control goes to the caller; the audit entry then records collaborative
        // mode instead of a pass of control.
        ETXID userId = user != null ? user.getId() : SecurityContext.getCurrentUserId();

        // get session as the target user:
        XSession s = findSharedXSession(userId, session.getId(), true);
        
        // check the rights:
        ShareUser me = _xMapper.getXSessionAccess(session.getId(), SecurityContext.getCurrentUserId());

        // The target's access row is looked up only for an explicit user; otherwise canPassControl
        // receives null.
        ShareUser toJoinedUser = null;
        if (user != null)
            toJoinedUser = _xMapper.getXSessionAccess(session.getId(), userId);

        canPassControl(s, me, toJoinedUser);

        // The token names the target participant: empty for a null user, a null token, or any
        // collaborative session.
        String token = user == null ? "" : user.getToken();
        if(token == null)
            token = "";

        if(session.isCollaborative())
            token = "";

        // A view-only target is rejected with 400 after the rights check and before any audit or
        // node command.
        if (user != null && user.isViewOnly()) //trying change presenter in view permission
            throw ApiErrors.noParticipatePermission.throwBusinessWithHttpError(400);

        CoreFactory.getInstance().audit().logEvent((user == null ? LogMessage.SESSION_SHARED_COLLABORATIVE_MODE : LogMessage.SESSION_SHARED_PASS_CONTROL),
                SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), s.getNode().getId(),
                s.getDisplayNumber(), s.getId(), 0, null, user == null ? null : user.getId());

        // ShareControl code 1 passes control using the token worked out above, against the session
        // as seen by the target user.
        _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, s.getNode()).params(s.getXSessionId(), token, (byte)1)
                .run(new TXPMQuery.IOnReply() {
            @Override
            public void onReply(TXPMQuery q, TXPMReply response)
            {
                logger.debug("Sharing control passed to {}, result:{}", user, response.getReplyCode());
            }
        });
    }

    @Override
    public void markAsJoined(ETXID sessionId, String token, ETXID userId)
    {
        // Sets the access row to JOINED, matched by session, token and user.
        _xMapper.updateSessionAccessState(sessionId, token, userId, ShareUser.State.JOINED);
    }

    @Override
    public void markAsUnJoined(ETXID sessionId, String token, ETXID userId)
    {
        // Sets the access row to DEPARTED, matched by session, token and user.
        _xMapper.updateSessionAccessState(sessionId, token, userId, ShareUser.State.DEPARTED);
    }

    @Override
    public XSession unJoin(ETXID sessionId) {

        // Without a join token the caller is not connected, so only a stored JOINED state is moved
        // to DEPARTED, and null is returned.
        ETXID userId = SecurityContext.getCurrentUserId();
        final String token = _xMapper.getJoinToken(sessionId, userId);
        if (token==null) {
            final SessionAccess sessionAccess = _xMapper.getSessionAccess(userId,sessionId);
            if ((sessionAccess!=null) && (sessionAccess.getState() == ShareUser.State.JOINED ) ) {
                markAsUnJoined(sessionId,token,userId);
            }
            return null;
        }


        final XSession session = _xMapper.getXSession(sessionId);
        // ShareControl code 6 disconnects the joined user. The DEPARTED state is written only when
        // the node replies, after this method has returned.
        _core.getCoreNodesApi().executeTXPM(QueryType.ShareControl, session.getNode()).params(session.getXSessionId(), token, (byte)6)
                .run(new TXPMQuery.IOnReply() {
                    @Override
                    public void onReply(TXPMQuery q, TXPMReply response) {
            logger.debug("Joined session disconnected:{}", sessionId, response.getReplyCode());
                markAsUnJoined(sessionId,token,userId);
        }
        });
        // The join token is cleared only on the returned object.
        session.setJoinToken(null);
        return session;
    }

    public XSession joinSharedLink(ETXID userId, String token) {
        // Publishes ShareInviteeCleared on the shared "/user" channel only after the transactional
        // store step has returned.
        XSession ret = joinSharedLinkStore(userId,token);

        _core.coreEventsService().
            publishEvent("/user", 
            new CoreUserEvent(EventType.ShareInviteeCleared, ret.getId()));

        return ret;
    }


    public QueryResult<SessionInvite> getSessionInvites(Query query) {
        List<SessionInvite> results = _xMapper.getSessionInvites(query);

        // The reported total is the size of the returned list, not a separate count query.
        return new QueryResult<>(results.size(), results);
    }

    @Override
    public SessionInvite getSessionInvite(ETXID inviteId) {

        // Filters by invite id and returns the first match, or null when there is none.
        Query query = new Query();
        query.setETXUUIDFilter("id", inviteId);
        List<SessionInvite> results = _xMapper.getSessionInvites(query);

        if (results != null && results.size() > 0) {
            return results.get(0);
        }

        return null;
    }

    @Transactional(exceptionMessage = "Cannot access shared session via link")
    protected XSession joinSharedLinkStore(ETXID userId, String token) {
        // The link can only be redeemed by the signed-in user named in userId.
        if(!SecurityContext.getCurrentUserId().equals(userId))
            throw ApiErrors.SharingAccessDenied.throwBusiness();

        SimpleUser u = _userMapper.getUserById(userId);

        ShareUser su = _xMapper.getXSessionInvite(token);
        if(su == null)
            throw ApiErrors.SharingAccessDenied.throwBusiness();

        if(!u.getEmail().trim().equalsIgnoreCase(su.getEmail().trim()))
            throw ApiErrors.SessionAccessDenied.throwBusiness();

        // remove from un-registered users
        _xMapper.deleteXSessionInvite(su);

        // The invitation is turned into a registered access row: INVITED state, the user's id, and
        // no token.
        su.setState(ShareUser.State.INVITED);
        su.setId(u.getId());
        su.setToken(null);
        _xMapper.upsertXSessionAccess(su);

        // this ensures permissions to session
        XSession ret = _xMapper.getXSession(su.getSessionId());
        if(ret == null)
            throw ApiErrors.SharingStopped.throwBusiness();

        return ret;
    }

    @Transactional
    public void joinAdmin(String adminLogin, ETXID sessionId) {
        if(adminLogin == null)
            throw new IllegalArgumentException();

        // A leading "+" is stripped, so "+root" joins as "root".
        if(adminLogin.startsWith("+"))
            adminLogin = adminLogin.substring(1);

        XSession session = _xMapper.getXSession(sessionId);

        // Starts sharing without a permission check when the session is not yet Shared.
        if (session.getSharingState() != XSession.SharingState.Shared )
        {
            // start sharing to be able to join the user, without the permission check
            start(session, false);
        }

        // Any state other than NONE means the admin already participates, so no second row is
        // written.
        List<ShareUser> users = getShareUsers(session);
        for(ShareUser u : users) {
            if(adminLogin.equals(u.getLogin()) && u.getState() != ShareUser.State.NONE)
                return; // user is already in session, don't join him again !!!
        }

        SimpleUser u = _core.users().getUser(adminLogin);
        ShareUser adminParticipant = new ShareUser(u, session, ShareUser.State.INVITED);
        // The admin is added as INVITED through an upsert of the access row.
        _xMapper.upsertXSessionAccess(adminParticipant);
    }
}
