package com.weldero.connectivity.etx.rest.xsession;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreSessionEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CrashReport;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchParams;
import com.weldero.connectivity.etx.core.model.LaunchRequirementsPackage;
import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XSessionLite;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerURL;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.RestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;

/**
 * Inherits core, logger and the check, throw and conversion helpers (checkNotFound,
 * checkPermission, toETXID, throwBadReqeustException and others) from RestApi; only the
 * session-specific logic is here.
 */
public class XSessionsResource extends RestApi {
    
    /**
     * Launches profile xAppId for the current user and returns what the client needs next: a
     * selection step with its launcher URL, a reuse answer, or, for a plain launch, the client
     * parameters string and launch requirements once the session has an X session id. launchParams
     * may be null, as in the two-argument overload.
     */
    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    protected ClientLaunchParameters launchProfile(ETXID xAppId, HttpServletRequest request, UriInfo uriInfo, LaunchParams launchParams) {
        String login = SecurityContext.getCurrentUserLogin();
        User u = core.users().getUser(login);
        // Six fields, each followed by a colon: the login twice, "-1" twice, "/tmp" and "/bin/sh";
        // for login bob the token is "bob:bob:-1:-1:/tmp:/bin/sh:".
        String authToken = String.format("%s:%s:%s:%s:%s:%s:", u.getLogin(), u.getLogin(), "-1", "-1", "/tmp", "/bin/sh");
        String password = "-";
        // The "-" default is replaced at once by the password held in the security context.
        password = SecurityContext.getCurrentUserPassword();
        
        // params stays "" in the selection and reuse branches; in the plain launch branch the wait
        // loop runs only while it is still empty.
        String params = "";
        // Per-request topic "<login>/<generated id>"; the listener subscribes to "/user/" plus
        // this value, and the same value goes to the core launch.
        String userSessionTopic = u.getLogin() + "/" + ETXID.generate().toString();
        // Capacity 1 carries one outcome at a time from the listener thread to the waiting loop;
        // the listener offers with a zero wait, so an outcome arriving while the queue is full is
        // dropped.
        ArrayBlockingQueue<ResultData> result = new ArrayBlockingQueue<>(1);
        // Holds the launched session once the plain launch branch adds it; until then the listener
        // ignores every event, which is the case for the whole of the selection and reuse
        // branches.
        Vector<XSession> session = new Vector<>(1);

        // forwards launch outcome events of the launched session to the waiting loop below
        final CoreEventsApi.Listener l = new CoreEventsApi.Listener() {
            @Override
            public void onEvent(CoreEvent event) {
                if (session.size() == 0) {
                    return;
                }
                // Only the five launch outcome types are handled; any other event type falls
                // through the switch and is ignored.
                switch (event.getType()) {
                    case SessionLaunched:
                    case SessionStarted:
                        CoreSessionEvent se = (CoreSessionEvent)event;
                        // Success events count only when their X session id matches the one of the
                        // session being launched.
                        if (!session.get(0).getXSessionId().equals(se.getXSessionId())) {
                            return;
                        }
                        try {
                            // Queued with error false; the wait loop takes it with its poll and
                            // acts only on errors, so a success result just ends one wait early.
                            result.offer(new ResultData(false, se.getXSessionId()), 0, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag so that the caller of onEvent still sees
                            // the interruption.
                            Thread.currentThread().interrupt();
                        }
                        break;
                    // Failure outcomes are queued without comparing session ids, so any such event
                    // on this request's topic ends the wait with an error.
                    case SessionCrashed:
                    case SessionLaunchFailure:
                    case SessionTerminated:
                        try {
                            if ( event instanceof CoreSessionEvent ) {
                                CoreSessionEvent coreSessionEvent = (CoreSessionEvent) event;
                                // Builds the error text as "<event type>:<code> <message>", for
                                // example "SessionCrashed:5 process exited" for code 5.
                                result.offer(new ResultData(true, event.getType().name() + ":" + coreSessionEvent.getCode() + " " + coreSessionEvent.getMsg()), 0, TimeUnit.MILLISECONDS);
                            } else {
                                result.offer(new ResultData(true, event.getType().name()), 0, TimeUnit.MILLISECONDS);
                            }
                        }
                        catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                        }
                        
                        break;
                }
            }
        };
        // Registered before the launch call so events raised while the core launches are not
        // missed; every return path below unregisters it.
        core.coreEventsService().registerListener("/user/" + userSessionTopic, l);

        LaunchResult launchResult;
        try {
            // The result type chooses the branch: SelectNodes, SelectNodeGroups and SelectSession
            // return a selection step, LaunchReuse returns the reused session, and any other type
            // waits for the new session.
            launchResult = core.xAppProfile().launch(userSessionTopic, xAppId, authToken, password, launchParams);
        } catch (RuntimeException e) {
            // Unregisters before rethrowing; otherwise the listener would stay on the topic after
            // a failed launch.
            core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            throw e;
        }
        if (launchResult.getType() == LaunchResult.Type.SelectNodes) {

            // Extends the topic with the session id so the launcher reports back on a topic tied
            // to this session.
            String updateduserSessionTopic = userSessionTopic + "/" + launchResult.getSession().getId().toString();

            BasicLaunchRequirements requirements = makeBasicLaunchRequirementsForSelectType( launchResult.getType().name(),
                    uriInfo, core, xAppId, launchResult.getSession().getId(), updateduserSessionTopic, request );

            core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            if (params == null) {
                throwBadReqeustException("Launch timeout");
            }
            ClientLaunchParameters clientLaunchParameters = new ClientLaunchParameters( LaunchResult.Type.SelectNodes, launchResult.getSession(), params,  requirements);
            // The client receives the candidate nodes to choose from together with the selection
            // URL.
            clientLaunchParameters.setNodes( launchResult.getNodes() );
            return clientLaunchParameters;
        } else if (launchResult.getType() == LaunchResult.Type.SelectNodeGroups) {

            String updateduserSessionTopic = userSessionTopic + "/" + launchResult.getSession().getId().toString();

            BasicLaunchRequirements requirements = makeBasicLaunchRequirementsForSelectType( launchResult.getType().name(),
                    uriInfo, core, xAppId, launchResult.getSession().getId(), updateduserSessionTopic, request );

            core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            if (params == null) {
                throwBadReqeustException("Launch timeout");
            }
            ClientLaunchParameters clientLaunchParameters = new ClientLaunchParameters( LaunchResult.Type.SelectNodeGroups, launchResult.getSession(), params,  requirements);
            // Same as the node branch, but the client receives the candidate node groups.
            clientLaunchParameters.setNodeGroups( launchResult.getNodeGroups() );
            return clientLaunchParameters;
        }
        else if ( launchResult.getType() == LaunchResult.Type.SelectSession ) {

            // No session exists yet when a session has to be selected, so a generated id stands in
            // for the session id in the selection URL and in the topic.
            ETXID tempSessId = ETXID.generate();

            String updateduserSessionTopic = userSessionTopic + "/" + tempSessId.toString();

            BasicLaunchRequirements requirements = makeBasicLaunchRequirementsForSelectType( launchResult.getType().name(),
                    uriInfo, core, xAppId, tempSessId, updateduserSessionTopic, request );

            core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            if (params == null) {
                throwBadReqeustException("Launch timeout");
            }
            // placeholder session carrying the launch URLs until the user selects a session
            XSession dummyXS = new XSession();
            dummyXS.setState(-1);
            dummyXS.setStatus(-1);
            dummyXS.setLaunchCmdLine( requirements.getLaunch_cmdline() );
            dummyXS.setProfileId( xAppId );
            dummyXS.setUriEtxLauncher( requirements.getUri_etxlauncher() );
            dummyXS.setUriEtxWebClient( requirements.getUri_etxcwebclient() );
            ClientLaunchParameters clientLaunchParameters = new ClientLaunchParameters( LaunchResult.Type.SelectSession, dummyXS, params, requirements );
            // The client receives the sessions it may select from.
            clientLaunchParameters.setTargetSessions( launchResult.getTargetSessions() );

            return clientLaunchParameters;
        }
        else if ( launchResult.getType() == LaunchResult.Type.LaunchReuse ) {

            // A reused session needs no new client start: requirements are null and params is the
            // empty string.
            ClientLaunchParameters clientLaunchParameters = new ClientLaunchParameters( LaunchResult.Type.LaunchReuse, launchResult.getSession(), params, null );
            clientLaunchParameters.setTargetSessions( launchResult.getTargetSessions() );
            core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            return clientLaunchParameters;

        } else {
            // From here the listener compares incoming session events with this session.
            session.add(launchResult.getSession());
            XSession realSession = null;
            // Only the first lookup checks whether the session is already active; if it is, the
            // launch is answered as a reuse with params "REUSE".
            boolean firstLaunch = true;
            LaunchResult.Type type = LaunchResult.Type.Launch;
            int  attempt;
            try {
            // wait until the launched session has an X session id, or a failure event arrives
            for (attempt = 0; attempt < 100 && params.length() == 0 && !core.isShuttingDown(); ++attempt) {
                realSession = core.xSession().getXSessionByIdUnrestricted(launchResult.getSession().getId());
                if ( firstLaunch ) {
                    if ( realSession != null && realSession.isActive() ) {
                        params = "REUSE";
                        type = LaunchResult.Type.LaunchReuse;
                        break;
                    }
                    firstLaunch = false;
                }
                // The session counts as ready only when it exists and has both a non-empty X
                // session id and an id.
                if (realSession == null ||
                        (realSession.getXSessionId() == null ||
                         realSession.getXSessionId().length() == 0 || realSession.getId() == null)) {
                    try {
                        // Waits for a listener outcome; a null result (time-out) or a success
                        // result just leads to the next round.
                        ResultData resultData = result.poll(250, TimeUnit.MILLISECONDS);
                        // A failure event reported by the listener ends the launch as a bad
                        // request carrying the event text.
                        if (resultData != null && resultData.error == true) {
                            throwBadReqeustException(resultData.data);
                        }
                    } catch ( InterruptedException e ) {
                    }
                } else {
                    String servletPath = request.getServletPath();
                    // The base URL uses https when the request came over a secure connection and
                    // http otherwise.
                    String baseUrl = ServerURL.getBaseURL( ServerFactory.getInstance().getServerSettings(),
                            servletPath, request.isSecure() ? CoreConstants.SCHEME.https : CoreConstants.SCHEME.http);
                    // For node host:5510 and X session id abc the string is "-server host:5510
                    // -lang eng -cookie abc -url <base URL>", which also stops the loop.
                    params = String.format("-server %s -lang eng -cookie %s -url %s",
                             launchResult.getSession().getNode().getNameAndPort(), realSession.getXSessionId(), baseUrl);
                }
            }
            // Running out of rounds or a shutdown both end the launch as a timeout.
            if (attempt == 100 || core.isShuttingDown()) {
                throwBadReqeustException("Launch timeout");
            }
            // The launcher topic for the started session is the request topic plus the real
            // session id.
            String updateduserSessionTopic = userSessionTopic + "/" + realSession.getId().toString();

            BasicLaunchRequirements requirements = makeBasicLaunchRequirementsFromSessionId(request, uriInfo, core, realSession.getId(), updateduserSessionTopic);
            if (params == null) {
                throwBadReqeustException("Launch timeout");
            }
            if (launchResult.getSession() != null) {
                // The returned session carries the id of the session found by the lookup.
                launchResult.getSession().setId( realSession.getId());
            }
            return new ClientLaunchParameters(type, launchResult.getSession(), params, requirements  );
            } finally {
                // The listener is removed on every exit of the plain launch branch, including the
                // timeout and error paths.
                core.coreEventsService().unRegisterListener("/user/" + userSessionTopic, l);
            }
        }
    }

