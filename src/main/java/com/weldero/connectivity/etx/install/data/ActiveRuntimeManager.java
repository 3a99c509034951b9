/*
 * Keeps a process-wide cache of runtime and node package files found on local disk. It verifies
 * each runtime folder's runtime.properties, its proxy and client XML manifests and the ZIP
 * packages they list, checking stored hashes and a min/max and obsolete version policy. init first
 * tries to promote runtimes staged under the patch folder: it verifies them, copies each into the
 * main runtime folder, rewrites cached paths and hands them to RuntimeImport. If nothing is staged
 * or the import fails, it rescans the main runtime and node package folders. The scans fill the
 * localFileMappings and localPackageMappings lists, which the lookup methods and getLocalFileData
 * then read.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.config.PatchMaintainer;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreObsoleteRuntimes;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.IVersionNumberFilter;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VerifyRuntimeResult;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.install.dbinstaller.EtxManifestFile;
import com.weldero.connectivity.etx.install.dbinstaller.EtxZipInfo;
import com.weldero.connectivity.etx.install.dbinstaller.NativeHelperUtils;
import com.weldero.connectivity.etx.install.dbinstaller.RuntimeImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtained through getInstance; the caches stay empty until init, updateLocalState or a verify
 * call with updateLocalCache set has run.
 */
public class ActiveRuntimeManager {
	
	private static Logger logger = LoggerFactory.getLogger(ActiveRuntimeManager.class);

    /**
     * Set to 60000 by the constructor and only exposed through getStaleFileHashTimeout; nothing in
     * this class reads it.
     */
    private Long staleFileHashTimeout;
	private List<RuntimeGuiItem> activeRuntimeGUIList;
	/**
	 * The two bounds are inclusive: a version comparing below the minimum or above the maximum is
	 * rejected, and a null bound skips that side of the check.
	 */
	private VersionNumber minRuntimeVersion;
	private VersionNumber maxRuntimeVersion;
	/**
	 * Explicit override from setObsoleteRuntimeVersionList; while null,
	 * getObsoleteRuntimeVersionList reads core settings on every call.
	 */
	private String obsoleteRuntimeVersionList;
	/**
	 * One entry per file name, matched ignoring case, covering the properties, XML and ZIP files
	 * of verified runtimes; an entry is reused for any folder holding a file of the same name.
	 */
	private List<LocalRuntimeItem> localFileMappings = new ArrayList<LocalRuntimeItem>(11);
	/**
	 * Rebuilt from empty by each node package scan, holding only items whose hash matched.
	 */
	private List<LocalNodePackageItem> localPackageMappings = new ArrayList<LocalNodePackageItem>(20);
	private static ActiveRuntimeManager instance = null;
    
    private ActiveRuntimeManager() {
        this.staleFileHashTimeout = 60000L;
    }
    
    /**
     * Both paths end with updateLocalState having run: updatePatchState returns true only after
     * its own call to it, and otherwise init makes the call.
     */
    public void init() {
    	if(updatePatchState()) return;
        updateLocalState();
    }

	/**
	 * Creates the instance on first call without running init, so callers must run init before the
	 * caches hold anything.
	 */
	public static ActiveRuntimeManager getInstance() {
		if (instance == null) instance = new ActiveRuntimeManager();
		return instance;
	}
	
	
	public Long getStaleFileHashTimeout() {
		return staleFileHashTimeout;
	}
	
    
	
	/**
	 * Fills both bounds only when either is null or empty, so values from setMinMaxRuntime survive
	 * if both are set. When reading core settings throws a RuntimeException, both bounds fall back
	 * to the fixed pair below.
	 */
	protected void initMinMaxVersions() {
		if (this.minRuntimeVersion == null || this.minRuntimeVersion.isEmpty() 
			|| maxRuntimeVersion == null ||maxRuntimeVersion.isEmpty()) {
			try { 
				CoreSettings coreSettings = CoreFactory.getInstance().getSettings();
				this.minRuntimeVersion = VersionNumber.toVersion(coreSettings.getMinRuntimeVersion());
				this.maxRuntimeVersion = VersionNumber.toVersion(coreSettings.getMaxRuntimeVersion());
			}
			catch(java.lang.RuntimeException rte) {
				this.minRuntimeVersion = VersionNumber.toVersion("12.0");
				this.maxRuntimeVersion = VersionNumber.toVersion("13.0");
			}
		}
	}
	
