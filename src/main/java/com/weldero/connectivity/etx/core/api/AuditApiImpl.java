/*
 * Writes audit log entries. Each logEvent overload builds a LogEvent from the message, user and
 * remote IP, passing 1 as the first constructor argument, then sets just the optional fields it
 * receives. All overloads funnel into insertLogEvent, which first normalises the event through
 * prepareParams and then stores it through LogMapperWrapper. prepareParams reassigns user and
 * parameter fields for two message ids, fills a missing profile object from the session, and trims
 * the string parameter.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.mappers.LogMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.LogObjectType;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.security.LogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditApiImpl implements AuditApi {
    
    private static Logger logger = LoggerFactory.getLogger(AuditApiImpl.class);

    @Inject
    private LogMapperWrapper logMapper;
    @Inject
    private UsersApi usersApi;
    @Inject
    private XMapperWrapper _xMapper;
    @Inject
    private UserGroupsMapper userMapper;
    
    public AuditApiImpl() {
    
    }
    
    /**
     * Overloads differ only in which optional fields they set; fields they don't touch keep
     * whatever the LogEvent constructor leaves.
     */
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, String strParam, ETXID objectId, String messageText) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setParamStr(strParam);
        e.setObjectId(objectId);
        e.setMessage(messageText);
        insertLogEvent(e);
    }

    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, String strParam, ETXID objectId) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setParamStr(strParam);
        e.setObjectId(objectId);
        insertLogEvent(e);
    }
    
    /**
     * longParam is a primitive long, so overloads taking it always write a value and cannot leave
     * it unset.
     */
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam, ETXID objectId) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setParamLong(longParam);
        e.setParamStr(strParam);
        e.setObjectId(objectId);
        insertLogEvent(e);
    }

    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID objectId) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setObjectId(objectId);
        insertLogEvent(e);
    }

    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setParamLong(longParam);
        e.setParamStr(strParam);
        insertLogEvent(e);
    }
    
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam, String messageText) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setParamLong(longParam);
        e.setParamStr(strParam);
        e.setMessage(messageText);
        insertLogEvent(e);
    }    

    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        insertLogEvent(e);
    }    
    
    /**
     * The fullest overload: displayNumber is an Integer and may be null, while the session id is
     * what prepareParams later uses for profile events.
     */
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID nodeId, Integer displayNumber, ETXID sessionId, long longParam, String strParam, ETXID objectId) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setNodeId(nodeId);
        e.setDisplayNumber(displayNumber);
        e.setSessionId(sessionId);
        e.setParamLong(longParam);
        e.setParamStr(strParam);
        e.setObjectId(objectId);
        insertLogEvent(e);
    }    
    
    /**
     * nodeId is stored both as the node and as the object of the event.
     */
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID nodeId, String strParam) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, userId, remoteIP);
        e.setNodeId(nodeId);
        e.setParamStr(strParam);
        e.setObjectId(nodeId);
        insertLogEvent(e);
    }

    /**
     * No user or remote IP is recorded; both are passed as null, and nodeId again doubles as the
     * object id.
     */
    @Override    
    @LogEvent
    public void logEvent(LogMessage message, ETXID nodeId, long longParam, String strParam) {
        com.weldero.connectivity.etx.core.model.LogEvent e =  new com.weldero.connectivity.etx.core.model.LogEvent(1, message, null, null);
        e.setNodeId(nodeId);
        e.setParamLong(longParam);
        e.setParamStr(strParam);
        e.setObjectId(nodeId);
        insertLogEvent(e);
    }

    /**
     * A caller-built event still goes through prepareParams, which changes that same object in
     * place.
     */
    @Override    
    @LogEvent
    public void logEvent(com.weldero.connectivity.etx.core.model.LogEvent e) {
        insertLogEvent(e);
    }     
    
    /**
     * prepareParams must run before the insert so that the stored row holds the adjusted user,
     * object and parameter.
     */
    private void insertLogEvent(com.weldero.connectivity.etx.core.model.LogEvent e) {
        prepareParams(e);
        logMapper.insertLogEvent(e);            
    }
            
    /**
     * Public and mutating: it rewrites fields of the event it is given and returns nothing.
     */
    public void prepareParams(com.weldero.connectivity.etx.core.model.LogEvent event) {
        int messageId = event.getMessageId();
        switch(messageId) {
            case 1104:
            case 1110:
                // the target user is logged as parameter, the creator (given by login) as user
                User eventTargetUser = userMapper.getUserById(event.getUserId());
                User eventCreator = usersApi.getUser(event.getParamStr());
                // Each replacement happens only if its lookup succeeds, so an unknown creator
                // login leaves the target's id in userId.
                if (eventCreator != null)
                    event.setUserId(eventCreator.getId());
                if (eventTargetUser != null)
                    event.setParamStr(eventTargetUser.getLogin());
                break;
        }
        
        //for profile events without an object, take the profile of the session
        if (LogObjectType.parse(messageId) == LogObjectType.Profile) {
            // An object id set by the caller wins; the session's profile is used only when none
            // was given and a session id is present.
            if (event.getObjectId() == null && event.getSessionId() != null) {
                XSession session = _xMapper.getXSession(event.getSessionId());
                if (session != null)
                    event.setObjectId(session.getProfileId());
            }
        }            
        
        // Trimming comes last so that the login placed in paramStr for 1104 and 1110 also passes
        // through CoreUtils.trim; a null paramStr is left null.
        if (event.getParamStr() != null)
            event.setParamStr(CoreUtils.trim(event.getParamStr()));
    }      

}