    public String  getEtxProxyString() {
        String proxyArg;
        CoreSettings coreSettings = core.getSettings();
        if ( coreSettings.isAllowProxyForClientConnections() == true ) {
            if ( (coreSettings.getClientProxyServers() == null) || coreSettings.getClientProxyServers().length() == 0 ) {
                proxyArg = "&etx_proxy="+"{}";
            } else {
                try {
                    proxyArg = "&etx_proxy="+"enc{" + Base64.getEncoder().encodeToString(coreSettings
                            .getClientProxyServers().getBytes("utf-8")).replace("=", "") + "}";
                } catch (UnsupportedEncodingException ee) {
                    // Falls back to the platform default charset if UTF-8 cannot be used.
                    proxyArg = "&etx_proxy="+"enc{" + Base64.getEncoder().encodeToString(coreSettings
                            .getClientProxyServers().getBytes()).replace("=", "") + "}";
                }
            }
        } else {
            proxyArg = "&etx_proxy="+"{direct://}";
        }
        return proxyArg;
    }

    /**
     * Builds the "&etx_suri=" parameter from the base URL of the client's request, Base64-encoded
     * inside "enc{...}" with the "=" padding removed.
     */
    public String  getEtxServerURIString(HttpServletRequest request) {
        core.getSettings();
        String etxlauncherServerURIarg;
            try {
                etxlauncherServerURIarg = "&etx_suri=" + "enc{" + Base64.getEncoder().encodeToString(Utils
                        .getClientRequestBaseUrl(request).getBytes("utf-8")).replace("=", "") + "}";
            } catch (UnsupportedEncodingException ee) {
                etxlauncherServerURIarg = "&etx_suri=" + "enc{" + Base64.getEncoder().encodeToString(Utils
                        .getClientRequestBaseUrl(request).getBytes()).replace("=", "") + "}";
            }

        return etxlauncherServerURIarg;
    }
    public String  getEtxLauncherProxyString() {
        String etxlauncherproxyArg;
        CoreSettings coreSettings = core.getSettings();
        if ( coreSettings.isAllowProxyForClientLauncherConnections() == true ) {
            if ( coreSettings.isUseProxyLauncherSettingsFromClientSystem() == true ||
                 (coreSettings.getProxyForClientLauncherConnections() == null) ||
                 coreSettings.getProxyForClientLauncherConnections().length() == 0 ) {
                etxlauncherproxyArg = "&etxlauncher_proxy="+"{system://}";
            } else {
                try {
                    etxlauncherproxyArg = "&etxlauncher_proxy="+"enc{" + Base64.getEncoder().encodeToString(coreSettings.getProxyForClientLauncherConnections()
                            .getBytes("utf-8")).replace("=", "") + "}";
                } catch (UnsupportedEncodingException ee) {
                    etxlauncherproxyArg = "&etxlauncher_proxy="+"enc{" + Base64.getEncoder().encodeToString(coreSettings.getProxyForClientLauncherConnections()
                            .getBytes()).replace("=", "") + "}";
                }
            }
        } else {
            etxlauncherproxyArg = "&etxlauncher_proxy="+"{direct://}";
        }
        return etxlauncherproxyArg;
    }

