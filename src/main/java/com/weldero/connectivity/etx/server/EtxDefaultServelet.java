/*
 * Serves static files through Jetty's default servlet, but first checks whether a GET falls under
 * the client launcher download area. If launcher downloads are turned off in the core settings, it
 * writes a localized error page instead of the file. hasPermission builds the request path from
 * the context path, servlet path and path info. It returns false only after it has already written
 * that error page to the response.
 */
package com.weldero.connectivity.etx.server;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.servlet.DefaultServlet;

public class EtxDefaultServelet extends DefaultServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A false result means the response already holds the error page, so the parent servlet
        // must not also write the file into it.
        if (hasPermission(request, response)) {
            super.doGet(request, response);
        }
    }

    protected boolean hasPermission(HttpServletRequest request, HttpServletResponse response) {
        // A null servlet path or path info becomes "", so context "/ctx", servlet path "/data" and
        // null path info give "/ctx/data".
        String url = request.getContextPath() + StringUtils.defaultString(request.getServletPath())
                + StringUtils.defaultString(request.getPathInfo());
        // This is a substring match anywhere in the decoded request path, so any path containing
        // this segment is gated by the launcher download setting.
        if (url.contains("/data/clientlaunchers/ETXLauncher")) {
            if (!CoreFactory.getInstance().getSettings().isAllowLauncherDownload()) {
                String title = null;
                String content = null;
                // If the bundle or either key is missing, the exception is swallowed and content
                // or title stays null. The English fallbacks below fill in whatever is still
                // empty.
                try {
                    ResourceBundle resourceBundle = EtxCore.getResourceBundle(request.getLocale(), CoreConstants.ResourceType.resources);
                    content = resourceBundle.getString(ApiErrors.notAllowDownloadLauncher.name());
                    title = resourceBundle.getString("notAllowDownloadLauncherTitle");
                } catch (Exception e) {
                    // ignore
                }
                if (StringUtils.isEmpty(content)) {
                    content = "not allow to download ETX Client Launcher.";
                }
                if (StringUtils.isEmpty(title)) {
                    title = "Exceed TurboX Forbidden 403";
                }
                CoreUtils.showErrorPage(response, title, content);
                return false;
            }
        }
        return true;
    }
    
}
