/*
 * Holds the installer locations per platform as string arrays, plus one list of base launcher
 * items that only grows. Beside them sit an update version and one update zip location for each of
 * four platforms. Items are made through newBaseLauncherItem and kept only once they are passed to
 * addBaseLauncherItem. Nothing here checks that the arrays, the version and the zip locations
 * agree with each other.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher installers found on disk per platform, and the launcher update packages with
 * their version.
 */
public class LauncherAvailability implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setters keep the caller's arrays themselves, not copies, and the getters hand the same
     * arrays back, so changes show through both ways.
     */
    private String[] launcherUrlWindows;
    private String[] launcherUrlMac;
    private String[] launcherUrlLinux;
    private String[] launcherUrlLinuxArm;
    /**
     * Final and created with the object, so the list is never null; nothing here removes items.
     */
    private final List<BaseLauncherItem> baseLauncherItems = new ArrayList<>();
    /**
     * The version and the four zip locations below are set independently; nothing here ties a
     * location to the version.
     */
    private VersionNumber launcherUpdateVersion;
    private String launcherUpdateZipUrlWindows;
    private String launcherUpdateZipUrlMacOS;
    private String launcherUpdateZipUrlLinux;
    private String launcherUpdateZipUrlLinuxARM;

    /**
     * Builds a fresh item but does not add it; it is kept only if it is then passed to
     * addBaseLauncherItem.
     */
    public BaseLauncherItem newBaseLauncherItem() {
        return new BaseLauncherItem();
    }

    /**
     * No check for null or duplicates, so the same item added twice appears twice.
     */
    public void addBaseLauncherItem(BaseLauncherItem item) {
        baseLauncherItems.add(item);
    }

    public String[] getLauncherUrlWindows() {
        return launcherUrlWindows;
    }

    public void setLauncherUrlWindows(String[] launcherUrlWindows) {
        this.launcherUrlWindows = launcherUrlWindows;
    }

    public String[] getLauncherUrlMac() {
        return launcherUrlMac;
    }

    public void setLauncherUrlMac(String[] launcherUrlMac) {
        this.launcherUrlMac = launcherUrlMac;
    }

    public String[] getLauncherUrlLinux() {
        return launcherUrlLinux;
    }

    public void setLauncherUrlLinux(String[] launcherUrlLinux) {
        this.launcherUrlLinux = launcherUrlLinux;
    }

    public String[] getLauncherUrlLinuxArm() {
        return launcherUrlLinuxArm;
    }

    public void setLauncherUrlLinuxArm(String[] launcherUrlLinuxArm) {
        this.launcherUrlLinuxArm = launcherUrlLinuxArm;
    }

    public void setLauncherUpdateVersion(VersionNumber launcherUpdateVersion) {
        this.launcherUpdateVersion = launcherUpdateVersion;
    }

    public void setLauncherUpdateZipUrlWindows(String launcherUpdateZipUrlWindows) {
        this.launcherUpdateZipUrlWindows = launcherUpdateZipUrlWindows;
    }

    public void setLauncherUpdateZipUrlMacOS(String launcherUpdateZipUrlMacOS) {
        this.launcherUpdateZipUrlMacOS = launcherUpdateZipUrlMacOS;
    }

    public void setLauncherUpdateZipUrlLinux(String launcherUpdateZipUrlLinux) {
        this.launcherUpdateZipUrlLinux = launcherUpdateZipUrlLinux;
    }

    public void setLauncherUpdateZipUrlLinuxARM(String launcherUpdateZipUrlLinuxARM) {
        this.launcherUpdateZipUrlLinuxARM = launcherUpdateZipUrlLinuxARM;
    }
}
