/*
 * Wraps a JAX-RS client that calls a runtime-management REST service at the base URL and auth
 * token supplied by AbstractRESTClient. Every request goes through getTarget, which takes the
 * lazily built shared client from getClient, and each one sends the raw token as its Authorization
 * header. Responses are reduced to a Result: any status other than 200 is passed to logError,
 * which copies the server's ErrorData message into the Result. Only sendRequest also returns a
 * decoded body.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.rest.ErrorData;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.sshd.common.util.Base64;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClientImpl extends AbstractRESTClient {

    private static Logger logger = LoggerFactory.getLogger(RESTClientImpl.class);

    /**
     * Shared by all instances and created once under the class lock in getClient, so every request
     * reuses one connection configuration.
     */
    public static Client client;
    /**
     * Read timeout in milliseconds (five minutes), which leaves room for long uploads such as
     * runtime zip files.
     */
    private static final int CLIENT_DEFAULT_TIMEOUT = 300000;
    /**
     * Connect timeout in milliseconds (thirty seconds).
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30000; 

    public synchronized static Client getClient() {
        
        if (client == null) {
            client = CoreUtils.getClient(true, "TLS");
        }
        
        // The timeouts are set again on every call, not only at creation, so any change made
        // elsewhere to the public field is overwritten by these defaults.
        client.property(ClientProperties.CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
        client.property(ClientProperties.READ_TIMEOUT, CLIENT_DEFAULT_TIMEOUT);
        
        return client;
    }

    @SuppressWarnings("unused")
    private MultivaluedMap<String, Object> headersBasicAuth(String username, String password) {
        MultivaluedMap<String, Object> map = new MultivaluedHashMap<String, Object>();
        
        String auth = username + ":" + password;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
        
        map.add(HttpHeaders.AUTHORIZATION, "Basic " + new String(encodedAuth));
        
        return map;
    }

    /**
     * The token is sent exactly as given, with no scheme prefix, so the caller's token must
     * already carry any prefix the server expects.
     */
    private MultivaluedMap<String, Object> headersEtxAuth(String token) {
        MultivaluedMap<String, Object> map = new MultivaluedHashMap<String, Object>();
        
        map.add(HttpHeaders.AUTHORIZATION, token);
        
        return map;
    }

    /**
     * Resolves the endpoint by plain string concatenation, so the base URL must not end with a
     * slash when the api path starts with one. It returns null only when the joined string is
     * empty.
     */
    private WebTarget getTarget(String baseUrl, String api) {
        WebTarget webTarget;
        
        String targetUrl = baseUrl + api;
        
        if (!StringUtils.isEmpty(targetUrl)) {
            webTarget = RESTClientImpl.getClient().target(targetUrl);
            return webTarget;
        }
        
        return null;
    }
    
    /**
     * Reads the error body as ErrorData. If the body cannot be parsed, the exception message
     * becomes the error instead, so a failed request still records an error text.
     */
    private void logError(Result result, Response response) {
        try {
            ErrorData errorData = response.readEntity(ErrorData.class);

            if (errorData != null) {
                result.setError(errorData.getMessage());
            }
        } catch (Exception e) {
            result.setError(e.getMessage());
        }
    }
    
    @Override
    public Result addRuntime(String zipFile, Boolean makeDefault) {
        Result result = new Result();
        
        try {
            File file = CoreUtils.newFile(zipFile);
        
            // Reports a missing file before any network call is made.
            if (file == null || !file.exists()) {
                result.setError(zipFile + " does not exist.");
                return result;
            }
            
            // The absolute path makes the upload independent of the working directory.
            zipFile = file.getAbsolutePath();
            
            Response response = null;
            WebTarget webTarget = getTarget(getBaseUrl(), "/v2/runtime/add");
            
            if (webTarget != null) {

                final FormDataMultiPart multiPart = new FormDataMultiPart();
                multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
                
                // The server reads the upload from the form field named "zipfile".
                final FileDataBodyPart fileDataBodyPart = new FileDataBodyPart("zipfile", new File(zipFile), MediaType.MULTIPART_FORM_DATA_TYPE);
                multiPart.bodyPart(fileDataBodyPart);   
                
                response = webTarget.queryParam("makeDefault", makeDefault)
                        .request(MediaType.APPLICATION_JSON)
                        .headers(headersEtxAuth(getAuthToken()))
                        .post(Entity.entity(multiPart , multiPart.getMediaType()));
                // The multipart is closed after the post has completed, which releases its file
                // body part.
                multiPart.close();
            }
            
            int status = response.getStatus();
            
            if (status != 200) {
                logError(result, response);
            }
            response.close();

        } catch (Exception e) {
            // A FileNotFoundException nested anywhere in the cause chain produces the same message
            // as the existence check. Every other exception becomes a format error.
            if (ExceptionHelper.hasCause(e, FileNotFoundException.class)) {
                result.setError(zipFile + " does not exist.");
            }
            else {
                result.setFormatError(e.getMessage());
            }
        }
  
        return result;
    }
    
    @Override
    public Result removeRuntime(String runtimeVersion) {
        Result result = new Result();
        // The version is appended to the path as given, with no URL encoding.
        WebTarget webTarget = getTarget(getBaseUrl(), "/v2/runtime/" + runtimeVersion);
        
        if (webTarget != null) {
            Response response = webTarget.request(MediaType.APPLICATION_JSON)
                                .headers(headersEtxAuth(getAuthToken()))
                                .delete();
           
            int status = response.getStatus();
            if (status != 200) {
                logError(result, response);
            }
            response.close();
        }
        
        return result;
    }
    
    @Override
    public Result setDefaultRuntime(String runtimeVersion) {
        Result result = new Result();
        
        WebTarget webTarget = getTarget(getBaseUrl(), "/v2/runtime/default/" + runtimeVersion);
        
        if (webTarget != null) {
            Response response = webTarget.request(MediaType.APPLICATION_JSON)
                                .headers(headersEtxAuth(getAuthToken()))
                                .post(Entity.json(null));
           
            int status = response.getStatus();
            if (status != 200) {
                logError(result, response);
            }
            response.close();
        }
        
        return result;
    }
    
    @Override
    public Result sendRequest(HTTP_METHOD method, String url, String data, MEDDIA_TYPE meddiaTypeConsume, MEDDIA_TYPE meddiaTypeProduce, Class<?> clazz) {
        Result result = new Result();
        WebTarget webTarget = getTarget(getBaseUrl(), url);

        if (webTarget != null) {
            Response response = null;
            Invocation.Builder builder = null;
            
            if (meddiaTypeProduce == MEDDIA_TYPE.JSON) {
                builder = webTarget.request(MediaType.APPLICATION_JSON);
            }
            else {
                builder = webTarget.request(MediaType.TEXT_PLAIN);
            }
            
            builder = builder.headers(headersEtxAuth(getAuthToken())); 
            
            // GET and DELETE send no body, so data is used only for POST and PUT.
            if (HTTP_METHOD.POST == method) {
                if (meddiaTypeConsume == MEDDIA_TYPE.JSON) {
                    response = builder.post(Entity.json(data));
                }
                else {
                    response = builder.post(Entity.text(data));
                }
            }
            else if (HTTP_METHOD.GET == method) {
                response = builder.get();
            }
            else if (HTTP_METHOD.DELETE == method) {
                response = builder.delete();
            }
            else if (HTTP_METHOD.PUT == method) {
                if (meddiaTypeConsume == MEDDIA_TYPE.JSON) {
                    response = builder.put(Entity.json(data));
                }
                else {
                    response = builder.put(Entity.text(data));
                }
            }
            
            int status = response.getStatus();
            // Only exactly 200 counts as success. For example, a 201 or 204 reply is treated as an
            // error and sent to logError.
            if (status != 200) {
                logError(result, response);
            }
            
            // The body is decoded into clazz only on success. A null clazz leaves the Result
            // empty, which suits calls that expect no response body.
            if (status == 200 && clazz != null) {
                result.setResult(response.readEntity(clazz));
            }
            response.close();
           
        }
        
        return result;
    }
}
