/*
 * Holds a pair of dates as a serializable bean; neither bound is checked, so either may be null or
 * the from date may follow the to date.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A date range.
 */
public class DateDuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date fromDate;
    private Date toDate;

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
