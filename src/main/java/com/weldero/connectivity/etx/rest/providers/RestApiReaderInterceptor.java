/*
 * Wraps every request-body read. JSON and XML bodies are buffered as text before the JAX-RS reader
 * deserialises them, and deserialisation failures become client errors. For XML, the buffered text
 * is also stored on a License result; for JSON, it is logged at debug level; other media types
 * pass straight through. Jackson errors are rethrown as UnknownJsonAttributeException or
 * BadRequestException, and CoreExceptionMapper answers the latter with 400.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.weldero.connectivity.etx.core.model.License;
import com.weldero.connectivity.etx.rest.UnknownJsonAttributeException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful API reader interceptor in order to intercept request and do some global checks, like, unknown fields in request.
 * */
@Provider
public class RestApiReaderInterceptor implements ReaderInterceptor {

    private static Logger logger = LoggerFactory.getLogger(RestApiReaderInterceptor.class);

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        try {
            Object object = null;
            // toString includes any parameters. "application/json;charset=UTF-8" therefore fails
            // the equality test but passes startsWith, while XML is matched only by an exact
            // case-insensitive comparison. A missing media type makes toString throw, and the last
            // catch turns that into a BadRequestException.
            String mediaType = context.getMediaType().toString();
            if (MediaType.APPLICATION_XML.equalsIgnoreCase(mediaType)) {
                InputStream is = context.getInputStream();
                // Reading drains the original stream. Lines are joined with "\n", so CRLF line
                // ends become LF and a trailing newline is dropped.
                String xmlBody = new BufferedReader(new InputStreamReader(is)).lines()
                        .collect(Collectors.joining("\n"));
                // The stream must be replaced before proceed, otherwise the reader would find it
                // already empty. The platform default charset is used both to decode and to
                // re-encode.
                context.setInputStream(new ByteArrayInputStream(xmlBody.getBytes()));
                object = context.proceed();
                // The raw XML text, as re-read above, is kept alongside the parsed License.
                if (object instanceof License) {
                    ((License) object).setLicenseXml(xmlBody);
                }
            } else if (MediaType.APPLICATION_JSON.equalsIgnoreCase(mediaType) ||
                mediaType.startsWith(MediaType.APPLICATION_JSON)) {
                InputStream is = context.getInputStream();
                String body = new BufferedReader(new InputStreamReader(is)).lines()
                        .collect(Collectors.joining("\n"));
                logger.debug("request body={}", body);
                context.setInputStream(new ByteArrayInputStream(body.getBytes()));
                object = context.proceed();
            }
            else {
                // Other media types are read directly from the untouched stream.
                object = context.proceed();
            }
            return object;
        }catch(UnrecognizedPropertyException e){
            throw new UnknownJsonAttributeException("attribute " + e.getPropertyName() + " is unknown.");
        }catch(JsonParseException e){
            throw new BadRequestException(e.getOriginalMessage());
        }catch(JsonMappingException e){
            throw new BadRequestException(e.getOriginalMessage());
        }catch(Exception e){
            // Any other failure, including a WebApplicationException raised inside proceed, is
            // reported as a BadRequestException carrying that exception's message.
            throw new BadRequestException(e.getMessage());
        }
    }
}
