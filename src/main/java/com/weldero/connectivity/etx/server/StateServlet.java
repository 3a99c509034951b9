package com.weldero.connectivity.etx.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /etx/state, which the command line reads: the running state as text; with detail=json the server
 * statistics, with detail=unregisterednodeapplyworkercount the count a cluster removal waits on.
 */
public class StateServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ServerMainApi serverApi = new ServerMainApi();
        String detail = request.getParameter("detail");
        String body;
        if ("json".equals(detail)) {
            response.setContentType("application/json");
            body = serverApi.getRunningStateJsonReport();
        } else if ("unregisterednodeapplyworkercount".equals(detail)) {
            response.setContentType("text/plain");
            body = String.valueOf(serverApi.getUnregisteredNodeApplyWorkerCount());
        } else {
            response.setContentType("text/plain");
            body = serverApi.getRunningState();
        }
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(body);
    }
}
