/*
 * Declares the MyBatis statements for runtime packages. These cover available client and proxy
 * package ids for a client version, launch requirements for a runtime version, and enabling,
 * disabling and defaulting runtime versions. They also cover zip and XML package names and hashes,
 * and adding or removing packages in the runtime and node package listings. The @Param annotations
 * appear only on multi-argument methods, where they name each argument for the statement;
 * single-argument methods pass their value or bean straight through.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.LaunchRequirementsPackage;
import com.weldero.connectivity.etx.core.model.NodePackage;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.RuntimeData;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.RuntimePackage;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PackagesMapper {

	List<String> getAvailClientRuntimePackageIds(String clientVersion);
	List<String> getAvailProxyRuntimePackageIds(String clientVersion); 
	LaunchRequirementsPackage getClientLaunchRequirementsForThisRuntimeVersion(String runtimes);
	List<String> getActiveListRuntimeVersions();
	List<String> getCompleteCacheFileList();
	/**
	 * Returns null when the statement finds no row, as MyBatis does for single-object results.
	 */
	public String getDefaultRuntimeVersion();

	void clearAllDefaultRuntimeVersionExceptThisOne(String thisOne);  
	void setDefaultRuntimeVersionToThisOne(String thisOne);  
	void enableRuntimeVersion(String runtimeVer ) ;
	void disableRuntimeVersion(String runtimeVer) ;

	List<RuntimeGuiItem> getRuntimeGUIList(Query query);
	String getZipPackageNameByPlatform(String packageId, String version);
	String getZipPackageNameByPackageName(String packageName, String version);
	String getPackageIdfromXMLFilename(String packageName);
	List<String> getAvailZIPPackageList(String version);
	RuntimeItem getRuntimeItem(String version);
	RuntimeItem getMatchingRuntimeItemForTarget(int targetVersion, String version);
	RuntimePackage getRuntimePackage(String version);
	/**
	 * The int is the affected row count that MyBatis reports, so 0 means no row matched the given
	 * runtime item.
	 */
	int removeRuntimePackage(String runtimeItem);
	void markRuntimeForPurge(String runtimeVersion);
	String getRuntimePackageHash(String runtimeItem);
	String getRuntimeXmlHash(String runtimeItem);
	void addPackageToRuntimePackages(RuntimePackage runtimePackage);

	void removePackageFromRuntimePackages(@Param("package_id") String packageId, @Param("zippackage") String zippackage);	
	/**
	 * The second argument is bound as package_id even though the parameter is named excludedPkgId.
	 */
	List<RuntimePackage> getRuntimePackages(@Param("packageName") String packageName, @Param("package_id") String excludedPkgId);	
	List<NodePackage> getNodePackages(@Param("packageName") String packageName, @Param("package_id") String package_id);
	void insertRuntimePackage(RuntimeData runtimeData );
	void deleteRuntimePackage(@Param("packageId") String packageId,	@Param("pkType") String pkType, @Param("version") String version);
	List<String> getFileNamesByVersion(String packageId);
}
