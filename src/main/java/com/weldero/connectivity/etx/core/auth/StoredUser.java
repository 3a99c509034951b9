package com.weldero.connectivity.etx.core.auth;

import java.util.UUID;

/**
 * Store user credentials data in a (hopefully) compact and efficient form
 */
public class StoredUser {
    private static final String DELIMITER = ":";
    private static final int RADIX = 32;

    private String tokenSeries;
    private String token;
    private boolean valid = true;

    /**
     * Create new {@link StoredUser} instance.
     */
    public StoredUser() {
        UUID uid = UUID.randomUUID();
        this.tokenSeries = Long.toString(Math.abs(uid.getMostSignificantBits()), RADIX);
        this.token = Long.toString(Math.abs(uid.getLeastSignificantBits()), RADIX);
    }

    /**
     * Create new {@link StoredUser} instance and (re)store its state from persisted data.
     * @param stored
     */
    public StoredUser(String stored) {
        if (stored == null) {
            this.valid = false;
        } else {
            String tmp[] = stored.split(DELIMITER);
            if (tmp.length == 2) {
                this.tokenSeries = tmp[0];
                this.token = tmp[1];
                this.valid = this.validateToken(this.tokenSeries)
                        && this.validateToken(this.token);
            }
            else
                this.valid = false;
        }
    }

    /**
     * Create new {@link StoredUser} instance with specified token and token series.
     *
     * @param tokenSeries
     * @param token
     */
    public StoredUser(String tokenSeries, String token) {
        this.tokenSeries = tokenSeries;
        if (token == null) {
            UUID uid = UUID.randomUUID();
            token = Long.toString(Math.abs(uid.getLeastSignificantBits()), RADIX);
        }
        this.token = token;

        this.valid = this.validateToken(tokenSeries)
                && this.validateToken(token);
    }

    private boolean validateToken(String token) {
        try {
            Long.parseLong(token, RADIX);
            return true;
        } catch (Exception e) {
            return false;
        }

    }
    /**
     * @return persisted token series.
     */
    public String getTokenSeries() {
        return this.tokenSeries;
    }

    /**
     * @return persisted token.
     */
    public String getToken() {
        return this.token;
    }

    /**
     * @return validity of {@link StoredUser} instance.
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Return token series and token in radix-32 format. The value returned should be offered
     * to the caller (client) of ETX-Core in the form of a cookie to be re-transmitted back
     * across restarts.
     *
     * @return colon-separated tokenSeries and token in radix-32 format.
     */
    public String getExternal() {
        return this.tokenSeries + DELIMITER + this.token;
    }
}
