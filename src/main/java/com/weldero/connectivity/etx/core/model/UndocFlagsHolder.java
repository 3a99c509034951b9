package com.weldero.connectivity.etx.core.model;

import java.util.Map;

/**
 * Settings that carry undocumented flags, keyed "undoc.&lt;name&gt;".
 */
public interface UndocFlagsHolder {

    Map<String, String> getUndocFlags();
}
