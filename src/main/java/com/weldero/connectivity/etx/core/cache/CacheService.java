/*
 * Keeps process-wide static caches of roles, both by id and as one list, plus Swagger documents
 * under string keys. Every add is ignored unless the enable flag is set, which starts false, while
 * reads and clears work either way.
 */
package com.weldero.connectivity.etx.core.cache;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Role;

import io.swagger.models.Swagger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheService {

	private static final Logger logger = LoggerFactory.getLogger(EtxCore.class);
	
	private static Map<ETXID, Role> rolesMapCache = new ConcurrentHashMap<ETXID, Role>();
    
	private static ConcurrentHashMap<String,Swagger> roleBasedSwaggerCache = new ConcurrentHashMap<String, Swagger>();

	private static List<Role> roleListCache;

	private static boolean enableCacheService = false;

	public static void addRolesToCache(List<Role> roles) {
		if (enableCacheService) {
			// Keeps the caller's list object itself, so clearing the cache later also empties that
			// caller's list.
			roleListCache = roles;
		}
	}

	public static List<Role> getCachedRoles() {
		return roleListCache;
	}

	public static Role getCachedRole(ETXID id) {
		try {
			// ConcurrentHashMap throws on a null key, so a null id lands in the catch and returns
			// null.
			return rolesMapCache.get(id);
		} catch (Exception e) {
			return null;
		}
	}

	public static void clearCachedRoes() {
		try {
			rolesMapCache.clear();
			// the role list is only set once roles have been cached
			if (roleListCache != null) {
				roleListCache.clear();
			}
			roleBasedSwaggerCache.clear();
		} catch (Exception e) {

		}
	}

	public static void clearAllCaches() {
		try {
			clearCachedRoes();	
		} catch (Exception e) {
		}

	}

	public static void addRoleToCache(Role role) {
		if (role != null && enableCacheService) {
			rolesMapCache.put(role.getId(), role);
		}
	}

	
	
	public static void addSwaggerToCache(String key, Swagger swagger) {
		if (swagger != null && enableCacheService) {
			roleBasedSwaggerCache.put(key, swagger);
		}
	}

	/**
	 * Hands out the live map, so writes through it skip the enable check.
	 */
	public static ConcurrentHashMap<String, Swagger> getRoleBasedSwaggerCache() {
		return roleBasedSwaggerCache;
	}

}