	public void setMinMaxRuntime(VersionNumber minRuntimeVersion, VersionNumber maxRuntimeVersion) {
		this.minRuntimeVersion = minRuntimeVersion;
		this.maxRuntimeVersion = maxRuntimeVersion;
	}

	public void setObsoleteRuntimeVersionList(String obsoleteRuntimeVersionList) {
		this.obsoleteRuntimeVersionList = obsoleteRuntimeVersionList;
	}
	
	/**
	 * The setter's value wins, even an empty one; otherwise the undocumented settings flag is
	 * used, and a RuntimeException while reading settings yields an empty list text.
	 */
	protected String getObsoleteRuntimeVersionList() {
		if(this.obsoleteRuntimeVersionList!=null) return this.obsoleteRuntimeVersionList;
		
		try { 
			CoreSettings coreSettings = CoreFactory.getInstance().getSettings();
			return coreSettings.getUndocFlag("obsoleteRuntimeVersionList");
		}
		catch(java.lang.RuntimeException rte) {
			return "";
		}
	}


	/**
	 * Loads rootPath/relativePath/runtime.properties into a RuntimeGuiItem, checks its required
	 * fields, version range and obsolete list, then verifies the proxy manifest and, if that
	 * passes, the client manifest. Each check returns on its first error. The item is attached as
	 * soon as the properties are read, so callers can see the parsed runtime even when a later
	 * check fails.
	 */
	public VerifyRuntimeResult verifyRuntimePackageFolder(String rootPath, String relativePath, boolean deepHashCheck, boolean updateLocalCache) {
		VerifyRuntimeResult verifyRuntimeResult = new VerifyRuntimeResult();
		verifyRuntimeResult.setItem(null);
		Properties rtprop = new Properties();
		
		String rtpropertiesName = "runtime.properties";
		String rtparentFolder = rootPath + File.separator  + relativePath;
		verifyRuntimeResult.setParentPath(rootPath);
		verifyRuntimeResult.setVersionFolder(relativePath);
		String rtpropertiespath = rtparentFolder + File.separator + rtpropertiesName;
		logger.debug("Loading properties from {}:", rtpropertiespath);
		File f = new File(rtpropertiespath);
		if (f.exists()) {
			try (
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8))
			{
				rtprop.load(isr);
			}
			catch(IOException e) {
				String msg = String.format("Failed to load file %s. %s",rtpropertiespath,e.getMessage());
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}

			// We read in the properties file. Let's see if we can get a good one
			// Get the the GUI compatible properties first
			RuntimeGuiItem rtGUI = new RuntimeGuiItem();
			rtGUI.setRuntime_version(rtprop.getProperty("RuntimeVersion"));
			rtGUI.setClient_package_id(rtprop.getProperty("ClientPackage"));
			rtGUI.setClient_platform(rtprop.getProperty("ClientPlatforms"));
			rtGUI.setProxy_package_id(rtprop.getProperty("ProxyPackage"));
			rtGUI.setProxy_platform(rtprop.getProperty("ProxyPlatforms"));
			rtGUI.setType(rtprop.getProperty("Type"));
			rtGUI.setDescription(rtprop.getProperty("Description"));
			rtGUI.setProxyAPILevel(rtprop.getProperty("PROXYAPILEVEL"));
			// Every runtime starts non-default; examineLocalFoldersForRuntimePackages sets the
			// flag when the folder holds a makeDefault file.
			rtGUI.setDefault(false);

			String proxyXmlHash = rtprop.getProperty("ProxyXMLHash");
			String etxcXmlHash = rtprop.getProperty("ClientXMLHash");
			verifyRuntimeResult.setClientXmlHash(etxcXmlHash);
			verifyRuntimeResult.setProxyXmlHash(proxyXmlHash);
			verifyRuntimeResult.setItem(rtGUI);
			
			// Validate that the properties file is valid
			if (rtGUI.getRuntime_version().isEmpty()) {
				String msg = String.format("File %s is invalid. RuntimeVersion is not defined",rtpropertiespath);
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}

			if (rtGUI.getType().isEmpty()) {
				String msg = String.format("File %s is invalid. Type is not defined",rtpropertiespath);
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}

			// Only both ids empty is rejected here; a runtime naming just one of them passes this
			// check.
			if ((rtGUI.getClient_package_id().isEmpty()) && (rtGUI.getProxy_package_id().isEmpty())) {
				String msg = String.format("File %s is invalid. A runtime must define at least one client or proxy package",rtpropertiespath);
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}

			// Verify that the runtime falls within the min/max range
			initMinMaxVersions();
			VersionNumber thisRTVer = VersionNumber.toVersion(rtGUI.getRuntime_version());
			// With bounds 12.0 and 13.0, assuming VersionNumber orders numerically, 11.5 compares
			// below the minimum and is rejected here, while 13.0 compares equal to the maximum and
			// passes the next test.
			if ((minRuntimeVersion != null) && minRuntimeVersion.compareTo(thisRTVer) > 0) {
				String msg = String.format("This Runtime cannot be used with this Server. The version %s is "
						+ "lower than the minimum supported (%s)",
						thisRTVer.toString(), minRuntimeVersion.toString());
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}
			if ((maxRuntimeVersion != null) && maxRuntimeVersion.compareTo(thisRTVer) < 0) {
				String msg = String.format("This Runtime cannot be used with this Server. The version %s is "
						+ "higher than the maximum supported (%s)",
						thisRTVer.toString(), maxRuntimeVersion.toString());
				logger.warn(msg);
				verifyRuntimeResult.getResult().setError(msg);
				return verifyRuntimeResult;
			}
			
			// Verify that the runtime not part of the obsolete runtime list
			String obsoleteRuntimeVersionList = getObsoleteRuntimeVersionList();
			CoreObsoleteRuntimes coreObsoleteRuntimes = new CoreObsoleteRuntimes(obsoleteRuntimeVersionList);
			// The first filter matching this version rejects the runtime; the remaining filters
			// are not tried.
			for (IVersionNumberFilter obsoleteFilter: coreObsoleteRuntimes) {
				if (obsoleteFilter.isMatch(thisRTVer)) {
					String msg = String.format("This Runtime cannot be used with this Server. The version %s is "
							+ "part of the obsolete Runtime list and cannot not be used with this server.",
							thisRTVer.toString());
					logger.warn(msg);
					verifyRuntimeResult.getResult().setError(msg);
					return verifyRuntimeResult;
				}
			}	
			
			// Add this runtime to internal local package cache in case we need to send it in the future
			if (updateLocalCache) {
				LocalRuntimeItem thisRTPropertiesLocalItem = getOrCreateLocalRuntimeItem(rtpropertiesName,rtparentFolder,rtGUI);
				thisRTPropertiesLocalItem.setRequiredHash("");
				thisRTPropertiesLocalItem.checkState();
				addOrUpdateLocalRuntimeItem(thisRTPropertiesLocalItem);
			}
			
			
			// verified entry is good, now check all of the components
			TaskResult result = verifyXmlRuntime(rootPath, relativePath,
								rtGUI.getProxy_package_id() + ".xml", 
								proxyXmlHash, rtGUI, 
								deepHashCheck, updateLocalCache);
			
			// The client manifest is checked only when the proxy manifest passed, so a failure
			// always reports the first manifest that failed.
			if (result.isResult()) {
				result = verifyXmlRuntime(rootPath, relativePath, 
								rtGUI.getClient_package_id() + ".xml", 
								etxcXmlHash, rtGUI,
								deepHashCheck, updateLocalCache);
			}

			// Runtime checks us out 
			if (!result.isResult()) {
				// On failure the manifest errors are appended to this result's own error text; on
				// success the whole TaskResult from the client check replaces it.
				verifyRuntimeResult.getResult().setResult(false);
				verifyRuntimeResult.getResult().appendError(result.getError());
			} else verifyRuntimeResult.setResult(result);
			
		} 
		else {
			// Reached when runtime.properties is absent, which also covers a relativePath that
			// does not exist under rootPath.
			String msg = String.format("Uploaded file not found.  File should be %s but is not there.",
				rtpropertiespath);
			logger.warn(msg);
			verifyRuntimeResult.getResult().setError(msg);
			return verifyRuntimeResult;
		}
		
