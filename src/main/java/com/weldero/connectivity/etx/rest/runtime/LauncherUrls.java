/*
 * Serializable bean that holds launcher URL lists for four platforms: Windows, Mac, Linux and
 * Linux on ARM. Each field is a separate String array with a plain getter and setter. The setters
 * keep the caller's array reference and the getters return that same array, so a change made
 * through either side is visible through the other.
 */
package com.weldero.connectivity.etx.rest.runtime;

import java.io.Serializable;

public class LauncherUrls implements Serializable {

    private String[] launcherUrlWindows;
    private String[] launcherUrlMac;
    private String[] launcherUrlLinux;
    private String[] launcherUrlLinuxArm;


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

    public String[] getLauncherUrlLinuxArm() { return launcherUrlLinuxArm; }

    public void setLauncherUrlLinuxArm(String[] launcherUrlLinuxArm) {
        this.launcherUrlLinuxArm = launcherUrlLinuxArm;
    }

}
