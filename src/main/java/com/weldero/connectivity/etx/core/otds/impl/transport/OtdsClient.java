/*
 * Declares the operations a transport must offer for talking to OTDS: lifecycle hooks, a
 * settings-based test initialisation, token and credential authentication, resource activation,
 * user, group and logout calls, and a server version query. All but one operation return an
 * OtdsApiResult.
 */
package com.weldero.connectivity.etx.core.otds.impl.transport;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.OtdsApiResult;

/**
 * Interface for OTDS transport classes
 */
public interface OtdsClient {

    void init();

    OtdsApiResult initForTest(CoreSettings coreSettings);

    void shutdown();

    OtdsApiResult validateUserToken(String tokenWS);

    OtdsApiResult getOtdsUserToken(String login, String password);

    OtdsApiResult activateOtdsResource(String resourceId);

    OtdsApiResult authWithClientCredentials(String otdsLogin, String otdsPassword);

    OtdsApiResult getOtdsUserById(String userId, String partitionId);

    OtdsApiResult logOutUser(String userId);

    OtdsApiResult authWithUsernameAndPass(String login, String password);

    OtdsApiResult getOtdsServerVersion();

    // retrieve Groups of resource
    OtdsApiResult getOTDSGroups(String resourceid);

    // retrieve Groups of user and resource
    OtdsApiResult GetOtdsGroupsForUser(String userId, String resourceid);

    /**
     * Unlike getOTDSGroups, this takes a result object as a second argument and returns an int.
     */
    int getOTDSGroups1(String name, OtdsApiResult result);
}
