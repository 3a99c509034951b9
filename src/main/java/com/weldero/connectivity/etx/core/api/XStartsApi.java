/*
 * Declares listing the XStarts of an XAppProfile and removing one, with a boolean outcome.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XStart;

import java.util.List;

/**
 * XStarts of a profile.
 */
public interface XStartsApi {

    List<XStart> getXStarts(XAppProfile p);

    boolean removeXStart(XStart xStart);
}
