package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LoginContext;
import com.weldero.connectivity.etx.core.model.User;

/**
 * Login processing: success and failure handling, logoff and stored-user tokens.
 */
public interface AuthenticateApi {

    /** Starts a sign-in; the result is published on "/user/" + the context's session token. */
    void userLogin(AuthContext loginObject);

    User userLoggedIn(LoginContext loginContext, String password, String locale, String remoteIP);

    void userLoggedOff(ETXID userId, String userLogin, String remoteIP, CoreConstants.CleanSessionReason reason);

    void clearStoredUsers();

    CoreAuthEvent processSucceedAuth(AuthContext authContext, CoreAuthEvent authEvent, String username, String remoteIP);

    CoreAuthEvent processFailedAuth(CoreAuthEvent authEvent, AuthContext authContext);

    User populateUserInfo(String login, String userEmail, String userName);
}
