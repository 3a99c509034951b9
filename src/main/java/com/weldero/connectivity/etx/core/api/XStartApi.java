/*
 * Declares reads of XStart attribute collections, both for one XStart against a template id and
 * for a profile template's XStart template.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XStart;

/**
 * XStart attributes.
 */
public interface XStartApi {

    AttributeCollection getXStartAttributes(XStart xstart, ETXID templateId);

    AttributeCollection getXStartTemplate(ETXID xAppTemplateId);
}
