/*
 * Turns a package id from a node package properties file into one component's import record. The
 * record holds the id, platforms, XML hash and import folder, plus a version number parsed from
 * the id. Letters after the numeric part, as in 1.0.2k, become the version's build value. The
 * static converter applies the same idea to a bare version string. The record is marked valid only
 * when its required inputs are all present.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.core.model.VersionNumber;

public class NodePackageComponentItem {

    String componentname;
    String package_id;
    String platform_list;
    String xml_hash;
    String importFolder;
    String xmlFileName;
    VersionNumber versionNumber;
    boolean validPackage;


    public NodePackageComponentItem(String componentname, String package_id, String platform_list, String xml_hash,
                                    String importFolder) {
        this.componentname = componentname;
        this.package_id = package_id;
        this.platform_list = platform_list;
        this.xml_hash = xml_hash;
        // The component name is not part of this check, so an item with a null name can still be
        // valid.
        this.validPackage = (this.package_id != null) && (this.platform_list != null) && (this.xml_hash != null)
                && (importFolder != null);

        // Each run of letters or hyphens is removed, so only digits, dots and any other characters
        // remain for version parsing.
        String regex_eliminate_nonversionparts = "([a-zA-Z\\-])+";
        String package_id_asVersion = this.package_id != null
                ? package_id.replaceAll(regex_eliminate_nonversionparts, "")
                : null;
        if (package_id_asVersion != null) {
            this.versionNumber = VersionNumber.toVersion(package_id_asVersion);

            // check if the version string contains 1 or 2 chars like 6.5a or 6.6ab
            String openssl_style_version_check = package_id != null
                    ? package_id.replaceFirst(regex_eliminate_nonversionparts, "")
                    : null;
            // replaceAll removes every run but replaceFirst removes only the first, so the two
            // differ only when letters remain after the first run: for openssl-1.0.2k the results
            // are 1.0.2 and 1.0.2k, while ETX-6.5 gives 6.5 both ways and leaves the build as
            // parsed.
            if ((package_id_asVersion.compareTo(openssl_style_version_check) != 0)) {
                // check if version number has 1 or 2 chars and set build accordingly
                // to the openssl conventions
                String extra_versionpart = openssl_style_version_check.replace(package_id_asVersion, "");
                extra_versionpart = extra_versionpart.toLowerCase();
                int build = 0;
                byte[] verlist = extra_versionpart.getBytes();

                // Suffix letters form a base-26 build with the first letter as the low digit: k
                // gives 10, and ab gives 0 + 1 * 26 = 26.
                if (verlist.length > 1) {
                    build = (verlist[1] - 'a') * 26;
                }

                build += verlist[0] - 'a';
                this.versionNumber.setBuild(build);
            }
        }

        this.importFolder = importFolder;
        // Defaults to the package id plus .xml; setXmlFileName can replace it later.
        this.xmlFileName = this.package_id + ".xml";
    }


    /**
     * Unlike the constructor, this removes letters only and keeps hyphens, then builds from the
     * removed letters: 6.6ab parses 6.6 with build 26, and 6.5 has no letters so it is parsed
     * unchanged. packageVersion must not be null because replaceAll is called on it.
     */
    public static VersionNumber convertPackageVersionToVersionNumber(String packageVersion) {
        String regex_eliminate_nonversionparts = "([a-zA-Z])+";

        String noalphaRemovedVersion = packageVersion.replaceAll(regex_eliminate_nonversionparts, "");
        VersionNumber retVersionNumber;

        if (noalphaRemovedVersion.compareTo(packageVersion) != 0) {
            String extra_versionpart = packageVersion.replace(noalphaRemovedVersion, "");
            extra_versionpart = extra_versionpart.toLowerCase();
            retVersionNumber = VersionNumber.toVersion(noalphaRemovedVersion);

            int build = 0;
            byte[] verlist = extra_versionpart.getBytes();
            if (verlist.length > 1) {
                build = (verlist[1] - 'a') * 26;
            }

            build += verlist[0] - 'a';
            retVersionNumber.setBuild(build);
        } else {
            retVersionNumber = VersionNumber.toVersion(packageVersion);
        }

        return retVersionNumber;
    }


    public boolean isValid() {
        return this.validPackage;
    }


    public String getPackage_id() {
        return this.package_id;
    }


    public String getComponentName() {
        return this.componentname;
    }


    public String getPlatform_list() {
        return this.platform_list;
    }


    public String getXml_hash() {
        return this.xml_hash;
    }


    public VersionNumber getVersionNumber() {
        return this.versionNumber;
    }


    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }


    public String getXmlFileName() {
        return this.xmlFileName;
    }


    public String getImportFolder() {
        return this.importFolder;
    }
}
