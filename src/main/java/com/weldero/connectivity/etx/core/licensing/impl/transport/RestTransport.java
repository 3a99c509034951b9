/*
 * Implements the license Transport over HTTP with one shared Jersey client. register, unregister,
 * update and getLicense build their URL from the license server (or the configured remote server
 * when none is given) plus the v1 resource path and the URL-encoded host. They sign the request
 * with an ETX Authorization header computed from the host and run it through RedirectionHandler,
 * which repeats the query once on a 301 or 302. allocate, getCoreVersion and the two alloc-history
 * calls go straight to v2 paths without that handler. Most failures give null or an error result,
 * but a 403 from update or getLicense becomes a PermissionDenied business error.
 */
package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestTransport implements Transport {
	private static Logger logger = LoggerFactory.getLogger(RestTransport.class);
	/**
	 * Handed to the Utils logging helpers so that repeated failures of the same kind are throttled
	 * instead of logged on every call; it belongs to this instance, not to the static client.
	 */
	private HashMap<String, Date> compressLogs = new HashMap<String, Date>();
	
	/**
	 * Used only by getLicense, which parses the response body itself instead of using readEntity.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * The host is appended after this path, URL-encoded, to form the v1 target of register,
	 * unregister, update and getLicense.
	 */
	private static final String RESOURCE_PATH = "/etx/api/v1/licenseServer/";
	/**
	 * Filled with site id and requested count, so site "s1" asking for 5 gives
	 * "/etx/api/v2/licenseServer/s1/allocate/5", appended to the server URL as is.
	 */
	private static final String API_ALLOCATE = "/etx/api/v2/licenseServer/%s/allocate/%s";
	/**
	 * The site id fills the placeholder; the text after the "internals" segment is what
	 * Crypto.extractClearFromUrl takes as the value to sign.
	 */
	private static final String API_UPLOADLICENSEALLOCHISTORY = "/etx/api/v2/licenseServer/internals/%s/uploadLicenseAllocHistory";
	private static final String API_GETLASTUPLOADEDLICENSEALLOCHISTORY = "/etx/api/v2/licenseServer/internals/%s/getLastUploadedLicenseAllocHistory";
	
	/**
	 * Appended to the URL given to getCoreVersion, not to the license server path.
	 */
	private static final String API_CORE_VERSION = "/etx/api/v2/site/compatibility/core";
	
	
	public static final int LICENSE_DATA_TTL = 1000;
	/**
	 * Shared by all instances; set by initClient or lazily by getClient.
	 */
	public static Client client;
	private static final int CLIENT_DEFAULT_TIMEOUT = 8;
	
	/**
	 * Replaces the shared client; the flag is in seconds and a missing, zero or negative value
	 * falls back to 8, so a flag of 5 gives 5000 ms for both connect and read timeouts.
	 */
	public synchronized static void initClient(boolean trustAny) {
		client = CoreUtils.getClient(trustAny, "TLS");
		int tmp = EtxCore.get().getSettings().getUndocFlagInt(CoreConstants.ServerUndoc.LicenseCallTimeout, CLIENT_DEFAULT_TIMEOUT);
		if (tmp <= 0) {
			tmp = CLIENT_DEFAULT_TIMEOUT;
		}
		int timeout = tmp * 1000;
		client.property("jersey.config.client.connectTimeout", timeout);
		client.property("jersey.config.client.readTimeout", timeout);
	}
	
	/**
	 * When initClient was never called, this creates a client with trustAny false and without the
	 * timeout properties that initClient sets.
	 */
	public synchronized static Client getClient() {
		if (client == null) {
			client = CoreUtils.getClient(false, "TLS");
		}
		return client;
	}
	
	/**
	 * Returns null when no server URL can be formed; every caller then skips the request and
	 * returns null.
	 */
	private WebTarget getTarget(String licenseServer, String path) {
		String targetUrl = getTargetUrl(licenseServer, path);
		if (!StringUtils.isEmpty(targetUrl)) {
			return getClient().target(targetUrl);
		}
		return null;
	}
	
	private String getTargetUrl(String licenseServer, String path) {
		String targetUrl = licenseServer;
		
		if (StringUtils.isEmpty(targetUrl)) {
			targetUrl =  CoreFactory.getCore().getSettings().getRemoteLicenseServer();
		}
		if (StringUtils.isEmpty(targetUrl)) {
			return null;
		}
		targetUrl = targetUrl.trim() + RESOURCE_PATH + URLEncode(path);
		return targetUrl;
	}

	/**
	 * UTF-8 is always available in Java, so the catch branch, which logs and returns the path
	 * unencoded, is not expected to run.
	 */
	private String URLEncode(String path) {
		try {
			path = URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("error", e);
		}
		return path;
	}

	/**
	 * Posts an empty text body with the client details as query parameters; returns the Result
	 * only on 200, and null on any other status or when the body cannot be read, which is logged
	 * with throttling.
	 */
	public Result register(LicenseClient licenseClient) {
		Result result = null;
		WebTarget webTarget = getTarget(licenseClient.getLicenseServer(), licenseClient.getHost());
		if (webTarget != null) {
			// The anonymous handler captures webTarget and licenseClient so run() can issue the
			// same query a second time after a redirect.
			Response response = new RedirectionHandler(licenseClient.getLicenseServer(), "register") {
				@Override
				protected Response query() {
					Entity<Object> emptyBody = Entity.entity(null, MediaType.TEXT_PLAIN);
					return webTarget
							.queryParam("home", licenseClient.getHost())
							.queryParam("siteId", licenseClient.getSiteId())
							.queryParam("nameInCluster", licenseClient.getNameInCluster())
							.queryParam("coreVersion", licenseClient.getCoreVersion())
							.queryParam("clusterHosts", licenseClient.getClusterHosts())
							.request(MediaType.TEXT_PLAIN)
							.headers(headers(licenseClient.getHost()))
							.accept(MediaType.APPLICATION_JSON).post(emptyBody);
				}
			}.run();
			
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				try {
					result = response.readEntity(Result.class);
				} catch (Exception e) {
					Utils.logResponseException(compressLogs, "register", licenseClient.getLicenseServer(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Sends a DELETE with only siteId and nameInCluster; same null-on-failure rule as register.
	 */
	public Result unregister(LicenseClient licenseClient) {
		Result result = null;
		WebTarget webTarget = getTarget(licenseClient.getLicenseServer(), licenseClient.getHost());
		if (webTarget != null) {
			Response response = new RedirectionHandler(licenseClient.getLicenseServer(), "unregister") {
				@Override
				protected Response query() {
					return webTarget
							.queryParam("siteId", licenseClient.getSiteId())
							.queryParam("nameInCluster", licenseClient.getNameInCluster())
							.request(MediaType.TEXT_PLAIN)
							.headers(headers(licenseClient.getHost()))
							.accept(MediaType.APPLICATION_JSON).delete();
				}
			}.run();
			
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				try {
					result = response.readEntity(Result.class);
				} catch (Exception e) {
					Utils.logResponseException(compressLogs, "unregister", licenseClient.getLicenseServer(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Puts the usage count and client details as a form body; a 403 throws PermissionDenied, any
	 * other non-200 status or an unreadable body returns null.
	 */
	public HostLicense update(final LicenseClient licenseClient, final int used) {
		HostLicense allocation = null;
		WebTarget webTarget = getTarget(licenseClient.getLicenseServer(), licenseClient.getHost());
		if (webTarget != null) {
			Response response = new RedirectionHandler(licenseClient.getLicenseServer(), "update") {
				@Override
				protected Response query() {
					Form form = new Form();
					form.param("usage", String.valueOf(used));
					form.param("home", licenseClient.getHost());
					form.param("siteId", licenseClient.getSiteId());
					form.param("nameInCluster", licenseClient.getNameInCluster());
					form.param("coreVersion", licenseClient.getCoreVersion());
					form.param("clusterHosts", licenseClient.getClusterHosts());
					form.param("heartbeat", Boolean.toString(false));
					
					return webTarget
							.request(MediaType.APPLICATION_FORM_URLENCODED)
							.headers(headers(licenseClient.getHost()))
							.accept(MediaType.APPLICATION_JSON).put(Entity.form(form));
				}
			}.run();
			
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				try {
					allocation = response.readEntity(HostLicense.class);
				} catch (Exception e) {
					Utils.logResponseException(compressLogs, "update", licenseClient.getLicenseServer(), e);
				}
			} else if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw ApiErrors.PermissionDenied.throwBusiness();
			}			
		}
		return allocation;
	}
	
	/**
	 * Posts directly to the server URL without getTarget, the signed header or RedirectionHandler;
	 * an empty or null server is not checked here, and a body read error propagates instead of
	 * being logged.
	 */
	public Result allocate(LicenseClient licenseClient, final int allocate) {
		Result result = null;
		String api = String.format(API_ALLOCATE, licenseClient.getSiteId(), allocate);
		
		Entity<Object> emptyBody = Entity.entity(null, MediaType.APPLICATION_JSON);
		
		Response response = getClient().target(licenseClient.getLicenseServer() + api)
				.request(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).post(emptyBody);
		if (response != null) {
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				result = response.readEntity(Result.class);
			}
		}
		return result;
	}

	/**
	 * Same query parameters as register but sent as a GET; a 403 throws PermissionDenied, other
	 * failures return null.
	 */
	public HostLicense getLicense(LicenseClient licenseClient) {
		HostLicense allocation = null;
		WebTarget webTarget = getTarget(licenseClient.getLicenseServer(), licenseClient.getHost());
		if (webTarget != null) {
			Response response = new RedirectionHandler(licenseClient.getLicenseServer(), "getLicense") {
				@Override
				protected Response query() {
					return webTarget
							.queryParam("home", licenseClient.getHost())
							.queryParam("siteId", licenseClient.getSiteId())
							.queryParam("nameInCluster", licenseClient.getNameInCluster())
							.queryParam("coreVersion", licenseClient.getCoreVersion())
							.queryParam("clusterHosts", licenseClient.getClusterHosts())
							.request(MediaType.TEXT_PLAIN)
							.headers(headers(licenseClient.getHost()))
							.accept(MediaType.APPLICATION_JSON).get();
				}
			}.run();
			
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				try {
					// The body is read as text and mapped with the static ObjectMapper, so
					// HostLicense is built by that mapper rather than by the client's entity
					// readers.
					String json = response.readEntity(String.class);
					byte []bytes = json.getBytes("UTF-8");
					allocation = objectMapper.readValue(bytes, HostLicense.class);
				} catch (Exception e) {
					Utils.logResponseException(compressLogs, "getLicense", licenseClient.getLicenseServer(), e);
				}
			} else if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw ApiErrors.PermissionDenied.throwBusiness();
			}
		}
		return allocation;
	}
	
	/**
	 * An empty URL returns the default version unchanged; otherwise the text body is parsed, and a
	 * parsed major of 0 is replaced by 12.0.
	 */
	public VersionNumber getCoreVersion(String serverUrl) {
		VersionNumber versionNumber = VersionNumber.toVersion("11.5.0.0");
		if (!StringUtils.isEmpty(serverUrl)) {
			Response response = getClient()
					.target(serverUrl.trim() + API_CORE_VERSION)
					.request(MediaType.TEXT_PLAIN)
					.accept(MediaType.TEXT_PLAIN).get();
			
			if (response != null) {
				String coreVersion = response.readEntity(String.class);
				versionNumber = VersionNumber.toVersion(coreVersion);
				if (versionNumber.getMajor() == 0) {
					versionNumber = VersionNumber.toVersion("12.0");
				}
			}
		}
		return versionNumber;
	}
	
	/**
	 * URL-encodes the clear text first, so the signed value has the same form as the host in the
	 * request path.
	 */
	private MultivaluedMap<String, Object> headers(String clear) {
		return headers(clear, true);
	}
	
	private MultivaluedMap<String, Object> headers(String clear, boolean needUrlEncode) {
		MultivaluedMap<String, Object> map = new MultivaluedHashMap<>();

		String headerClear;
		if (needUrlEncode) {
			headerClear = URLEncode(clear);
		} else {
			headerClear = clear;
		}

		// The digest covers the fixed secret and the clear text; the header value is the ETX type
		// name, a space, then that digest.
		String encrypted = Crypto.buildSHA256(8, new String[]{ "<LICENSE_AUTH_SECRET>", headerClear });
		map.add(HttpHeaders.AUTHORIZATION, CoreConstants.HttpAuthorizationType.ETX.name() + " " + encrypted);
		return map;
	}
	
	/**
	 * Subclasses supply query(); run() executes it and returns the response in all cases so the
	 * caller decides how to read the status. Being an inner class, it shares the outer
	 * compressLogs for throttled logging.
	 */
	private abstract class RedirectionHandler {
		private String method;
		private String target;
		
		protected RedirectionHandler(String target, String method) {
			this.method = method;
			this.target = target;
		}

		protected abstract Response query();

		protected Response run() {
			Response response = query();
			int status = response.getStatus();
			// Only one retry is made, so a second redirect comes back to the caller as is.
			if (status == Response.Status.MOVED_PERMANENTLY.getStatusCode() || status == Response.Status.FOUND.getStatusCode()) {
				// web redirection is not enabled in Jersey (setFollowRedirects), the call is repeated instead
				getClient().target(response.getLocation());

				logger.debug("License server {} redirected license calls to {}", target, response.getLocation());

				response = query();
			} else {
				// 503 is logged as a warning under its own throttle key, and any other non-200
				// status as an error under another key, so the two kinds do not silence each
				// other.
				if (response.getStatus() == 503) {
					if (Utils.shouldOutputLog("serverInMainteanceMode", compressLogs, 300)) {
						logger.warn("{} call to {} ends with error {} {}", method, target,
								response.getStatus(), "Server is in maintenance mode");
					}
				} else if (response.getStatus() != 200) {
					if (Utils.shouldOutputLog("wrongResponseCode", compressLogs, 300)) {
						logger.error("License server {} {} call return code {}", target, method,
								response.getStatus());
					}

				}
			}
			return response;
		}
	}

	/**
	 * Uploads the zip file as the multipart part "zipfile", signed with the clear text taken from
	 * the API path without further URL encoding; a non-200 status is stored as the result error,
	 * e.g. "500", and on 200 the result is returned without an error.
	 */
	@Override
	public com.weldero.connectivity.etx.core.model.Result pushLicenseAllocHistory(LicenseClient licenseClient, String zipFile) {
		com.weldero.connectivity.etx.core.model.Result<Integer> result = new com.weldero.connectivity.etx.core.model.Result<Integer>();

		String api = String.format(API_UPLOADLICENSEALLOCHISTORY, licenseClient.getSiteId());
		String clear = Crypto.extractClearFromUrl(api, "internals");

		WebTarget webTarget = getClient().target(licenseClient.getLicenseServer() + api);
		if (webTarget != null) {
			Response response = null;
			if (webTarget != null) {
				FormDataMultiPart multiPart = new FormDataMultiPart();
				multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);

				FileDataBodyPart fileDataBodyPart = new FileDataBodyPart("zipfile", new File(zipFile),  MediaType.MULTIPART_FORM_DATA_TYPE);
				multiPart.bodyPart(fileDataBodyPart);
				response = webTarget.request(MediaType.APPLICATION_JSON)
						.headers(headers(clear, false)).post(Entity.entity(multiPart, multiPart.getMediaType()));
			}

			if (response.getStatus() != 200) {
				result.setError(String.valueOf(response.getStatus()));
			}
		}
		return result;
	}

	/**
	 * Signed like pushLicenseAllocHistory; returns the parsed history only on 200, otherwise null.
	 */
	@Override
	public LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory(LicenseClient licenseClient) {
		LicenseAllocHistoryV2 result = null;

		String api = String.format(API_GETLASTUPLOADEDLICENSEALLOCHISTORY, licenseClient.getSiteId());
		String clear = Crypto.extractClearFromUrl(api, "internals");

		WebTarget webTarget = getClient().target(licenseClient.getLicenseServer() + api);
		Response response = webTarget
				.request(MediaType.APPLICATION_JSON)
				.headers(headers(clear, false))
				.accept(MediaType.APPLICATION_JSON).get();

		if (response != null) {
			if (response.getStatus() == Response.Status.OK.getStatusCode()) {
				result = response.readEntity(LicenseAllocHistoryV2.class);
			}
		}
		return result;
	}
}
