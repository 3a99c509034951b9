/*
 * Bundles one profile with its attribute collection and its list of starts, all fixed at
 * construction. An xStartTemplate of start defaults may be set afterwards.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A profile together with its attribute values, its starts and the default values of its
 * starts.
 */
public class XApp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final XAppProfile profile;
    private final AttributeCollection attributes;
    private final List<XStart> xStarts;
    /**
     * The only mutable field; it stays null until setXStartTemplate is called.
     */
    private AttrCollection xStartTemplate;

    public XApp(XAppProfile profile, AttributeCollection attributes, List<XStart> xStarts) {
        this.profile = profile;
        this.attributes = attributes;
        this.xStarts = xStarts;
    }

    public XAppProfile getProfile() {
        return profile;
    }

    public AttributeCollection getAttributes() {
        return attributes;
    }

    public List<XStart> getXStarts() {
        return xStarts;
    }

    public AttrCollection getXStartTemplate() {
        return xStartTemplate;
    }

    public void setXStartTemplate(AttrCollection xStartTemplate) {
        this.xStartTemplate = xStartTemplate;
    }
}
