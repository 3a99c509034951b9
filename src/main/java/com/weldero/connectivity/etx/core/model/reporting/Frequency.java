package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Time step of the report points.
 */
public enum Frequency {
	Hour, Day, Week, Month
}