		return verifyRuntimeResult;
	}
	
	
	/**
	 * Returns the parsed manifest, or null with the error written into the caller's TaskResult, so
	 * callers must test for null. A parse count of zero or less counts as invalid, and any
	 * exception during construction or parsing is caught the same way.
	 */
	public EtxManifestFile ReadXML(String parent_folder, String filename, TaskResult result) {
		try {
			EtxManifestFile xmlfile = new EtxManifestFile(parent_folder, filename);
			File localfile = new File(xmlfile.getFilePath());
			if (xmlfile.initfromXml(localfile) <= 0) {
				String msg = String.format("Error: Invalid Runtime Package XML file " + localfile.getAbsolutePath());
				result.setError(msg);
				return null;
			}
			return xmlfile;
	}
	catch(Exception e ) {
		String msg = String.format("Error: exception> " + e.getMessage());
		result.setError(msg);
		return null;
	}
	}
	
	
	/**
	 * Verifies one manifest and every ZIP it lists. File and path checks return at once, but ZIP
	 * problems accumulate, so the returned result may carry several errors. With updateLocalCache
	 * set, every checked file is also recorded in localFileMappings.
	 */
	public TaskResult verifyXmlRuntime(String rootPath, String relativePath,
			String filename, String xml_hashValue, RuntimeGuiItem rtGUI, 
			boolean deepHashCheck, boolean updateLocalCache) {
		TaskResult result = new TaskResult();
		
		// Verify this XML package
		String parent_folder = rootPath + File.separator + relativePath;
		EtxManifestFile xmlfile = ReadXML(parent_folder,filename,result);
		if(xmlfile==null) return result;
		
		// Rejects names with a parent-directory step in either separator style, e.g. '../x.xml' or
		// '..\x.xml'.
		if (filename.contains("../") || filename.contains("..\\")) {
			result.setError("Invalid filename in runtime -- cannot contain path items");
			return result;
		}

		// Add this XML to internal local package cache in case we need to send it in the future
		if(updateLocalCache) {
			// The item is stored before its hash is tested, so a mismatching file is still
			// recorded in the cache with its checked state.
			LocalRuntimeItem thisXmlLocalItem = getOrCreateLocalRuntimeItem(filename,parent_folder,rtGUI);
			thisXmlLocalItem.setRequiredHash(xml_hashValue);
			thisXmlLocalItem.checkState();
			addOrUpdateLocalRuntimeItem(thisXmlLocalItem);
			if(!thisXmlLocalItem.hashMatches()) {
				String msg = String.format("ERROR: The XML file " + filename + " has invalid Hash value.  The Runtime Package is invalid. ");
				logger.warn(msg);
				result.setError(msg);
				return result;
			}
		}
		else {
			// Same hash test on a throwaway item; nothing is added to the cache on this path.
			LocalRuntimeItem localRuntimeItem = new LocalRuntimeItem();
			localRuntimeItem.setFilename(filename);
			Path path = Paths.get(parent_folder + File.separator + filename);
			localRuntimeItem.setFullPath(path);
			localRuntimeItem.setRequiredHash(xml_hashValue);
			localRuntimeItem.checkState();
			if(!localRuntimeItem.hashMatches()) {
				String msg = String.format("ERROR: The XML file " + filename + " has invalid Hash value.  The Runtime Package is invalid. ");
				logger.warn(msg);
				result.setError(msg);
				return result;
			}
		}
		
		// Get the package identifiers for the zip files
		NativeHelperUtils nativehelper = NativeHelperUtils.getInstance();
		// For "etxproxy-13.0.1.xml" the id becomes "etxproxy-13.0.1" and the component "etxproxy",
		// giving target 1. A name without '-' leaves the component empty and the target at -1;
		// only that -1 case is acted on here.
		String package_id = filename.substring(0, filename.lastIndexOf('.'));
		String compname = package_id.indexOf('-') >= 0 ? package_id.substring(0, package_id.indexOf('-')) : "";
		Integer target = -1;
		if (compname.compareToIgnoreCase("etxc") == 0) target = 0;
		else if (compname.compareToIgnoreCase("etxproxy") == 0) target = 1;
		else if (compname.compareToIgnoreCase("etxpm") == 0 
			|| compname.compareToIgnoreCase("etxscan") == 0 || compname.compareToIgnoreCase("etxauth") == 0 || compname.compareToIgnoreCase("etxssh") == 0 || compname.compareToIgnoreCase("openssl") == 0) target = 10;
		if (target == -1) {
			String msg = String.format("ERROR: filename " + filename + "does not begin with etxc, etxproxy, etxpm, etxscan, etxauth, etxssh, openssl.");
			logger.warn(msg);
			result.setError(msg);
			return result;
		}
		// Verify the zip files
		String parent_folder_with_slash = parent_folder.length() > 0?
					nativehelper.ensureSlash(parent_folder):parent_folder;

		List<String> packnames = xmlfile.getPackages();
		result.setResult(true); // Start out optimistic.. worst case, one component might fail causing package to fail
		// Every listed package is checked even after one fails; a package without ZIP info also
		// marks the whole manifest as failed.
		for(String packname : packnames) {
			
			EtxZipInfo zipi = xmlfile.getZipInfo(packname);
			if (zipi == null) {
				String msg = String.format("WARNING: ZIP package defined in XML not available " +
							"for " + packname + " (" + package_id + "," + packname +  ").  This could result " +
							"in download failure if package is requested in the future.");
				result.appendError(msg);
				result.setResult(false);
			}
			else {
				// Add this ZIP to internal local package cache in case we need to send it in the future
				if(updateLocalCache) {
					LocalRuntimeItem thisZipPackageLocalItem = getOrCreateLocalRuntimeItem(zipi.getName(),parent_folder,rtGUI);
					thisZipPackageLocalItem.setRequiredHash(zipi.getHash());
					// deepHashCheck chooses between checkState and fakeCheckState for ZIPs only;
					// XML and properties files always get checkState, and the startup scans pass
					// false here.
					if(deepHashCheck) thisZipPackageLocalItem.checkState();
					else thisZipPackageLocalItem.fakeCheckState();
					addOrUpdateLocalRuntimeItem(thisZipPackageLocalItem);
					if(!thisZipPackageLocalItem.hashMatches()) {
						String msg = String.format("ERROR: ZIP package for " + packname 
									+ " does not have correct Hash value.  The Runtime Package is invalid.");
						result.appendError(msg);
						result.setResult(false);
					}
				}
				else {
					LocalRuntimeItem localRuntimeItem = new LocalRuntimeItem();
					localRuntimeItem.setFilename(zipi.getName());
					Path path = Paths.get(parent_folder + File.separator + zipi.getName());
					localRuntimeItem.setFullPath(path);
					localRuntimeItem.setRequiredHash(zipi.getHash());
					if(deepHashCheck) localRuntimeItem.checkState();
					else localRuntimeItem.fakeCheckState();
					if(!localRuntimeItem.hashMatches()) {
						String msg = String.format("ERROR: ZIP package for " + packname 
								+ " does not have correct Hash value.  The Runtime Package is invalid.");
						result.appendError(msg);
						result.setResult(false);
						logger.warn(msg);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Rescans runtime folders with verification and cache updates, then node packages, which may
	 * throw. localFileMappings is only added to or updated, never cleared, while the node list is
	 * rebuilt from empty.
	 */
	public void updateLocalState() {
    	examineLocalFoldersForRuntimePackages(true,false);
    	examineLocalFoldersForNodePackages();
	}
	
	
	/**
	 * Returns true only when staged patch runtimes were found, copied and imported successfully,
	 * and the caches were then rescanned. The patch scan also records cache entries under the
	 * patch paths, which reparentAllLocalPatchItems rewrites after each copy.
	 */
	private boolean updatePatchState() {
		RuntimeImport rtImport = new RuntimeImport();
		// Passes this manager so RuntimeImport can work on it before the patch folders are
		// verified.
		rtImport.updateMinMaxRuntime(this);
		List<VerifyRuntimeResult> localVerifiedRuntimes = examineLocalFoldersForRuntimePackages(true,true);
		// Nothing staged: returning false makes init fall back to the plain rescan.
		if(localVerifiedRuntimes.size()==0) return false;
		logger.info("Found {} runtimes staged for patching.  Beginning import.", localVerifiedRuntimes.size());
		for(VerifyRuntimeResult verifyRuntimeResult:localVerifiedRuntimes) {
			Path src = Paths.get(ServerDir.getRuntimePath("patch", verifyRuntimeResult.getVersionFolder()));
			Path dst = Paths.get(ServerDir.getRuntimePath(verifyRuntimeResult.getVersionFolder()));
			try {
				// The copy must come first so that rewritten cache paths point at files that
				// exist. A failed copy is only logged, and that runtime still stays in the list
				// passed to importPatchRuntimes.
				PatchMaintainer.copyDirectory(src, dst, true);
				verifyRuntimeResult.setParentPath(dst.getParent().toString());
				// Example: an entry at /rt/patch/13.0/x.zip, with source /rt/patch/13.0 and
				// destination /rt/13.0, becomes /rt/13.0/x.zip.
				reparentAllLocalPatchItems(src, dst);
			} catch (IOException e) {
				logger.error("Unable to install new patch runtime {}. Folder move operation failed"
					,verifyRuntimeResult.getItem().getRuntime_version());
			}
		}
		// A failed import returns false, so init rescans the normal folders instead.
		TaskResult result = rtImport.importPatchRuntimes(localVerifiedRuntimes);
		if(!result.isResult()) return false;
		updateLocalState();
		return true;
	}
	
	
	/**
	 * Lists the direct subfolders of the runtime root, or of its patch root, skipping those named
	 * incoming or patch in any case. With verify set, each folder goes through
	 * verifyRuntimePackageFolder with a shallow hash check and cache updates, and invalid folders
	 * are logged and left out. Without verify, a bare result holding only the parent path and
	 * folder name is built.
	 */
	public List<VerifyRuntimeResult> examineLocalFoldersForRuntimePackages(boolean verify,boolean patchFoldersOnly) {
		ArrayList<VerifyRuntimeResult> localVerifyPackages = new ArrayList<VerifyRuntimeResult>();
		String rootPath;
		if(patchFoldersOnly) {
			rootPath = ServerDir.getRuntimePath("patch");
		}
		else rootPath = ServerDir.getRuntimePath();
		File runtimeFolder = new File(rootPath);
		File[] listOfFiles = runtimeFolder.listFiles();		
		// File.listFiles returns null when the root is not a directory or cannot be read, giving
		// an empty list.
		if(listOfFiles==null) {
			if(patchFoldersOnly) logger.info("no patch runtime folders found");
			else logger.info("no runtime folders found");
			return localVerifyPackages;
		}
		for (int i = 0; i < listOfFiles.length; i++) {
			if(listOfFiles[i].isDirectory()) {
				VerifyRuntimeResult r;
				String thisRuntime = listOfFiles[i].getName();
				if(thisRuntime.compareToIgnoreCase("incoming") != 0 &&
									thisRuntime.compareToIgnoreCase("patch") != 0) {

					// Verify the folder; skip it if it is invalid
					if(verify) {
						r = verifyRuntimePackageFolder(rootPath, thisRuntime, false, true);
						if(!r.getResult().isResult()) {
							logger.warn("Incomplete/invalid runtime folder " + listOfFiles[i] + " in " + rootPath + ".  " + r.getResult().getError());
							continue;
						}
					}
					else {
						r = new VerifyRuntimeResult();
						r.setParentPath(rootPath);
						r.setVersionFolder(thisRuntime);
					}
					
					// Check for default
					File makeDefault = Paths.get(rootPath, thisRuntime, "makeDefault").toFile();
					if (makeDefault.exists()) {
						r.getItem().setDefault(true);
					}
					
					localVerifyPackages.add(r);

				}
			}
		}
		return localVerifyPackages;
	}
	
	
	
	/**
	 * Reads nodepackage.properties from the node package root and checks every listed component,
	 * its version bounds, manifest and ZIP entries. Any of these failures throws a business error
	 * built from ApiErrors. The list is cleared first, so a throw leaves it empty or only partly
	 * filled. A ZIP whose hash does not match is just logged and left out.
	 */
	protected void examineLocalFoldersForNodePackages() {
		String rootPath = ServerDir.getNodePackgesPath();
        if(localPackageMappings != null) localPackageMappings.clear();
        else localPackageMappings = new ArrayList<LocalNodePackageItem>();
		NodePackageDetails nodePackageFolderDetail = new NodePackageDetails();
		String rtpropertiespath = rootPath + File.separator + "nodepackage.properties";
		if(!nodePackageFolderDetail.initFromProperties(rootPath, rtpropertiespath)) {
			logger.error(nodePackageFolderDetail.getLastError());
			throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(nodePackageFolderDetail.getLastError());
		}
		for (NodePackageComponentItem iData : nodePackageFolderDetail) {
			// An invalid component is fatal only for a baseline package; otherwise it still
			// reaches the manifest loop below.
			if (!iData.isValid() && nodePackageFolderDetail.isBaseline()) {
				String error = "File " + rtpropertiespath + " is invalid. An invalid Node Package has been included in the Component List - " + iData.getPackage_id();
				logger.warn(error);
				throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(error);
			}
		}
		// Verify that the node package falls within the min/max range
		if ((minRuntimeVersion != null) && minRuntimeVersion.compareTo(nodePackageFolderDetail.getNodePackageVersion()) > 0) {
			String error = "This Node Package cannot be used with this Server. The version " + nodePackageFolderDetail.getNodePackageVersion().toString() + " is "
					+ "lower than the minimum supported (" + minRuntimeVersion.toString() + ")";
			logger.warn(error);
			throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(error);
		}
		if ((maxRuntimeVersion != null) && maxRuntimeVersion.compareTo(nodePackageFolderDetail.getNodePackageVersion()) < 0) {
			String error = "This Node Package cannot be used with this Server. The version " + nodePackageFolderDetail.getNodePackageVersion().toString() + " is "
					+ "higher than the maximum supported (" + maxRuntimeVersion.toString() + ")";
			logger.warn(error);
			throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(error);
		}
		for (NodePackageComponentItem iData : nodePackageFolderDetail) {
			TaskResult readXMLResult = new TaskResult();
			EtxManifestFile etxManifestFile = ReadXML(iData.getImportFolder(),iData.getXmlFileName(),readXMLResult);
			if(etxManifestFile==null) {
				logger.warn(readXMLResult.getError());
				throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(readXMLResult.getError());
			}
			List<String> packnames = etxManifestFile.getPackages();
			for (String packname : packnames) {
				EtxZipInfo zipi = etxManifestFile.getZipInfo(packname);
				if (zipi == null) {
					String error = "ZIP package not available for " + packname + "(" + iData.getPackage_id() + "," + packname + ") for NodePackage.";
					logger.error(error);
					throw ApiErrors.ApplicationTargetNodePackageIncompatible.throwBusiness(error);
				}
				// The manifest's platform list for the package is stored on the item and later
				// matched by getLocalNodePackageItemForSpecificComponentPlatform.
				String platlist = etxManifestFile.getPlatformList(packname);
				LocalNodePackageItem localNodePackageItem = new LocalNodePackageItem(iData, zipi.getName(), platlist);
				localNodePackageItem.checkState();
				if (localNodePackageItem.hashMatches()) {
					localPackageMappings.add(localNodePackageItem);
				}
				else {
					logger.warn("Local package {} hash state is inconsistent.",localNodePackageItem.getFullPath().toString());
				}
			}
		}
	}

	
	/**
	 * Matches by file name ignoring case. When an entry exists, the new item's state is copied
	 * into it, so references already held elsewhere see the update. When
	 * getOrCreateLocalRuntimeItem returned that same entry, it is copied onto itself.
	 */
	protected void addOrUpdateLocalRuntimeItem(LocalRuntimeItem localRuntimeItem) {
		LocalRuntimeItem foundItem = getLocalRuntimeItem(localRuntimeItem.getFilename());
		if(foundItem==null) localFileMappings.add(localRuntimeItem);
		else foundItem.copy(localRuntimeItem);
	}
	
	
	/**
	 * Path and runtime version are set only for a new entry; an existing entry keeps the path and
	 * version it was created with.
	 */
	protected LocalRuntimeItem getOrCreateLocalRuntimeItem(
			String name, String parent_folder, RuntimeGuiItem rtGui) {
		LocalRuntimeItem result = getLocalRuntimeItem(name);
		if(result==null) {
			result= new LocalRuntimeItem();
			result.setFilename(name);
			Path path = Paths.get(parent_folder + File.separator + name);
			result.setFullPath(path);
			result.setRuntimeVersion(rtGui.getRuntime_version());
		}
		return result;
	}

	/**
	 * Starts from an empty VersionNumber and keeps an entry only when its version compares
	 * strictly higher, so on ties the first entry in list order wins. An empty cache returns null.
	 */
	public LocalRuntimeItem getHighestVersionedLocalRuntimeItem() {
		VersionNumber highestVer = new VersionNumber();
		LocalRuntimeItem returnLocalRuntimeItem = null;
		for(LocalRuntimeItem localRuntimeItem:this.localFileMappings) {
			VersionNumber curVer = VersionNumber.toVersion(localRuntimeItem.getRuntimeVersion());
			if(highestVer.compare(curVer) < 0) {
				highestVer = curVer;
				returnLocalRuntimeItem = localRuntimeItem;
			}
		}
		return returnLocalRuntimeItem;
	}
	
    
	/**
	 * Linear scan returning the first entry whose name matches ignoring case; a null name throws
	 * NullPointerException once the list is non-empty.
	 */
	public LocalRuntimeItem getLocalRuntimeItem(String name) {
		for(LocalRuntimeItem localRuntimeItem:this.localFileMappings) {
            if(localRuntimeItem.getFilename().compareToIgnoreCase(name) == 0) {
                LocalRuntimeItem returnLocalRuntimeItem = localRuntimeItem;
                return returnLocalRuntimeItem;
            }
        }
        return null;
	}
	
	/**
	 * Rewrites every occurrence of the patch folder text inside each cached path with the real
	 * folder text; it always returns null.
	 */
	public LocalRuntimeItem reparentAllLocalPatchItems
		(Path origPatchFolder, Path realLocalFolder) {
		for(LocalRuntimeItem localRuntimeItem:this.localFileMappings) {
			String fullPath = localRuntimeItem.getFullPath().toString();
			if(fullPath.contains(origPatchFolder.toString())) {
				String updatePath = fullPath.replace(origPatchFolder.toString(), realLocalFolder.toString());
				localRuntimeItem.setFullPath(Paths.get(updatePath));	
			}
		}
        return null;
	}

	/**
	 * Returns the live list itself, so changes made by callers alter the cache.
	 */
	public List<LocalRuntimeItem> getLocalFileMappings() {
		return this.localFileMappings;
	}
    
	/**
	 * Returns the first item whose component name matches ignoring case and whose platform list
	 * contains the platform, or null.
	 */
	public LocalNodePackageItem getLocalNodePackageItemForSpecificComponentPlatform(String componentName,String platform) {
		for(LocalNodePackageItem localNodePackageItem:this.localPackageMappings) {
            if(localNodePackageItem.getParentNodePackageComponent().getComponentName().compareToIgnoreCase(componentName) == 0 && localNodePackageItem.getplatformList().contains(platform)) {
                LocalNodePackageItem returnLocalNodePackageItem = localNodePackageItem;
                return returnLocalNodePackageItem;
            }
        }
        return null;
	}
	
	public LocalNodePackageItem getLocalNodePackageItem(String name) {
		for(LocalNodePackageItem localNodePackageItem:this.localPackageMappings) {
            if(localNodePackageItem.getFilename().compareToIgnoreCase(name) == 0) {
                LocalNodePackageItem returnLocalNodePackageItem = localNodePackageItem;
                return returnLocalNodePackageItem;
            }
        }
        return null;
	}
	
	/**
	 * Rechecks the file when its checked state has expired or it was last seen missing, then reads
	 * the whole file into memory. A RuntimeException is thrown when the item is not ready for
	 * sending or the read fails.
	 */
	public byte[] getLocalFileData(LocalRuntimeItem localRuntimeItem) {
		
		if(localRuntimeItem.hasCheckStateExpired() || !localRuntimeItem.isExists()) 
		localRuntimeItem.checkState();
		if(localRuntimeItem.isReadyforSending()) {
			try {
				return Files.readAllBytes(localRuntimeItem.fullPath);
			}
			catch(IOException e) {
				throw new RuntimeException("Exception during access of local file " + localRuntimeItem.getFilename());
			}
		}
		throw new RuntimeException("Unable to read local file " + localRuntimeItem.getFilename());
	
	}

    
	/**
	 * Deletes each subfolder of the runtime root named runtime_version, ignoring case. A failed
	 * delete is only logged, and the caches are rescanned only when at least one folder was
	 * removed.
	 */
	public void removeLocalRuntimeVersion (String runtime_version) {
		boolean removedItem = false;
		String rootPath = ServerDir.getRuntimePath();
		File runtimeFolder = new File(rootPath);
		File[] listOfFiles = runtimeFolder.listFiles();		
		if(listOfFiles==null) return;
		for (int i = 0; i < listOfFiles.length; i++) {
			if(listOfFiles[i].isDirectory()) {
				Path thisPath = Paths.get(rootPath , listOfFiles[i].getName());
				try {
					if(Files.exists(thisPath) && listOfFiles[i].getName().compareToIgnoreCase(runtime_version) == 0) {
						FileUtils.deleteDirectory(listOfFiles[i]);
						logger.info("Removed local runtime " + thisPath.toString());
						removedItem = true;
					}
				} catch (IOException e) {
					logger.warn("Failed to remove local file runtime " + thisPath.toString());
				}
			}
		}
		if(removedItem) updateLocalState();
	}

}
