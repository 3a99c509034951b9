/*
 * Guards methods annotated with AllowOnlyWith by checking the current user's role before letting
 * the call proceed. Calls from the app named license pass when the method's annotation lists a
 * core-setting read or update permission. Otherwise a missing role is refused with 403, a role
 * with Unrestricted passes, and any single listed permission is enough. When none match, a 403
 * naming the required permissions is thrown.
 */
package com.weldero.connectivity.etx.security;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessBlocker implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(RestApiAccessBlocker.class);

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {

		boolean hasPermission = false;

		Method method = methodInvocation.getMethod();
		Role role = CoreFactory.getInstance().roles().getCurrentUserRole();

		AllowOnlyWith allowOnlyWith = method.getAnnotation(AllowOnlyWith.class);

		// The license app may always read and update core settings.
		if ("license".equals(SecurityContext.getCurrentAppName())) {
			for (Permission p : allowOnlyWith.value()) {
				if (Permission.APICoreSettingUpdate == p || Permission.APICoreSettingRead == p)
					return methodInvocation.proceed();
			}
		}

		if (role == null) {
			logger.trace("forbidden: empty role");
			throw ApiErrors.PermissionDenied.throwBusinessWithHttpError(403, method.getName());
		}

		if (role.hasPermission(Permission.Unrestricted))
			return methodInvocation.proceed();

		// Example: with an annotation listing A and B, a role that holds only B fails on A, passes
		// on B and stops there.
		for (Permission p : allowOnlyWith.value()) {
			if (role.hasPermission(p)) {
				hasPermission = true;
				break;
			}
		}

		if (hasPermission)
			return methodInvocation.proceed();
		else {
			logger.trace("forbidden:no permission {}", allowOnlyWith.value());
			// The permission array is spread as message arguments, so each required permission
			// appears in the error.
			throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.NoRolePermission.name(), (Object[]) allowOnlyWith.value());
		}
	}

}
