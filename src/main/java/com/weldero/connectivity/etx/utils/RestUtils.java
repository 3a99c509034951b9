package com.weldero.connectivity.etx.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of REST requests.
 */
public final class RestUtils {

    private RestUtils() {
    }

    /** The client address; forwarded-for headers are already applied by the HTTP connector. */
    public static String getClientIP(HttpServletRequest request) {
        return request == null ? null : request.getRemoteAddr();
    }
}
