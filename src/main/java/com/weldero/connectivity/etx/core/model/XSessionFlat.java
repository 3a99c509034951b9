package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A session row flattened for licence counting.
 */
public class XSessionFlat implements Serializable {

    private static final long serialVersionUID = 1L;
}
