package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.Result;

/**
 * Client of the server's own REST API, used by the command line.
 */
public interface RESTClientApi {

    enum MEDDIA_TYPE {
        JSON
    }

    enum HTTP_METHOD {
        GET, POST, PUT, DELETE
    }

    Result addRuntime(String zipFile, Boolean makeDefault);

    Result removeRuntime(String runtimeVersion);

    Result setDefaultRuntime(String runtimeVersion);

    /**
     * Sends data to url (relative to the base URL); with a non-null clazz the response body is read into the result.
     */
    Result sendRequest(HTTP_METHOD method, String url, String data, MEDDIA_TYPE meddiaTypeConsume, MEDDIA_TYPE meddiaTypeProduce,
            Class<?> clazz);
}
