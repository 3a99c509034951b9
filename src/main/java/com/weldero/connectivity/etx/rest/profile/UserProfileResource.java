/*
 * Holds the logic behind the current-user profile endpoints: reading the signed-in user, signing
 * out, and issuing or revoking REST tokens. Each method reads the caller's identity from the
 * static SecurityContext and reaches the user service through CoreFactory.getInstance(). The three
 * token methods act only when a user id is present and no app name is set. Otherwise they answer
 * 403 Forbidden with an empty plain-text body.
 */
package com.weldero.connectivity.etx.rest.profile;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.rest.RestApi;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@SuppressWarnings("unused")
public class UserProfileResource extends RestApi
{

    public UserProfileResource() {}

    public User getCurrentUser()
    {
        ETXID uid = SecurityContext.getCurrentUserId();
        // With no current user id, this returns null without contacting the core.
        if (uid == null) return null;

        EtxApi core = CoreFactory.getInstance();
        User user = core.users().getUser(uid);

        // The last-login time and origin come from SecurityContext and are set on the returned
        // User, not loaded with it. A null user is returned unchanged.
        if (user != null)
        {
            user.setLastLoginTime(SecurityContext.getCurrentLastLoginTime());
            user.setLastLoginFrom(SecurityContext.getCurrentLastLoginFrom());
        }

        return user;
    }

    // Invalidates the session and redirects to the context root
    public Response logout(HttpServletRequest request, String action)
    {
        // Both conditions must hold, and the comparison is case-sensitive, so do=Logout falls
        // through to 204 No Content with the session untouched.
        if (SecurityContext.getCurrentUserId() != null && "logout".equals(action))
        {
            // Passing false means no session is created if none exists, so the null check covers
            // callers without one.
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null)
                httpSession.invalidate();

            // The response is a 303 See Other pointing at the application's context path.
            return Response.seeOther(URI.create(request.getServletContext().getContextPath())).build();
        }

        return Response.noContent().build();
    }

    public Response getAuthToken(String type)
    {
        // Requiring a user id with no app name limits token issuing to callers identified as a
        // user rather than as an application.
        if (SecurityContext.getCurrentAppName() == null && SecurityContext.getCurrentUserId() != null)
        {
            EtxApi core = CoreFactory.getInstance();
            RestAuthToken token = core.users().generateRestToken(
                RestAuthToken.RestAuthTokenType.parse(type),
                null);

            // A successful call is always 200. A null token produces an empty plain-text body
            // rather than an error status.
            return Response
                .status(Response.Status.OK)
                .entity(token != null ? token.getClearToken() : "")
                .type(MediaType.TEXT_PLAIN)
                .build();
        }

        return Response
            .status(Response.Status.FORBIDDEN)
            .entity("")
            .type(MediaType.TEXT_PLAIN)
            .build();
    }

    public Response deleteToken(@PathParam("id") ETXID id)
    {
        if (SecurityContext.getCurrentAppName() == null && SecurityContext.getCurrentUserId() != null)
        {
            EtxApi core = CoreFactory.getInstance();
            // Only the token with the given id is removed, and the reply is 204 No Content.
            core.users().removeRestToken(id);

            return Response.noContent().build();
        }

        return Response
            .status(Response.Status.FORBIDDEN)
            .entity("")
            .type(MediaType.TEXT_PLAIN)
            .build();
    }

    public Response deleteToken()
    {
        if (SecurityContext.getCurrentAppName() == null && SecurityContext.getCurrentUserId() != null)
        {
            EtxApi core = CoreFactory.getInstance();
            // Every token is removed through the user service, which receives a false flag; the
            // reply is 204 No Content.
            core.users().removeAllUsersRestTokens(false);

            return Response.noContent().build();
        }

        return Response
            .status(Response.Status.FORBIDDEN)
            .entity("")
            .type(MediaType.TEXT_PLAIN)
            .build();
    }
}
