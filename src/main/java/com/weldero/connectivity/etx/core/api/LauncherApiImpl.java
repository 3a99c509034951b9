/*
 * Serves launcher version, availability, package names and zip data by delegating each call to the
 * process-wide ActiveLauncherManager instance.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.model.LauncherAvailability;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.install.data.ActiveLauncherManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherApiImpl implements LauncherApi {
	
	private static Logger logger = LoggerFactory.getLogger(LauncherApiImpl.class);
	
	ActiveLauncherManager activeLauncherManager;
	
	@Inject
	public void LauncherApiImpl(){
		activeLauncherManager = ActiveLauncherManager.getInstance();
		if(!activeLauncherManager.isReady()){
			rescanLauncherVersion();
		}
	}
	
	public void rescanLauncherVersion(){
		// Also callable directly to force the manager to scan again.
		activeLauncherManager.init();
	}

	@Override
	public VersionNumber getLauncherVersion() {
		return activeLauncherManager.getLauncherVersion();
	}

	public String getPackageNameForPlatform(String platform) {
		return activeLauncherManager.getPackageNameForPlatform(platform);
	}

	public byte[] getZipFileData(String ZipPackagename) {
		return activeLauncherManager.getZipFileData(ZipPackagename);
	}
	
	public byte[] getZipFileData(String version, String platform) {
		return activeLauncherManager.getZipFileData(version, platform);
	}

	@Override
	public LauncherAvailability getLauncherAvailability() {
		return activeLauncherManager.getCurrentLauncherAvailability();
	}



}