    /**
     * Builds the launch command line and the launcher and web client URLs for an existing session.
     */
    protected BasicLaunchRequirements makeBasicLaunchRequirementsFromSessionId(HttpServletRequest request, UriInfo uriInfo, EtxApi core, ETXID xSessionId, String userSessionTopic )
    {
        // The fields of this object are filled step by step below; some may stay null when the
        // client kind is not ready.
        BasicLaunchRequirements requirements = new BasicLaunchRequirements ();

        // The command line properties come from the session's launch package; the map is changed
        // in place and set back on the package.
        LaunchRequirementsPackage launchRequirementsPackage = core.xSession().getClientLaunchRequirements( xSessionId);

        Map<String, String> cmdline_props = launchRequirementsPackage.getCmdline_props();

        URI currentURI = uriInfo.getBaseUri();

        String etx_dashboard_url = Utils.getClientRequestBaseUrl(request);

        // ETXURL always ends up as the base URL of the current request, whatever the package held.
        cmdline_props.remove("ETXURL");
        cmdline_props.put("ETXURL", etx_dashboard_url);

        String languageCode = "eng";
        // Language code: the current user's locale, or "eng" when the user is not found, then
        // mapped by getLanguageCode2 and stored as LangCode.
        User user = core.users().getUser(SecurityContext.getCurrentUserId());
        if ( user != null ) {
            languageCode = user.getLocale();
        }
        //add the language code to the cmd line props
        languageCode = CoreConstants.Locale.getLanguageCode2(languageCode);
        cmdline_props.put("LangCode", languageCode);

        launchRequirementsPackage.setCmdline_props(cmdline_props);

        //add some default empty values
        launchRequirementsPackage.setBrowser_arch("");
        launchRequirementsPackage.setBrowser_dataModel("");
        launchRequirementsPackage.setBrowser_osName("");

        launchRequirementsPackage.setSessionId(String.valueOf(xSessionId));

        requirements.setRuntime_version( launchRequirementsPackage.getVersion());

        // Without a format in the package this default is used; each ${name} in it is filled from
        // the command line properties.
        if (launchRequirementsPackage.getCommandline_Format() == null || launchRequirementsPackage.getCommandline_Format().length() == 0) {
            launchRequirementsPackage.setCommandline_Format("-server ${NodeAddress} -lang ${LangCode} -cookie ${cookie} -url ${ETXURL} -username ${username}");
        }

        // substitute the ${name} placeholders of the command line format
        String cmd_lineexpanded = launchRequirementsPackage.getCommandline_Format();
        // Each property replaces every "${key}"; with NodeAddress=host:5510 and LangCode=en,
        // "-server ${NodeAddress} -lang ${LangCode}" becomes "-server host:5510 -lang en". A
        // placeholder without a property stays in the text as it is.
        Iterator<Map.Entry<String, String>> fItr = launchRequirementsPackage.getCmdline_props().entrySet().iterator();
        while ( fItr.hasNext() ) {
            Map.Entry<String, String> entry = fItr.next();
            String replacethis = "${" + entry.getKey() + "}";
            cmd_lineexpanded = cmd_lineexpanded.replace( replacethis, entry.getValue());
        }
        requirements.setLaunch_cmdline( cmd_lineexpanded );

        // Launcher URL base: the package's URI prefix, the authority of the request's base URI,
        // then "/launch?".
        String url_appId = launchRequirementsPackage.getURIPrefix() + currentURI.getAuthority() + "/launch?";
        // Only spaces are escaped in param1, so "-lang en" becomes "-lang%20en"; other characters
        // pass unchanged.
        String param1 = cmd_lineexpanded.replace(" ", "%20");
        String param2 = launchRequirementsPackage.getXmlFileHash();
        // requires is the client XML file name with every ".xml" removed.
        String requires = launchRequirementsPackage.getXmlFilename().replace(".xml", "");

        String protocol;
        // The protocol value starts with "s/" for an https base URI and "h/" otherwise, and the
        // topic follows it directly.
        if (currentURI.getScheme().compareToIgnoreCase("https") == 0) {
            protocol = "s/";
        } else {
            protocol = "h/";
        }
        
        // An empty or null topic becomes "dummy/invalid/<session id>" so the URL still carries a
        // topic.
        if ( userSessionTopic == null || userSessionTopic.length() == 0 ){
            userSessionTopic = "dummy/invalid/"+xSessionId.toString();
        }

        String launchURL;
        // When the URI prefix contains the text "12", the launcher version is added as the first
        // query parameter; otherwise the URL starts with param1.
        if (launchRequirementsPackage.getURIPrefix().contains("12")) {
            launchURL = url_appId + "version=" + launchRequirementsPackage.getLauncher_version() + "&param1=" + param1 + "&param2=" + param2
                    + "&requires=" + requires + "&protocol=" + protocol + userSessionTopic;
        } else {
            launchURL = url_appId + "param1=" + param1 + "&param2=" + param2 + "&requires=" + requires
                    + "&protocol=" + protocol + userSessionTopic;
        }

        // The proxy, launcher proxy and server URI parameters are appended in this order, each
        // starting with "&".
        launchURL += getEtxProxyString();
        launchURL += getEtxLauncherProxyString();
        launchURL += getEtxServerURIString(request);

        // The native launcher URL is handed out only when the package reports the native client
        // ready with a value above zero.
        if (launchRequirementsPackage.getNativeClientReady() > 0) {
            requirements.setUri_etxlauncher(launchURL);
        } else {
            requirements.setUri_etxlauncher(null);
        }

        // turn each " -option value" of the command line into "&option=<base64url value>"
        String url_params=cmd_lineexpanded;
        String wasmArgs="?";
        // Splitting on " -" yields one token per option; "-server h:1 -lang en" gives "-server
        // h:1" and "lang en", and each becomes "&server=<value>" or "&lang=<value>".
        String[] toks = url_params.split(" -");    
        for (int pNum = 0; toks != null && pNum < toks.length; pNum++) {

            String[] splitarg = toks[pNum].split(" ");
            String this_arg="&"; 
            // Only the first token keeps its leading dash after the split, so it is stripped here.
            if ( toks[pNum].startsWith("-") ) {
                this_arg+=toks[pNum].substring(1,toks[pNum].length());
            } else {
                this_arg+=toks[pNum];
            }
            // The first word of the token is the option name and the remaining words form its
            // value.
            if ( splitarg != null && splitarg.length > 0 ) {
                this_arg="&";
                if ( splitarg[0].startsWith("-") ) {
                    this_arg+=splitarg[0].substring(1,splitarg[0].length());
                } else {
                    this_arg+=splitarg[0];
                }
                this_arg+="=";
                String nonEncoded = "";
                // The remaining words are joined with single spaces, so a token "url a b" gives
                // the value "a b".
                for ( int spos=1; spos < splitarg.length; spos++)  {
                      nonEncoded = nonEncoded + splitarg[spos];
                      if ( spos+1 < splitarg.length) {
                          nonEncoded = nonEncoded + " ";
                      }
                }
                // The value is encoded as URL-safe Base64 without padding from the platform
                // default charset bytes; an option without a value gets an empty value.
                this_arg+=Base64.getUrlEncoder().withoutPadding().encodeToString(nonEncoded.getBytes());
            }
            wasmArgs = wasmArgs + this_arg;
        }
        // flag that the argument values are encoded
        wasmArgs = wasmArgs + "&wenc=" + Base64.getUrlEncoder().withoutPadding().encodeToString( "1".getBytes() );

 
        // These checks run after the URLs are built; a missing node address, web node address or
        // runtime version is reported as a bad request naming the session.
        if ( launchRequirementsPackage.getNodeaddress() == null ) {
            throwBadReqeustException(RestApiErrors.notFoundNodeAddress.getText( xSessionId.toString()));
        }
        if ( launchRequirementsPackage.getWebNodeaddress() == null ) {
            throwBadReqeustException(RestApiErrors.notFoundNodeAddress.getText( xSessionId.toString()));
        }
        if ( launchRequirementsPackage.getVersion() == null ) {
            throwBadReqeustException(RestApiErrors.notFoundRuntimeVersion.getText( xSessionId.toString()));
        }

        String useThisNodeAddress = launchRequirementsPackage.getWebNodeaddress();
        // The web node address may hold a comma-separated list; only the first entry is used, so
        // "a:443,b:443" gives "a:443".
        String[] mulitNodes = useThisNodeAddress.split(",");
        if ( mulitNodes.length > 0 ) {
            useThisNodeAddress = mulitNodes[0];
        }
        if (launchRequirementsPackage.getWebClientReady() > 0) {
            String wasmUrl = "https://" + useThisNodeAddress + "/etxcweb-" + launchRequirementsPackage.getVersion() + "/" + 
                ( wasmArgs != null ? wasmArgs+"#" : "(null)" );
            requirements.setUri_etxcwebclient(wasmUrl);
        } else {
            requirements.setUri_etxcwebclient(null);
        }

        // The runtime GUI package and client XML URLs point at this server's REST API under
        // "/api/v1/", keyed by runtime version.
        String corerestbaseuri = Utils.getClientRequestBaseUrl(request) + "/api/v1/";

        requirements.setUri_runtimeguiitem( corerestbaseuri + "runtime/package/gui/" + launchRequirementsPackage.getVersion() );
        requirements.setUri_client_xmlfile( corerestbaseuri + "runtime/xml/client/" + launchRequirementsPackage.getVersion() );
        requirements.setClient_xmlfile_hash( launchRequirementsPackage.getXmlFileHash());

        return requirements;
    }

    /**
     * Builds the launcher URL for a launch that lets the user select a session, node or node group.
     */
    protected BasicLaunchRequirements makeBasicLaunchRequirementsForSelectType(String type, UriInfo uriInfo, EtxApi core, ETXID xAppId, ETXID xSessionId, String userSessionTopic, HttpServletRequest request)
    {
        BasicLaunchRequirements requirements = new BasicLaunchRequirements();

        // No session exists for a selection step, so a launch package not tied to any session
        // supplies the URI prefix and launcher version.
        LaunchRequirementsPackage launchRequirementsPackage = core.xSession().getDummyClientLaunchRequirements();

        URI currentURI = uriInfo.getBaseUri();

        // Unlike a session launch, the URL is built from the prefix and authority without
        // "/launch?".
        String launchURL = launchRequirementsPackage.getURIPrefix() + currentURI.getAuthority();

        // The path comes from the type name, compared case-insensitively; a type other than the
        // three select types gets no path.
        if (type.equalsIgnoreCase(LaunchResult.Type.SelectSession.name())) {
            launchURL += "/selectsession?";
        } else if (type.equalsIgnoreCase(LaunchResult.Type.SelectNodes.name())) {
            launchURL += "/selectnode?";
        } else if (type.equalsIgnoreCase(LaunchResult.Type.SelectNodeGroups.name())) {
            launchURL += "/selectnodegroup?";
        }
        launchURL += "version=" + launchRequirementsPackage.getLauncher_version();

        // The profile id and the session id (generated for a session selection) let the launcher
        // continue the launch after the selection.
        launchURL += "&profileid=" + xAppId.toString();
        launchURL += "&sessionid=" + xSessionId.toString();

        String protocol;
        if (currentURI.getScheme().compareToIgnoreCase("https") == 0) {
            protocol = "s/";
        } else {
            protocol = "h/";
        }
        // Same topic fallback and protocol marker as in a session launch URL.
        if ( userSessionTopic == null || userSessionTopic.length() == 0 ){
            userSessionTopic = "dummy/invalid/"+xSessionId.toString();
        }
        launchURL += "&protocol=" + protocol + userSessionTopic;

        launchURL += getEtxProxyString();
        launchURL += getEtxLauncherProxyString();
        launchURL += getEtxServerURIString(request);

        // Only the native launcher handles selection; the web client URL is always null here.
        requirements.setUri_etxlauncher(launchURL);

        requirements.setUri_etxcwebclient( null );

        return requirements;
    }

