/*
 * Thin facade over the OTDS transport: each method fetches the transport with
 * OtdsTransportFactory.get() on every call and returns its result unchanged, with no state or
 * checks of its own. Initilize and InitilizeForTest start the transport, the latter with
 * caller-supplied settings. The other methods pass tokens, credentials, user ids or a resource id
 * straight through for authentication, token validation, user and group lookup, server version and
 * logout.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.OtdsApiResult;
import com.weldero.connectivity.etx.core.otds.impl.transport.OtdsTransportFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtdsApiImpl implements OtdsApi {

    private static Logger logger = LoggerFactory.getLogger(OtdsApiImpl.class);

    public OtdsApiImpl() {
    }

    @Override
    public void Initilize() {
        OtdsTransportFactory.get().init();
    }

    @Override
    public OtdsApiResult InitilizeForTest(CoreSettings settings){
        return OtdsTransportFactory.get().initForTest(settings);
    }

    public OtdsApiResult GetOTDSUserToken(String code, String etxRedirectUrl) {
        return OtdsTransportFactory.get().getOtdsUserToken(code, etxRedirectUrl);
    }

    @Override
    public OtdsApiResult ValidateOTDSToken(String token) {
        return OtdsTransportFactory.get().validateUserToken(token);
    }

    @Override
    public OtdsApiResult activateOtdsResource(String resouceNameId){
        return OtdsTransportFactory.get().activateOtdsResource(resouceNameId);
    }

    @Override
    public OtdsApiResult AuthenticateWithClientCredentials(String client_id, String client_secret){
        return OtdsTransportFactory.get().authWithClientCredentials(client_id,client_secret);
    }

    @Override
    public OtdsApiResult AuthenticateWithUsernameAndPass(String username, String pass){
        return OtdsTransportFactory.get().authWithUsernameAndPass(username,pass);
    }

    @Override
    public OtdsApiResult GetOtdsUserById(String userId, String token){
        return OtdsTransportFactory.get().getOtdsUserById(userId,token);
    }

    public OtdsApiResult GetOtdsServerVersion(){
        return OtdsTransportFactory.get().getOtdsServerVersion();
    }

    public OtdsApiResult LogOutOTDSUser(String userName) {
        return OtdsTransportFactory.get().logOutUser(userName);
    }

    @Override
    public OtdsApiResult GetOtdsGroups(String token){
        return OtdsTransportFactory.get().getOTDSGroups(token);
    }

    /**
     * Unlike GetOtdsGroups, this passes the caller's result object to the transport and returns
     * the transport's int.
     */
    public int GetOtdsGroups1(String accessToken, OtdsApiResult result){
        return OtdsTransportFactory.get().getOTDSGroups1(accessToken,result);
    }

    @Override
    public OtdsApiResult GetOtdsGroupsForUser(String accessToken, String userId){
        return OtdsTransportFactory.get().GetOtdsGroupsForUser(accessToken,userId);
    }

}
