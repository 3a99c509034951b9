/*
 * Answers a GET only after three checks, in this order: Basic credentials of the built-in account
 * (401), action=clusterdsn (400), and a version parameter equal to this server's version string
 * (409). It then finds the local replication node and writes the timestamped DSN line. If there is
 * no local node, or it has parted, the reply is 409.
 */
package com.weldero.connectivity.etx.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.ds.Replication;

/**
 * /etx/control.cmd?action=clusterdsn, which `cluster join` asks of the remote server (ds/Replication.getRemoteDsn)
 * with the built-in administrator's credentials: "epoch seconds|this server's replication DSN" as text.
 */
public class ControlServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String auth = request.getHeader("Authorization");
        // No header, or a scheme other than Basic, gives an empty array that fails the length
        // check. Splitting at the first colon with limit 2 keeps any colons in the password:
        // "admin:a:b" gives user "admin" and password "a:b".
        String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2 || !AuthBuiltinAccount.isValidCredentials(credentials[0], credentials[1])) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return;
        }
        if (!"clusterdsn".equals(request.getParameter("action"))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
            return;
        }
        // A missing version parameter is null, which never equals the version string, so it also
        // gets 409.
        if (!ServerMain.getInstance().getVersionString().equals(request.getParameter("version"))) {
            response.sendError(HttpServletResponse.SC_CONFLICT, "ETX Server version mismatch");
            return;
        }
        BdrNode local = null;
        // The local node is the one reporting isLocal, and its DSN is what the response carries.
        for (BdrNode node : Replication.bdrGetAllNodes()) {
            if (node.isLocal()) {
                local = node;
            }
        }
        if (local == null || Replication.bdrIsPartedNode(local)) {
            response.sendError(HttpServletResponse.SC_CONFLICT, "ETX Server cluster is not configured");
            return;
        }
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        // The epoch seconds are taken when the response is written, e.g. "1234567890|" followed by
        // the DSN, and println ends the body with a line break.
        response.getWriter().println(Instant.now().getEpochSecond() + "|" + local.getLocalDsn());
    }
}
