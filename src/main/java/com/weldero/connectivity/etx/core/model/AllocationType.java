package com.weldero.connectivity.etx.core.model;

/**
 * How a licence server hands licences to a consumer: a fixed count, on demand, none yet, or none
 * because the consumer is disabled.
 */
public enum AllocationType {
	None, Static, Dynamic, Disabled
}
