package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * Terminal lines changed since a given update id, with the id of the latest update.
 */
public class TtyData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long updateId;
    private List<String> tty;

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public List<String> getTty() {
        return tty;
    }

    public void setTty(List<String> tty) {
        this.tty = tty;
    }
}