    /**
     * Loads a session with or without detail and reports it as not found when the lookup returns
     * null.
     */
    private XSession getXSession(ETXID sessionId, boolean detail) {
        XSession session = CoreFactory.getInstance().xSession().getXSessionById(sessionId, detail);
        checkNotFound( session, ApiErrors.notFoundSession, sessionId);
        return session;
    }
    
    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public List<XSession> getSessions() {
        return CoreFactory.getInstance().xSessions().getXSessions( true );
    }

    /**
     * Unlike getSession(String), no not-found check is made, so an unknown id yields whatever the
     * lookup returns.
     */
    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public XSession getSession( ETXID id ) {
        return CoreFactory.getInstance().xSession().getXSessionById( id, true );
    }
    
    @AllowOnlyWith({Permission.APISessionsTerminate, Permission.APISessionsTerminateOwned})
    public String terminate( ETXID id ) {
        EtxApi core = CoreFactory.getInstance();
        // The second argument passed as true asks the core to terminate the session; "OK" is
        // returned once the call completes.
        core.xSession().terminateSession( id, true );
        return "OK";
    }
    
    /**
     * Action names are compared case-sensitively; "suspend" returns "OK", "resume" returns the
     * core's answer, and anything else returns an error string instead of throwing.
     */
    @AllowOnlyWith({Permission.APISessionsResume, Permission.APISessionsResumeOwned, Permission.APISessionsSuspend, Permission.APISessionsSuspendOwned})
    public String suspend( ETXID id, String action, String description ) {
        String login = SecurityContext.getCurrentUserLogin();
        // An unauthenticated caller gets an error string rather than an exception.
        if (login == null) {
            return "ERROR:User not authenticated";
        }

        EtxApi core = CoreFactory.getInstance();
        if ("suspend".equals(action)) {
            core.xSession().suspendSession(id, description);
            return "OK";
        } else if ("resume".equals(action)) {
            return core.xSession().resumeSession( id);
        } else {
            return "ERROR:Unknown action";
        }
    }
    @AllowOnlyWith({Permission.APISessionsResume, Permission.APISessionsResumeOwned})
    public BasicLaunchRequirements resume( ETXID id, HttpServletRequest request, UriInfo uriInfo) {
        BasicLaunchRequirements requirements = null;
        String login = SecurityContext.getCurrentUserLogin();
        if (login == null) {
            return null;
        }

        EtxApi core = CoreFactory.getInstance();
        User u = core.users().getUser(login);
        if (u == null) {
            // A login with no matching user is rejected as unauthorized.
            throwUnauthorizedException("Current user cannot resume sessions");
        }
        String authToken = String.format("%s:%s:%s:%s:%s:%s:", u.getLogin(), u.getLogin(), "-1", "-1", "/tmp", "/bin/sh");
        String password = "-";
        String clientIP = RestUtils.getClientIP(request);
        // Topic for the resumed session: "<login>/<generated id>/<session id>".
        String userSessionTopic = u.getLogin() + "/" + ETXID.generate().toString();
        try {
            // Looked up without restriction so a session of another owner is found; access is
            // checked just below.
            XSession session = core.xSession().getXSessionByIdUnrestricted( id);
            checkNotFound( session, ApiErrors.notFoundSession, id);
            if ( !session.isOwnSession() ) {
                // Another user's session may be resumed only with the resume permission for that
                // session's owner.
                checkPermission( Permission.APISessionsResume, session.getOwnerId(), "resume session " + id );
            }
            userSessionTopic = userSessionTopic + "/" + session.getId().toString();

            requirements = makeBasicLaunchRequirementsFromSessionId(request, uriInfo, core, session.getId(), userSessionTopic);
        } finally {
            // The user context is cleared whether the lookup, checks and URL building succeed or
            // fail.
            core.clearUserContext();
        }
        return requirements;
    }
    
    public String launchProfileCmd( ETXID xAppId, HttpServletRequest request) {
        // Always returns this message without launching anything.
        return "ERROR: deprecated launch api used.  No longer supported.";
    }
    
    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    public ClientLaunchParameters launchProfile( ETXID xAppId, HttpServletRequest request, UriInfo uriInfo) {
        // Passes null launch parameters to the full launch.
        return launchProfile( xAppId, request, uriInfo, null);
    }
    
    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    public BasicLaunchRequirements launchProfileV2( ETXID xAppId, String commandMacro, HttpServletRequest request, UriInfo uriInfo) {
        LaunchParams params = new LaunchParams();
        params.setCommandMacro(commandMacro);
        
        EtxApi core = CoreFactory.getInstance();
        XAppProfile profile = core.xAppProfiles().getXAppProfile(xAppId);
        // The launch permission is checked against the owner of the profile.
        checkPermission( Permission.APISessionsLaunch, profile.getUserId(), "launch profile " + xAppId);
        
        ClientLaunchParameters result_wrapper = launchProfile( xAppId, request, uriInfo, params);
        return result_wrapper.getRequirements();
    }
    
    /**
     * Lists all sessions, as lite records for type "simple" or empty, as full records for "detail".
     * @param type
     * @return
     */
    @AllowOnlyWith(Permission.APISessionsRead)
    public List getAllSessions( String type ) {
        boolean showDetail = true;
        List<XSession> results;
        if ( showDetail ) {
            results = CoreFactory.getInstance().xSessions().getAllXSessions( true );
        } else {
            results = CoreFactory.getInstance().xSessions().getAllXSessions( false );
        }
        // Null or blank type gives the lite list; "simple" is tested first, and the null test
        // comes before trim so trim never runs on null.
        if ( "simple".equalsIgnoreCase(type) || type == null || "".equalsIgnoreCase(type.trim()) ) {
            List<XSessionLite> resultsLite = new ArrayList<>();
            for ( XSession xSession : results ) {
                XSessionLite xSessionLite = new XSessionLite();
                xSessionLite.setId( xSession.getId() );
                xSessionLite.setDisplay( xSession.getDisplay() );
                xSessionLite.setActive( xSession.isActive() );
                xSessionLite.setSuspended( xSession.isSuspended() );
                xSessionLite.setOwnerId( xSession.getOwnerId() );
                resultsLite.add( xSessionLite );
            }
            return resultsLite;
        } else if ( "detail".equalsIgnoreCase(type) ) {
            // Any type other than these two values returns null.
            return results;
        } else {
            return null;
        }
    }

    @AllowOnlyWith(Permission.APISessionsRead)
    public List<XSession> getAllSessionsByUsers(String users) {
        boolean showDetail = true;
        List<XSession> results = null;
        // A null or empty argument returns null; otherwise the comma-separated logins are passed
        // as an array, so "ann,bob" becomes two entries.
        if (users != null && !users.isEmpty()) {
            String[] usersArr = users.split(",");
            results = CoreFactory.getInstance().xSessions().getXSessions(usersArr, showDetail);
        }

        return results;
    }

    public List<XSession> getSessions( ETXID profileId, String status ) {
        return CoreFactory.getInstance().xSessions().getAllXSessions( false );
    }
    
    public XSession suspend( ETXID sessionId, String description, HttpServletRequest request ) {
        String login = SecurityContext.getCurrentUserLogin();
        if (login == null) {
            // An unauthenticated caller is rejected as unauthorized before any suspend.
            throwUnauthorizedException("Login Please!");
        }
        return core.xSession().suspendSession( sessionId, description );
    }
    
    @AllowOnlyWith({Permission.APISessionsTerminate, Permission.APISessionsTerminateOwned})
    public void terminateBySessionId( String id ) {
        // The id string is converted with "Session id" as the name used when it cannot be parsed.
        ETXID sessionId = toETXID(id, "Session id");
        core.xSession().terminateSession( sessionId, true );
    }

