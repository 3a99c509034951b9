/*
 * Turns any exception escaping a JAX-RS resource into an HTTP response. toResponse picks a branch
 * by exception kind: business errors whose message parses to an ApiErrors constant,
 * WebResourceException, ClientErrorException, IllegalArgumentException, MyBatis
 * TooManyResultsException, and finally a 500 fallback. The buildResponse overloads set the status
 * and wrap the message in an ErrorData body with code 1, while getErrorText resolves the message
 * text through a chain of RestApiErrors lookups. A business error may carry its own HTTP status
 * and error key, and these then replace the status and text that the switch passed in.
 */
package com.weldero.connectivity.etx.rest.providers;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.rest.ErrorData;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.rest.WebResourceException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.exceptions.TooManyResultsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful service exception mapper
 * */
@Provider
public class CoreExceptionMapper implements ExceptionMapper<Exception> {

    /**
     * Uses a fixed logger name rather than the class name. Only the Status/Exception overload and
     * the ClientErrorException branch log, so business errors and too-many-results errors reach
     * the client without a log entry.
     */
    private Logger logger = LoggerFactory.getLogger("RESTful service");

    @Override
    public Response toResponse(Exception e) {
        // This check runs first, so any exception it accepts is mapped by its ApiErrors constant
        // whatever its Java type; the instanceof branches below only see the rest.
        if (ApiErrors.isBusinessApiError(e)) {
            // Each case passes a default status and a RestApiErrors fallback text; the helper
            // still lets a status and error key carried on the parsed constant override both.
            ApiErrors error = ApiErrors.parse(e.getMessage());
            switch (error) {
                case forbidden:
                    // This is the only case answered as text/plain rather than a JSON ErrorData
                    // body; the body is the bare string from getErrorText.
                    return buildResponseText(Status.FORBIDDEN, error, RestApiErrors.forbidden);
                case PermissionDenied:
                    return buildResponse(Status.FORBIDDEN, error, RestApiErrors.forbidden);
                case PermissionDeniedOthersData:
                    return buildResponse(Status.FORBIDDEN, error, RestApiErrors.notAllowAccessOthersData);
                case NodeConnectionTimeout:
                    return buildResponse(Status.INTERNAL_SERVER_ERROR, error, RestApiErrors.nodeConnectionTimeout);
                case NotFoundXSessionOnNode:
                    return buildResponse(Status.NOT_FOUND, error, RestApiErrors.notFoundSessionOnNode);
                case LicenseServerInvalidUrl:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.invalidServerUrl);
                case LicenseServerNotReachable:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseServerNotReachable);
                case NodeUnknownHost:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.nodeUnknownHost);
                case LicenceType:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseIncompatible);
                case LicenseExist:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseClientAlreadRegistered);
                case InvalidLicense:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.invalidLicense);
                case LicenseExpired:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseExpired);
                case LicenseBadSignature:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseBadSignature);
                case LicenseVersionWrong:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseVersionWrong);
                case InvalidLicenseOperation:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.licenseInvalidOperation);
                case IncompatiableSiteLicenseServerVersion:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.incompatiableSiteLicenseServerVersion);
                case NotAskUserSelectNode:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.notAskUserSelectNode);
                case NotAskUserSelectNodeGroup:
                    return buildResponse(Status.BAD_REQUEST, error, RestApiErrors.NotAskUserSelectNodeGroup);
                default:
                    // Constants without a case get 400 and no RestApiErrors fallback, so the text
                    // comes from a lookup by key or, failing that, from the constant's name.
                    return buildResponse(Status.BAD_REQUEST, error);
            }
        }
        else if (e instanceof WebResourceException) {
            WebResourceException we = (WebResourceException)e;
            if (we.getEntity() == null) {
                    return buildResponse(we.getStatus(), e);
            } else {
            	// The entity must be an ErrorData; any other type fails this cast with a
            	// ClassCastException inside the mapper.
            	ErrorData errorData = (ErrorData)we.getEntity();
                return buildResponse(we.getStatus(), errorData);
            }
        } else if (e instanceof javax.ws.rs.ClientErrorException) {
            // This covers every ClientErrorException subclass, such as NotFoundException; each
            // keeps its own status and is answered with the exception message.
            logger.error("error", e);
            // Keeps the status carried in the exception's prebuilt Response, e.g. 405 for
            // NotAllowedException, but replaces its body with the message.
            return Response.status(((ClientErrorException) e).getResponse().getStatus())
                    .entity(getErrorData(e))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        } else if (e instanceof IllegalArgumentException) {
            // Logged and answered as 400, with the exception message as the text.
            return buildResponse(Status.BAD_REQUEST, e);
        }
        else if (e instanceof org.apache.ibatis.exceptions.TooManyResultsException) {
            // Sends fixed text from RestApiErrors instead of the MyBatis message, and nothing is
            // logged.
            return buildResponse(Status.BAD_REQUEST, RestApiErrors.badRequestTooManyResultsFound);
        } else {
            // process unknown exception
            return buildResponse(Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    private Response buildResponse(int status, Exception e) {
        if (status == 404)
            throw new NotFoundException();
        return Response.status(status)
                .entity(getErrorData(e))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    private Response buildResponse(Status status, ErrorData errorData) {

        // An ErrorData whose code is 204 overrides the given status with 204 No Content, and the
        // entity is still attached. A null errorData skips this check and is sent with the given
        // status.
        if (errorData != null && errorData.getCode() == 204) {
        	return Response.status(Status.NO_CONTENT)
                    .entity(errorData)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }
        return Response.status(status)
                .entity(errorData)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    private Response buildResponse(Status status, Exception e) {
        logger.error("error", e);
        return Response.status(status)
                .entity(getErrorData(e))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    private Response buildResponse(Status status, RestApiErrors restApiErrors) {
        // Passes a null ApiErrors, so toRestApiError uses restApiErrors.getText() without
        // parameters.
        return Response.status(status)
                .entity(toRestApiError(null, restApiErrors))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    private Response buildResponse(Status status, ApiErrors errors, RestApiErrors restApiErrors) {
        // An ApiErrors constant with a positive status and a non-empty error key wins over the
        // status chosen in the switch. For example, if PermissionDenied carried status 401 with a
        // key, the reply would be 401, not 403. Both branches build the same body.
        if (errors.getHttpStatus() > 0 && StringUtils.isNotEmpty(errors.getHttpError())) {
            return Response.status(errors.getHttpStatus())
                    .entity(toRestApiError(errors, restApiErrors))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        } else {
            return Response.status(status)
                    .entity(toRestApiError(errors, restApiErrors))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }
    }

    private Response buildResponseText(Status status, ApiErrors error, RestApiErrors restApiErrors) {
        // Same status override rule as the JSON overload, but the entity is the plain string with
        // no ErrorData wrapper.
        if (error.getHttpStatus() > 0 && StringUtils.isNotEmpty(error.getHttpError())) {
            return Response.status(error.getHttpStatus())
                .entity(getErrorText(error, restApiErrors))
                .type(MediaType.TEXT_PLAIN)
                .build();
        } else {
            return Response.status(status)
                .entity(getErrorText(error, restApiErrors))
                .type(MediaType.TEXT_PLAIN)
                .build();
        }
    }

    /**
     * Every ErrorData this class creates uses code 1; a null exception gives an empty message.
     */
    private ErrorData getErrorData(Exception e) {
        if (e != null) {
            return new ErrorData(1, e.getMessage());
        }
        return new ErrorData(1, "");
    }

    /**
     * With an ApiErrors, the full text fallback chain applies and its params are used. With only a
     * RestApiErrors, its text is used without parameters. With neither, the message is empty.
     */
    private ErrorData toRestApiError(ApiErrors error, RestApiErrors restApiErrors) {
        if (error != null) {
            String errorText = getErrorText(error, restApiErrors);
            return new ErrorData(1, errorText);
        }
        else if (restApiErrors != null) {
            return new ErrorData(1, restApiErrors.getText());
        }
        return new ErrorData(1, "");
    }

    private Response buildResponse(Status status, ApiErrors errors) {
        // Variant for the default case: the same override rule applies, but getErrorText has no
        // RestApiErrors to fall back on.
        if (errors.getHttpStatus() > 0 && StringUtils.isNotEmpty(errors.getHttpError())) {
            return Response.status(errors.getHttpStatus())
                    .entity(toRestApiError(errors, null))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        } else {
            return Response.status(status)
                .entity(toRestApiError(errors, null))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
        }
    }

    /**
     * Returns the first non-empty result, in order: the lookup keyed by the error's HTTP error key
     * (only when a positive status is set), the lookup keyed by the constant's name, the fallback
     * RestApiErrors text, the constant's name, the fallback's name, then an empty string. For
     * example, PermissionDeniedOthersData with no override and no text under its name yields
     * notAllowAccessOthersData's text, formatted with the error's params.
     */
    private String getErrorText(ApiErrors error, RestApiErrors restApiErrors) {
        Object[] params = null;
        // Params stay null when the error or its params are absent, and the same array feeds every
        // lookup.
        if (error != null && error.getParams() != null) {
            params = error.getParams();
        }

        String errorText = null;
        if (error != null) {
            if (error.getHttpStatus() > 0 && StringUtils.isNotEmpty(error.getHttpError())) {
                errorText = RestApiErrors.getErrorText(error.getHttpError(), params);
                if(StringUtils.isNotEmpty(errorText)) {
                    return errorText;
                }
            }
            errorText = RestApiErrors.getErrorText(error.name(), params);
            if(StringUtils.isNotEmpty(errorText)){
                return errorText;
            }
        }

        // If the lookup by name returned an empty string and there is no fallback, errorText keeps
        // that value and the check below rejects it.
        if (restApiErrors != null) {
            errorText =  restApiErrors.getText(params);
        }
        if (StringUtils.isNotEmpty(errorText)) {
            return errorText;
        }

        // These name fallbacks keep the result non-null even when no text is registered.
        if (error != null && StringUtils.isNotEmpty(error.name())) {
            return error.name();
        }
        if (restApiErrors != null && StringUtils.isNotEmpty(restApiErrors.name())) {
            return restApiErrors.name();
        }
        return "";
    }     
}
