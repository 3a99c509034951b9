/*
 * Accumulator for license usage totals. Static allocation, current static allocation, static use
 * and dynamic use grow only through their add methods, while the available count is replaced
 * through its setter. All fields start at zero and no method resets them.
 */
package com.weldero.connectivity.etx.core.licensing;

public class SummaryData {

    private int staticAlloc;
    private int staticAllocCurrent;
    private int staticUse;
    private int dynamicUse;
    private int licensesAvailable;

    public int getStaticAlloc() {
        return staticAlloc;
    }

    public void addStaticAlloc(int staticAlloc) {
        this.staticAlloc += staticAlloc;
    }

    public int getStaticAllocCurrent() {
        return staticAllocCurrent;
    }

    public void addStaticAllocCurrent(int staticAllocCurrent) {
        this.staticAllocCurrent += staticAllocCurrent;
    }

    public int getStaticUse() {
        return staticUse;
    }

    public void addStaticUse(int staticUse) {
        this.staticUse += staticUse;
    }

    public int getDynamicUse() {
        return dynamicUse;
    }

    public void addDynamicUse(int dynamicUse) {
        this.dynamicUse += dynamicUse;
    }

    public int getLicensesAvailable() {
        return licensesAvailable;
    }

    public void setLicensesAvailable(int licensesAvailable) {
        this.licensesAvailable = licensesAvailable;
    }

}
