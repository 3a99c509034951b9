/*
 * Reuses the AuthTXPM flow unchanged, reporting itself as the PAM authentication type.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.model.CoreSettings;

public class AuthPAM extends AuthTXPM {
    @Override
    public CoreSettings.AuthTypes getAuthType() {
        return CoreSettings.AuthTypes.PAM;
    }
}
