package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Period of a report; Custom uses the query's from and to dates.
 */
public enum DateRange {
	Last24, Today, Yesterday, LastWeek, LastMonth, Custom
}
