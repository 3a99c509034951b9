/*
 * Reads a node package description from a UTF-8 properties file and exposes its version, release
 * type and component entries. initFromProperties is the only place that records the folder path
 * and creates the property set and component list, so it must run before lookups or iteration. It
 * returns false on any failure and leaves the reason for getLastError. Component entries come from
 * a comma-separated list, and each takes its values from keys built from the component's name.
 * Lookups scan that list in order, ignoring case.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.core.model.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodePackageDetails implements Iterable<NodePackageComponentItem> {
    private static Logger logger = LoggerFactory.getLogger(NodePackageDetails.class);
    protected String rtFolderPath;
    protected String rtDescription;
    protected String rtType;
    protected String rtReleaseType;
    protected Properties rtProp;
    protected VersionNumber rtVersion;
    protected List<NodePackageComponentItem> nodePackageComponentItemList;
    protected String errorString;


    public String getFolderPath() {
        return this.rtFolderPath;
    }


    /**
     * The match ignores case and looks for a substring, so a release type of "Baseline-Patch"
     * counts as baseline. A null or empty release type gives false.
     */
    public boolean isBaseline() {
        String val = rtReleaseType == null ? "" : rtReleaseType;
        val = val.toLowerCase();
        return val.contains("baseline");
    }


    /**
     * Returns null when no component has a matching package id, and also when the matching
     * component itself holds a null version.
     */
    public VersionNumber getComponentVersion(String packageId) {
        NodePackageComponentItem iData = getComponentImportDataByPackageId(packageId);

        if (iData != null) {
            return iData.getVersionNumber();
        }

        return null;
    }


    /**
     * Only the first match is returned, so a later entry with the same name differing only in case
     * is never found here.
     */
    public NodePackageComponentItem getComponentImportDataByName(String componentName) {
        for (NodePackageComponentItem iData : nodePackageComponentItemList) {
            if (iData.getComponentName().compareToIgnoreCase(componentName) == 0) {
                return iData;
            }
        }

        return null;
    }


    public NodePackageComponentItem getComponentImportDataByPackageId(String packageId) {
        for (NodePackageComponentItem iData : nodePackageComponentItemList) {
            // Entries with no package id are skipped rather than compared.
            if (iData.getPackage_id() != null && iData.getPackage_id().compareToIgnoreCase(packageId) == 0) {
                return iData;
            }
        }

        return null;
    }


    /**
     * Returns the field itself, so callers that change the list also change what the lookups and
     * iterator see.
     */
    public List<NodePackageComponentItem> getComponentList() {
        return this.nodePackageComponentItemList;
    }


    public String getLastError() {
        return this.errorString;
    }


    public VersionNumber getNodePackageVersion() {
        return this.rtVersion;
    }


    public boolean initFromProperties(String folderPath, String rtpropertiespath) {
        this.rtFolderPath = folderPath;
        this.rtProp = new Properties();
        this.nodePackageComponentItemList = new ArrayList<NodePackageComponentItem>();

        logger.debug("Loading properties from {}:", rtpropertiespath);

        // A missing file and a read error give different messages in errorString, and both return
        // before any package field is parsed.
        File f = new File(rtpropertiespath);
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                rtProp.load(isr);
            } catch (IOException e) {
                logger.warn("Failed to load file {}. {}", rtpropertiespath, e.getMessage());
                this.errorString = "Failed to load file " + rtpropertiespath + ". " + e.getMessage();
                return false;
            }
        } else {
            this.errorString = "Cannot open file " + rtpropertiespath
                    + ".  A problem on the server prevented the node package from being read.";
            return false;
        }

        // Description and ReleaseType are optional and default to empty. PMPackageVersion and Type
        // below are required.
        this.rtDescription = rtProp.getProperty("Description");
        this.rtDescription = this.rtDescription == null ? "" : this.rtDescription;
        this.rtReleaseType = this.rtProp.getProperty("ReleaseType");
        this.rtReleaseType = this.rtReleaseType == null ? "" : this.rtReleaseType;

        String val = this.rtProp.getProperty("PMPackageVersion");
        // A missing key becomes an empty string, so the isEmpty check below rejects the file.
        val = val == null ? "" : val;
        this.rtVersion = VersionNumber.toVersion(val);

        if (this.rtVersion.isEmpty()) {
            logger.warn("File {} is invalid. PMPackageVersion is not defined", rtpropertiespath);
            this.errorString = "File " + rtpropertiespath + " is invalid. PMPackageVersion is not defined";
            return false;
        }

        this.rtType = this.rtProp.getProperty("Type");
        this.rtType = this.rtType == null ? "" : this.rtType;

        if (this.rtType.isEmpty()) {
            logger.warn("File {} is invalid. Type is not defined", rtpropertiespath);
            this.errorString = "File " + rtpropertiespath + " is invalid. Type is not defined";
            return false;
        }

        String pmcomponentlist = this.rtProp.getProperty("PMCOMPONENTLIST");
        // When the key is absent or empty, a fixed default list of four components is used.
        if (pmcomponentlist == null || pmcomponentlist.isEmpty()) {
            pmcomponentlist = "ETXPM,ETXSCAN,ETXAUTH,OPENSSL";
        }

        // Names are not trimmed. From "ETXPM" the keys ETXPM, ETXPMPlatforms and ETXPMXMLHash are
        // read, but from "ETXPM, OPENSSL" the second name keeps its leading space and so do its
        // keys. Keys that are absent pass null into the item.
        String[] pmcomponents = pmcomponentlist.split(",");
        for (String pmcomponent : pmcomponents) {
            String compplats = pmcomponent + "Platforms";
            String compxmlhash = pmcomponent + "XMLHash";
            this.nodePackageComponentItemList.add(new NodePackageComponentItem(pmcomponent,
                    this.rtProp.getProperty(pmcomponent),
                    this.rtProp.getProperty(compplats),
                    this.rtProp.getProperty(compxmlhash),
                    this.getFolderPath()));
        }

        // Components keep the order of the list, and that order decides which entry the
        // first-match lookups return.
        return true;
    }


    @Override
    public Iterator<NodePackageComponentItem> iterator() {
        return this.nodePackageComponentItemList.iterator();
    }
}
