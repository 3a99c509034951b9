/*
 * Service over PackagesMapper for runtime package records kept in the database: it lists zip
 * package names, fetches a package or its hash, and adds or removes records. Zip file bytes are
 * read through the runtime API of the injected core rather than from the mapper. Local runtime
 * files are removed only after two checks in order: TXPMService must report all nodes ready, and
 * the XSession mapper must count no active sessions on that version; only then does
 * ActiveRuntimeManager delete them.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.PackagesMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.NodePackage;
import com.weldero.connectivity.etx.core.model.RuntimePackage;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimePackagesApiImpl implements RuntimePackageApi {
	private static Logger logger = LoggerFactory.getLogger(RuntimePackagesApiImpl.class);

	@Inject
	EtxCore _core;
	
	@Inject
	PackagesMapper rtmapper;
	
	@Inject
	private XMapperWrapper xMapper;

	@Override
	 // returns a list of the available runtimes from core
	public List<String> getAvailPackagesList() {
		List<String> returnval = null;
		returnval = rtmapper.getAvailZIPPackageList("%");
		
		return returnval;
	}

	 // returns a list of the available runtimes matching the given package id
	public List<String> getSpecificPackagesList(String package_id) {
		List<String> returnval = null;
		returnval = rtmapper.getAvailZIPPackageList(package_id);
		return returnval;
	}
	
	@Override
	// Returns the runtime package with the given zip package name from the database
	public RuntimePackage getRuntimePackage(String zippackagename) { 
		return rtmapper.getRuntimePackage(zippackagename);
	}

	// Removes a given runtime package
	public void removeRuntimePackage(String package_id) { 
		rtmapper.removeRuntimePackage(package_id);
	}

    // Removes the local files of a runtime version only if all nodes are ready and no xsession uses it
    @Override
    public boolean removeRuntimePackageLocalFilesIfUnused(String runtimeversion) {

        TXPMService txpm = TXPMService.getInstance();
        if (!txpm.isAllNodesReady()) {
        	logger.info("Not removing runtime {} files: not all nodes are ready and may still in use by xsessions)", runtimeversion);
        	return false;
        }

        // check for xsessions using this package
        int count = xMapper.getCountActiveRuntimesInXSession(runtimeversion);

        // Only a zero count deletes files, and true is returned only in that case. Any session
        // still using the version keeps the files and returns false.
        if (count == 0) {
        	ActiveRuntimeManager.getInstance().removeLocalRuntimeVersion(runtimeversion);
        	return true;
        }
    	logger.info("Not removing runtime {} files: used by {} sessions", runtimeversion, count);
    	return false;
    }

	// Not implemented; always returns null
	public Boolean  enableRuntimePackage(String zippackagename) { 
		return null;
	}

	 // Not implemented; always returns null
	public Boolean  disableRuntimePackage(String zippackagename) {
		return null;
	}


	@Override
	public byte[] getZipFileData(String ZipPackagename) {
	    // Reads the bytes through the core's runtime API, not through rtmapper.
	    return this._core.runtime().getZipFileData(ZipPackagename);
    }

	@Override
	public String getZipPackageNameByPlatform(String package_id, String platform_like_this) {
		// Surrounds the platform text with "%" on both sides before passing it to the mapper, so
		// "linux" becomes "%linux%".
		return rtmapper.getZipPackageNameByPlatform(package_id, "%" + platform_like_this + "%");
	}
	
	public String getZipPackageNameByPackageName(String package_id, String packagename) {
		return rtmapper.getZipPackageNameByPackageName(package_id, packagename);
	}

	@Override
	public String getZipFileHash(String ZipPackagename) {
		return rtmapper.getRuntimePackageHash(ZipPackagename);
	}

	public List<RuntimePackage> getRuntimePackages(String packageName, String packageId) {
		return rtmapper.getRuntimePackages(packageName, packageId);
	}
	
	public List<NodePackage> getNodePackages(String packageName, Long nodeId, String packageId) {
		return rtmapper.getNodePackages(packageName, packageId);
	}
	@Override
	public void addPackageToRuntimePackages(String zippackage, String packageName, byte[] data, String datahash, String platform, String packageId) {
		// Builds the entity field by field. The data and datahash are stored as given, and the
		// hash is not computed or checked here.
		RuntimePackage runtimePackage = new RuntimePackage();
		runtimePackage.setPackageId(packageId);
		runtimePackage.setZippackage(zippackage);
		runtimePackage.setZip_filedata(data);
		runtimePackage.setZiphash(datahash);
		runtimePackage.setPackagename(packageName);
		runtimePackage.setPlatform(platform);
		rtmapper.addPackageToRuntimePackages(runtimePackage);
	}

	public void removePackageFromRuntimePackages(String packageId, String zippackage) 
	{
		rtmapper.removePackageFromRuntimePackages(packageId, zippackage);
	}
}
