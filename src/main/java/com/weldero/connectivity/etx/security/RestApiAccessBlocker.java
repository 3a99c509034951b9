/*
 * Guards the REST layer as an HK2 interception service: each intercepted resource method first
 * runs three checks, on the server EULA, then the caller's user settings, then the core access
 * settings. Classes are chosen by implementation-name prefix, and only those with a class-level
 * @Path get an interceptor. The checks match a key of the form verb:classPath+methodPath against
 * SecurityConfig lists. A failed check throws the ApiErrors exception with its HTTP status, so the
 * resource method never runs.
 */
package com.weldero.connectivity.etx.security;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.config.SecurityConfig;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ServerSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.server.ServerMain;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiAccessBlocker implements InterceptionService {

	private static final Logger logger = LoggerFactory.getLogger(RestApiAccessBlocker.class);
	private static final String interceptPackage = "com.weldero.connectivity.etx.rest";

	/**
	 * The swagger listing class lies outside interceptPackage, so it is matched by its own prefix.
	 */
	private static final String apiListingResource = "io.swagger.jaxrs.listing.ApiListingResource";

	@Context
	public HttpServletRequest req;

	/**
	 * Used only to add the WWW-Authenticate header before a 401 is thrown.
	 */
	@Context
	public HttpServletResponse resp;

	@Override
	public Filter getDescriptorFilter() {
		Filter f = new Filter() {

			@Override
			public boolean matches(Descriptor d) {
				String clazz = d.getImplementation();
				// A plain string prefix test, so classes in any subpackage of the rest package
				// match too.
				return clazz.startsWith(interceptPackage) || clazz.startsWith(apiListingResource);
			}
		};
		return f;
	}

	@Override
	public List<MethodInterceptor> getMethodInterceptors(Method method) {

		final Path pathOnClass = method.getDeclaringClass().getAnnotation(Path.class);
		// Returning null gives no interceptor, so methods of classes without a class-level @Path
		// run unchecked.
		if (pathOnClass == null)
			return null;

		MethodInterceptor methodInterceptor = new MethodInterceptor() {

			@Override
			public Object invoke(MethodInvocation methodInvocation) throws Throwable {

				// For getSession this yields "get:/v2/sessions/{id}", and for terminateAllSessions
				// "delete:/v2/sessions".
				String urlPath = getUrlPath(methodInvocation.getMethod(), pathOnClass);
				logger.debug(urlPath);

				// The EULA check comes before any ACL lookup, so even public paths are refused
				// until the EULA is accepted. The user check runs before the core check, so a
				// missing login is reported ahead of subnet or basic-auth refusals.
				checkServerSettings();
				checkUserSettings(urlPath);
				checkCoreSettings(urlPath);
				return methodInvocation.proceed();
			}

		};
		return Collections.singletonList(methodInterceptor);
	}

	private String getUrlPath(Method method, Path pathOnClass) {

		// A method with none of these four verb annotations produces a key with no prefix and
		// matches no verb-prefixed ACL entry.
		StringBuffer urlPath = new StringBuffer();

		if (method.isAnnotationPresent(GET.class)) {
			urlPath.append("get:");
		} else if (method.isAnnotationPresent(POST.class)) {
			urlPath.append("post:");
		} else if (method.isAnnotationPresent(PUT.class)) {
			urlPath.append("put:");
		} else if (method.isAnnotationPresent(DELETE.class)) {
			urlPath.append("delete:");
		}

		// The annotation text, not the request URI, is appended, so ACL entries must name path
		// templates such as {id}.
		urlPath.append(pathOnClass.value());

		Path pathOnMethod = method.getAnnotation(Path.class);
		if (pathOnMethod != null) {
			urlPath.append(pathOnMethod.value());
		}
		return urlPath.toString();
	}

	private void checkServerSettings() {

		ServerSettings settings = ServerMain.getInstance().getServerSettings();
		if (!settings.isEulaAccepted()) {
			throwApiError(ApiErrors.eulaNotAccepted, 403);
		}

	}

	private void checkCoreSettings(String fullPath) {

		CoreSettings coreSettings = CoreFactory.getInstance().getSettings();
		// With no core settings loaded, every check in this method is skipped.
		if (coreSettings != null) {

			// ignore public api
			if (SecurityConfig.PUBLIC_ACL.contains(fullPath)) return;

			// ignore internal api
			if (SecurityConfig.INTERNALS_ACL.contains(fullPath)) return;
			
			// check subnet
			if(!SecurityConfig.INTERNALS_NO_SUBNET_CHECK_ACL.contains(fullPath)) {

				// The subnet list is checked only when subnet limiting is turned on.
				if (coreSettings.isApiAccessSubnetsLimited()) {
					boolean inRange = isInRange(coreSettings.getApiAccessSubnetsList());
					if (!inRange) {
						throwApiError(ApiErrors.notAllowOutsideSubnets, 403, SecurityContext.getCurrentUserIP());
					}
				}
			}

			// check launcher subnet
			if (CoreUtils.isEtxLauncher(req)) {
				// Launcher requests face this extra subnet list even for paths exempted from the
				// general subnet check.
				if (coreSettings.isLauncherAccessSubnetsLimited()) {
					boolean inRange = isInRange(coreSettings.getLauncherAccessSubnetsList());
					if (!inRange) {
						throwApiError(ApiErrors.notAllowLauncherOutsideSubnets, 403, SecurityContext.getCurrentUserIP());
					}
				}
			}
			
			// check basic auth
			if(!SecurityConfig.INTERNALS_NO_BASIC_AUTH_CHECK_ACL.contains(fullPath)) {

				if (!coreSettings.isAllowBasicAuthApiCalls()) {
					String authType = null;
					if (SecurityContext.get() != null) {

						authType = SecurityContext.get().getAuthType();

					}
					// Without a security context authType stays null, and equalsIgnoreCase(null)
					// is false, so such calls pass this check.
					if (CoreConstants.HttpAuthorizationType.Basic.name().equalsIgnoreCase(authType)) {
						throwApiError(ApiErrors.notAllowBasicaAuthAccessRestApi, 403);

					}
				}
			}
		}
	}

	private boolean isInRange(String allowedSubnets) {

		String ipAddress = SecurityContext.getCurrentUserIP();
		try {
			// A parse or lookup failure is logged and counted as out of range, which produces a
			// 403.
			return Utils.isIPInRange(ipAddress, allowedSubnets);
		} catch (Exception e) {
			logger.error("error", e);
		}
		return false;
	}

	private void checkUserSettings(String fullPath) {

		// Public paths skip every user check, including the one requiring a security context.
		if (SecurityConfig.PUBLIC_ACL.contains(fullPath)) return;

		SecurityContext securityContext = SecurityContext.get();
		// throwApiError always throws, so securityContext is non-null past this point. With Kerberos on, a call
		// naming no caller gets the 401 challenge that makes a browser or curl --negotiate send its ticket.
		if (securityContext == null) {
			CoreSettings coreSettings = CoreFactory.getInstance().getSettings();
			if (req.getHeader("Authorization") == null && coreSettings != null && coreSettings.isUseKerberos()) {
				resp.setHeader("WWW-Authenticate", "Negotiate");
				throwApiError(ApiErrors.forbidden, 401);
			}
			throwApiError(ApiErrors.forbidden, 403);
		}

		// PSEUDO_NEW_UNREGISTERED_USER_ID only allow internals endpoints
		if (CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID.equals(securityContext.getUserId())
				&& !SecurityConfig.INTERNALS_PSEUDO_NEW_UNREGISTERED_USER_ACL.contains(fullPath)) {
			// The login is passed as the error parameter for the message.
			throwApiError(ApiErrors.unauthorized, 403, securityContext.getUserLogin());
		}

		UserSettings userSetting = CoreFactory.getInstance().users().getUserSettings(SecurityContext.getCurrentUserId());
		// Only callers whose current role is user are limited by their settings; other roles and
		// users without settings pass.
		if (userSetting != null && CoreFactory.getInstance().roles().currentRoleIsUser()) {

			// With REST access turned off, non-browser clients other than the launcher are refused
			// at once. Browsers and the launcher may reach only paths on one of the four internal
			// lists, and everything else is refused.
			if (!userSetting.isAccessRestApi()) {

				if (CoreUtils.isNotBrowserUserAgent(req) && !CoreUtils.isEtxLauncher(req))
					throwApiError(ApiErrors.notAllowAccessRestApi, 403);

				// browser end point is allowed if it is whitelisted

				if (SecurityConfig.INTERNALS_ACL.contains(fullPath)) return;

				// These early returns also skip the per-path permission check below.
				if (SecurityConfig.INTERNALS_NO_SUBNET_CHECK_ACL.contains(fullPath)) return;
				if (SecurityConfig.INTERNALS_NO_BASIC_AUTH_CHECK_ACL.contains(fullPath)) return;
				if (SecurityConfig.INTERNALS_NO_ACCESS_REST_API_CHECK_ACL.contains(fullPath)) return;

				throwApiError(ApiErrors.notAllowAccessRestApi, 403);

			}

			// Applies to users whose REST access is on, checking the path key against the
			// operations listed in USERSETTING_OPERATIONS.
			if (!userSetting.isAllowed(fullPath, SecurityConfig.USERSETTING_OPERATIONS))
				throwApiError(ApiErrors.notAllowAccessByUserSettings, 403);

		}

	}

	private void throwApiError(ApiErrors error, int httpStatus) {

		logger.trace("ApiError {} ", error.name());
		// The exception is built by the ApiErrors constant and thrown here, so this method never
		// returns normally.
		throw error.throwBusinessWithHttpError(httpStatus);
	}

	private void throwApiError(ApiErrors error, int httpStatus, String param) {

		logger.trace("ApiError {} ", error.name());
		throw error.throwBusinessWithHttpError(httpStatus, param);
	}

	@Override
	public List<ConstructorInterceptor> getConstructorInterceptors(Constructor<?> constructor) {
		// Null means constructors are never intercepted.
		return null;
	}

}
