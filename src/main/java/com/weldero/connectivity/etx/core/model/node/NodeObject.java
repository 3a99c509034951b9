package com.weldero.connectivity.etx.core.model.node;

import com.weldero.connectivity.etx.core.model.ETXID;

/**
 * Base object for node entities, identified by an ETXID.
 */
public class NodeObject {

    /**
     * Stays null until setId is called; subclasses reach it only through setId.
     */
    private ETXID id;

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
        this.id = id;
    }
}
// end of NodeObject
