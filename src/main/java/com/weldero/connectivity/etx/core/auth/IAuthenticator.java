package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;

/**
 * Authenticator interface for authenticator methods
 * <p>
 * Besides authenticating users, an authenticator can test given settings.
 * Some authorization methods (PAM and NATIVE) may need several
 * /[prompt -> reply]/ steps (AUTH_CONTINUE) before the final result.
 */
public interface IAuthenticator {

    // i18n messages
    public static final String I18N_INVALID_CREDENTIALS = "i18n.login_error_invalid_credentials:Credentials you provided are invalid.";
    public static final String I18N_LDAP_ERROR_PASSWORD_MUSTBECHANGED = "i18n.ldap_error_password_mustbechanged:Your LDAP server password is expired, please update your password and try again.";
    public static final String I18N_LDAP_ERROR_ACCOUNT_LOCKED = "i18n.ldap_error_account_locked:Your LDAP server account is locked, please contact your system administrator.";
    public static final String I18N_LDAP_ERROR_ACCOUNT_EXPIRED = "i18n.ldap_error_account_expired:Your LDAP server user account has expired, please contact your system administrator.";
    public static final String I18N_INVALID_BIND_FOR_USERS = "i18n.error_invalid_base_dn_for_users:Authentication failed. Please check your Bind DN or username and password and try again.";
    public static final String I18N_INVALID_USERDN_FORMAT = "i18n.error_invalid_user_dn_format:Authentication failed. Please check your User DN format or username and password and try again.";
    public static final String I18N_LDAP_BIND_SUCCESS = "i18n.authentication_success:The authentication was successful.";
    public static final String I18N_EMPTY_PASSWORD = "i18n.login_error_invalid_password:Empty password is not permitted.";
    public static final String I18N_AUTH_TIMEOUT = "i18n.login_fail_timeout:Authentication timed out.";
    public static final String I18N_ACCOUNT_DISABLED = "i18n.login_fail_disabled:This account has been disabled or deleted.";
    public static final String I18N_ONLY_ETXADMIN_ALLOWED_TO_LOGIN = "i18n.error_only_etxadmin_allowed_to_login:Only built-in etxadmin account is allowed to login.";
    public static final String I18N_ETX_LDAP_LOGIN_NOT_ALLOWED = "i18n.login_error_not_allowed:You are not allowed to sign-in.";

    /**
     * Get authentication method implemented
     *
     * @return Supported authentication method (type) by this authenticator
     */
    public CoreSettings.AuthTypes getAuthType();

    /**
     * Authenticate user specified by given context
     *
     * @param authContext Authentication request
     */
    public void authenticate(final AuthContext authContext);

    /**
     * Test given settings for this authenticator
     *
     * @param authContext  Test authentication context
     * @param testSettings Settings to be tested
     * @return If test is OK it returns successful authentication, otherwise failed authentication
     */
    public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, final CoreSettings testSettings);

    enum TestMode
    {
        TEST_NONE,
        TEST_LOGIN,
        TEST_INSTALL_LOGIN,
        TEST_OTDS_SERVER_CONNECTION,
        TEST_USER_FILTER,
        TEST_GROUP_FILTER,
        TEST_LDAP_BIND;
    }

}
