/*
 * Reports the launcher's version and its availability; bound to LauncherApiImpl.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.LauncherAvailability;
import com.weldero.connectivity.etx.core.model.VersionNumber;

/**
 * Launcher version and availability.
 */
public interface LauncherApi {

    VersionNumber getLauncherVersion();

    LauncherAvailability getLauncherAvailability();
}
