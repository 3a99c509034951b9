package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Licence reports on this site's usage, or on the usage of all sites of the licence server.
 */
public enum LicenseUsage {
	Local, Global
}