    @AllowOnlyWith(Permission.APISessionsTerminate)
    public int terminateAllSessions() {
        List<XSession> allSessions = core.xSessions().getAllXSessions( false );
        int total = 0;
        for ( XSession xs : allSessions ) {
            // Sums the values terminateSession returns for each session with all five flags set.
            total += core.xSession().terminateSession( xs.getId(), true, true, true, true, true );
        }
        return total;
    }
    
    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public List<SessionRecordV2> getSessions( String status, String pProfileId, String pNodeId, 
            String pNodeGroupId, String pUserId, String pUserGroupId, String allUsers ) {
        // Each filter id is converted from its string, with a label naming the parameter for a
        // value that cannot be parsed.
        ETXID userId = toETXID( pUserId, "User id " + pUserId );
        ETXID userGroupId = toETXID( pUserGroupId, "User group id " + pUserGroupId );
        ETXID profileId =  toETXID( pProfileId, "Profile id " + pProfileId );
        ETXID nodeId = toETXID( pNodeId, "Node id " + pNodeId );
        ETXID nodeGroupId = toETXID( pNodeGroupId, "Node group id " + pNodeGroupId );
        EtxApi core = CoreFactory.getInstance();

        Query query = getSessionsQuery( status, pProfileId, pNodeId, pNodeGroupId, pUserId, pUserGroupId,
                allUsers, userId, userGroupId, profileId, nodeId, nodeGroupId );
        // #check permission: current user can view all others if he has APISessionsRead, otherwise can view only owned
        if ( pUserId == null && !core.roles().getCurrentUserRole().hasPermission( Permission.APISessionsRead ) ) {
            userId = SecurityContext.getCurrentUserId();
        }
        // Checks the resulting user id against the rule that viewing other users' sessions is not
        // allowed.
        checkUserId( userId, ApiErrors.notAllowViewSessionOthers );

        QueryResult<SessionRecord> queryResult = core.admin().getSessions(query);
        List<SessionRecord> results = queryResult.getData();
        List<SessionRecordV2> finalResult=new ArrayList<>();
        // Each record is converted to the V2 form; an empty result is then reported as no session
        // found.
        for (SessionRecord session:results) {
            finalResult.add(convertToSessionRecordV2(session));
        }
        checkNotFound(finalResult, ApiErrors.notFoundAnySession);
        return finalResult;
    }
    
    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public List<XSessionV2> getDetailSessions( String status, String pProfileId, String pNodeId, 
            String pNodeGroupId, String pUserId, String pUserGroupId, String allUsers ) {
        ETXID userId = toETXID( pUserId, "User id " + pUserId );
        ETXID userGroupId = toETXID( pUserGroupId, "User group id " + pUserGroupId );
        ETXID profileId =  toETXID( pProfileId, "Profile id " + pProfileId );
        ETXID nodeId = toETXID( pNodeId, "Node id " + pNodeId );
        ETXID nodeGroupId = toETXID( pNodeGroupId, "Node group id " + pNodeGroupId );
        EtxApi core = CoreFactory.getInstance();

        Query query = getSessionsQuery( status, pProfileId, pNodeId, pNodeGroupId, pUserId, pUserGroupId,
                allUsers, userId, userGroupId, profileId, nodeId, nodeGroupId );
        // #check permission: current user can view all others if he has APISessionsRead, otherwise can view only owned
        if ( pUserId == null && !core.roles().getCurrentUserRole().hasPermission( Permission.APISessionsRead ) ) {
            userId = SecurityContext.getCurrentUserId();
        }
        checkUserId( userId, ApiErrors.notAllowViewSessionOthers );

        QueryResult<XSession> queryResult = core.xSessions().getSessions(query);
        List<XSessionV2> finalResult = convertToXSessionV2(queryResult.getData());
        checkNotFound(finalResult, ApiErrors.notFoundAnySession);
        return finalResult;
    }

    /**
     * Builds the query shared by the two filtered listings; the raw string arguments decide which
     * filters are set and the parsed ids supply their values.
     */
    private Query getSessionsQuery(String status, String pProfileId, String pNodeId, String pNodeGroupId,
                                  String pUserId, String pUserGroupId, String allUsers, ETXID userId,
                                  ETXID userGroupId, ETXID profileId, ETXID nodeId, ETXID nodeGroupId) {
        Query query = new Query();
        // Page size 0 is passed to the query for every filtered listing.
        query.setPageSize(0);
        //check Joined or Invited should exclude load all users
        if ( status != null && ( "Invited".equals( status )
                || "Joined".equals( status ) ) ) {
            allUsers = null;
        }
        query.setFilter("status", status);
        if ( pProfileId != null ) query.setETXUUIDSubFilter( "profileId", profileId );
        if ( pNodeId != null ) query.setETXUUIDSubFilter( "nodeId", nodeId );
        if ( pNodeGroupId != null ) query.setETXUUIDSubFilter( "nodeGroupId", nodeGroupId );
        // Only the exact value "1" (case-insensitive) selects all users; any other value limits
        // the listing to one user.
        if ( "1".equalsIgnoreCase(allUsers) ) {
            // ### Load sessions for all users
            // #check permission: admin should have permission for read others' sessions
            if ( !core.roles().getCurrentUserRole().hasPermission( Permission.APISessionsRead ) ) {
                // Listing all users' sessions without the read permission is forbidden.
                throwForbiddenException( RestApiErrors.getErrorText(ApiErrors.notAllowViewSessionOthers.name()) );
            }
            // With all users selected, the user filter is applied only when a user id was given.
            if ( pUserId != null ) query.setETXUUIDSubFilter( "userId", userId );
        } else {
            // ### Load sessions for current use only
            if ( userId == null ) userId = SecurityContext.getCurrentUserId();
            query.setETXUUIDSubFilter( "userId", userId );
        }
        // The user group filter is added in both cases when a group id was given.
        if ( pUserGroupId != null ) query.setETXUUIDSubFilter( "userGroupId", userGroupId );
        return query;
    }

    @AllowOnlyWith({Permission.APISessionsResume, Permission.APISessionsResumeOwned, Permission.APISessionsSuspend, Permission.APISessionsSuspendOwned})
    public XSession updateSession( String id, String action, String description, HttpServletRequest request, UriInfo uriInfo ) {
        ETXID sessionId = toETXID( id, "Session id" );
        if ( "suspend".equalsIgnoreCase( action ) ) {
            // #suspend one session
            return core.xSession().suspendSession( sessionId, description );
        } else if ( "resume".equalsIgnoreCase( action ) ) {
            // #resume one session
            XSession session = core.xSession().resumeSession( sessionId, null, null );
            return resumeSession( session, request, uriInfo );
        } else if ( "join".equalsIgnoreCase( action ) ) {
            // #join one session
            XSession session = core.xSession().getXSessionByIdUnrestricted(sessionId);
            checkNotFound( session, ApiErrors.notFoundSession, sessionId);
            // Joining requires a session owned by someone else, shared with the current user and
            // not already joined by them.
            if ( session.isOwnSession() ) {
                throwBadReqeustException(RestApiErrors.notAllowedJoinOwnedSession.getText(id));
            } else {
                XSession sharedXSession = core.xSessions().getSharedXSession(sessionId, SecurityContext.get().getUserId());
                if (sharedXSession == null) {
                    throwBadReqeustException(RestApiErrors.notAllowedJoinSession.getText(id));
                } else {
                    if (sharedXSession.getJoinState() == ShareUser.State.JOINED.val()) {
                        throwBadReqeustException(RestApiErrors.alreadyJoinedSession.getText(id));
                    }
                }
            }
            return joinSession( sessionId, request, uriInfo );
        } else if ( "leave".equalsIgnoreCase( action ) ) {
            // #leave one shared session
            XSession session = core.xSession().getXSessionByIdUnrestricted(sessionId);
            checkNotFound( session, ApiErrors.notFoundSession, sessionId);
            // Leaving requires a session owned by someone else that the current user was invited
            // to and has joined.
            if ( session.isOwnSession() ) {
                throwBadReqeustException(RestApiErrors.notAllowedLeaveOwnedSession.getText(id));
            } else {
                XSession sharedXSession = core.xSessions().getSharedXSession(sessionId, SecurityContext.get().getUserId());
                if (sharedXSession == null) {
                    throwBadReqeustException(RestApiErrors.notAllowedLeaveUninvitedSession.getText(id));
                } else {
                    if (sharedXSession.getJoinState() != ShareUser.State.JOINED.val()) {
                        throwBadReqeustException(RestApiErrors.notAllowedLeaveUnjoinedSession.getText(id));
                    }
                }
            }
            return leaveSession( sessionId, request, uriInfo );
        } else {
            throwBadReqeustException("not allowed action " + action);
        }
        return null;
    }

    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    public ClientLaunchParameters launchSession(String profileId, String commandMacro, String selectedNodeId,
                                                String selectedNodeGroupId, String reuseSessionId, Integer clientPreference,
                                                HttpServletRequest request, UriInfo uriInfo) {
        ETXID xAppId = toETXID( profileId, ApiErrors.invalidXAppId );
        XAppProfile profile = core.xAppProfiles().getXAppProfile( xAppId, true, true, false );
        canLaunch(profile);
        checkNotFound( profile, ApiErrors.notFoundProfile, xAppId);
        LaunchParams params = new LaunchParams();
        params.setCommandMacro(commandMacro);
        // The integer preference is turned into a client type by CoreConstants.ClientType.parse.
        params.setClientType(CoreConstants.ClientType.parse( clientPreference));
        params.setNewWorkflowDashboard( false );

        params.setUserSpecifiedNewWorkflow( false );

        if (!StringUtils.isEmpty( selectedNodeId)) {
            ETXID nodeId = toETXID(selectedNodeId, ApiErrors.invalidNodeId );
            params.setSelectedNodeId( nodeId );
            params.setUserSpecifiedNodeId( true );
        }
        if (!StringUtils.isEmpty( selectedNodeGroupId)) {
            ETXID nodeGroupId = toETXID(selectedNodeGroupId, ApiErrors.invalidNodeGroupId );
            params.setSelectedNodeGroupId( nodeGroupId );
            params.setUserSpecifiedNodeGroupId( true );
        }
        // A given reuse id selects that session; without one the pseudo id from CoreConstants is
        // set as the selected session id.
        if (!StringUtils.isEmpty( reuseSessionId)) {
            params.setSelectedXsessionId( toETXID(reuseSessionId, ApiErrors.invalidXSessionId) );
            params.setUserSpecifiedSessionId( true );
        }
        else {
            params.setSelectedXsessionId( CoreConstants.PSEUDO_SELECT_SESSION_XSESSION_ID );
        }

        // A selected node turns on verification of the selected target.
        if ( params.getSelectedNodeId() != null ) {
            params.setVerifySelectedTarget( true );
        }

        ClientLaunchParameters launchResult = null;

        launchResult = launchProfile( xAppId, request, uriInfo, params);
        BasicLaunchRequirements launchRequirements = launchResult.getRequirements();

        // Selection results carry the selection URLs on their session; a reuse result carries no
        // URLs.
        if (launchResult.getType() == LaunchResult.Type.SelectNodes) {
            launchResult.getSession().setProfileId( xAppId);
            launchResult.getSession().setUriEtxLauncher( launchRequirements.getUri_etxlauncher() );
            launchResult.getSession().setUriEtxWebClient( launchRequirements.getUri_etxcwebclient());
        }
        else if (launchResult.getType() == LaunchResult.Type.SelectNodeGroups) {
            launchResult.getSession().setProfileId( xAppId);
            launchResult.getSession().setUriEtxLauncher( launchRequirements.getUri_etxlauncher() );
            launchResult.getSession().setUriEtxWebClient( launchRequirements.getUri_etxcwebclient());
        } else if ( launchResult.getType() == LaunchResult.Type.LaunchReuse ) {
            launchResult.getSession().setProfileId( xAppId);
            launchResult.getSession().setUriEtxLauncher( null );
            launchResult.getSession().setUriEtxWebClient( null );
        }
        else if ( launchResult.getType() == LaunchResult.Type.SelectSession ) {
            launchResult.getSession().setProfileId( xAppId);
            launchResult.getSession().setUriEtxLauncher( launchRequirements.getUri_etxlauncher() );
            launchResult.getSession().setUriEtxWebClient( launchRequirements.getUri_etxcwebclient());
        }
        else {          
            // A new session gets the expanded command line; which client URLs it gets depends on
            // runtime version and client type.
            launchResult.getSession().setLaunchCmdLine( launchRequirements.getLaunch_cmdline() );

            // The profile's runtime version is used, or the default runtime version when the
            // profile has none.
            VersionNumber oldRuntimeCheck = VersionNumber.toVersion( profile.getVersionRuntime());
            if ( oldRuntimeCheck.isEmpty() ) {
                oldRuntimeCheck = VersionNumber.toVersion( core.runtime().getDefaultRuntime());
            }

            // For runtime 12.0.4.7300 or later the URLs follow the client type; older runtimes get
            // only the launcher URL.
            if ( oldRuntimeCheck.compareTo( VersionNumber.toVersion("12.0.4.7300")) >= 0 ) {
                // only pass along the client URLs that match the profile's client type
                int clienttype = profile.getClientType();
                // Client type 0 gets both URLs, 1 only the launcher URL, 2 only the web client
                // URL, and any other value neither.
                if ( clienttype == 0 || clienttype == 1 ) {
                    launchResult.getSession().setUriEtxLauncher(launchRequirements.getUri_etxlauncher());
                } else {
                    launchResult.getSession().setUriEtxLauncher( null  );
                }

                if ( clienttype == 0 || clienttype == 2 ) {
                    launchResult.getSession().setUriEtxWebClient(launchRequirements.getUri_etxcwebclient());
                } else {
                    launchResult.getSession().setUriEtxWebClient( null );
                }
            } else {
                launchResult.getSession().setUriEtxLauncher( launchRequirements.getUri_etxlauncher() );
                launchResult.getSession().setUriEtxWebClient( null );
            }
        }
        // Called on every path that returns a result, whatever the result type.
        markAsStatefulSession(request);

        return launchResult;
    }

