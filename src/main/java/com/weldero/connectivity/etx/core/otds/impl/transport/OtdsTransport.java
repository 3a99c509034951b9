/*
 * Runs every call from this program to an OTDS server over a shared JAX-RS (Jersey) client:
 * authorization-code, client-credential and password grants, token validation, resource
 * activation, and user, version and group lookups. init reads the server URL and OAuth client
 * credentials from core settings, builds the client with timeouts and subscribes to settings
 * events, so later changes are read again by onEvent. Each request method clears restApiTarget,
 * sets targetUrl from otdsServerUrl plus a fixed path, and runs a handler that sends the request
 * and repeats it once against the Location of a 301 or 302. Responses are read into a map and
 * wrapped in OtdsApiResult, and most methods map exceptions to Unknown or ServerNotAvailable.
 * Credentials, server URL and HTTP client are static and so shared by every instance.
 */
package com.weldero.connectivity.etx.core.otds.impl.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.OtdsApiResult;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.rest.providers.JacksonContextResolver;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.sshd.common.util.Base64;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request methods need init or initForTest first: while initialized is false they return null,
 * except validateUserToken, which returns an empty OtdsApiResult.
 */
public class OtdsTransport implements OtdsClient, CoreEventsApi.Listener {

	private static Logger logger = LoggerFactory.getLogger(OtdsTransport.class);

	/**
	 * In seconds; the timeout field turns it into milliseconds for Jersey.
	 */
	private static final int OTDS_CALL_TIMEOUT = 4;
	/**
	 * Token endpoint shared by the authorization-code, client-credential and password grants.
	 * Every path starts with '/', which is why the server URL has its trailing slash removed
	 * before the two are joined.
	 */
	private static final String OTDS_API_BASE_PATH = "/otdsws/oauth2/token";
	private static final String OTDS_API_REST_TOKEN_VALIDATION = "/otdsws/rest/authentication/oauth/tokeninfo";
	/**
	 * Filled by String.format with the resource id passed to activateOtdsResource.
	 */
	private static final String OTDS_API_ACTIVE_RESOURCE = "/otdsws/rest/resources/%s/activate";
	private static final String OTDS_API_GET_USER_BYID  = "/otdsws/rest/users/%s";	
	private static final String OTDS_API_GET_SERVER_VERSION = "/otdsws/rest/systemconfig/version";
	/**
	 * Each group query asks for a single page of at most 250 entries, and only that one response
	 * is read.
	 */
	private static final String OTDS_API_GET_GROUPS = "/otdsws/rest/groups?where_filter=*&page_size=250&limit=250";
	private static final String OTDS_API_GET_GROUPS_FOR_USER = "/otdsws/rest/users/%s/memberof?recurse=true&where_filter=*&page_size=250&limit=250";
	
	/**
	 * When a failed activation's error body has this value in its status field, the failure is
	 * logged at debug level instead of error.
	 */
	private static int OTDS_RESOURCE_ACTIVATED_STATUS = 1003;
	/**
	 * Static, so they are shared by all instances; readOtdsSettings or initForTest fill them, and
	 * they feed the Basic Authorization header and the password grant form.
	 */
	private static String client_id = "";
	private static String client_secret = "";
	private static String resource_id = "";
	private String targetUrl;
	private WebTarget target;
	/**
	 * Cached target for the current request. null makes getRestApiTarget build a new one from
	 * targetUrl. A redirect replaces it with the Location URI so the retried query goes there.
	 * Each request method sets it to null first, so a redirect seen by an earlier call does not
	 * steer the next one.
	 */
	private WebTarget restApiTarget;
	
	/**
	 * Guards against a second init and stops requests before the client and settings exist;
	 * shutdown clears it.
	 */
	private boolean initialized = false;
	/**
	 * Only when both are true does init build the client through CoreUtils.getClient instead of
	 * ClientBuilder.
	 */
	private static boolean useSsl = true;
	private static boolean sslTrustAny = false;

