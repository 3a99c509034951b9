package com.weldero.connectivity.etx.rest.ugm;

import java.io.Serializable;

/**
 * Details a self-registering user may supply when neither the authenticator nor the user lookup
 * gives them.
 */
public class UserRegisterV2Post implements Serializable {

    private String email;
    private String fullName;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
