package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The outcome of an OTDS call: an error kind, the OTDS status of a failed resource call, and the
 * reply body.
 */
public class OtdsApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Error {
        Success, Fail, Unknown, ServerNotAvailable, WrongTarget
    }

    /** The "status" code OTDS puts in the body of a failed resource call. */
    public enum Status {
        Success(0), ResourceDoesNotExist(404), ResourceAlreadyActive(1003), Unknown(-1);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public static Status fromCode(int code) {
            for (Status s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return Unknown;
        }
    }

    private Error errorType = Error.Unknown;
    private Status status = Status.Success;
    private String message;
    private String errordescription;
    private Map<String, Object> serverResponse;
    private List<LdapGroup> groupList;

    /** An empty result: Unknown until the call sets an outcome. */
    public OtdsApiResult() {
    }

    public OtdsApiResult(Error errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    /**
     * A result read from an OTDS reply body: Success unless the body carries a non-zero "status",
     * whose "error" text becomes the message.
     */
    public OtdsApiResult(Map<String, Object> body) {
        this.serverResponse = body;
        Object code = body == null ? null : body.get("status");
        if (body == null) {
            this.errorType = Error.Unknown;
        } else if (code instanceof Number && ((Number) code).intValue() != 0) {
            this.errorType = Error.Fail;
            this.status = Status.fromCode(((Number) code).intValue());
            this.message = body.get("error") == null ? null : body.get("error").toString();
        } else {
            this.errorType = Error.Success;
        }
    }

    public boolean isError() {
        return errorType != Error.Success;
    }

    public Error getError() {
        return errorType;
    }

    public void setErrorType(Error errorType) {
        this.errorType = errorType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrordescription() {
        return errordescription;
    }

    public void setErrordescription(String errordescription) {
        this.errordescription = errordescription;
    }

    public Map<String, Object> getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(Map<String, Object> serverResponse) {
        this.serverResponse = serverResponse;
    }

    public List<LdapGroup> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<LdapGroup> groupList) {
        this.groupList = groupList;
    }
}
