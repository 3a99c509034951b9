/*
 * Native authentication on top of AuthTXPM, overriding only the reported type.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.model.CoreSettings;

public class AuthNative extends AuthTXPM {

    @Override
    public CoreSettings.AuthTypes getAuthType() {
        return CoreSettings.AuthTypes.Native;
    }

}
