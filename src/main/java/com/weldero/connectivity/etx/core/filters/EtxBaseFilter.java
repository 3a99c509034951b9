package com.weldero.connectivity.etx.core.filters;

import com.weldero.connectivity.etx.server.ServerMain;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the server's servlet filters. While the server is in service mode, a filter only runs
 * when doOnServiceMode says so; otherwise the request passes on unchanged.
 */
public abstract class EtxBaseFilter implements Filter {

    /** URL suffixes (such as ".css") that the filter lets through. */
    protected List<String> exclude;

    public abstract void initImpl(FilterConfig filterConfig) throws ServletException;

    public abstract void doFilterImpl(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    public abstract void destroyImpl();

    protected boolean doOnServiceMode() {
        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        initImpl(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (!doOnServiceMode() && ServerMain.getInstance().getServiceMode().isActive()) {
            chain.doFilter(request, response);
        } else {
            doFilterImpl(request, response, chain);
        }
    }

    @Override
    public void destroy() {
        destroyImpl();
    }

    /** Whether url (without its query) ends with one of the suffixes, ignoring case. */
    protected boolean matchPatterns(List<String> suffixes, String url) {
        if (suffixes == null || url == null) {
            return false;
        }
        String path = (url.contains("?") ? url.substring(0, url.indexOf('?')) : url).toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (path.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The request's path info, "" when it has none. */
    protected String getPathInfo(HttpServletRequest request) {
        return request.getPathInfo() == null ? "" : request.getPathInfo();
    }

    /** A dispatcher forwarding to servletPath + pathInfo, or null when that path is empty. */
    protected RequestDispatcher getForwardDispatcher(HttpServletRequest request, String servletPath, String pathInfo) {
        String target = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
        return target.isEmpty() ? null : request.getRequestDispatcher(target);
    }

    protected void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }
}
