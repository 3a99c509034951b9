/*
 * Declares access to runtime package zip files: listing, lookup by zip name or by package id and
 * platform, their bytes and hashes, adding a package, and removing the local files of a runtime
 * version.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.RuntimePackage;

import java.util.List;

/**
 * Files of the runtime packages.
 */
public interface RuntimePackageApi {

    List<String> getAvailPackagesList();

    RuntimePackage getRuntimePackage(String zippackagename);

    boolean removeRuntimePackageLocalFilesIfUnused(String runtimeversion);

    byte[] getZipFileData(String ZipPackagename);

    String getZipPackageNameByPlatform(String package_id, String platform_like_this);

    String getZipFileHash(String ZipPackagename);

    void addPackageToRuntimePackages(String zippackage, String packageName, byte[] data, String datahash, String platform, String packageId);
}
