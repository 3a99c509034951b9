/*
 * Intercepts the Swagger listing resource through HK2 and replaces its response with a per-user
 * copy of the API description. The filter selects services by implementation class name, and the
 * method interceptor builds a cache key from the requested version and the user's locale and role.
 * It then either serves the cached Swagger or proceeds to the real method and caches its entity.
 * Each response is copied, stripped of the get, post, put or delete operations the user's settings
 * forbid, and given a base path rewritten to the client's context path.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.cache.CacheService;
import com.weldero.connectivity.etx.core.config.SecurityConfig;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.utils.BeanUtils;

import io.swagger.models.Swagger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With this interceptor we modify the swagger listing and get rid of the api operations that are not allowed
 * for the current user's settings.
 */
public class RestApiSwaggerJsonInterceptor implements InterceptionService {

	private static Logger logger = LoggerFactory.getLogger(RestApiSwaggerJsonInterceptor.class);

	/**
	 * Matched as a prefix, so any implementation class name beginning with this string, nested
	 * classes included, is intercepted.
	 */
	private static String apiListingResource = "io.swagger.jaxrs.listing.ApiListingResource";

	/**
	 * Injected by the container and checked for null before the version parameter is read.
	 */
	@Context
	HttpServletRequest request;

	@Override
	public Filter getDescriptorFilter() {
		return new Filter() {
			@Override
			public boolean matches(Descriptor descriptor) {
				String clazz = descriptor.getImplementation();
				return clazz.startsWith(apiListingResource);
			}
		};
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	@Override
	public List<MethodInterceptor> getMethodInterceptors(Method method) {
		// Only methods whose declaring class carries a JAX-RS Path annotation get an interceptor;
		// returning null leaves the others untouched.
		Path pathOnClass = method.getDeclaringClass().getAnnotation(Path.class);

		if (pathOnClass == null)
			return null;

		return Collections.<org.aopalliance.intercept.MethodInterceptor>singletonList(new MethodInterceptor() {
			public Object invoke(MethodInvocation methodInvocation) throws Throwable {
				// Anonymous requests fall back to English, the default user role and API version
				// v2.
				String lang = "en";
				String role = CoreFactory.getInstance().roles().getDefaultUserRole(false).getId().toString();
				String version = "v2"; // set default version to v2

				if (request != null && request.getParameter("version") != null) {
					version = request.getParameter("version");
				}
				String clientContextPath = CoreUtils.getClientRequestContextPath(request);
				if (SecurityContext.get() != null) {
					User user = EtxCore.get().users().getUser(SecurityContext.get().getUserId());
					if (user != null) {
						lang = user.getLocale();
						if (user.getRole() != null)
							role = user.getRole().getId().toString();
					}
				}
				// Version v2, locale "de" and role id 3 give the key "v2-de-3", so users sharing
				// version, language and role share one cached document.
				String swaggerCacheKey = version + "-" + lang + "-" + role;
				Swagger swagger = CacheService.getRoleBasedSwaggerCache().get(swaggerCacheKey);
				if (swagger != null) {
					// Filtering works on a copy, so the cached document keeps every operation for
					// the next user with the same key.
					Swagger swaggerOutput = customizeSwagger(swagger);
					setClientContextPath(clientContextPath,swaggerOutput);
					return Response.ok().entity(swaggerOutput).type(MediaType.APPLICATION_JSON).build();
				}
				// The resource is expected to return a Response whose entity is a Swagger; that
				// unfiltered entity is what gets cached.
				Response response = (Response) methodInvocation.proceed();
				swagger = (Swagger) response.getEntity();
				CacheService.addSwaggerToCache(swaggerCacheKey, swagger);
				Swagger swaggerOutput = customizeSwagger(swagger);
				setClientContextPath(clientContextPath,swaggerOutput);
				return Response.ok().entity(swaggerOutput).type(MediaType.APPLICATION_JSON).build();
			}
		});

	}

	private Swagger customizeSwagger(Swagger swagger) {
		Swagger customizedSwagger = new Swagger();
		BeanUtils.copyProperties(customizedSwagger, swagger);
		SwaggerHelper.applySwaggerDynamicParameters(customizedSwagger);
		// Operations are removed only when a security context exists and its role is absent or a
		// plain user role; other roles see every operation.
		if (SecurityContext.get() != null
				&& (SecurityContext.get().getRole() == null || SecurityContext.get().getRole().isUser())) {
			UserSettings userSetting = CoreFactory.getInstance().users()
					.getUserSettings(SecurityContext.getCurrentUserId());
			Map<String, io.swagger.models.Path> paths = customizedSwagger.getPaths();
			// A LinkedHashMap keeps the paths in their original order.
			Map<String, io.swagger.models.Path> customizedPaths = new LinkedHashMap<String, io.swagger.models.Path>();
			if (paths != null) {
				for (Map.Entry<String, io.swagger.models.Path> entry : paths.entrySet()) {
					String path = entry.getKey();
					io.swagger.models.Path swaggerPath = entry.getValue();
					io.swagger.models.Path customizedSwaggerPath = new io.swagger.models.Path();
					BeanUtils.copyProperties(customizedSwaggerPath, swaggerPath);
					// Each operation is checked under a key such as "get:/items". A refused one is
					// set to null, but the path entry stays even when all four are removed, and
					// other HTTP methods are not checked.
					if (customizedSwaggerPath.getGet() != null
							&& !userSetting.isAllowed("get:" + path, SecurityConfig.USERSETTING_OPERATIONS)) {

						customizedSwaggerPath.setGet(null);
					}
					if (customizedSwaggerPath.getPost() != null
							&& !userSetting.isAllowed("post:" + path, SecurityConfig.USERSETTING_OPERATIONS)) {
						customizedSwaggerPath.setPost(null);
					}
					if (customizedSwaggerPath.getPut() != null
							&& !userSetting.isAllowed("put:" + path, SecurityConfig.USERSETTING_OPERATIONS)) {
						customizedSwaggerPath.setPut(null);
					}
					if (customizedSwaggerPath.getDelete() != null
							&& !userSetting.isAllowed("delete:" + path, SecurityConfig.USERSETTING_OPERATIONS)) {
						customizedSwaggerPath.setDelete(null);
					}
					customizedPaths.put(path, customizedSwaggerPath);
				}
			}
			customizedSwagger.setPaths(customizedPaths);
		}
		return customizedSwagger;

	}
	
	private void setClientContextPath(String contextPath,Swagger swagger) {
		// Only the first "/etx" is replaced, so a base path "/etx/api" with context path "/client"
		// becomes "/client/api".
		String basePath = swagger.getBasePath().replaceFirst("/etx", contextPath);
		swagger.setBasePath(basePath);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<ConstructorInterceptor> getConstructorInterceptors(Constructor<?> constructor) {
		// Constructors are never intercepted.
		return null;
	}
}
