/*
 * Declares the OTDS calls: setup, token validation, resource activation, sign-in by client
 * credentials or by user name and password, and lookups of a user and of groups.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.OtdsApiResult;

/**
 * OTDS authentication and directory queries.
 */
public interface OtdsApi {

    void Initilize();

    /**
     * Unlike Initilize, this one takes a CoreSettings and returns an OtdsApiResult.
     */
    OtdsApiResult InitilizeForTest(CoreSettings settings);

    OtdsApiResult ValidateOTDSToken(String token);

    OtdsApiResult activateOtdsResource(String resouceNameId);

    OtdsApiResult AuthenticateWithClientCredentials(String client_id, String client_secret);

    OtdsApiResult AuthenticateWithUsernameAndPass(String username, String pass);

    OtdsApiResult GetOtdsUserById(String userId, String token);

    OtdsApiResult GetOtdsGroups(String token);

    OtdsApiResult GetOtdsGroupsForUser(String accessToken, String userId);
}
