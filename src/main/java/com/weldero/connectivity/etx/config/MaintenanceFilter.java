/*
 * Servlet filter that sends requests elsewhere while the server's service mode is active. Static
 * resources and the maintenance status path go to their own targets, and so do browser requests
 * waiting for the EULA. RPC requests go on down the chain, and all other requests go to the
 * maintenance admin page. Clients that are not browsers get a 503 JSON body. When the
 * maintenance-mode setting is on but service mode is not, only non-browser /api requests are
 * refused.
 */
package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.ServerApi;
import com.weldero.connectivity.etx.core.filters.EtxBaseFilter;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceFilter extends EtxBaseFilter {
  private static Logger logger = LoggerFactory.getLogger(MaintenanceFilter.class);
  private ServerApi serverApi = ServerFactory.getInstance();

  @Override
  public void initImpl(FilterConfig filterConfig) {
    // Suffixes checked against the request URI by matchPatterns; matching URLs are forwarded to
    // their own path and not to the maintenance page.
    exclude = new ArrayList<String>();
    exclude.add(".css");
    exclude.add(".js");
    exclude.add(".ico");
    exclude.add(".png");
    exclude.add(".gif");
  }

  /**
   * Answers the base filter's service-mode hook with true.
   */
  @Override
  protected boolean doOnServiceMode() {
    return true;
  }

  @Override
  public void doFilterImpl(ServletRequest servletRequest,
          ServletResponse servletResponse, FilterChain filterChain)
          throws IOException, ServletException {

    HttpServletRequest req = (HttpServletRequest) servletRequest;
    String servletPath = req.getServletPath();
    String path = req.getPathInfo();
    String url = req.getRequestURI();

    HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

    String forward = null;
    servletResponse.setCharacterEncoding("UTF-8");

    // The home page attribute is set on every request, whatever the mode.
    req.setAttribute("homePage", CoreUtils.getPageName(url));
    // The "/state" servlet path is never redirected, even in service mode.
    if (ServerMain.getInstance().getServiceMode().isActive() && !servletPath.equals("/state")) {
      if (path == null) {
        // getPathInfo can return null, and path is joined to servletPath below.
        path = "";
      }
      if (matchPatterns(exclude, url)) {
        forward = servletPath + path;
      } else if ("/maintenance/status".equalsIgnoreCase(servletPath + path)) {
        forward = servletPath + path;
      } else {
        // in case User Notice first is enabled, prevent redirecting to maintenance page if EULA was not accepted yet
        if (CoreUtils.showEULAFirst() && !serverApi.isEulaAccepted()) {
          // When the EULA is shown first and is not yet accepted, the request goes to the forward
          // target chosen by getForwardDispatcher, or on down the chain, so the maintenance page
          // never hides the EULA.
          String pathInfo = getPathInfo(req);
          RequestDispatcher dispatcher = getForwardDispatcher(req, servletPath, pathInfo);

          if (dispatcher != null) {
            dispatcher.forward(servletRequest, servletResponse);
          } else {
            filterChain.doFilter(servletRequest, servletResponse);
          }

          return;
        } else if (Utils.isRPCRequest(url)) {
          filterChain.doFilter(servletRequest, servletResponse);
          return;
        }

        forward = "/maintenanceadmin.jsp";
        if ("/admin".equalsIgnoreCase(servletPath)) {
          // Keeps the original admin URL on the request for the maintenance page.
          req.setAttribute("urlBeforeMaintenancePage", url);
        }
      }
      // Also applies to excluded resources and the status path, so non-browser clients get the 503
      // body for those too while service mode is active.
      if (Utils.isNotBrowserUserAgent(req)) {
        showErrorResponse(httpResponse);
        return;
      }

      logger.trace("forward {} to {}", servletPath, forward);
      // The forwarded page must not be cached, or browsers could keep showing it after service
      // mode ends.
      setNoCache(httpResponse);
      RequestDispatcher dispatcher = req.getRequestDispatcher(forward);
      dispatcher.forward(servletRequest, servletResponse);
      return;
    }

    if (ServerMain.getInstance().getServerSettings().isMaintenanceMode() && servletPath != null && servletPath.startsWith("/api")) {
      if (Utils.isNotBrowserUserAgent(req)) {
        showErrorResponse(httpResponse);
        return;
      }
    }

    filterChain.doFilter(servletRequest, servletResponse);

  }

  private void showErrorResponse(HttpServletResponse httpResponse) throws IOException {

    // Drops any body already buffered but not yet sent, so the JSON is the only content.
    httpResponse.resetBuffer();
    httpResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    httpResponse.setHeader("Content-Type", "application/json");

    String errorText = RestApiErrors.getErrorText(RestApiErrors.maintenanceMode.name());
    // Falls back to a fixed English message when no error text is configured for maintenanceMode.
    if (StringUtils.isEmpty(errorText))
      errorText = "This server is in maintenance mode.";

    httpResponse
            .getOutputStream()
            .write(String.format("{\"code\": %s,\"message\":\"%s\"}", "1", errorText).getBytes(StandardCharsets.UTF_8));

    httpResponse.flushBuffer();
  }


  /**
   * Nothing is held that needs releasing.
   */
  @Override
  public void destroyImpl() {

  }
}
