/*
 * Serves API keys over REST: listing, fetching, creating and deleting a user's authentication
 * tokens, with stored tokens converted to ApiKeyV2 objects for output. Each public method carries
 * an @AllowOnlyWith annotation, and the private helpers then check ownership. When the target user
 * is not the caller, they also demand APIApiKeysRead or APIApiKeysDelete. String ids are parsed
 * into ETXID values first. The lookups and changes go through the users service, reached here
 * through both CoreFactory.getInstance() and the inherited core field.
 */
package com.weldero.connectivity.etx.rest.apikeys;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApiKeysRestApi extends RestApi {

    public List<ApiKeyV2> convert(List<RestAuthToken> source) {
        List<ApiKeyV2> target = new ArrayList<>();
        // A null or empty source gives an empty list, never null.
        if (source != null && source.size() > 0) {
            for (RestAuthToken token : source) {
                ApiKeyV2 key = convertToApiKeyV2(token);
                target.add(key);
            }
        }
        return target;
    }

    @AllowOnlyWith(Permission.APIApiKeysReadOwned)
    public List<RestAuthToken> getUserOwnedRestAuthTokens(String status, String type) {
        // Passes the caller's own id, so the query below is limited to the caller's tokens.
        return getRestAuthTokens(String.valueOf(SecurityContext.getCurrentUserId()), status, type);
    }

    @AllowOnlyWith({ Permission.APIApiKeysRead, Permission.APIApiKeysReadOwned })
    public List<RestAuthToken> getUserRestAuthTokens(String userId, String status, String type) {
        return getRestAuthTokens(userId, status, type);
    }

    private List<RestAuthToken> getRestAuthTokens(String userId, String status, String type) {
        Query query = new Query();
        query.setPageSize(0);

        // A null or empty userId lists every user's tokens, which always needs APIApiKeysRead.
        if (!StringUtils.isEmpty(userId)) {
            ETXID theUserid = toETXID(userId, ApiErrors.invalidUserId);

            // Reading another user's keys needs APIApiKeysRead on top of the annotation's
            // permissions.
            if (!isOwner(theUserid)) {
                checkPermission(Permission.APIApiKeysRead, ApiErrors.notAllowReadApiKeysOthers);
            }

            // The user must exist before the query is filtered by that user's id.
            User user = CoreFactory.getInstance().users().getUser(theUserid);
            checkNotFound(user, ApiErrors.notFoundUser, userId);
            query.setETXUUIDFilter("userId", theUserid);

        } else {
            // list of all users;
            checkPermission(Permission.APIApiKeysRead, ApiErrors.notAllowReadApiKeysOthers);
        }

        QueryResult<RestAuthToken> result = CoreFactory.getInstance().users().findRestAuthTokens(query);
        // Status and type filters run in memory on the fetched data, not in the query.
        List<RestAuthToken> results = RestAuthToken.applyFilterStatus(result.getData(), status);
        results = RestAuthToken.applyFilterType(results, type);

        checkNotFound(results, ApiErrors.notFoundAnyApiKey);

        return results;
    }

    @AllowOnlyWith({ Permission.APIApiKeysRead, Permission.APIApiKeysReadOwned })
    public RestAuthToken getUserRestAuthTokenById(String id) {
        ETXID tokenId = toETXID(id, ApiErrors.invalidApiKeyId);

        RestAuthToken result = CoreFactory.getInstance().users().getRestAuthTokenById(tokenId);
        // Checked before result.getUserId() is read below.
        checkNotFound(result, ApiErrors.notFoundApiKey, tokenId);

        // The owner's id is turned into a string and parsed back, so it can be compared through
        // isOwner.
        if (!isOwner(toETXID(String.valueOf(result.getUserId()), ApiErrors.invalidUserId))) {
            checkPermission(Permission.APIApiKeysRead, ApiErrors.notAllowReadApiKeysOthers);
        }

        return result;
    }

    @AllowOnlyWith(Permission.APIApiKeysCreateOwned)
    public ApiKeyV2 createOwnedApiKey(String expiration, String type) {
        // The null userId makes createApiKey fall back to the current user.
        return createApiKey(null, expiration, type);
    }

    @AllowOnlyWith(Permission.APIApiKeysCreate)
    public ApiKeyV2 createUserApiKey(String userId, String expiration, String type) {
        return createApiKey(userId, expiration, type);
    }

    private ApiKeyV2 createApiKey(String userId, String expiration, String type) {
        ETXID theUserId = toETXID(userId, ApiErrors.invalidUserId);

        RestAuthToken.RestAuthTokenType tokenType = RestAuthToken.RestAuthTokenType.parseUserInput(type);
        // An unrecognised type string is rejected as a bad request.
        checkNotNullRequest(tokenType, ApiErrors.invalidApiKeyType, type);

        // Expiry starts at the current time. "never" gives a null expiry, and the word matches are
        // case-insensitive.
        Date expiry = new Date();
        if ("never".equalsIgnoreCase(expiration)) {
            expiry = null;
        } else if ("24 hours".equalsIgnoreCase(expiration)) {
            // 86400000 ms is 24 × 60 × 60 × 1000. For example, a start of 1000 ms gives an expiry
            // of 86401000.
            expiry.setTime(expiry.getTime() + 86400000L);
        } else if ("1 hour".equalsIgnoreCase(expiration)) {
            // 3600000 ms is 60 × 60 × 1000, one hour.
            expiry.setTime(expiry.getTime() + 3600000L);
        } else {
            try {
                // Any other text is parsed as a date.
                expiry = CoreUtils.parseDate(expiration);
            } catch (DateTimeParseException e) {
                // A parse failure is reported by passing null to the request check, tagged as an
                // invalid expiry.
                checkNotNullRequest(null, ApiErrors.invalidApiKeyExpiry, expiration);
            }
        }

        // generate an api key owned by current user.
        if (theUserId == null) {
            // Covers createOwnedApiKey, which passes no user id.
            theUserId = SecurityContext.getCurrentUserId();
        }

        User u = core.users().getUser(theUserId);
        checkNotFound(u, ApiErrors.notFoundUser, theUserId);
        // A deleted user is reported the same way as a missing one.
        if (u.isDeleted()) {
            checkNotFound(null, ApiErrors.notFoundUser, theUserId);
        }

        RestAuthToken result = core.users().generateUserRestToken(u.getId(), tokenType, expiry);

        // The result includes the token's clear value taken from getClearToken().
        return convertToApiKeyV2(result);
    }

    @AllowOnlyWith({ Permission.APIApiKeysDelete, Permission.APIApiKeysDeleteOwned })
    public int deleteApiKey(String id) {
        ETXID tokenId = toETXID(id, ApiErrors.invalidApiKeyId);

        RestAuthToken token = core.users().getRestAuthTokenById(tokenId);
        // When no token is found, the ownership check is skipped and the remove call's count is
        // returned as is.
        if (token != null && !isOwner(toETXID(String.valueOf(token.getUserId()), ApiErrors.invalidUserId))) {
            checkPermission(Permission.APIApiKeysDelete, ApiErrors.notAllowDeleteApiKeyOthers);
        }

        return core.users().removeUserRestToken(tokenId);
    }

    /**
     * Returns null for a null token.
     */
    public ApiKeyV2 convertToApiKeyV2(RestAuthToken token) {
        if (token == null) {
            return null;
        }
        ApiKeyV2 apiKey = new ApiKeyV2();
        apiKey.setCreated(token.getCreated());
        apiKey.setExpiry(token.getExpiry());
        apiKey.setDeleted(token.getDeleted());
        apiKey.setLastUsed(token.getLastAccess());
        apiKey.setLastUsedFrom(token.getAccessSource());
        apiKey.setCreateFrom(token.getCreateSource());
        apiKey.setUserId(String.valueOf(token.getUserId()));
        apiKey.setType(token.getUsageType().name());
        apiKey.setId(String.valueOf(token.getId()));
        apiKey.setApiKey(token.getClearToken());
        // Status order matters: a Single-use token with any recorded access is "Used" even if it
        // has also expired. Otherwise an expired token is "Expired", and every other token is
        // "Active".
        if (token.getUsageType() == RestAuthToken.RestAuthTokenType.Single && token.getLastAccess() != null) {
            apiKey.setStatus("Used");
        } else if (token.isExpired()) {
            apiKey.setStatus("Expired");
        } else {
            apiKey.setStatus("Active");
        }
        return apiKey;
    }
}
