/*
 * Serves read-only information about runtime packages and launchers. Each method fetches the core
 * from CoreFactory and hands the request to its runtime package or launcher service, returning the
 * result unchanged. No state is kept between calls.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.LauncherAvailability;
import com.weldero.connectivity.etx.core.model.RuntimePackage;
import com.weldero.connectivity.etx.rest.RestApi;

import java.util.List;

public class RuntimePackagesApi extends RestApi {
	
	//=====================Runtime Packages=======================
	
	public List<String> getPackageNames() {

		// Returns the names of the packages that are available.
		EtxApi core = CoreFactory.getInstance();
		return core.runtimePackages().getAvailPackagesList();
	}

	/**
	 * The zip package name is the lookup key, and it is passed along without any checks.
	 */
	public RuntimePackage getPackageInfo(String zippackagename) {

        EtxApi core = CoreFactory.getInstance();

        //TODO Validate packagename - currently ZIP FILE PREFIX name?
        return core.runtimePackages().getRuntimePackage(zippackagename);

	}
	
	/**
	 * Returns the hash the core computes for the named zip file, under the same key as
	 * getPackageInfo.
	 */
	public String getPackageInfoHash(String zippackagename) {

        EtxApi core = CoreFactory.getInstance();

        //TODO Validate packagename - currently ZIP FILE PREFIX name?
        return core.runtimePackages().getZipFileHash(zippackagename);

	}

	/**
	 * Copies the Windows, Linux, Mac and Linux ARM launcher URLs from the core's launcher
	 * availability into a new LauncherUrls response object.
	 */
	public LauncherUrls getPackagelauncherUrls(String rootUrl) {

        EtxApi core = CoreFactory.getInstance();

        LauncherAvailability launcherAvailability = core.launcher().getLauncherAvailability();

        LauncherUrls launcherUrls = new LauncherUrls();
        launcherUrls.setLauncherUrlWindows(launcherAvailability.getLauncherUrlWindows());
        launcherUrls.setLauncherUrlLinux(launcherAvailability.getLauncherUrlLinux());
        launcherUrls.setLauncherUrlMac(launcherAvailability.getLauncherUrlMac());
        launcherUrls.setLauncherUrlLinuxArm(launcherAvailability.getLauncherUrlLinuxArm());

        return launcherUrls;

	}
	
}
