package com.weldero.connectivity.etx.core.model.reporting;

public enum ReportType {
	Session, License
}
