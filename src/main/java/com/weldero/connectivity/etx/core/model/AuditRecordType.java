package com.weldero.connectivity.etx.core.model;

/**
 * Severity of an activity log record, stored as its one-letter code.
 */
public enum AuditRecordType {
	Debug("D"), Info("I"), Warning("W"), Error("E"), Fatal("F");

	private final String code;

	AuditRecordType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
