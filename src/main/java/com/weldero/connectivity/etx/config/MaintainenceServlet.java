/*
 * Answers GET requests on /maintenance/status with a short body: 'running' when service mode is
 * off, otherwise an HTML heading and paragraph describing the maintenance. When the server is set
 * to show the EULA first, nothing is written until the EULA is accepted. Any other path gets an
 * empty text/html response.
 */
package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.ServerApi;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to provide a dedicated REST interface to the ability to get ETX Server
 * status.
 */
public class MaintainenceServlet extends HttpServlet {

  private static String defaultTitle = "ETX Server in service mode.";
  private static String defaultJournal = "Please contact your administrator.";
  private ServerApi serverApi = ServerFactory.getInstance();

  @Override
  public void init() {

  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
          throws IOException {

    String servletPath = request.getServletPath();
    String path = request.getPathInfo();

    response.setContentType("text/html");
    PrintWriter out = response.getWriter();

    if (path == null) {
      path = "";
    }
    // Servlet path and path info are joined and compared ignoring case, so '/Maintenance/Status'
    // also matches.
    if ("/maintenance/status".equalsIgnoreCase(servletPath + path)) {
      if (CoreUtils.showEULAFirst()) {
        if (serverApi.isEulaAccepted()) {
          out.println(getStatus(request));
        }
      } else {
        out.println(getStatus(request));
      }
    }

    out.flush();
    out.close();
  }

  private String getStatus(HttpServletRequest request) {
    if (!ServerMain.getInstance().getServiceMode().isActive()) {
      return "running";
    }

    String journal = defaultJournal;
    String title = defaultTitle;
    String homePage = request.getParameter("homePage");
    // The stored journal and title replace the generic text only when the notice is public, or
    // when the caller passes homePage equal to the name of the ETX.SM constant.
    if (ServerMain.getInstance().getServiceMode().isPublicNotice()
            || CoreConstants.ETX.SM.name().equals(homePage)) {
      journal = ServerMain.getInstance().getServiceMode().journal.read();
      title = ServerMain.getInstance().getServiceMode().getTitle();
    }

    try {
      ResourceBundle resourceBundle = EtxCore.getResourceBundle(request.getLocale(),
              CoreConstants.ResourceType.resources);
      // The title is used as a resource key. When no bundle or key is found, the raw title is
      // kept.
      title = resourceBundle.getString(title);
    } catch (Exception e) {
      //ignore if resource doesn't found
    }

    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("<h1>" + title + "</h1>");
    // Both CRLF and LF line breaks become <br /> tags, so the journal keeps its lines in HTML.
    journal = journal.replaceAll("(\r\n|\n)", "<br />");
    stringBuffer.append("<p>" + journal + "</p>");

    return stringBuffer.toString();
  }

  @Override
  public void destroy() {

  }
}