    /**
     * Returns the session with the command line and client URLs needed to join it, built on a
     * topic of the form "<login>/<generated id>/<session id>".
     */
    public XSession joinSession( ETXID sessionId, HttpServletRequest request, UriInfo uriInfo ) {
        String login = SecurityContext.getCurrentUserLogin();

        try {
            XSession session = null;
            if (sessionId != null) {
                session = core.xSession().getXSessionById( sessionId, false);
            }
            if (session == null) {
                // A null id or a session that is not found is reported as a non-existing
                // parameter.
                throwNotExistParamException( "Session " + sessionId );
            }

            if ( session != null ) {
                String userSessionTopic = login + "/" + ETXID.generate().toString() + "/" + session.getId().toString();

                BasicLaunchRequirements requirements = makeBasicLaunchRequirementsFromSessionId( request, uriInfo, core, session.getId(), userSessionTopic );
            
                String cmd_lineexpanded = requirements.getLaunch_cmdline();
                session.setLaunchCmdLine( cmd_lineexpanded );
                String uriEtxLauncher = requirements.getUri_etxlauncher();
                session.setUriEtxLauncher( uriEtxLauncher );
                String uriWebclient = requirements.getUri_etxcwebclient();
                session.setUriEtxWebClient( uriWebclient );
            }

            return session;
        }
        finally {
            // The user context is cleared after the join data is built or on any failure.
            core.clearUserContext();
        }
    }

    /**
     * Leaves a joined session and returns the session returned by the sharing API's unJoin.
     */
    public XSession leaveSession( ETXID sessionId, HttpServletRequest request, UriInfo uriInfo ) {
        try {
            XSession session = null;
            if (sessionId != null) {
                session = core.xSession().getXSessionById( sessionId, false);
            }
            if (session == null) {
                throwNotExistParamException( "Session " + sessionId );
            }

            if ( session != null ) {
                session = core.sharing().unJoin( sessionId );
            }

            return session;
        }
        finally {
            core.clearUserContext();
        }
    }

    /**
     * Fills a resumed session with its client launch data; a null session is returned unchanged,
     * and the user context is cleared in every case.
     */
    public XSession resumeSession(XSession session, HttpServletRequest request, UriInfo uriInfo) {
        try {
            if (session != null) {
                String userSessionTopic = SecurityContext.getCurrentUserLogin() + "/" + ETXID.generate().toString() + "/" + session.getId().toString();

                BasicLaunchRequirements requirements = makeBasicLaunchRequirementsFromSessionId( request, uriInfo, core, session.getId(), userSessionTopic );
            
                // the launch data is built for joining; switch it to resuming
                String cmd_lineexpanded = requirements.getLaunch_cmdline();
                if (!StringUtils.isEmpty(cmd_lineexpanded)) {
                    // For example "-server h:1 -join x" becomes "-server h:1 -resume x"; every
                    // occurrence is replaced.
                    cmd_lineexpanded = cmd_lineexpanded.replace("-join", "-resume");
                }
                session.setLaunchCmdLine( cmd_lineexpanded);
                String uriEtxLauncher = requirements.getUri_etxlauncher();
                if (!StringUtils.isEmpty(uriEtxLauncher)) {
                    uriEtxLauncher = uriEtxLauncher.replace("-join", "-resume");
                }
                session.setUriEtxLauncher( uriEtxLauncher);
                String uriWebclient = requirements.getUri_etxcwebclient();
                if (!StringUtils.isEmpty(uriWebclient)) {
                    // In the web client URL the options appear as "&name=", so "&join" is replaced
                    // instead of "-join".
                    uriWebclient = uriWebclient.replace("&join", "&resume");
                }
                session.setUriEtxWebClient( uriWebclient);
            }

            return session;
        } finally {
            core.clearUserContext();
        }
    }

    /**
     * Stores the description on the session before the core suspends it; a null session is
     * returned unchanged.
     */
    public XSession suspendSession(XSession session, String description, HttpServletRequest request, UriInfo uriInfo) {
        try {
            if (session != null) {
                session.setSuspendDescription(description);
                core.xSession().suspendSession( session);
            }

            return session;
        } finally {
            core.clearUserContext();
        }
    }
    
    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public XSession getSession( String id ) {
        ETXID sessionId = toETXID( id, "Session id" );
        // Unlike getSession(ETXID), an unknown id is reported as not found.
        return getXSession( sessionId, true );
    }

    private SessionRecordV2 convertToSessionRecordV2(SessionRecord sessionRecord) {
        SessionRecordV2 sessionRecordV2 = new SessionRecordV2();
        BeanUtils.copyProperties(sessionRecordV2, sessionRecord);
        // The display value is taken explicitly from getDisplayNumber after the property copy.
        sessionRecordV2.setDisplay(sessionRecord.getDisplayNumber());
        return sessionRecordV2;
    }

