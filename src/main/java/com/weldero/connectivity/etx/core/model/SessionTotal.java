package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Session counts of one period, for the sessions totals report.
 */
public class SessionTotal implements Serializable {

    private static final long serialVersionUID = 1L;
}