	private static String otdsServerUrl = null;

	/**
	 * One client for all instances; shutdown closes it and sets it to null.
	 */
	private static Client httpClient;
	/**
	 * 4 * 1000 = 4000 ms, used for both the connect and the read timeout.
	 */
	private int timeout = OTDS_CALL_TIMEOUT*1000;	

	@Override
	public void init() {
		if (initialized) {
			return;
		}
		// Settings are read before the client is built, so otdsServerUrl, targetUrl and the
		// credentials are in place before any request can run.
		readOtdsSettings();
		
		ClientConfig clientConfig = new ClientConfig();
        clientConfig.register(new JacksonFeature());
        clientConfig.register(JacksonContextResolver.class);
        
		// With trust-any SSL the client comes from CoreUtils with the TLS protocol. Otherwise it
		// is built from clientConfig, whose Jackson registration lets readEntity(HashMap.class)
		// parse JSON bodies.
		if (useSsl && sslTrustAny) {
			httpClient = CoreUtils.getClient( sslTrustAny, "TLS");
		}
		else {
			httpClient = ClientBuilder.newClient(clientConfig);
		}

		// Set on whichever client was built. A call that exceeds 4000 ms fails with a timeout,
		// which serverNotAvailable then reports as the server being unavailable.
		httpClient.property( ClientProperties.CONNECT_TIMEOUT, timeout);
		httpClient.property( ClientProperties.READ_TIMEOUT, timeout);
		

		// onEvent re-reads settings for events on this path; shutdown unregisters the same path.
		EtxCore.get().coreEventsService().registerListener("/core/settings", this);
		
		// Set last, so a later init call returns at once and does not build a second client.
		initialized = true;
		logger.debug("OTDS Client transport start: ClientId = {}, ResorceID = {}", client_id, resource_id);
	}

	@Override
	public OtdsApiResult initForTest(CoreSettings settings) {
		URL url = null;

		this.client_id = settings.getOtdsOauthClientId();
		// Uses the same decrypt label as readOtdsSettings, so the stored secret is read the same
		// way in both paths.
		this.client_secret = Crypto.decrypt(settings.getOtdsOauthClientSecret(),"CoreSettings.otdsOauthClientSecret");
		this.resource_id = settings.getOtdsResourceId();

		try {
			// new URL throws MalformedURLException for a null value or one without a known
			// protocol. In that case otdsServerUrl is left unchanged, because the assignment comes
			// after this line.
			url = new URL( settings.getOtdsServerURL());
			otdsServerUrl = settings.getOtdsServerURL();
			
			if (otdsServerUrl != null) {
				// A server URL ending in '/' loses that slash, so joining it with
				// /otdsws/oauth2/token gives one slash at the join, not two.
				if (otdsServerUrl.endsWith("/")) {
					otdsServerUrl = otdsServerUrl.substring(0, otdsServerUrl.length()-1);
				}
			}
		} 
		catch (MalformedURLException e) {
			logger.error("OTDS MalformedURLException -> {}", settings.getOtdsServerURL() );
			e.printStackTrace();
			return new OtdsApiResult( OtdsApiResult.Error.WrongTarget, e.getLocalizedMessage());
		}

		
		try {
			// The sign-in URL is only checked for form; it is not stored. If it fails,
			// otdsServerUrl has already been replaced.
			url = new URL( settings.getOtdsServerSignInUrl());
		} 
		catch (MalformedURLException e) {
			logger.error("OTDS MalformedURLException -> {}", settings.getOtdsServerSignInUrl() );
			e.printStackTrace();
			return new OtdsApiResult( OtdsApiResult.Error.WrongTarget, e.getLocalizedMessage());
		}

		logger.debug("OTDS Client transport initilized: ClientId = {}, ResorceID = {}, Server = {}", client_id, resource_id, otdsServerUrl );

		// Clears any target built or redirected for the old server, so the next call builds one
		// from the new otdsServerUrl.
		this.restApiTarget = null;
		this.initialized = true;

		return new OtdsApiResult( OtdsApiResult.Error.Success, "initForTest -> Success");
	}


