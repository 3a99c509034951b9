package com.weldero.connectivity.etx.core.model;

/**
 * A business error found by a check that reports instead of throwing, with its text parameter.
 */
public class ApiError {

	private final ApiErrors error;
	private final String param;

	public ApiError(ApiErrors error, String param) {
		this.error = error;
		this.param = param;
	}

	public ApiErrors getError() {
		return error;
	}

	public String getParam() {
		return param;
	}
}
