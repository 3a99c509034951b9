/*
 * Mutable tally of licenses for one allocation type: total available, dynamic cap, a running
 * remainder used while handing licenses out, license type, expiry and version. Callers add to the
 * available count, reset the remainder with resetAllocated, then draw from it with allocate, which
 * never leaves it below zero.
 */
package com.weldero.connectivity.etx.core.licensing;

import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.LicenseData;

import java.util.Date;

public class LicenseSummary {

    private int available; // licenses available
    private int maxDynamic; // max dynamic licenses allowed
    private int allocated; // licenses still left to allocate
    private LicenseData.Type type = LicenseData.Type.Evaluation_Standard;
    private AllocationType allocationType = AllocationType.Static;
    private Date expire;
    private String version;

    // access

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getMaxDynamic() {
        return maxDynamic;
    }

    public void setMaxDynamic(int maxDynamic) {
        this.maxDynamic = maxDynamic;
    }

    public LicenseData.Type getType() {
        return type;
    }

    public void setType(LicenseData.Type type) {
        this.type = type;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(AllocationType allocationType) {
        this.allocationType = allocationType;
    }

    public Date getExpire() {
        return expire;
    }

    public void setExpire(Date expire) {
        this.expire = expire;
    }

    // operations

    public void addAvailable(int available) {
        this.available += available;
    }

    /**
     * Keeps the latest expiry: a later date replaces the current one, and a null argument is
     * ignored unless no expiry is set yet.
     */
    public void setLastExpire(Date expire) {
        if (this.expire == null || (expire != null && expire.after(this.expire))) {
            this.expire = expire;
        }

    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Starts a new allocation round with the whole available count as the remainder.
     */
    public void resetAllocated()
    {
        allocated = available;
    }
    public int getAllocated()
    {
        return allocated;
    }
    public void setAllocated(int allocated)
    {
        this.allocated = allocated;
    }

    /**
     * Returns how many of the requested licenses could be granted. With 3 left and 5 requested,
     * allocated becomes -2, so the method returns -2 + 5 = 3 and sets the remainder to 0.
     */
    public int allocate(int toAllocate)
    {
        allocated -= toAllocate;
        if (allocated >= 0)
        {
            return toAllocate;
        }
        else
        {
            int res = allocated + toAllocate;
            allocated = 0;
            return res;
        }

    }

    /**
     * Takes a LicenseSummary parameter, so it overloads rather than overrides Object.equals. It
     * compares type, available count, allocation type, remainder and dynamic cap, and ignores
     * expiry and version.
     */
    public boolean equals(LicenseSummary that) {
        if (this == that) {
            return true;
        }

        if (that == null) {
            return false;
        }

        if (getType() == that.getType()
                && getAvailable() == that.getAvailable()
                && getAllocationType() == that.getAllocationType()
                && getAllocated() == that.getAllocated()
                && getMaxDynamic() == that.getMaxDynamic()) {
            return true;
        } else {
            return false;
        }
    }
}
