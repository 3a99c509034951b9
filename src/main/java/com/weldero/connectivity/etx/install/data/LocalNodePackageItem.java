/*
 * Describes one zip of a node package component, reusing LocalRuntimeItem's file tracking with the
 * component as the source of its version, location and expected hash. Its state check records only
 * whether the file exists, and its reported version is the higher of its own and the component's.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.core.model.VersionNumber;

import java.io.File;
import java.nio.file.Paths;

public class LocalNodePackageItem extends LocalRuntimeItem {

    protected NodePackageComponentItem parentNodePackageComponent;
    protected String platformList;

    /**
     * The implicit super constructor already calls the overriding blankIt, which resets only this
     * class's fields, so super.blankIt is called to blank the inherited ones.
     */
    public LocalNodePackageItem () {
        super.blankIt();
        blankIt();
    }

    /**
     * The path is the component's importFolder, a separator and the zip name, and the required
     * hash is the component's xml hash.
     */
    public LocalNodePackageItem (NodePackageComponentItem parentNodePackageComponent, String zipName, String platformList) {
        super.blankIt();
        blankIt();

        this.parentNodePackageComponent = parentNodePackageComponent;
        setFilename(zipName);
        this.platformList = platformList;
        setRuntimeVersion(parentNodePackageComponent.getVersionNumber().toString());
        setFullPath(Paths.get(parentNodePackageComponent.importFolder + File.separator + zipName));
        setRequiredHash(parentNodePackageComponent.getXml_hash());
    }

    @Override
    protected void blankIt() {
        parentNodePackageComponent = null;
        platformList = "";
    }

    public String getplatformList() {
        return platformList;
    }

    public void setplatformList(String platformList) {
        this.platformList = platformList;
    }

    public String getZipName() {
        return getFilename();
    }

    public void setZipName(String zipName) {
        setFilename(zipName);
    }

    public NodePackageComponentItem getParentNodePackageComponent() {
        return parentNodePackageComponent;
    }

    public void setParentNodePackageComponent(NodePackageComponentItem parentNodePackageComponent) {
        this.parentNodePackageComponent = parentNodePackageComponent;
    }

    /**
     * Also copies the file name through setZipName, which the base copy leaves out.
     */
    public void copy(LocalNodePackageItem updateNodePackageItem) {
        super.copy(updateNodePackageItem);
        setParentNodePackageComponent(updateNodePackageItem.getParentNodePackageComponent());
        setZipName(updateNodePackageItem.getZipName());
        setplatformList(updateNodePackageItem.getplatformList());
    }

    /**
     * Only existence is recorded and no hash is computed. With a required hash set and currentHash
     * still null, hashMatches then returns the exists flag.
     */
    @Override
    public void checkState() {
        super.fakeCheckState();
    }

    /**
     * For example, an own version of 1.4 and a component version of 1.3 give 1.4; a tie or a lower
     * own version gives the component's version.
     */
    public VersionNumber getVersionNumber() {
        VersionNumber relVer = VersionNumber.toVersion(getRuntimeVersion());
        if( relVer.compare(getParentNodePackageComponent().getVersionNumber()) > 0 ) {
            return relVer;
        }
        return getParentNodePackageComponent().getVersionNumber();
    }
}
