/*
 * Skips calls whose first argument is a log message or core log event that the core factory says
 * should not be logged, and returns null instead of invoking the method. Any other first argument
 * lets the call through unchanged.
 */
package com.weldero.connectivity.etx.security;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.LogMessage;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventInterceptor implements MethodInterceptor {

	private static Logger logger = LoggerFactory.getLogger(LogEventInterceptor.class);

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		try {
			// Only the first argument is inspected; a call with no arguments throws on the index
			// lookup, and the catch below turns that into a skipped call.
			if (methodInvocation.getArguments()[0] instanceof LogMessage) {
				if (((LogMessage) methodInvocation.getArguments()[0]) != null
						&& !CoreFactory.getInstance().shouldLogEvent(((LogMessage) methodInvocation.getArguments()[0]).getMessageId()))
					return null;
			} else if (methodInvocation.getArguments()[0] instanceof com.weldero.connectivity.etx.core.model.LogEvent) {
				if (((com.weldero.connectivity.etx.core.model.LogEvent) methodInvocation.getArguments()[0]) != null
						&& !CoreFactory.getInstance().shouldLogEvent(((com.weldero.connectivity.etx.core.model.LogEvent) methodInvocation.getArguments()[0]).getMessageId()))
					return null;
			}
		} catch (Exception e) {
			// Any failure while deciding, including one from shouldLogEvent, is logged, and the
			// wrapped method is skipped instead of run.
			logger.error("error", e);
			return null;
		}

		return methodInvocation.proceed();
	}

}
