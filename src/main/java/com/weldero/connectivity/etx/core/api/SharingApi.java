/*
 * Declares session sharing: listing, inviting and removing share users, starting, pausing and
 * stopping sharing of an XSession, passing control to one user, marking joins by session id, token
 * and user id, and reading an invite.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SessionInvite;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.XSession;

import java.util.List;

/**
 * Session sharing: invitations, participants and control.
 */
public interface SharingApi {

    List<ShareUser> getShareUsers(XSession session);

    void inviteShareUsers(List<ShareUser> users);

    int removeShareUsers(List<ShareUser> users);

    void pauseSharing(XSession session);

    void start(XSession session);

    void stop(XSession session);

    void passControl(XSession session, ShareUser user);

    /**
     * markAsJoined and markAsUnJoined take the same three arguments.
     */
    void markAsJoined(ETXID sessionId, String token, ETXID userId);

    void markAsUnJoined(ETXID sessionId, String token, ETXID userId);

    XSession unJoin(ETXID sessionId);

    SessionInvite getSessionInvite(ETXID inviteId);
}
