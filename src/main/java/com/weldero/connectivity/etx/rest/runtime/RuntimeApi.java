/*
 * Implements the runtime package operations used by the REST resources. These cover runtime item
 * and GUI lookups, proxy and client version matching, XML and hash retrieval, ZIP downloads, and
 * administrative install, enable/disable, removal and default selection. Read methods fetch the
 * core API through CoreFactory on each call, while the AllowOnlyWith-guarded methods use the core
 * field inherited from RestApi. Download methods accept only bare file names that pass
 * isPlainFileName. They return null when a name is rejected or no data comes back.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RuntimeApi extends RestApi {


    public RuntimeItem getRuntimePackage(String package_id) {

        EtxApi core = CoreFactory.getInstance();
        if (package_id == null)
            return null;

        return core.runtime().getRuntimeItem(package_id);
    }


    /**
     * The result is a new ArrayList, so adding to or removing from it does not touch the list the
     * core returned.
     */
    public List<RuntimeGuiItem> getRuntimeGUIs() {

        List<RuntimeGuiItem> ret = new ArrayList<>();
        EtxApi core = CoreFactory.getInstance();
        ret.addAll(core.runtime().getActiveRuntimeGUIList());

        return ret;
    }


    public RuntimeGuiItem getRuntimePackageGUI(String target_version) {

        EtxApi core = CoreFactory.getInstance();
        if (target_version == null)
            return null;

        RuntimeGuiItem result = null;

        core.runtime().getActiveRuntimeGUIList();

        // Linear scan for the first active item whose runtime version equals target_version
        // ignoring case, so "11.0.1.2490" also matches "11.0.1.2490" written in another case. A
        // version that is not in the active list leaves result null.
        for (RuntimeGuiItem item : core.runtime().getActiveRuntimeGUIList()) {

            if (item.getRuntime_version().compareToIgnoreCase(target_version) == 0) {
                result = item;
                break;
            }

        }

        return result;
    }


    public List<String> getRuntimes(String runtimeType) {

        List<String> ret = new ArrayList<>();
        EtxApi core = CoreFactory.getInstance();

        // Matching is exact and case-sensitive. "all" returns proxy entries followed by client
        // entries, "proxy" or "client" returns one group, and any other value, including null,
        // yields an empty list.
        if ("all".equals(runtimeType) || "proxy".equals(runtimeType))
            ret.addAll(core.runtime().getAvailProxyRuntimeList());

        if ("all".equals(runtimeType) || "client".equals(runtimeType))
            ret.addAll(core.runtime().getAvailClientRuntimeList());

        return ret;
    }

    public RuntimeItem getSpecificRuntime(String runtimeType, String targetVersion) {

        EtxApi core = CoreFactory.getInstance();

        // A null version becomes an empty string before matching, so the core matcher never
        // receives null.
        if (targetVersion == null)
            targetVersion = "";

        // Unlike getRuntimes, the type comparison ignores case, so "Proxy" and "CLIENT" are
        // accepted. Any type other than proxy or client returns null.
        if ("proxy".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingProxyRuntimeList(targetVersion);
            return core.runtime().getRuntimeItem(package_id);
        } else if ("client".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingClientRuntimeList(targetVersion);
            return core.runtime().getRuntimeItem(package_id);
        }
        return null;
    }

    /**
     * Resolves the runtime item the same way as getSpecificRuntime, then reads the bytes of the
     * XML file that the item names.
     */
    public byte[] getSpecificRuntimeXml(String runtimeType, String targetVersion) {

        EtxApi core = CoreFactory.getInstance();

        if (targetVersion == null)
            targetVersion = "";

        if ("proxy".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingProxyRuntimeList(targetVersion);
            RuntimeItem rt = core.runtime().getRuntimeItem(package_id);
            return core.runtime().getXmlFileData(rt.getXmlFilename());
        } else if ("client".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingClientRuntimeList(targetVersion);
            RuntimeItem rt = core.runtime().getRuntimeItem(package_id);
            return core.runtime().getXmlFileData(rt.getXmlFilename());
        }
        return null;
    }


    /**
     * Same matching path as getSpecificRuntime, but returns the hash stored on the matched item
     * instead of reading the XML file.
     */
    public String getSpecificRuntimeXmlHash(String runtimeType, String targetVersion) {

        EtxApi core = CoreFactory.getInstance();

        if (targetVersion == null)
            targetVersion = "";

        if ("proxy".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingProxyRuntimeList(targetVersion);
            RuntimeItem rt = core.runtime().getRuntimeItem(package_id);
            return rt.getXmlFileHash();
        } else if ("client".compareToIgnoreCase(runtimeType) == 0) {
            String package_id = core.runtime().getMatchingClientRuntimeList(targetVersion);
            RuntimeItem rt = core.runtime().getRuntimeItem(package_id);
            return rt.getXmlFileHash();
        }
        return null;
    }


    public String getPackageInfoHash(String package_id) {

        EtxApi core = CoreFactory.getInstance();

        // Stripping the suffix makes "etxc-10.5.0.1018.xml" and "etxc-10.5.0.1018" look up the
        // same hash. replace removes every ".xml" occurrence, not only the trailing one.
        if (package_id.endsWith(".xml"))
            package_id = package_id.replace(".xml", "");

        return core.runtime().getXmlHash(package_id);

    }

    public InputStream downloadDefault(String platform) {

        EtxApi core = CoreFactory.getInstance();
        byte[] ret = null;
        String s = core.runtime().getDefaultRuntime();
        // The ZIP name joins the current default runtime version and the caller's platform. For
        // example, default 11.0.1.2490 and platform windows-x64 give
        // etxc-11.0.1.2490-windows-x64.zip.
        String fileName = "etxc-" + s + "-" + platform + ".zip";
        // The platform comes straight from the request path, so the assembled name is checked
        // before any file data is read. A rejected name returns null.
        if (!isPlainFileName(fileName))
            return null;
        ret = core.runtime().getZipFileData(fileName);
        if (ret == null)
            return null;

        return new ByteArrayInputStream(ret);
    }


    public InputStream downloadPackage(String packageName) {

        EtxApi core = CoreFactory.getInstance();
        byte[] ret = null;

        if (!isPlainFileName(packageName))
            return null;

        // Only .zip and .xml names are served; any other suffix leaves ret null and the method
        // returns null.
        if (packageName.endsWith(".zip"))
            ret = core.runtime().getZipFileData(packageName);

        else if (packageName.endsWith(".xml"))
            ret = core.runtime().getXmlFileData(packageName);

        if (ret == null)
            return null;

        return new ByteArrayInputStream(ret);
    }

    /**
     * Accepts a name only if it is non-null, contains no slash, backslash or NUL, is not . or ..,
     * and File.getName returns it unchanged, so it has no directory part. For example,
     * "etxc-10.5.0.1018.zip" passes and "runtimes/etxc.zip" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && !".".equals(name)
                && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    public RuntimeGuiItemV2 toRuntimeGuiItemV2(RuntimeGuiItem rtGuiItem) {
        RuntimeGuiItemV2 runtimeGuiItemV2 = new RuntimeGuiItemV2();
        BeanUtils.copyProperties(runtimeGuiItemV2, rtGuiItem, true);
        return runtimeGuiItemV2;
    }

    @AllowOnlyWith(Permission.APIRuntimesUpdate)
    public RuntimeGuiItem installRuntime(InputStream inputStream, Boolean makeDefaultRuntime) {
        File zipFile = null;
        try {
           // Stores the uploaded stream as a ZIP file, then installs from its absolute path. A
           // Result carrying an error becomes an HTTP 400 business error, as does any IOException,
           // with its message.
           zipFile = core.runtime().uploadRuntime(inputStream);

            Result result = core.runtime().installRuntime(zipFile.getAbsolutePath(), makeDefaultRuntime);

            if (result.getError() != null) {
                throw ApiErrors.GeneralError.throwBusinessWithHttpError(400, result.getError());
            }

            return (RuntimeGuiItem) result.getResult();

        } catch (IOException e) {
            throw ApiErrors.GeneralError.throwBusinessWithHttpError(400, e.getMessage());
        } finally {
            // Once upload has returned a file, removal of that file runs whether install
            // succeeded, reported an error or threw. The null check covers a failure during the
            // upload itself.
            if (zipFile != null) {
                CoreUtils.removeFileSilent(zipFile);
            }
        }
    }

    /**
     * Looks the version up among active runtime GUI items, then applies changeState, which is
     * compared ignoring case against disable and enable.
     */
    @AllowOnlyWith(Permission.APIRuntimesUpdate)
    public RuntimeGuiItem enableOrDisableRuntime(String runtime_version, String changeState) {

        RuntimeGuiItem rtGuiItem = getRuntimePackageGUI(runtime_version);
        if (rtGuiItem == null)
            throwNotFoundException("The Runtime " + runtime_version + " does not exist!");

        EtxApi core = CoreFactory.getInstance();
        String default_runtime_version = core.runtime().getDefaultRuntime();
        // The default runtime cannot be disabled. For the default, any other changeState,
        // including an unknown one, changes nothing and returns the item as found. For example,
        // default 11.0.1.2490 with enable returns that item untouched.
        if (default_runtime_version.compareToIgnoreCase(rtGuiItem.getRuntime_version()) == 0) {
            if ("disable".equalsIgnoreCase(changeState)) {
                throwBadReqeustException("The Runtime " + rtGuiItem.getRuntime_version() +
                        " is marked as default and must always be active so the operation cannot be completed.");
            }
        } else {
            if ("disable".equalsIgnoreCase(changeState)) {
                core.runtime().disableRuntime(rtGuiItem.getRuntime_version());
            } else if ("enable".equalsIgnoreCase(changeState)) {
                core.runtime().enableRuntime(rtGuiItem.getRuntime_version());
            } else {
                throwBadReqeustException("Unknown state '" + changeState + "' provided. The operation cannot be completed.");
            }
        }
        // Returns the item fetched before the change, so its fields show the state prior to
        // enabling or disabling.
        return rtGuiItem;
    }

    @AllowOnlyWith(Permission.APIRuntimesUpdate)
    public void removeRuntime(String runtime_version) {
        // The version goes straight to the core; this method checks neither existence nor default
        // status.
        core.runtime().removeRuntime(runtime_version);
    }

    @AllowOnlyWith(Permission.APIRuntimesUpdate)
    public RuntimeGuiItem setDefaultRuntime(String runtime_version) {
        // Uses the core's own GUI lookup, not this class's getRuntimePackageGUI. checkNotFound
        // reports RuntimeNotFound for the requested version.
        RuntimeGuiItem rtGuiItem = core.runtime().getRuntimePackageGUI(runtime_version);
        checkNotFound(rtGuiItem, ApiErrors.RuntimeNotFound, runtime_version);

        // An item without a version is rejected as RuntimeVersionInvalid and a disabled one as
        // RuntimeNotEnabled, both with HTTP 400.
        if (rtGuiItem.getRuntime_version() != null) {
            if (!rtGuiItem.isEnabled()) {
                throw ApiErrors.RuntimeNotEnabled.throwBusinessWithHttpError(400, runtime_version);
            }
            core.runtime().setDefaultRuntime(rtGuiItem.getRuntime_version());
            // Fetched again after the change so the returned item reflects the new default.
            rtGuiItem = core.runtime().getRuntimePackageGUI(rtGuiItem.getRuntime_version());
        } else {
            throw ApiErrors.RuntimeVersionInvalid.throwBusinessWithHttpError(400, runtime_version);
        }
        return rtGuiItem;
    }
}