	@Override
	public OtdsApiResult getOtdsUserToken( String code, String etxRedirectUrl) {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = new OtdsApiResult();   
		this.restApiTarget = null;

		if (!initialized) {
			return null;
		}

		try {			
			setTargetUrl( OTDS_API_BASE_PATH);

			// The code is URL-encoded in UTF-8; etxRedirectUrl is appended exactly as passed.
			String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") + "&redirect_uri=" + etxRedirectUrl;

			logger.debug ("getOtdsUserToken redirect_uri: {}", etxRedirectUrl);

			// RedirectionHandler behaves like ReguiestHandler but logs a non-200 reply at error
			// level; this is the only call that uses it.
			Response response = new RedirectionHandler("getOtdsUserToken") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> body = Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED);
					
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_FORM_URLENCODED).
							headers(headersBasicAuth()).
							accept(MediaType.APPLICATION_JSON).
							post(body);
				}
			}.run();


			// The body is parsed as a JSON map before the status is checked, so error bodies are
			// read too. A body that cannot be parsed throws and ends in the catch.
			responseBoby = response.readEntity(HashMap.class);

			if (response.getStatus() == 200) {

				if (responseBoby!=null) {
					ret.setErrorType(OtdsApiResult.Error.Success);
					ret.setServerResponse(responseBoby);
					logger.debug ("OTDS get user token success.");
				}
			} else {

				if (responseBoby != null) {
					ret.setErrorType(OtdsApiResult.Error.Fail);
					ret.setErrordescription(responseBoby.get("error_description").toString());

					logger.debug ("OTDS Fail to get user token, Status = {} : Error = {}", responseBoby.get("status"), responseBoby.get("error"));

				}
				else {
					logger.debug ("OTDS Fail to get user token, Status = {}", response.getStatus());
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			
			if( !serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "getOtdsUserToken call ends with error");
			}
			
			logger.error("get OTDS Token call ends with error {}",e.getMessage());
		}

		return ret;

	}

	// Runs the query and repeats it once when the server answers with a 301/302 redirect
	private abstract class ReguiestHandler {
		private String method;

		protected ReguiestHandler(String method) {
			this.method = method;
		}
		protected abstract Response query() throws UnsupportedEncodingException; 

		/**
		 * Sends the query once. On 301 or 302 it points the outer restApiTarget at the Location,
		 * closes the first response and queries again. Only one redirect is followed, and a second
		 * redirect is returned to the caller as it is. query() must fetch its target through
		 * getRestApiTarget for the retry to reach the new location.
		 */
		protected Response run() throws UnsupportedEncodingException {
			Response response = query();

			int status = response.getStatus();

			if (status == 301 || status == 302) {
				restApiTarget = httpClient.target(response.getLocation());

				logger.debug("OTDS server {} redirected OTDS calls to {}", otdsServerUrl, response.getLocation());
				// Closing releases the connection held by the discarded redirect response before
				// the second request is sent.
				response.close();
				response = query();
			}
			else {
				if (response.getStatus() != 200) {
					logger.info("OTDS server {} {} call return code {}", otdsServerUrl, method, response.getStatus());
				}
			}

			return response;
		}
	}
	
	
	private abstract class RedirectionHandler 
	{
		private String method;

		protected RedirectionHandler(String method) {
			this.method = method;
		}

		protected abstract Response query() throws UnsupportedEncodingException;

		/**
		 * Same steps as ReguiestHandler.run; the difference is the error-level log for non-200
		 * replies.
		 */
		protected Response run() throws UnsupportedEncodingException {
			Response response = query();

			int status = response.getStatus();

			if (status == 301 || status == 302) {
				restApiTarget = httpClient.target(response.getLocation());

				logger.debug("OTDS server {} redirected OTDS calls to {}", otdsServerUrl, response.getLocation() );
				response.close();
				response = query();
			}
			else {
				if (response.getStatus() != 200) {
					logger.error("OTDS server {} {} call return code {}", otdsServerUrl, method, response.getStatus());
				}
			}

			return response;
		}
	}
	
	

	/**
	 * Builds the Basic header from client_id:client_secret as ISO-8859-1 bytes. For example, id
	 * "a" and secret "b" give "a:b", which encodes as "YTpi" and yields "Basic YTpi". It is built
	 * for each request, so credentials re-read from settings apply at once.
	 */
	private MultivaluedMap<String, Object> headersBasicAuth() {
		MultivaluedMap<String, Object> map = new MultivaluedHashMap();

		String auth = client_id + ":" + client_secret;
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
		map.add(HttpHeaders.AUTHORIZATION, "Basic " + new String(encodedAuth));
		return map;
	}
	
	/**
	 * The token is placed after "Bearer " as given; the user and group lookups send this header in
	 * place of Basic auth.
	 */
	private MultivaluedMap<String, Object> headersBearerAuth(String token) {
		MultivaluedMap<String, Object> map = new MultivaluedHashMap();
		map.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
		return map;
	}
	
	/**
	 * Builds lazily from targetUrl when restApiTarget is null, and otherwise returns the cached or
	 * redirected target. It needs httpClient to exist, which init provides.
	 */
	private WebTarget getRestApiTarget() {
		if (restApiTarget == null)
		{
			restApiTarget = httpClient.target(targetUrl);
		}

		return restApiTarget;
	}

	// URL-encodes a form value, leaving null as is
	private static String encodeFormValue(String value) throws UnsupportedEncodingException {
		// A null value stays null, so the caller's concatenation writes the text "null". For
		// example, a null id yields "client_id=null".
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}


	@Override
	public OtdsApiResult validateUserToken(String token)
	{
		Map<String, Object> responceBoby = null;
		OtdsApiResult ret = new OtdsApiResult();
		this.restApiTarget = null;

		if (!initialized) {
			return ret;
		}
		
		try {			
			setTargetUrl(OTDS_API_REST_TOKEN_VALIDATION);

			// A new ObjectMapper per call builds the request body, and resource_id comes from the
			// last settings read.
			ObjectNode objectNode = new ObjectMapper().createObjectNode();
			objectNode.put("resourceId", resource_id);
			objectNode.put("token", token);

			Response response = new ReguiestHandler("validateOtdsUserToken") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> body = Entity.entity(objectNode, MediaType.APPLICATION_JSON);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBasicAuth()).
							accept(MediaType.APPLICATION_JSON).
							post(body);
				}
			}.run();

			
			responceBoby = response.readEntity(HashMap.class);
			
			if (response.getStatus() == 200) {
				logger.debug("OTDS token validated: Status code = {}", response.getStatus());

				ret.setErrorType (OtdsApiResult.Error.Success);
				ret.setServerResponse(responceBoby);
			} 
			else {

				logger.warn("OTDS token invalid: Status code = {}, Error = {}", responceBoby.get("status"), responceBoby.get("error"));

				ret.setErrorType(OtdsApiResult.Error.Fail);
				ret.setServerResponse(responceBoby);
			}
		} 					
		catch (Exception e) {
			e.printStackTrace();
			
			if (!serverNotAvailable(e)) {
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "validateUserToken call ends with error");
			}
			
			logger.error("validate OTDS Token call error {}",e.getMessage());
		} 

		return ret;
	}

	@Override
	public OtdsApiResult authWithClientCredentials(String id, String secret) {
		secret = Crypto.decrypt(secret,"CoreSettings.otdsOauthClientSecret");

		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;

		this.restApiTarget = null;

		if (!initialized) {
			return ret;
		}
		
		try {
			
			setTargetUrl( OTDS_API_BASE_PATH);
			
			String form = "grant_type=client_credentials&client_id=" + encodeFormValue(id) + "&client_secret=" + encodeFormValue(secret);

			Response response = new ReguiestHandler("authWithClientCredentials") {
				@Override
				protected Response query() {
					Entity<Object> body = Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED);
					
					// request(...) and accept(...) both set Accept; the Entity's form media type
					// sets the Content-Type of the body.
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBasicAuth()).
							accept(MediaType.APPLICATION_JSON).
							post(body);
				}
			}.run();

			
			responseBoby = response.readEntity(HashMap.class);
			// The result is built from the response map whatever the status, so callers judge
			// success through OtdsApiResult, not the HTTP code.
			ret = new OtdsApiResult(responseBoby);
			
			if (response.getStatus() == 200) {

				if (responseBoby != null) {
					
					logger.debug ("OTDS Client Credentials successfully authenticated: For = {}", client_id);
				}
			} else {
				if (responseBoby != null) {
					logger.debug ("Error : Fail to authenticate Client Credentials: For = {}", client_id);
				}
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
			if( !serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "authWithClientCredentials call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}			
			logger.error("OTDS Error: Fail to authenticate Client Credentials for {} {}", client_id, e.getMessage());
		} 	

		return ret;
	}

	@Override
	public OtdsApiResult authWithUsernameAndPass(String username, String pass) {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		this.restApiTarget = null;

		if (!initialized) {
			return ret;
		}
		try {

			setTargetUrl( OTDS_API_BASE_PATH);

			String form = "grant_type=password&client_id=" + encodeFormValue(client_id) + "&client_secret=" + encodeFormValue(client_secret) + "&username=" + encodeFormValue(username) + "&password=" + encodeFormValue(pass);

			Response response = new ReguiestHandler("authWithUsernameAndPass") {
				@Override
				protected Response query() {
					Entity<Object> body = Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBasicAuth()).
							accept(MediaType.APPLICATION_JSON).
							post(body);
				}
			}.run();

			
			responseBoby = response.readEntity(HashMap.class);
			ret = new OtdsApiResult(responseBoby);

			if (response.getStatus() == 200) {

				if (responseBoby != null) {
					logger.debug ("OTDS Client Credentials successfully authenticated: For = {}", username);
				}
			} else {
				if (responseBoby != null) {
					logger.debug ("Error : Fail to authenticate User's Credentials: For = {}", username);
				}
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "authWithUsernameAndPass call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}
			logger.error("OTDS Error: Fail to authenticate User's Credentials for {} {}", username, e.getMessage());
		} 	

		return ret;
	}

	@Override
	public OtdsApiResult activateOtdsResource(String resouceNameId) {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		this.restApiTarget = null;

		if (!initialized) {
			return ret;
		}

		try {
			setTargetUrl(String.format(OTDS_API_ACTIVE_RESOURCE, resouceNameId));

			Response response = new ReguiestHandler("activateOtdsResource") {
				@Override
				protected Response query() throws UnsupportedEncodingException {

					Entity<Object> emptybody = Entity.entity(null, MediaType.APPLICATION_JSON);
					logger.debug ("OTDS Activating Resource at target -> {}", OtdsTransport.this.getRestApiTarget().getUri());
					
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							accept(MediaType.APPLICATION_JSON).
							post(emptybody);
				}
			}.run();
			
			responseBoby = response.readEntity(HashMap.class);
			ret = new OtdsApiResult(responseBoby);	
			
			if (response.getStatus() == 200) {
	
				if ( responseBoby != null ) {
					logger.debug ("OTDS Resource {} is successfully activated", resouceNameId);
				} 
			}
			else {

				if (responseBoby != null) {
					// Jackson reads a small JSON integer such as 1003 as an Integer, which the
					// cast unboxes. A missing status makes the unboxing throw, which ends in the
					// catch as Unknown.
					if (Integer.valueOf((int) responseBoby.get("status")) == OTDS_RESOURCE_ACTIVATED_STATUS) {
						logger.debug ("OTDS Resource {} activation: Status code = {} : Error = {}",  resouceNameId, responseBoby.get("status"), responseBoby.get("error"));
					}
					else {
						logger.error ("OTDS Resource {} activation: Status code = {} : Error = {}",  resouceNameId, responseBoby.get("status"), responseBoby.get("error"));
					}
				}
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "activateOtdsResource call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}
			logger.error("OTDS Resource {} Activation error {}",  resouceNameId, e.getMessage());
		} 
	
		return ret;
	}
	
	
	@Override
	public OtdsApiResult getOtdsUserById(String userId, String token) {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		this.restApiTarget = null;

		if (!initialized) {
			return ret;
		}

		try {
			setTargetUrl(String.format(OTDS_API_GET_USER_BYID, userId));

			Response response = new ReguiestHandler("getOtdsUserById") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> emptybody = Entity.entity(null, MediaType.TEXT_PLAIN);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBearerAuth(token)).
							accept(MediaType.APPLICATION_JSON).
							get();
				}
			}.run();
						
			responseBoby = response.readEntity(HashMap.class);
			ret = new OtdsApiResult(responseBoby);							

			
			if (response.getStatus() == 200) {
	
				if (responseBoby != null) {
					logger.debug ("OTDS User {} exists in OTDS directory as {}", userId ,responseBoby.get("name"));
				} 
			}
			else {

				if (responseBoby != null) {
					logger.debug ("OTDS GETUserbyID Status code = {} : Error = {}", responseBoby.get("status"), responseBoby.get("error"));
				}
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "getOtdsUserById call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}
			
			logger.error("OTDS Resource {} Activation error {}",  userId, e.getMessage());
		} 
	
		return ret;
	}

	
	@Override
	public OtdsApiResult logOutUser(String userName) {
		return null;
	}

	@Override
	public void shutdown() {
		if (!initialized) {
			return;
		}
		EtxCore.get().coreEventsService().unRegisterListener ("/core/settings", this); 

		if (httpClient != null) {
			httpClient.close(); 
			httpClient = null;
		}
		logger.debug("OTDS Transport stopped");
		
		this.initialized = false;
	}
	
	@Override
	public OtdsApiResult getOtdsServerVersion() {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		
		this.restApiTarget = null;
		if (!initialized) {
			return ret;
		}
		
		readOtdsSettings();
		
		try {
			setTargetUrl(String.format(OTDS_API_GET_SERVER_VERSION));

			Response response = new ReguiestHandler("getOtdsServerVersion") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> emptybody = Entity.entity(null, MediaType.TEXT_PLAIN);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							accept(MediaType.APPLICATION_JSON).
							get();
				}
			}.run();


			responseBoby = response.readEntity(HashMap.class);
			ret = new OtdsApiResult(responseBoby);							
			
			if (response.getStatus() == 200) {
	
				if (responseBoby != null) {
					logger.debug ("OTDS Server version = {}", responseBoby.get("productVersion"));
				} 
			}
			else {

				if (responseBoby != null) {
					logger.debug ("OTDS getOtdsServerVersion Status code = {} : Error = {}", responseBoby.get("status"), responseBoby.get("error"));
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "getOtdsServerVersion call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}
			logger.error("OTDS Get server version error {}", e.getMessage());
		} 
	
		return ret;		
	}
	
	@Override
	public void onEvent(CoreEvent event) {
		if ( !initialized) return;

		if ( event.getType() == EventType.CoreSettingsChanged ||
				event.getType() == EventType.CoreSettingsSaved ) {

			readOtdsSettings();
		}
	}

	/**
	 * Copies URL, client id, decrypted secret and resource id from core settings, and resets
	 * targetUrl to the token path. An exception is only logged, which leaves the fields read
	 * before it updated and the rest as they were.
	 */
	private void readOtdsSettings() {
		try {
			
			otdsServerUrl = CoreFactory.getInstance().getSettings().getOtdsServerURL();
			// A null URL passes through, so setTargetUrl then produces the text "null" followed by
			// the path.
			if (otdsServerUrl != null) {
				if (otdsServerUrl.endsWith("/")) {
					otdsServerUrl = otdsServerUrl.substring(0, otdsServerUrl.length()-1);
				}
			}			
			
			setTargetUrl( OTDS_API_BASE_PATH);
			
			client_id = CoreFactory.getInstance().getSettings().getOtdsOauthClientId();
			client_secret = Crypto.decrypt(CoreFactory.getInstance().getSettings().getOtdsOauthClientSecret(),"CoreSettings.otdsOauthClientSecret");
			resource_id = CoreFactory.getInstance().getSettings().getOtdsResourceId();
			
		} 
		catch (Exception e) {
			logger.error( e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns true when ExceptionHelper.extractException finds a SocketTimeoutException,
	 * ConnectException or UnknownHostException for e. Callers use this to tell ServerNotAvailable
	 * apart from Unknown.
	 */
	private boolean serverNotAvailable( Exception e ) {
		return 
			(ExceptionHelper.extractException( e, SocketTimeoutException.class ) != null ||
			 ExceptionHelper.extractException( e, ConnectException.class ) != null ||
			 ExceptionHelper.extractException( e, UnknownHostException.class ) != null);
	}
	
	/**
	 * Plain concatenation that updates only targetUrl, so callers clear restApiTarget first so
	 * that getRestApiTarget rebuilds the target from this value.
	 */
	private void setTargetUrl( String resourcePath ) {
		targetUrl = otdsServerUrl + resourcePath;

		logger.debug ("Creating target URL ->{}", targetUrl);		
	}


	@Override
	public OtdsApiResult getOTDSGroups(String token) {
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		this.restApiTarget = null;

		if (!initialized) {
			return null;
		}

		try {
			setTargetUrl(String.format(OTDS_API_GET_GROUPS));

			Response response = new ReguiestHandler("getOtdsGroups") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> emptybody = Entity.entity(null, MediaType.TEXT_PLAIN);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBearerAuth(token)).
							accept(MediaType.APPLICATION_JSON).
							get();
				}
			}.run();			
			
			
			responseBoby = response.readEntity(HashMap.class);
			ret = new OtdsApiResult(responseBoby);						
			// Generic types are not checked at runtime, so map values may be numbers or lists, not
			// strings; parseSearchResult only calls toString on them.
			ArrayList<HashMap<String ,String>> vals = (ArrayList<HashMap<String, String>>) ret.getServerResponse().get("groups");
			ret.setGroupList(parseSearchResult(vals));								

			
			if (response.getStatus() == 200) {
	
				if (responseBoby != null) {
					logger.debug ("OTDS get groups query returned = {} groups in OTDS directory", ret.getGroupList().size());
				} 
			}
			else {
				if (responseBoby != null) {
					logger.debug ("OTDS GetGroup's Status code = {} : Error = {}", responseBoby.get("status"), responseBoby.get("error"));
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "getOtdsGroups call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}
			
			logger.error("OTDS Resource {} Activation error {}",  e.getMessage());
		} 
	
		return ret;
	}


	
	@Override
	public int getOTDSGroups1(String accessToken, OtdsApiResult result ) {
		return 0;
	}

	
	@Override
	public OtdsApiResult GetOtdsGroupsForUser(String token, String userId)
	{
		Map<String, Object> responseBoby = null;
		OtdsApiResult ret = null;
		this.restApiTarget = null;

		if (!initialized) {
			return null;
		}

		try {
			setTargetUrl(String.format(OTDS_API_GET_GROUPS_FOR_USER, userId));
			
			Response response = new ReguiestHandler("getOtdsGroupsForUser") {
				@Override
				protected Response query() throws UnsupportedEncodingException {
					Entity<Object> emptybody = Entity.entity(null, MediaType.TEXT_PLAIN);
					return OtdsTransport.this.
							getRestApiTarget().
							request(MediaType.APPLICATION_JSON).
							headers(headersBearerAuth(token)).
							accept(MediaType.APPLICATION_JSON).
							get();
				}
			}.run();			
			
			
			responseBoby = response.readEntity(HashMap.class);								
			ret = new OtdsApiResult(responseBoby);	
			
			ArrayList<HashMap<String ,String>> vals = (ArrayList<HashMap<String, String>>) ret.getServerResponse().get("groups");
			if (vals != null && vals.size() > 0) {
				ret.setGroupList(parseSearchResult(vals));								
			}
			
			if (response.getStatus() == 200) {
	
				if (responseBoby != null && ret.getGroupList() != null) {
					logger.debug ("OTDS User {} is memberOf = {} OTDS groups", userId, ret.getGroupList().size());		
				} 
			}
			else {
				if (responseBoby != null) {
					logger.debug ("OTDS GetGroup's Status code = {} : Error = {}", responseBoby.get("status"), responseBoby.get("error"));
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			if (!serverNotAvailable(e)) {				
				ret = new OtdsApiResult( OtdsApiResult.Error.Unknown, "getOtdsGroups call ends with error");
				ret.setServerResponse(null);
			}
			else {
				ret = new OtdsApiResult( OtdsApiResult.Error.ServerNotAvailable, "Error: Server not available.");
			}			
			logger.error("OTDS Resource {} Activation error {}",  e.getMessage());
		} 
	
		return ret;
	}

	
	
	
	// Builds LDAP groups from the OTDS group entries that have a name and a location
	private List<LdapGroup> parseSearchResult( ArrayList<HashMap<String ,String>> groupList)
	{
		List<LdapGroup> ret = new ArrayList<LdapGroup>(); 	
		String groupName = null;
		String groupDn = null;
		String groupId = null;
		String groupDescription = null;
		
		// For each entry the four fields are reset to "" so values never carry over from the
		// previous group. Keys are matched without regard to case, and only entries with both a
		// non-empty name and location become groups. For example, {name: Sales, location:
		// cn=Sales} yields a group with no groupId or description.
		for (int i=0; i < groupList.size(); i++)
		{
			groupName = "";
			groupDn = "";
			groupId = "";
			groupDescription = "";
			Iterator it = groupList.get(i).entrySet().iterator();
			
            while (it.hasNext()) 
            {
                Map.Entry pairs = (Map.Entry)it.next();
                              
                if ( pairs.getKey().toString().compareToIgnoreCase("name") == 0 ) {
                	groupName = pairs.getValue().toString();
                }
                
                if ( pairs.getKey().toString().compareToIgnoreCase("location") == 0 ) {
                	groupDn = pairs.getValue().toString();
                }                             

                if ( pairs.getKey().toString().compareToIgnoreCase("id") == 0 ) {
                	// id and description may be null in the JSON and then count as empty; name and
                	// location are converted with toString directly.
                	groupId = (pairs.getValue() != null) ? pairs.getValue().toString() : "";
                }

                if ( pairs.getKey().toString().compareToIgnoreCase("description") == 0 ) {
                	groupDescription = (pairs.getValue() != null) ? pairs.getValue().toString() : "";
                }                

            }

            if (!groupName.isEmpty()  && !groupDn.isEmpty()) {
            	logger.debug ("Found Otds group name = {} groupDn = {}", groupName, groupDn);
                LdapGroup g = new  LdapGroup(groupName, groupDn);
                // The group gets its own id from ETXID.generate(), kept apart from the server's
                // id, which is stored in groupId when present.
                g.setId(ETXID.generate());
				if (!groupId.isEmpty()) {
                	g.setGroupId(groupId);
                }
				if (!groupDescription.isEmpty()) {
                	g.setGroupDescription(groupDescription);
                }

				ret.add(g);
            }    		
		}
		
		return ret;
	}	

   
}
