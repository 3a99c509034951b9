package com.weldero.connectivity.etx.core.filters;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KerberosAuthResult;
import com.weldero.connectivity.etx.core.model.LoginContext;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.utils.RestUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds who calls the REST API and binds their SecurityContext to the request, clearing it after.
 * The caller is the user of the web session, or else the one the Authorization header names:
 * "Basic" credentials signed in through AuthenticateApi.userLogin, "CLI" with the token of the
 * running server (line 3 of run/etxsvr.pid), "Bearer" with an API key, or "ETX" with the hash that a peer
 * server's licence client (RestTransport) makes of the path's last part (after "/internals/" for those calls), or, with the
 * site setting useKerberos, "Negotiate" with a Kerberos service ticket of a registered user (UsersApi.kerberosAuth), whose delegated
 * credential goes on the context. A Basic or Negotiate sign-in keeps its web session only when the call marks it "stateful" (POST
 * /v2/users/login), and a Basic one refreshes a registered user's directory groups; without a
 * known caller the request goes on with no context, for RestApiAccessBlocker to refuse.
 */
public class ApiAuthFilter extends EtxBaseFilter {

    private static final Logger logger = LoggerFactory.getLogger(ApiAuthFilter.class);

    /** Session attribute holding the SecurityContext of the signed-in user. */
    private static final String SESSION_CONTEXT = "securityContext";

    private static final long SIGN_IN_TIMEOUT_SECONDS = 60;

    @Override
    public void initImpl(FilterConfig filterConfig) {
    }

    @Override
    public void doFilterImpl(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String ip = RestUtils.getClientIP(request);
        HttpSession signInSession = null;
        SecurityContext context = fromSession(request);
        if (context == null) {
            context = fromHeader(request.getHeader("Authorization"), ip, request.getRequestURI());
            if (context != null && (CoreConstants.HttpAuthorizationType.Basic.name().equals(context.getAuthType())
                    || "Negotiate".equalsIgnoreCase(context.getAuthType()))) {
                signInSession = request.getSession(true);
            }
        }
        if (context != null) {
            context.setUserIP(ip);
            SecurityContext.set(context);
        }
        try {
            chain.doFilter(servletRequest, response);
        } finally {
            SecurityContext.clearUserContext();
            if (signInSession != null) {
                keepOrEnd(signInSession, context);
            }
        }
    }