    /**
     * Loads the session; a non-owner is rejected when checkOwnership is set, otherwise needs the session
     * shared with him or the read permission for the owner's sessions.
     *
     * @param sessionId
     * @param checkOwnership
     * @return
     */
    private XSession retrieveSession(ETXID sessionId, boolean checkOwnership) {
        XSession session = core.xSession().getXSessionByIdUnrestricted(sessionId);
        checkNotFound( session, ApiErrors.notFoundSession, sessionId);
        if ( !session.isOwnSession() ) {
            if (checkOwnership) {
                throwForbiddenException( RestApiErrors.notAllowAccessOthersData.getText() );
            }
            // A non-owner the session is shared with may access it; otherwise read permission for
            // the owner's sessions is required.
            XSession sharedXSession = core.xSessions().getSharedXSession(sessionId, SecurityContext.get().getUserId());
            if (sharedXSession == null) {
                // The permission check is made against the session owner, with an empty
                // description.
                checkPermission( Permission.APISessionsRead, session.getOwnerId(), "" );
            }
        }
        return session;
    }


    @AllowOnlyWith({Permission.APISessionsRead, Permission.APISessionsReadOwned})
    public List<ShareUserV2> getSessionSharedUsers( String id ) {
        ETXID sessionId = toETXID( id, "Session id");
        // The session is loaded with the access rules of retrieveSession before its share users
        // are listed.
        XSession session = retrieveSession(sessionId, false);
        List<ShareUser> shareUsers = core.sharing().getShareUsers(session);
        return convertToShareUserV2(shareUsers);
    }

    private List<ShareUserV2> convertToShareUserV2(List<ShareUser> shareUsers) {
        List<ShareUserV2> results = new ArrayList<>();
        // A null list from the sharing API gives an empty result.
        if (shareUsers != null) {
            for (ShareUser shareUser : shareUsers) {
                ShareUserV2 shareUserV2 = new ShareUserV2();
                BeanUtils.copyProperties(shareUserV2, shareUser);
                results.add(shareUserV2);
            }
        }
        return results;
    }

