/*
 * Holds the outcome of a client launch in one of two forms. A success carries a type, a session, a
 * parameter string and requirements. An error keeps only a message string in parameters and sets
 * isError.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.XSession;

public class ClientLaunchParameters extends LaunchResult {
    boolean isError;
    String parameters;
    BasicLaunchRequirements requirements;

    /**
     * Success form: isError keeps its default of false.
     */
    public ClientLaunchParameters(Type type, XSession xSession, String parameters, BasicLaunchRequirements requirements) {
        super(type, xSession);
        this.parameters = parameters;
        this.requirements = requirements;
    }

    /**
     * Error form: this relies on LaunchResult's no-argument constructor, so type, session and
     * requirements stay unset.
     */
    public ClientLaunchParameters(String params) {
        this.isError = true;
        this.parameters = params;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public BasicLaunchRequirements getRequirements() {
        return requirements;
    }

    public void setRequirements(BasicLaunchRequirements requirements) {
        this.requirements = requirements;
    }
}
