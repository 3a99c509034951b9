/*
 * Declares the MyBatis statements for runtime packages and their distribution to nodes. These
 * cover available package ids, launch requirements, enabling, disabling and defaulting runtime
 * versions, and zip and XML package names. They also cover file contents returned as
 * GenericBLOBData, runtime items including a default one per target type, package hashes, and
 * per-node package records that carry a status.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.GenericBLOBData;
import com.weldero.connectivity.etx.core.model.LaunchRequirementsPackage;
import com.weldero.connectivity.etx.core.model.NodePackage;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.RuntimePackage;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface RuntimePackagesMapper {

	List<String> getAvailClientRuntimePackageIds(String clientVersion);
	List<String> getAvailProxyRuntimePackageIds(String clientVersion); 
	LaunchRequirementsPackage getClientLaunchRequirementsForThisRuntimeVersion(String runtimes);
	List<String> getActiveListRuntimeVersions();
	List<String> getCompleteCacheFileList();
	public String getDefaultRuntimeVersion();

	void clearAllDefaultRuntimeVersionExceptThisOne(String thisOne);  
	void setDefaultRuntimeVersionToThisOne(String thisOne);  
	void enableRuntimeVersion(String runtimeVer ) ;
	void disableRuntimeVersion(String runtimeVer) ;

	List<RuntimeGuiItem> getRuntimeGUIList(Query query);
	String getZipPackageNameByPlatform(String packageId, String version);
	String getZipPackageNameByPackageName(String packageName, String version);
	/**
	 * XML, ZIP and node package file contents all come back wrapped as GenericBLOBData, and a
	 * lookup that finds no row returns null.
	 */
	GenericBLOBData getXMLFileData(String version);
	String getPackageIdfromXMLFilename(String packageName);
	List<String> getAvailZIPPackageList(String version);
	GenericBLOBData getZIPFileData(String version);
	RuntimeItem getRuntimeItem(String version);
	RuntimeItem getDefaultRuntimeItem(int targetType);
	
	
	RuntimePackage getRuntimePackage(String version);
	/**
	 * Declared void, so the caller gets no count of removed rows.
	 */
	void removeRuntimePackage(String version);
	String getRuntimePackageHash(String version);
	String getRuntimeXmlHash(String version);
	void addPackageToRuntimePackages(RuntimePackage runtimePackage);
	void removePackageFromRuntimePackages(@Param("package_id") String packageId, @Param("zippackage") String zippackage);	
	/**
	 * Node ids in these three statements are Long values bound as node_id, unlike the ETXID ids
	 * used by the other mappers in this package.
	 */
	void addPackageToNode(@Param("node_id") Long nodeId, @Param("zippackage") String zippackage);
	void updateNodePackageStatus(@Param("node_id") Long nodeId, @Param("zippackage") String zippackage,	@Param("status") String status);
	/**
	 * The primitive int return means that a statement yielding no value makes MyBatis throw
	 * instead of returning 0.
	 */
	int findPackageFromNode (@Param("node_id") Long nodeId, @Param("zippackage") String zippackage);
	List<RuntimePackage> getRuntimePackages(@Param("packageName") String packageName, @Param("package_id") String excludedPkgId);	
	List<NodePackage> getNodePackages(@Param("packageName") String packageName, @Param("package_id") String package_id);	
	
	void addRuntimeItem(RuntimeItem item);
	
	GenericBLOBData getNodePackageFileData(String file);
	
	
}