    @AllowOnlyWith({Permission.APISessionsShare, Permission.APISessionsShareOwned})
    public List<ShareUserV2> updateSessionSharedUsers( String id, String action, String emails, Boolean viewOnly) {
        ETXID sessionId = toETXID( id, "Session id" );
        XSession session = retrieveSession(sessionId, false);
        // Both an action and at least one email are required.
        if (StringUtils.isEmpty( action ) || StringUtils.isEmpty( emails )) {
            throwBadReqeustException( RestApiErrors.badParamsActionAndEmail.getText() );
        }
        try {
            emails = URLDecoder.decode(emails, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error( "error", emails );
        }
        List<ShareUser> shareUsers = prepareShareUsers(session, emails, viewOnly);
        // When no usable email remains, nothing is changed and the current share users are
        // returned.
        if (shareUsers.size() > 0) {
            // Taken before the change so the users shared with before the action are the ones
            // notified.
            List<ShareUser> existingShareUsers = core.sharing().getShareUsers(session);
            if ("invite".equalsIgnoreCase( action )) {
                core.sharing().inviteShareUsers( shareUsers );
            } else if ( "remove".equalsIgnoreCase( action )) {
                core.sharing().removeShareUsers( shareUsers );
            } else if ( "passcontrol".equalsIgnoreCase( action )) {
                // Control passes to the first user of the list; further emails are not used for
                // this action.
                core.sharing().passControl( session, shareUsers.get( 0 ) );
            } else {
                throwBadReqeustException( RestApiErrors.badRequest.getText() );
            }
            if (existingShareUsers != null) {
                CoreUserEvent event = new CoreUserEvent(EventType.ShareStateChanged, session.getId());
                // Each previously shared user is sent a ShareStateChanged event for the session.
                publishEventToUsers( existingShareUsers, event );
            }
        }
        shareUsers = core.sharing().getShareUsers(session);
        return convertToShareUserV2(shareUsers);
    }

    /**
     * Prepare the shared users from a comma separated list of emails
     * @param session
     * @param emails
     * @param viewOnly
     * @return
     */
    private List<ShareUser> prepareShareUsers(XSession session, String emails, Boolean viewOnly) {
        List<ShareUser> shareUsers = new ArrayList<>();
        String[] emailList = emails.split(",", -1);
        for (String email : emailList) {
            // Every entry, including an empty one, goes through isInvalidEmail first and an
            // invalid one fails the request with HTTP 400.
            if (isInvalidEmail(email)) {
                throw ApiErrors.InvalidUserEmail.throwBusinessWithHttpError(400, email);
            }
            // Entries that are blank after trimming are skipped.
            if (email != null && StringUtils.isNotEmpty( email.trim())) {
                ShareUser shareUser = prepareShareUser(session, email, viewOnly);
                shareUsers.add( shareUser );
            }
        }
        return shareUsers;
    }

    /**
     * Create share user from email, or reuse the share user already registered for that email
     *
     * @param session
     * @param email
     * @param viewOnly
     * @return
     */
    private ShareUser prepareShareUser(XSession session, String email, Boolean viewOnly) {
        Query query = new Query();
        // The user lookup uses the lower-cased email, while a new share user keeps the email as
        // given.
        query.setFilter("email", email.toLowerCase());
        QueryResult<User> users = core.users().getUsers(query);

        ShareUser shareUser = null;
        ShareUser invitedUser = getShareUser( session, email);
        if (invitedUser == null) {
            shareUser = new ShareUser();
            // When users match the email, the first one supplies the login and id; otherwise the
            // share user carries only the email and session id.
            if (users.getTotalCount() > 0) {
                User user = users.getData().get(0);
                shareUser.setLogin(user.getLogin());
                shareUser.setId(user.getId());
            }
            shareUser.setSessionId(session.getId());
            shareUser.setEmail(email);
        } else {
            shareUser = invitedUser;
        }
        // viewOnly changes the flag only when given, so an existing share user keeps its flag when
        // it is null.
        if (viewOnly != null) {
            shareUser.setViewOnly(viewOnly);
        }
        return shareUser;
    }

    /**
     * Find the share user of the session with the given email
     *
     * @param session
     * @param email
     * @return
     */
    private ShareUser getShareUser(XSession session, String email) {
        List<ShareUser> shareUsers = core.sharing().getShareUsers(session);
        if (shareUsers != null) {
            for (ShareUser u : shareUsers) {
                if (email.equalsIgnoreCase(u.getEmail())) {
                    return u;
                }
            }
        }
        return null;
    }

    @AllowOnlyWith({Permission.APISessionsShare, Permission.APISessionsShareOwned})
    public void updateSessionShare(String id, String action) {
        ETXID sessionId = toETXID( id, "Session id" );
        // Ownership is required here, so a user the session is shared with cannot change its
        // sharing state.
        XSession session = retrieveSession(sessionId, true);
        if (StringUtils.isEmpty(action)) {
            throwBadReqeustException( RestApiErrors.noActionParam.getText() );
        }
        if ("start".equalsIgnoreCase(action)) {
             // #start to share session
            if (session.getSharingState() == XSession.SharingState.Shared) {
                throwBadReqeustException( RestApiErrors.cannotStartedSharingSession.getText() );
            }
            List<ShareUser> shareUsers = core.sharing().getShareUsers(session);
            // Fewer than two share users is rejected.
            if (shareUsers == null || shareUsers.size() <= 1) {
                // There is no invited user, the start should not be allowed
                throwBadReqeustException(RestApiErrors.noInvitedUsers.getText());
            }
            core.sharing().start(session);
            List<ShareUser> inviteShareUsers = new ArrayList<>();
            // Automatically invite the no invited users
            for (ShareUser shareUser : shareUsers) {
                if (shareUser.getState() == ShareUser.State.NONE) {
                    inviteShareUsers.add(shareUser);
                }
            }
            core.sharing().inviteShareUsers(inviteShareUsers);
        } else if ("stop".equalsIgnoreCase(action)) {
            // #stop sharing session
            if (session.getSharingState() == XSession.SharingState.Stopped) {
                // Stopping is rejected only when sharing is already stopped; pause needs Shared
                // and resume needs Paused.
                throwBadReqeustException( RestApiErrors.cannotStopSharingSession.getText() );
            }
            core.sharing().stop(session);
        } else if ("pause".equalsIgnoreCase(action)) {
            // #pause sharing session
            if (session.getSharingState() != XSession.SharingState.Shared) {
                throwBadReqeustException( RestApiErrors.cannotPauseSharingSession.getText() );
            }
            core.sharing().pauseSharing(session);
        } else if ("resume".equalsIgnoreCase(action)) {
            // #resume sharing session
            if (session.getSharingState() != XSession.SharingState.Paused) {
                throwBadReqeustException(RestApiErrors.cannotResumeSharingSession.getText());
            }
            // Resuming a paused share uses the same start call as starting one.
            core.sharing().start(session);
        } else {
            throwBadReqeustException( RestApiErrors.badParamAction.getText() );
        }
        // Published on the current user's topic after any successful action.
        core.coreEventsService().publishEvent("/user/" + SecurityContext.get().getUserLogin() , new CoreUserEvent(EventType.ShareStateChanged, sessionId));
    }



    @AllowOnlyWith({Permission.APISessionsShare, Permission.APISessionsShareOwned})
    public ShareSessionSettingsV2 getSessionSharedSettings( String id ) {
        ETXID sessionId = toETXID( id, "Session id");
        XSession session = retrieveSession(sessionId, false);
        ShareSessionSettingsV2 shareSessionSettingsV2 = new ShareSessionSettingsV2();
        BeanUtils.copyProperties(shareSessionSettingsV2, session);
        return shareSessionSettingsV2;
    }

    @AllowOnlyWith({Permission.APISessionsShare, Permission.APISessionsShareOwned})
    public ShareSessionSettingsV2 updateSessionSharedSettings( String id, ShareSessionSettingsV2Put settings) {
        ETXID sessionId = toETXID( id, "Session id" );
        XSession session = retrieveSession(sessionId, true);
        ShareSessionSettingsV2 shareSessionSettingsV2 = new ShareSessionSettingsV2();
        AttributeCollection ac = core.xSession().getDynamicAttributes( sessionId );
        // The session's dynamic attributes decide whether collaborative sharing and sharing of
        // suspended sessions are allowed; "0" disallows.
        String allowValueCollaborative = CoreUtils.getAttributeValue(ac.getAttributes(), Meta.AllowCollaborativeSharing.name());
        String allowValueShareSuspended = CoreUtils.getAttributeValue(ac.getAttributes(), Meta.AllowSharingSuspendedSessions.name());

        // #validate
        if (settings.getCollaborative() != null) {
            // Any collaborative value is rejected when collaborative sharing is disallowed.
            if ("0".equalsIgnoreCase(allowValueCollaborative)) {
                throw ApiErrors.NotAllowCollaborativeSharing.throwBusiness();
            }
        }
        if (settings.getShareSuspended() != null) {
            // Setting share-suspended needs both collaborative sharing and sharing of suspended
            // sessions to be allowed.
            if ("0".equalsIgnoreCase(allowValueCollaborative) || "0".equalsIgnoreCase(allowValueShareSuspended)) {
                throw ApiErrors.NotAllowSharingSuspendedSessions.throwBusiness();
            }
            if (settings.getCollaborative() == null) {
                // Without a collaborative value, share-suspended is rejected while the session has
                // a sharing control holder.
                if (StringUtils.isNotEmpty(session.getSharingControl())) {
                    throw ApiErrors.InvalidSharingSuspendedSessionValue.throwBusiness();
                }
            } else {
                // Collaborative false together with share-suspended true is rejected.
                if (!settings.getCollaborative() && settings.getShareSuspended()) {
                    throw ApiErrors.InvalidSharingSuspendedSessionValue.throwBusiness();
                }
            }
        }

        // #update
        if (settings.getShareSuspended() != null) {
            core.xSession().setSessionShareSuspended(sessionId, settings.getShareSuspended());
            shareSessionSettingsV2.setShareSuspended(settings.getShareSuspended());
        }
        if (settings.getCollaborative() != null) {
            // Stored as "1" or "0" in the session's Collaborative value.
            core.xSession().updateSessionDynamicValue(sessionId, Meta.Collaborative, settings.getCollaborative() ? "1" : "0");
            if (settings.getCollaborative()) {
                // collaborative sharing: nobody holds the control exclusively
                core.sharing().passControl(session, null);
            } else {
                // give the control back to the owner
                List<ShareUser> shareUsers = core.sharing().getShareUsers(session);
                if (shareUsers != null) {
                    ShareUser controlUser = null;
                    for (ShareUser shareUser : shareUsers) {
                        // The share user whose id equals the session owner id receives control; if
                        // none matches, control is not passed.
                        if (session.getOwnerId().equals(shareUser.getId())) {
                            controlUser = shareUser;
                            break;
                        }
                    }
                    if (controlUser != null) {
                        core.sharing().passControl(session, controlUser);
                        // The response reports the owner's share token as the control holder.
                        shareSessionSettingsV2.setSharingControl(controlUser.getToken());
                    }
                }

            }
        }
        if (settings.getPromptOwnerToJoin() != null) {
            // Stored as "1" or "0" like the collaborative flag.
            core.xSession().updateSessionDynamicValue(sessionId, Meta.PromptOwnerToJoin, settings.getPromptOwnerToJoin() ? "1" : "0");
        }
        // The current user is notified after every update, even when no setting was given.
        core.coreEventsService().publishEvent("/user/" + SecurityContext.get().getUserLogin() , new CoreUserEvent(EventType.ShareStateChanged, sessionId));
        return shareSessionSettingsV2;
    }



    /**
     * Returns the crash report file for a crash id and/or X session id, or null when the core
     * finds no report; a missing id is passed on as null.
     */
    public InputStream getXSessionCrashReport( String idCrash, String idXSession ) {
        ETXID crashId = idCrash != null ? toETXID( idCrash, "id" ) : null;
        ETXID xSessionId = idXSession != null ? toETXID( idXSession, "id" ) : null;
        CrashReport crashReport = core.xSession().getCrashReport( crashId, xSessionId );
        if ( crashReport != null ) {
            // fetch crash report file (file type 2) from the node
            Node node = core.nodes().getNode( crashReport.getNodeId() );
            // The file is read from the node that recorded the crash, by the report name.
            return core.getCoreNodesApi().getFileFromNode((byte) 2, node, crashReport.getReportName());
        }
        return null;
    }


    /**
     * Streams session state changes as server-sent events
     *
     * @param login  null for all users, else specified user
     * @param closeConnection  close the stream after the first event
     * @return
     */
    @AllowOnlyWith(Permission.APISessionsRead)
    public EventOutput pollSessions( String login, boolean closeConnection  ) {
        // A null login subscribes to "/user*" for all users, any other login to that user's topic
        // only.
        String topic = login == null ? "/user*" : "/user/" + login;
        final EventOutput eventOutput = new EventOutput();
        CoreEventsApi.Listener listener = new CoreEventsApi.Listener() {
            @Override
            public void onEvent(CoreEvent event) {
                try {
                    // Once the client has closed the stream the listener removes itself instead of
                    // writing.
                    if (eventOutput.isClosed()) {
                        core.coreEventsService().unRegisterListener( topic, this);
                        core.coreEventsService().unRegisterListenerEvents( this);
                        return;
                    }
                    OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
                    eventBuilder.mediaType(MediaType.APPLICATION_JSON_TYPE);

                    // Just give the session id to refresh the session list
                    SessionEventV2 se = convertToSessionEvent(event);
                    eventBuilder.data(se);

                    OutboundEvent oe = eventBuilder.build();
                    eventOutput.write(oe);
                } catch (IOException ioe) {
                    // A write error on a closed stream is logged after unregistering; on an open
                    // stream it is rethrown as a runtime exception.
                    if ( eventOutput.isClosed() ) {
                        core.coreEventsService().unRegisterListener( topic, this);
                        core.coreEventsService().unRegisterListenerEvents( this);
                        logger.error( ExceptionHelper.getRootMessage(ioe) );
                    } else {
                        throw new RuntimeException( "Error writing the event ", ioe);
                    }
                } finally {
                    // With closeConnection set, the stream is closed and the listener removed
                    // after the first event it handles, whatever the write outcome.
                    if ( closeConnection ) {
                        try {
                            core.coreEventsService().unRegisterListener( topic, this);
                            core.coreEventsService().unRegisterListenerEvents( this);
                            eventOutput.close();
                        } catch (IOException ioClose) {
                        }
                    }
                }
            }
        };

        // #register event observer
        core.coreEventsService().registerListener( topic, listener);
        core.coreEventsService().registerListenerEvent( listener, EventType.SessionRunning.name());
        core.coreEventsService().registerListenerEvent( listener, EventType.SessionResumed.name());
        core.coreEventsService().registerListenerEvent( listener, EventType.SessionTerminated.name());
        core.coreEventsService().registerListenerEvent( listener, EventType.SessionSuspended.name());

        return eventOutput;
    }
    
    private SessionEventV2 convertToSessionEvent(CoreEvent event) {
        // The id is the event's entity id; the status maps SessionTerminated to TERMINATED,
        // SessionRunning to STARTED, SessionSuspended to SUSPENDED and SessionResumed to RESUMED,
        // and any other type to the empty string.
        SessionEventV2 se = new SessionEventV2();
        se.setId( event.getEntityId().toString());
        String status = null;
        switch ( event.getType() ) {
        case SessionTerminated:
            status = "TERMINATED";
            break;
        case SessionRunning:
            status = "STARTED";
            break;
        case SessionSuspended:
            status = "SUSPENDED";
            break;
        case SessionResumed:
            status = "RESUMED";
            break;
        default:
            status = "";
            break;
        }
        se.setStatus( status );
        return se;
    }
}
