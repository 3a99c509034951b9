/*
 * Per-thread holder of the caller's identity. A request handler builds an instance, fills it
 * through the setters, binds it with set and removes it with clearUserContext when done, because a
 * ThreadLocal keeps its value for the life of the thread and a reused thread would otherwise still
 * see the previous request's user. The static getCurrent* accessors read the bound instance and
 * return null field by field when nothing is bound, so callers need no null check of their own.
 * The login accessors go one step further, through the bound LoginContext.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * Who the current request runs for: the user (or the application calling), the client address,
 * the sign-in and the credentials the session keeps. It is bound to the thread handling the
 * request; the static getCurrent* methods give null when none is bound.
 */
public class SecurityContext {

    /**
     * One slot per thread; a context set on one thread is not seen by any other, including threads
     * the request hands work to.
     */
    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<>();

    private ETXID userId;
    private String userLogin;
    private String userName;
    private String userEmail;
    private String userIP;
    private String userPassword;
    private Role role;
    private String appName;
    private String authType;
    private String kerberosDelegate;
    private LoginContext loginContext;

    public static SecurityContext get() {
        return CURRENT.get();
    }

    /** Binds the context to the current thread. */
    public static void set(SecurityContext context) {
        // Replaces any context already bound; passing null leaves null bound, which every accessor
        // treats the same as no context.
        CURRENT.set(context);
    }

    public static void clearUserContext() {
        // remove drops the thread's entry entirely; after it every getCurrent* accessor returns
        // null until set is called again.
        CURRENT.remove();
    }

    public static ETXID getCurrentUserId() {
        SecurityContext c = get();
        return c == null ? null : c.userId;
    }

    public static String getCurrentUserLogin() {
        SecurityContext c = get();
        return c == null ? null : c.userLogin;
    }

    /** The user's full name. */
    public static String getCurrentUsername() {
        SecurityContext c = get();
        return c == null ? null : c.userName;
    }

    public static String getCurrentUserEmail() {
        SecurityContext c = get();
        return c == null ? null : c.userEmail;
    }

    public static String getCurrentUserIP() {
        SecurityContext c = get();
        return c == null ? null : c.userIP;
    }

    public static String getCurrentUserPassword() {
        SecurityContext c = get();
        return c == null ? null : c.userPassword;
    }

    public static Role getCurrentUserRole() {
        SecurityContext c = get();
        return c == null ? null : c.role;
    }

    /** The application calling on its own behalf (such as "license"), null for a user. */
    public static String getCurrentAppName() {
        SecurityContext c = get();
        return c == null ? null : c.appName;
    }

    public static String getCurrentLoginFrom() {
        // Returns null both when no context is bound and when the bound context has no
        // LoginContext; the same holds for the other three login accessors.
        LoginContext l = currentLogin();
        return l == null ? null : l.getCurrentLoginFrom();
    }

    public static Date getCurrentLoginTime() {
        LoginContext l = currentLogin();
        return l == null ? null : l.getCurrentLoginTime();
    }

    public static String getCurrentLastLoginFrom() {
        LoginContext l = currentLogin();
        return l == null ? null : l.getLastLoginFrom();
    }

    public static Date getCurrentLastLoginTime() {
        LoginContext l = currentLogin();
        return l == null ? null : l.getLastLoginTime();
    }

    /**
     * Shared by the four login accessors, so the two-step null check on the context and its
     * LoginContext is written once.
     */
    private static LoginContext currentLogin() {
        SecurityContext c = get();
        return c == null ? null : c.loginContext;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserIP() {
        return userIP;
    }

    public void setUserIP(String userIP) {
        this.userIP = userIP;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getKerberosDelegate() {
        return kerberosDelegate;
    }

    public void setKerberosDelegate(String kerberosDelegate) {
        this.kerberosDelegate = kerberosDelegate;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public void setLoginContext(LoginContext loginContext) {
        this.loginContext = loginContext;
    }
}
