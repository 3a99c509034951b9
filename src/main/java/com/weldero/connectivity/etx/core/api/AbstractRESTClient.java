package com.weldero.connectivity.etx.core.api;

/**
 * Holds the base URL and the Authorization header value the requests are sent with.
 */
public abstract class AbstractRESTClient implements RESTClientApi {

    private String authToken;
    private String baseUrl;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