    private SecurityContext fromSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        try {
            return session == null ? null : (SecurityContext) session.getAttribute(SESSION_CONTEXT);
        } catch (IllegalStateException invalidated) {
            return null;
        }
    }

    /** Keeps the session of a Basic sign-in, as a plain web session, only when the call marked it stateful. */
    private void keepOrEnd(HttpSession session, SecurityContext context) {
        try {
            if (Boolean.TRUE.equals(session.getAttribute("stateful"))) {
                context.setAuthType(null);
                session.setAttribute(SESSION_CONTEXT, context);
            } else {
                session.invalidate();
            }
        } catch (IllegalStateException invalidated) {
            logger.trace("Session ended by the call");
        }
    }

    private SecurityContext fromHeader(String authorization, String ip, String uri) {
        if (authorization == null || authorization.indexOf(' ') <= 0) {
            return null;
        }
        String scheme = authorization.substring(0, authorization.indexOf(' '));
        String value = authorization.substring(scheme.length()).trim();
        EtxApi core = CoreFactory.getInstance();
        if (CoreConstants.HttpAuthorizationType.Basic.name().equalsIgnoreCase(scheme)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = credentials.indexOf(':');
            return colon <= 0 ? null
                    : signIn(credentials.substring(0, colon), credentials.substring(colon + 1), ip);
        } else if ("CLI".equalsIgnoreCase(scheme)) {
            String serverToken = ServerMain.getInstance().getAuthToken();
            if (serverToken == null || !MessageDigest.isEqual(serverToken.getBytes(StandardCharsets.UTF_8),
                    value.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            return newContext(core.users().getUser("etxadmin"), "CLI");
        } else if (CoreConstants.HttpAuthorizationType.ETX.name().equalsIgnoreCase(scheme)) {
            String clear = uri.contains("/internals/") ? Crypto.extractClearFromUrl(uri, "internals")
                    : uri.substring(uri.lastIndexOf('/') + 1);
            String expected = Crypto.buildSHA256(8, new String[] {"<LICENSE_AUTH_SECRET>", clear});
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            return newContext(core.users().getUser("etxadmin"), scheme);
        } else if ("Bearer".equalsIgnoreCase(scheme)) {
            RestAuthToken token = core.users().accessRestToken(value, ip);
            if (token == null || !token.isAvailable()) {
                return null;
            }
            return newContext(core.users().getUser(token.getUserId()), scheme);
        } else if ("Negotiate".equalsIgnoreCase(scheme) && core.getSettings().isUseKerberos()) {
            KerberosAuthResult result = core.users().kerberosAuth(value, null, false, false);
            SecurityContext context = newContext(result.getUser(), scheme);
            if (context != null && result.getDelegate() != null) {
                context.setKerberosDelegate(Base64.getEncoder().encodeToString(result.getDelegate()));
            }
            return context;
        }
        return null;
    }

    /** A context for an active user, or null. */
    private SecurityContext newContext(User user, String authType) {
        if (user == null || !user.isActive()) {
            return null;
        }
        SecurityContext context = new SecurityContext();
        context.setUserId(user.getId());
        context.setUserLogin(user.getLogin());
        context.setUserName(user.getName());
        context.setUserEmail(user.getEmail());
        context.setRole(user.getRole() != null ? user.getRole() : CoreFactory.getInstance().users().getRoleByUserId(user.getId()));
        context.setAuthType(authType);
        return context;
    }

    /**
     * Runs the configured authenticator and waits for its result on "/user/&lt;sign-in token&gt;".
     * A user who signs in but is not registered yet gets the pseudo id of unregistered users.
     */
    private SecurityContext signIn(String login, String password, String ip) {
        EtxApi core = CoreFactory.getInstance();
        String topic = "/user/" + ETXID.generate();
        BlockingQueue<CoreAuthEvent> result = new ArrayBlockingQueue<>(1);
        CoreEventsApi.Listener listener = event -> {
            if (event instanceof CoreAuthEvent) {
                result.offer((CoreAuthEvent) event);
            }
        };
        AuthContext authContext = new AuthContext(login, password, ip, topic.substring("/user/".length()),
                CoreConstants.ETX.REST_CLIENT.name());
        CoreAuthEvent event;
        core.coreEventsService().registerListener(topic, listener);
        try {
            core.authenticate().userLogin(authContext);
            event = result.poll(SIGN_IN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (RuntimeException e) {
            logger.warn("Sign-in of {} from {} failed: {}", login, ip, e.getMessage());
            return null;
        } finally {
            core.coreEventsService().unRegisterListener(topic, listener);
        }
        if (event == null || event.getStepResult() != CoreAuthEvent.AuthReply.SUCCESS) {
            logger.debug("Sign-in of {} from {} refused: {}", login, ip, event == null ? "timeout" : event.getStepResult());
            return null;
        }
        LoginContext loginContext = new LoginContext();
        loginContext.setUserLogin(event.getUserLogin());
        loginContext.setCurrentLoginFrom(event.getCurrentLoginFrom());
        loginContext.setCurrentLoginTime(event.getCurrentLoginTime());
        loginContext.setLastLoginFrom(event.getLastLoginFrom());
        loginContext.setLastLoginTime(event.getLastLoginTime());
        User user = core.authenticate().userLoggedIn(loginContext, password, null, ip);
        if (user != null && event.getLdapGroupDNs() != null) {
            core.users().registerUserLdapGroups(user.getId(), event.getLdapGroupDNs());
        }
        SecurityContext context;
        if (user == null) {
            context = new SecurityContext();
            context.setUserId(CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID);
            context.setUserLogin(event.getUserLogin());
            context.setUserName(event.getUserName());
            context.setUserEmail(event.getUserEmail());
            context.setAuthType(CoreConstants.HttpAuthorizationType.Basic.name());
        } else {
            context = newContext(user, CoreConstants.HttpAuthorizationType.Basic.name());
            if (context == null) {
                return null;
            }
        }
        context.setUserPassword(password);
        context.setLoginContext(loginContext);
        return context;
    }

    @Override
    public void destroyImpl() {
    }
}
