/*
 * License modes, of which only Local counts as local.
 */
package com.weldero.connectivity.etx.core.licensing;

public enum LicenseMode
{
    Local, Master, Client;

    public boolean isLocal()
    {
        return Local == this;
    }
}
