package com.weldero.connectivity.etx.install.dbinstaller;

import com.weldero.connectivity.etx.core.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML manifest of a runtime or node package component, listing its packages:
 * <pre>
 * &lt;manifest version="12.5.0.100"&gt;
 *   &lt;package name="linux-x64" platforms="linux-x64,linux-arm64"
 *            zip="etxc-linux-x64.zip" hash="(md5)" rsahash="(signature)"&gt;
 *     &lt;file name="bin/etxc" hash="(md5)" rsahash="(signature)"/&gt;
 *   &lt;/package&gt;
 * &lt;/manifest&gt;
 * </pre>
 */
public class EtxManifestFile {

    private static final String FORCE_CALC = "forcecalc";

    private final String filePath;
    private String fileVersion = "";
    private String fileHash = "";
    private final List<String> packages = new ArrayList<>();
    private final Map<String, String> platforms = new HashMap<>();
    private final Map<String, EtxZipInfo> zips = new HashMap<>();

    public EtxManifestFile(String parentFolder, String filename) {
        this.filePath = parentFolder + File.separator + filename;
    }

    public String getFilePath() {
        return filePath;
    }

    /** Reads the manifest and returns the number of packages it lists. */
    public int initfromXml(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(file);
        Element root = doc.getDocumentElement();
        fileVersion = root.getAttribute("version");
        NodeList list = root.getElementsByTagName("package");
        for (int i = 0; i < list.getLength(); i++) {
            Element pkg = (Element) list.item(i);
            String name = pkg.getAttribute("name");
            packages.add(name);
            platforms.put(name, pkg.getAttribute("platforms"));
            if (!pkg.getAttribute("zip").isEmpty()) {
                EtxZipInfo zip = new EtxZipInfo(pkg.getAttribute("zip"), pkg.getAttribute("hash"), pkg.getAttribute("rsahash"));
                NodeList files = pkg.getElementsByTagName("file");
                for (int j = 0; j < files.getLength(); j++) {
                    Element f = (Element) files.item(j);
                    zip.addFile(f.getAttribute("name"), f.getAttribute("hash"), f.getAttribute("rsahash"));
                }
                zips.put(name, zip);
            }
        }
        return packages.size();
    }

    public List<String> getPackages() {
        return packages;
    }

    /** The zip of the package, or null when the manifest names none. */
    public EtxZipInfo getZipInfo(String packageName) {
        return zips.get(packageName);
    }

    /** The comma-separated platforms of the package. */
    public String getPlatformList(String packageName) {
        return platforms.get(packageName);
    }

    public String getfileVersion() {
        return fileVersion;
    }

    /** The MD5 of the manifest file as last computed by validateHash, "" before. */
    public String getfileHash() {
        return fileHash;
    }

    /**
     * Computes the MD5 of the manifest file and compares it with expected; "forcecalc" only
     * computes it. The computed hash is kept for getfileHash.
     */
    public boolean validateHash(String expected) {
        fileHash = CoreUtils.calculateFileHash(filePath);
        return FORCE_CALC.equals(expected) || fileHash.equalsIgnoreCase(expected);
    }
}
