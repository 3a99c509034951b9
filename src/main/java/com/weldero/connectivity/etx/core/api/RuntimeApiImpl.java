/*
 * Manages runtime packages, from upload to installed and default version. Uploaded zips are
 * written into a staging folder under the incoming run path and unzipped next to themselves.
 * ActiveRuntimeManager verifies the unzipped folder. The folder is then moved or copied into the
 * data runtimes folder, and RuntimeImport imports it into the database in two steps. Listing,
 * lookup, enable, disable and removal go through the injected mappers. Changes are written to the
 * audit log and announced as user events or cluster notifications. Staged ids live in an instance
 * list so that the staging and cleanup calls made on one instance can find each other, and
 * requireInside keeps every path built from caller input inside its base folder.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.PatchMaintainer;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapper;
import com.weldero.connectivity.etx.core.mappers.PackagesMapper;
import com.weldero.connectivity.etx.core.mappers.XMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.RuntimeData;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VerifyRuntimeResult;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.install.data.LocalRuntimeItem;
import com.weldero.connectivity.etx.install.dbinstaller.RuntimeImport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both RuntimeApi and CoreInstallApi from one object. The injected fields are filled by
 * Guice after construction, so the constructor must not use them.
 */
public class RuntimeApiImpl implements RuntimeApi, CoreInstallApi {
    private static Logger logger = LoggerFactory.getLogger(RuntimeApiImpl.class);
    /**
     * Suffix used only by unzipRuntime, which names its folders "rt-" plus twenty random digits
     * plus ".zip-cache".
     */
    private static String TMP_RUNTIME_SUFFIX = ".zip-cache";
    /**
     * Shared prefix for the temp zips made by createTempFile and the folders made by unzipRuntime.
     */
    private static String TMP_RUNTIME_PREFIX = "rt-";
    /**
     * Subfolder of the data path that holds one folder per installed runtime version, named by
     * that version.
     */
    private static String FOLDER_RUNTIME = "runtimes";
    /**
     * Properties file expected at the root of every unzipped runtime package.
     */
    private static String RUNTIME_PROPERTIES = "runtime.properties";

    @Inject
    EtxCore core;
    @Inject
    PackagesMapper rtmapper;
    @Inject
    AttributeCollectionMapper attributeCollectionMapper;
    @Inject
    XMapper xMapper;
    /**
     * Cached on first use by the no-argument getRuntimeFolder, so the path is fixed for the
     * lifetime of this instance.
     */
    private File runtimeFolder = null;
    /**
     * Cached on first use by getRuntimeStagingFolder. This is the incoming/runtimes run folder
     * where uploads are written and extracted.
     */
    private File runtimeStagingFolder = null;
    /**
     * Fetched lazily from GuiceInjector by importRuntimePackage, not injected.
     */
    private RuntimePackageApi rtpApi = null;
    /**
     * Holds the ids passed to stageRestRuntimeFolder. cleanupRuntimeStaging removes one id and
     * cleanupAllRuntimeStaging clears them all. The incoming-folder cleanup keeps any folder that
     * holds one of these ids.
     */
    private List<String> stagedFolders = null;

    public RuntimeApiImpl() {
        stagedFolders = new ArrayList<String>();
    }

    @Override
    public List<String> getAvailClientRuntimeList() {
        // Passes "%" as the version filter, in the same parameter that
        // getMatchingClientRuntimeList fills with a target version.
        return rtmapper.getAvailClientRuntimePackageIds("%");
    }

    @Override
    public String getMatchingClientRuntimeList(String targetversion) {
        String returnval = null;
        // Returns the first package id the mapper yields for the version, or null when the list is
        // empty. Which entry comes first depends on the mapper's query order.
        List<String> rtpkgs = rtmapper.getAvailClientRuntimePackageIds(targetversion);
        if (rtpkgs.size() > 0)
            returnval = rtpkgs.get(0);
        return returnval;
    }

    @Override
    public List<String> getAvailProxyRuntimeList() {
        return rtmapper.getAvailProxyRuntimePackageIds("%");
    }

    @Override
    public String getMatchingProxyRuntimeList(String targetversion) {
        String returnval = null;
        List<String> rtpkgs = rtmapper.getAvailProxyRuntimePackageIds(targetversion);
        if (rtpkgs.size() > 0)
            returnval = rtpkgs.get(0);
        return returnval;
    }

    @Override
    public String getDefaultRuntime() {
        CoreSettings coreSettings = core.getSettings();
        // The stored setting is parsed into a VersionNumber and rendered back with toString, so
        // callers get VersionNumber's format rather than the raw stored text.
        VersionNumber existVer = VersionNumber.toVersion(coreSettings.getDefaultRunTimeVersion());
        return existVer.toString();
    }

    @Override
    public List<String> getActiveRuntimeVersionList() {
        return rtmapper.getActiveListRuntimeVersions();
    }

    public List<String> getCompleteCacheFileList() {
        return rtmapper.getCompleteCacheFileList();
    }

    @Override
    public List<RuntimeGuiItem> getActiveRuntimeGUIList() {
        // Page size 0 and sortAsString sort by runtime_version as text, so "10.0" sorts before
        // "9.0". The current default version is passed to the mapper in the extra parameter.
        Query q = new Query();
        q.setPageSize(0);
        q.setSortColumn("runtime_version");
        q.setSortAsString(true);
        q.setExtraQueryStringParam1(getDefaultRuntime());
        return rtmapper.getRuntimeGUIList(q);
    }

    @Override
    public boolean setDefaultRuntime(String runtime_version) {
        // The version's folder must exist on disk before any setting is touched. getRuntimeFolder
        // also throws InvalidPathException for a version such as "" or ".." that does not name a
        // child of the runtimes folder.
        if (!Files.exists(Path.of(getRuntimeFolder(runtime_version)))) {
            throw ApiErrors.RuntimeNotFound.throwBusinessWithHttpError(404);
        }
        // Settings are read through admin() and saved back through it, so both fields below are
        // stored together.
        CoreSettings coreSettings = core.admin().getCoreSettings();
        VersionNumber existVer = VersionNumber.toVersion(coreSettings.getDefaultRunTimeVersion());
        VersionNumber newVer = VersionNumber.toVersion(runtime_version);
        // An unparseable or empty version returns false and changes nothing.
        if (newVer.isEmpty())
            return false;// error
        // An unchanged version returns true without saving or auditing, so callers treat it as
        // success.
        if (newVer.compare(existVer) == 0)//same dont bother
            return true;
        coreSettings.setDefaultRunTimeVersion(newVer.toString());
        coreSettings.setDefaultRunTimeVersionNew(newVer.toString());
        core.admin().saveCoreSettings(coreSettings);
        // The audit entry records the previous version and the new one.
        core.audit().logEvent(LogMessage.RUNTIME_SETDEFAULT, SecurityContext.getCurrentUserId(),
                SecurityContext.getCurrentUserIP(), existVer.toString(), null, newVer.toString());
        return true;
    }

    @Override
    public int removeRuntime(String package_id) {
        // The package id is matched against the runtime_version of the active list, ignoring case.
        // An unknown id yields 400, and the current default cannot be removed (403).
        RuntimeGuiItem runtime = getRuntimePackageGUI(package_id);
        if(runtime == null)
            throw ApiErrors.RuntimeNotFound.throwBusinessWithHttpErrorCode(400, ApiErrors.RuntimeNotFound.name(), package_id);
        else if(runtime.isDefault()) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.removeDefaultRT.name(), package_id);
        }
        // When no row is removed, 0 is returned before any event, audit entry or reset takes
        // place.
        int result = rtmapper.removeRuntimePackage(package_id);
        if (result == 0) return result;
        //raise event
        core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.RuntimePackageChanged));
        //log deleted to audit
        core.audit().logEvent(LogMessage.RUNTIME_DELETED, SecurityContext.getCurrentUserId(),
                SecurityContext.getCurrentUserIP(), null, package_id);
        //reset attribute collections and X app profiles that use this runtime to the default
        attributeCollectionMapper.resetRuntimeVersionToDefault(package_id);
        // Attribute collections and X app profiles that referred to the removed runtime are set
        // back to the default, so none keeps pointing at a deleted version.
        xMapper.resetXAppProfileMatchingRuntimeVersionToDefault(package_id);

        return result;
    }

    @Override
    public void enableRuntime(String package_id) {
        //log enabled to audit
        core.audit().logEvent(LogMessage.RUNTIME_ENABLED, SecurityContext.getCurrentUserId(),
                SecurityContext.getCurrentUserIP(), null, package_id);
        // The audit entry is written before the mapper call, so it stays even if the mapper
        // throws.
        rtmapper.enableRuntimeVersion(package_id);
    }

    @Override
    public void disableRuntime(String package_id) {
        //log disabled to audit
        core.audit().logEvent(LogMessage.RUNTIME_DISABLED, SecurityContext.getCurrentUserId(),
                SecurityContext.getCurrentUserIP(), null, package_id);
        // Same order as enableRuntime: audit first, then the mapper.
        rtmapper.disableRuntimeVersion(package_id);
    }

    private void runtimeAddedPostAction(String runtimeVersion, boolean notifyUser) {
        // notifyUser gates only the user event. The cluster notification below is sent on every
        // call.
        if (notifyUser) {
            //raised event
            core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.RuntimePackageChanged));
        }
        //update nodes
        core.notifyCluster(CoreConstants.ClusterNotification.RuntimeAdded, runtimeVersion);

    }

    /**
     * Verifies a package already extracted under incoming/runtimes, moves and imports it, and on
     * success removes the staged files and notifies users and cluster.
     */
    public TaskResult installRuntime(String uploadedPackagePath) {
        CoreSettings coreSettings = core.getSettings();
        // The minimum and maximum versions from settings are pushed into the shared
        // ActiveRuntimeManager singleton before verification. fullyValidateRuntime does not do
        // this and relies on whatever was set last.
        VersionNumber minRuntime = VersionNumber.toVersion(coreSettings.getMinRuntimeVersion());
        VersionNumber maxRuntime = VersionNumber.toVersion(coreSettings.getMaxRuntimeVersion());
        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        activeRuntimeManager.setMinMaxRuntime(minRuntime, maxRuntime);
        String tmpimportFolder = ServerDir.getRunPath("incoming", "runtimes");
        // Rejects an uploadedPackagePath that climbs out of the staging folder or names the folder
        // itself, such as "../x" or "".
        requireInside(tmpimportFolder, uploadedPackagePath);
        String tmpuploadedPackagePath = tmpimportFolder + File.separatorChar + uploadedPackagePath;
        File ourPath = new File(tmpuploadedPackagePath);
        boolean debugDeepOff = true;
        VerifyRuntimeResult verifyRuntimeResult = activeRuntimeManager.verifyRuntimePackageFolder( ourPath.getParent(), ourPath.getName(), debugDeepOff, false);
        // A failed verification is logged and returns null, not a TaskResult, so callers must
        // handle null.
        if (!verifyRuntimeResult.getResult().isResult()) {
            logger.warn(verifyRuntimeResult.getResult().getError());
            return null;
        }
        // The verified folder is moved into the runtimes data folder, or moved back if the import
        // fails.
        TaskResult result = importRuntimePackageFolderNoVerify(verifyRuntimeResult, false);
        if (result.isResult()) {
            // The staging id is the uploaded path, expected to end in "-cache" as
            // stageRuntimeFolder produces. Cleanup runs only on success, so failed attempts leave
            // files for cleanupAllRuntimeStaging.
            cleanupRuntimeStaging(uploadedPackagePath);
            // raised event
            runtimeAddedPostAction(verifyRuntimeResult.getItem().getRuntime_version(), true);
        }
        return result;
    }

    /**
     * Moves the verified folder into the runtimes data folder under its version name, then imports
     * it. rollbackrequired turns true once the move succeeds and false again only when
     * importVerifiedRuntime succeeds. Any failed step after the move, including an exception, moves
     * real_parent back to the original location in the finally block.
     */
    public TaskResult importRuntimePackageFolderNoVerify(VerifyRuntimeResult verifyRuntimeResult, Boolean makeDefault) {
        // move the folder into the runtimes data folder, then import it.
        // on failure the folder is moved back to its original location.
        String parent_folder = verifyRuntimeResult.getParentPath() + File.separator + verifyRuntimeResult.getVersionFolder();
        // Checks the runtime version read from the package before any file moves. A version such
        // as "../x" is rejected here.
        requireInside(ServerDir.getDataPath() + File.separator + FOLDER_RUNTIME, verifyRuntimeResult.getItem().getRuntime_version());
        String real_parent = ServerDir.getDataPath() + File.separator + FOLDER_RUNTIME + File.separator + verifyRuntimeResult.getItem().getRuntime_version();
        // Keeps the original location, because verifyRuntimeResult's paths are overwritten after
        // the move.
        String rollback_parent_folder = parent_folder;
        boolean rollbackrequired = false;

        try {
            RuntimeImport runtimeImport = new RuntimeImport();
            // ImportRuntimeGUI decides whether the runtime may be imported at all. If it refuses,
            // nothing is moved and its result is returned.
            TaskResult result = runtimeImport.ImportRuntimeGUI(verifyRuntimeResult.getItem());

            verifyRuntimeResult.setResult(result);
            if (result.isResult()) { // the runtime can be imported, but it is not in its final location yet
                // we should move the files first
                TaskResult moveResult = moveRuntime(parent_folder, real_parent);

                if (!moveResult.isResult()) {
                    // A failed move is thrown while rollbackrequired is still false, so the
                    // finally block leaves the files alone.
                    throw ApiErrors.GeneralError.throwBusiness(moveResult.getError());
                }
                rollbackrequired = true;
                // verifyRuntimeResult is pointed at the new location before importVerifiedRuntime
                // reads it.
                verifyRuntimeResult.setParentPath(ServerDir.getDataPath() + File.separator + FOLDER_RUNTIME);
                verifyRuntimeResult.setVersionFolder(verifyRuntimeResult.getItem().getRuntime_version());
                TaskResult importResult = runtimeImport.importVerifiedRuntime(verifyRuntimeResult);
                // Only a successful import clears the flag. Any other outcome triggers the move
                // back.
                rollbackrequired = !importResult.isResult();
                verifyRuntimeResult.setResult(importResult);
            }
            return verifyRuntimeResult.getResult();
        } finally {
            if(rollbackrequired) {
                // The result of the move back is not checked.
                moveRuntime(real_parent, rollback_parent_folder);
            }
        }
    }

    /**
     * Recursively deletes a file or folder tree. It returns false if any entry could not be
     * deleted; a file that is already gone counts as deleted.
     */
    public static boolean delete_path(File file) {
        // Accepts every name, so list(ff) returns the same entries as list().
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return true;
            }
        };
        boolean bdeletesuccess = true;
        /**
         * If it is a folder, delete sub files and folders
         */
        if (file.isDirectory()) {
            // An empty folder is deleted at once, and a failed delete gives false even if the
            // folder has already vanished.
            if (file.list(ff).length == 0) {
                if(!file.delete())
                    bdeletesuccess = false;
            } else {
                String[] files = file.list(ff);
                // Children are deleted depth first. One failure marks the whole call as failed but
                // does not stop the loop.
                for (String temp : files) {
                    File fileDelete = new File(file, temp);
                    if(!delete_path(fileDelete))
                        bdeletesuccess = false;
                }
                /**
                 * It can be deleted after deletion of files below
                 */
                if (file.list(ff).length == 0) {
                    // The folder itself is deleted only when no entries remain after its children
                    // were deleted.
                    bdeletesuccess = file.delete() || !file.exists();
                }
            }
        }
        /**
         * If it is a file, delete it directly
         */
        else {
            bdeletesuccess = file.delete() || !file.exists();
        }
        return bdeletesuccess;
    }

    /**
     * Deletes the tree and ignores delete_path's success flag.
     */
    public static void DeleteRuntimeFolder(String pathasstring) {
        File lpcache = new File(pathasstring);
        delete_path(lpcache);
    }


    /**
     * Copies the original folder tree to the destination with PatchMaintainer.copyDirectory.
     * Failures come back in the TaskResult rather than as exceptions.
     */
    private static TaskResult moveRuntime(String original, String destination) {
        TaskResult result = new TaskResult();
        result.setResult(true);

        // Paths equal when compared ignoring case are treated as the same place, and success is
        // returned without copying.
        if (original.compareToIgnoreCase(destination) != 0) {
            Path src = Paths.get(original);
            Path dst = Paths.get(destination);

            try {
                PatchMaintainer.copyDirectory(src, dst, true);
            } catch (DirectoryNotEmptyException dne) {
                // the directory is not empty, delete it then recall the function.
                if (!delete_path(dst.toFile())) {
                    result.setResult(false);
                    result.setError("Could not move staged file " + src.toString() + " to " + dst.toString() + ".  Destination folder exists and cannot be removed.");
                    return result;
                }
                return moveRuntime(original, destination);
            } catch (IOException e) {
                result.setResult(false);
                result.setError("Could not move staged file " + src.toString() + " to " + dst.toString() + ".  Exception " + e.getMessage());
                return result;
            }
        }
        return result;
    }

    /**
     * Same move-and-import as installRuntime, but without a user event. The import result's string
     * is passed to the cluster notification as the runtime version.
     */
    public TaskResult installVerifiedRuntime(VerifyRuntimeResult verifyRuntimeResult) {
        TaskResult result = importRuntimePackageFolderNoVerify(verifyRuntimeResult, false);
        if (result.isResult()) {
            runtimeAddedPostAction(result.getResultString(), false);// dont send event user notification.
        }
        return result;
    }

    /**
     * Runs verification on a staged package without moving or importing it. The third argument is
     * true here, unlike in installRuntime.
     */
    public VerifyRuntimeResult fullyValidateRuntime(String uploadedPackagePath) {
        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        String tmpimportFolder = ServerDir.getRunPath("incoming", "runtimes");
        requireInside(tmpimportFolder, uploadedPackagePath);
        return activeRuntimeManager.verifyRuntimePackageFolder(tmpimportFolder, uploadedPackagePath, true, false);
    }


    @Override
    public RuntimeItem getRuntimeItem(String package_id) {
        RuntimeItem returnval = null;
        returnval = rtmapper.getRuntimeItem(package_id);
        return returnval;
    }

    //returns the runtime item for the target that matches the default runtime
    @Override
    public RuntimeItem getDefaultRuntimeItem(int target) {
        // The default version is normalized through VersionNumber before it is matched with the
        // given target in the mapper.
        CoreSettings coreSettings = core.getSettings();
        VersionNumber existVer = VersionNumber.toVersion(coreSettings.getDefaultRunTimeVersion());
        RuntimeItem returnval = null;
        returnval = rtmapper.getMatchingRuntimeItemForTarget(target, existVer.toString());
        return returnval;
    }

    @Override
    public byte[] getXmlFileData(String XmlFilename) {
        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        LocalRuntimeItem localItem = activeRuntimeManager.getLocalRuntimeItem(XmlFilename);
        // Only a local item marked ready for sending is served. Unlike getZipFileData, there is no
        // refresh and retry here.
        if (localItem != null && localItem.isReadyforSending()) {
            return activeRuntimeManager.getLocalFileData(localItem);
        } else {
            throw new RuntimeException("Local data file " + XmlFilename + " not ready .");
        }
    }

    @Override
    public byte[] getZipFileData(String ZipPackagename) {
        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        LocalRuntimeItem localItem = activeRuntimeManager.getLocalRuntimeItem(ZipPackagename);
        if (localItem != null && localItem.isReadyforSending()) {
            return activeRuntimeManager.getLocalFileData(localItem);
        } else {
            // On a miss, the manager's local state is rebuilt once and the lookup repeated. A
            // second miss throws.
            logger.info("LocalRuntime {} could not be found. Forcing a local state update.", ZipPackagename);
            activeRuntimeManager.updateLocalState();
            localItem = activeRuntimeManager.getLocalRuntimeItem(ZipPackagename);
            if (localItem != null && localItem.isReadyforSending()) {
                return activeRuntimeManager.getLocalFileData(localItem);
            }
            throw new RuntimeException("Local data file " + ZipPackagename + " not ready .");
        }
    }

    @Override
    public String getXmlHash(String XmlFilename) {
        return rtmapper.getRuntimeXmlHash(XmlFilename);
    }

    public String getZipHash(String ZipPackagename) {
        return rtmapper.getRuntimePackageHash(ZipPackagename);
    }

    //verify uploaded package, have not saved zip files yet
      public RuntimeGuiItem verifyRuntimeFolder(String uploadedPackagePath) {
          // Reads runtime.properties from the given folder. A missing, unreadable or invalid file
          // surfaces as a RuntimeException.
          return convertRuntimePropertiesToRuntimeGuiItem(uploadedPackagePath + File.separator + RUNTIME_PROPERTIES);
      }

    /**
     * Maps the property keys onto a RuntimeGuiItem, with isDefault always false, and then
     * validates it. RuntimeVersion and Type are required, plus at least one of ClientPackage and
     * ProxyPackage; a file that sets only ProxyPackage passes. A missing key gives null, which
     * isEmpty treats like "".
     */
    public static RuntimeGuiItem convertRuntimePropertiesToRuntimeGuiItem(Properties rtprop){
        RuntimeGuiItem rtGUI = new RuntimeGuiItem();
        rtGUI.setRuntime_version(rtprop.getProperty("RuntimeVersion"));
        rtGUI.setClient_package_id(rtprop.getProperty("ClientPackage"));
        rtGUI.setClient_platform(rtprop.getProperty("ClientPlatforms"));
        rtGUI.setProxy_package_id(rtprop.getProperty("ProxyPackage"));
        rtGUI.setProxy_platform(rtprop.getProperty("ProxyPlatforms"));
        rtGUI.setType(rtprop.getProperty("Type"));
        rtGUI.setDescription(rtprop.getProperty("Description"));
        rtGUI.setProxyAPILevel(rtprop.getProperty("PROXYAPILEVEL"));
        rtGUI.setDefault(false);
        if(StringUtils.isEmpty(rtGUI.getRuntime_version())){
            logger.info("Runtime.properties file is invalid. RuntimeVersion is not defined.");
            throw new RuntimeException("Runtime.properties file is invalid. RuntimeVersion is not defined.");
        }
        if(StringUtils.isEmpty(rtGUI.getType())){
            logger.info("Runtime.properties file is invalid. Type is not defined.");
            throw new RuntimeException("Runtime.properties file is invalid. Type is not defined.");
        }
        if(StringUtils.isEmpty(rtGUI.getClient_package_id()) && StringUtils.isEmpty(rtGUI.getProxy_package_id())){
            logger.info("Runtime.properties file is invalid. A runtime must define at least one client or proxy package.");
            throw new RuntimeException("Runtime.properties file is invalid. A runtime must define at least one client or proxy package.");
        }

        return rtGUI;
    }

    public static RuntimeGuiItem convertRuntimePropertiesToRuntimeGuiItem(String runtimePropertiesPath) {
        Properties rtprop = new Properties();

        logger.debug("Runtime Import: loading properties from {}:", runtimePropertiesPath);
        File f = new File(runtimePropertiesPath);
        if (f.exists()) {
            // A UTF-8 reader is used because Properties.load with a plain InputStream would decode
            // the file as ISO-8859-1.
            try (FileInputStream fis = new FileInputStream(f);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                rtprop.load(isr);
            } catch (IOException e) {
                logger.info("Failed to load file runtime.properties. {}", e.getMessage());
                throw new RuntimeException("Failed to load file runtime.properties. " + e.getMessage());
            }
        } else {
            logger.info("File runtime.properties not found.");
            // A missing file and a read failure both become a RuntimeException carrying a short
            // message.
            throw new RuntimeException("File runtime.properties not found.");
        }

        return convertRuntimePropertiesToRuntimeGuiItem(rtprop);
    }

    /**
     * Copies the stream into a temp zip in the staging folder, extracts it into a sibling folder
     * and returns that folder's name as the staging id. It returns null if extraction fails.
     */
    public String stageRuntimeFolder(FileInputStream fis) {
        // first thing we do is convert to a zip in the cache path
        String tempRuntimeStagePackageId = null;
        File outputname = null;
        try {
            // we need to push the file into incoming and then unzip it to the run folder.
            File tmpimportFolder = new File(getRuntimeStagingFolder());
            tmpimportFolder.mkdirs();
            tmpimportFolder.mkdir();
            // createTempFile gives each upload a unique name, such as rt-123.zip, so concurrent
            // uploads do not collide.
            outputname = File.createTempFile(TMP_RUNTIME_PREFIX, ".zip", tmpimportFolder);
            // A 1 MiB buffer, also used as the BufferedOutputStream size. Closing bis at the end
            // of the try also closes the caller's fis.
            byte[] buffer = new byte[1048576];
             try (
                     BufferedInputStream bis = new BufferedInputStream(fis);
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputname), buffer.length)) {
                 int size;
                while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, size);
                }
                //now do the flush
                bos.flush();
            }
        } catch (IOException e1) {
            // Any copy failure is rethrown as a RuntimeException with only the message, before any
            // extraction is attempted.
            throw new RuntimeException(e1.getMessage());
        }

        // The extraction folder is the zip path plus "-cache". For rt-123.zip, the id returned is
        // "rt-123.zip-cache", and cleanupRuntimeStaging strips the suffix to find the zip again.
        File extractFolder = new File(outputname.getPath() + "-cache");
        try {
            extractFolder.mkdir();
        } catch (Exception ed) {
            logger.error("Can't create folder: " + extractFolder + ", error:" + ed.getMessage());
        }

        // Any unzip failure is logged and swallowed. The id stays null, the id is not recorded,
        // and the zip stays on disk.
        try {
            ZipFile zipFile = new ZipFile(outputname);
            zipFile.size();
            CoreUtils.unzipFile(zipFile, extractFolder);
            zipFile.close();
            tempRuntimeStagePackageId = extractFolder.getName();
            stageRestRuntimeFolder(tempRuntimeStagePackageId);
        } catch (Exception e) {
            logger.error("Exception during install runtime packages staging {}", e.getMessage());
        }
        return tempRuntimeStagePackageId;
    }

    /**
     * Creates an empty uniquely named zip in the staging folder and returns its absolute path,
     * ready for uploadRuntime to fill.
     */
    public String getNewStageUniqueZipForRest() throws IOException {
        File incomingFolder = new File(getRuntimeStagingFolder());
        if (!incomingFolder.exists())
            incomingFolder.mkdirs();
        File newStage = File.createTempFile(TMP_RUNTIME_PREFIX, ".zip", incomingFolder);
        return newStage.getAbsolutePath();
    }


    /**
     * Records the id only. Nothing on disk is touched.
     */
    public void stageRestRuntimeFolder(String tempRuntimeStageId) {
        //remember the staged folder for later cleanup
        stagedFolders.add(tempRuntimeStageId);
    }

    //does mostly the same thing, validates uploading runtime
    public RuntimeGuiItem verifyRuntimeProperties(String uploadedPackageRuntimePropertiesPath){
        // Same check as verifyRuntimeFolder, but takes the properties file path directly.
        return convertRuntimePropertiesToRuntimeGuiItem(uploadedPackageRuntimePropertiesPath);
    }

    //cleanup any staging changes
    public void cleanupRuntimeStaging(String tempRuntimeStageId) {
        // An empty id does nothing. The id must not be null, because length() is called on it.
        if (tempRuntimeStageId.length() <= 0)
            return;
        File tmpimportFolder = new File(getRuntimeStagingFolder());
        // Both the folder id and the zip name derived from it must stay inside the staging folder.
        // For "rt-123.zip-cache", the zip is "rt-123.zip".
        requireInside(tmpimportFolder.getPath(), tempRuntimeStageId);
        requireInside(tmpimportFolder.getPath(), tempRuntimeStageId.substring(0, tempRuntimeStageId.lastIndexOf("-cache")));
        File zip_outputname = new File(tmpimportFolder + File.separator + tempRuntimeStageId.substring(0, tempRuntimeStageId.lastIndexOf("-cache")));
        File dir_outputname = new File(tmpimportFolder + File.separator + tempRuntimeStageId);
        // The zip delete result is ignored, and the id is dropped from stagedFolders even if
        // deleting the folder failed.
        zip_outputname.delete();
        delete_path(dir_outputname);
        stagedFolders.remove(tempRuntimeStageId);
    }

    @Override
    public void cleanupAllRuntimeStaging() {
        // iterate over a copy, cleanupRuntimeStaging removes entries from stagedFolders
        for (String stage : new ArrayList<String>(stagedFolders)) {
            try {
                // A failure on one id is swallowed so the remaining ids are still cleaned.
                cleanupRuntimeStaging(stage);
            } catch (Exception e) {
            }
        }

        try {
            // Deletes only plain files directly inside incoming. Subfolders, including the
            // incoming/runtimes staging folder and its temp zips, are left in place.
            File incomingFolder = new File(ServerDir.getRunPath("incoming"));
            File[] listOfFiles = incomingFolder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isDirectory() == false)
                    listOfFiles[i].delete();
            }
        } catch (Exception e) {
        }
        // The list is emptied even for ids whose cleanup failed.
        stagedFolders.clear();
    }

    /**
     * Deletes every plain file in incoming, and every folder that is neither recorded in
     * stagedFolders nor holds a staged folder. A missing folder makes listFiles return null, and
     * the resulting exception is swallowed.
     */
    public void cleanupIncomingStagingFolder() {
        try {
            File incomingFolder = new File(ServerDir.getRunPath("incoming"));

            File[] listOfFiles = incomingFolder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isDirectory() == false)
                    listOfFiles[i].delete();
                else {
                    // absPath is a direct child of incoming. When stagedFolders holds any id, the
                    // staging folder incoming/runtimes contains it and is kept; when the list is
                    // empty, that folder is deleted too.
                    String absPath = listOfFiles[i].getAbsolutePath();
                    if (!stagedFolders.contains(absPath) && !holdsStagedFolder(absPath)) {
                        DeleteRuntimeFolder(absPath);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Resolves each staged id against the staging folder. Path.startsWith compares whole name
     * components, so incoming/run does not count as holding incoming/runtimes/x.
     */
    private boolean holdsStagedFolder(String absPath) {
        Path folder = Paths.get(absPath).toAbsolutePath().normalize();
        for (String stage : stagedFolders) {
            if (Paths.get(getRuntimeStagingFolder(), stage).toAbsolutePath().normalize().startsWith(folder))
                return true;
        }
        return false;
    }

    public TaskResult importRuntimePackage(String packageOriginalFilename, String packageTmpFileLocation, String packageType, String packageId) {
        TaskResult result = new TaskResult();
        // Resolved from Guice on the first call and reused afterwards.
        if (rtpApi == null)
            rtpApi = (RuntimePackageApi) GuiceInjector.get().getInstance(RuntimePackagesApiImpl.class);

        String runtimeVersion = "";

        // A missing package id defaults to the package type, a hyphen, and the normalized default
        // runtime version.
        if (packageId == null) {
            CoreSettings coreSettings = core.getSettings();
            VersionNumber existVer = VersionNumber.toVersion(coreSettings.getDefaultRunTimeVersion());
            packageId = packageType + "-" + existVer.toString();
        }

        File f = new File(packageTmpFileLocation);
        if (f.exists() && f.canRead() && f.isFile()) {
            InputStream in_stream = null;
            // okay, we should calculate the hash here
            String datahash = CoreUtils.calculateFileHash(packageTmpFileLocation);
            String platform = "";// in case we want to add it.
            String zippackage = packageType + "-" + packageOriginalFilename;
            try {
                // The whole file is read into one array sized from its length, so it must fit in
                // memory and its length in an int.
                byte[] data = new byte[(int) f.length()];
                in_stream = new FileInputStream(packageTmpFileLocation);
                in_stream.readNBytes(data, 0, data.length);
                rtpApi.addPackageToRuntimePackages(zippackage, packageType, data, datahash, platform, packageId);
            } catch (IOException e) {
                logger.error("error:", e);
                // An IOException is logged and appended to the result instead of being thrown. The
                // stream is still closed in the finally block.
                result.appendError("" + e);
            } finally {
                if (in_stream != null) {
                    try {
                        in_stream.close();
                    } catch (IOException e) {
                        logger.error("error:", e);
                    }
                }
            }
        } else {
            // log error if any
            logger.error("Can't read temp file {}, exists={} canRead={} isFile={}", packageTmpFileLocation, f.exists(), f.canRead(), f.isFile());
            // A missing, unreadable or non-regular temp file produces an error result and nothing
            // is stored.
            result.setError("Can't read file " + packageOriginalFilename + ",temp file is " + packageTmpFileLocation);
        }
        return result;
    }

    public String getRuntimeFolder() {
        // This public folder comes from ServerDir.getRuntimePath. The private
        // getRuntimeFolder(String) builds on the data path plus "runtimes" instead.
        if (runtimeFolder == null)
            runtimeFolder = new File(ServerDir.getRuntimePath());
        return runtimeFolder.getAbsolutePath();
    }

    public String getRuntimeStagingFolder() {
        if (runtimeStagingFolder == null)
            runtimeStagingFolder = new File(ServerDir.getRunPath("incoming", "runtimes"));

        return runtimeStagingFolder.getAbsolutePath();
    }

    @Override
    public RuntimeGuiItem getRuntimePackageGUI(String target_version) {
        // A null version returns null without querying.
        if (target_version == null) return null;
        RuntimeGuiItem result = null;
        core.runtime().getActiveRuntimeGUIList();
        // The list comes through core.runtime() rather than this. The first version equal to
        // target_version ignoring case wins.
        for (RuntimeGuiItem item : core.runtime().getActiveRuntimeGUIList()) {//returns null if nothing found
            if (item.getRuntime_version().compareToIgnoreCase(target_version) == 0) {
                result = item;
                break;
            }
        }
        return result;
    }

    @Override
    public List<String> getFileNamesByVersion(String runtime_version) {
        return rtmapper.getFileNamesByVersion(runtime_version);
    }

    @Override
    public void deleteRuntimePackage(String packageId, String pkType, String version) {
        rtmapper.deleteRuntimePackage(packageId, pkType, version);
    }

    @Override
    public void insertRuntimePackage(RuntimeData runtimeData) {
        rtmapper.insertRuntimePackage(runtimeData);
    }

    /**
     * Unzips a runtime zip into a temporary staging folder, validates it, copies it to its version
     * folder and imports it in two steps, optionally making it the default. Errors go into the
     * Result, whose value holds the parsed properties even when a later step fails.
     */
    @Override
    public Result<RuntimeGuiItem> installRuntime(String runtime, Boolean makeDefault) {
        Result result = new Result();
        File tempFolder = null;
        boolean removeTempFolder = false;
        try {
            // The path must name an existing regular file. A missing file gives a
            // "NoSuchFileException" format error, and a directory throws and lands in the catch.
            File runtimeFile = new File(runtime);
            if (runtimeFile.exists()) {
                if (!runtimeFile.isFile()) {
                    throw new RuntimeException("Invalid Runtime zip file " + runtime);
                }
                // From here the finally block removes the unzipped folder whatever happens.
                tempFolder = unzipRuntime(runtime);
                removeTempFolder = true;
                File runtimeProperties = new File(tempFolder.getAbsolutePath(), RUNTIME_PROPERTIES);
                RuntimeGuiItem runtimeProps = verifyRuntimeProperties(runtimeProperties.getAbsolutePath());
                result.setResult(runtimeProps);
                VerifyRuntimeResult runtimePackage = ActiveRuntimeManager.getInstance().verifyRuntimePackageFolder(tempFolder.getParent(), tempFolder.getName(), true, false );
                // A null error from verification means the package passed. Any other value is
                // copied into the result and the install stops here.
                result.setError(runtimePackage.getResult().getError());
                if (runtimePackage.getResult().getError() == null) {
                    String runtimeVersion = runtimePackage.getItem().getRuntime_version();

                    // copy runtime from cache folder to final folder
                    String runtimesFolder = getRuntimesRootFolder();
                    String targetFolder = getRuntimeFolder(runtimeVersion);
                    // Records whether the version folder already existed, so that a failed import
                    // removes only a folder this call created. A failed reinstall of an existing
                    // version keeps its folder.
                    boolean targetExisted = Files.exists(Path.of(targetFolder));
                    // The copy is skipped when the unzipped folder already is the target, compared
                    // ignoring case.
                    if (!tempFolder.getAbsolutePath().equalsIgnoreCase(targetFolder)) {
                        CoreUtils.copyFolder(tempFolder.getAbsolutePath(), targetFolder);
                    }

                    // import runtime to DB
                    TaskResult taskResult = new TaskResult();
                    RuntimeImport importer = new RuntimeImport();
                    // Same two steps as importRuntimePackageFolderNoVerify: ImportRuntimeGUI
                    // first, then importVerifiedRuntime against the version folder under the
                    // runtimes root.
                    taskResult = importer.ImportRuntimeGUI(runtimePackage.getItem());
                    if (taskResult.isResult()) {
                        //update controllers
                        runtimePackage.setParentPath(runtimesFolder);
                        runtimePackage.setVersionFolder(runtimePackage.getItem().getRuntime_version());
                        taskResult = importer.importVerifiedRuntime(runtimePackage);
                    }
                    if (!taskResult.isResult()) {
                        // Falls back to a generic message naming the version when the importer
                        // gives none.
                        result.setError(taskResult.getError() != null ? taskResult.getError() : "Runtime import failed:" + runtimeVersion);
                        if (!targetExisted) {
                            CoreUtils.removeFolderSilent(Path.of(targetFolder));
                        }
                        return result;
                    }

                    // make the runtime the default if requested
                    if (makeDefault != null && makeDefault) {
                        // Nodes are not notified here, and the Result returned by
                        // setDefaultRuntime is ignored.
                        setDefaultRuntime(runtimeVersion, false);
                    }
                }

            } else {
                result.setFormatError("NoSuchFileException:" + runtime);
            }
        } catch (Exception e) {
            // Any exception, including failed property checks, becomes a format error. The finally
            // block still removes the temp folder.
            result.setFormatError(e.getMessage());
            return result;
        } finally {
            if (removeTempFolder && tempFolder != null) {
                CoreUtils.removeFolderSilent(tempFolder.toPath());
            }
        }
        return result;
    }

    /**
     * Walks only the folder itself and its direct children. It allows the folder's own name,
     * runtime.properties, and files whose names start with the proxy or client package id; any
     * other entry throws.
     */
    private void verifyRuntimeFiles(RuntimeGuiItem runtimeProps, File tempFolder) throws IOException {
        try (Stream<Path> stream = Files.walk(tempFolder.toPath(), 1)) {
            stream.forEach(src -> {
                String filename = src.getFileName().toString();
                if (filename.equalsIgnoreCase(tempFolder.getName())) {
                    // ok so this is the folder name
                } else if (filename.equalsIgnoreCase(RUNTIME_PROPERTIES)) {
                    // ok so this is the properties file
                } else if (filename.startsWith(runtimeProps.getProxy_package_id())) {
                    // ok so this is the proxy package
                } else if (filename.startsWith(runtimeProps.getClient_package_id())) {
                    // ok so this is the client package.
                } else {
                    throw new RuntimeException("unexpected runtime file:" + src.getFileName());
                }
            });
        }
    }

    @Override
    public File uploadRuntime(InputStream runtimeInput) throws IOException {
        // Fills the unique temp zip from getNewStageUniqueZipForRest with 64 KiB reads.
        // runtimeInput is left open for the caller to close.
        String tmpZipFilename =  getNewStageUniqueZipForRest();
        byte[] buffer = new byte[65536];
        File zipFile = new File(tmpZipFilename);
        try (OutputStream out = new FileOutputStream(zipFile)) {
            int read;
            while ((read = runtimeInput.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        return zipFile;
    }

    public File unzipRuntime(String zipFilename) throws IOException {
        // Each call gets a fresh folder under the staging folder, named "rt-" plus twenty random
        // digits plus ".zip-cache".
        Path unzipFolder = Path.of(getRuntimeStagingFolder(), TMP_RUNTIME_PREFIX+ CoreUtils.generatingRandomNumericString(20)+ TMP_RUNTIME_SUFFIX);
        File zipRuntime = new File(zipFilename);
        ZipFile zipFile = new ZipFile(zipRuntime);
        if (zipFile != null) {
            CoreUtils.unzipFile(zipFile, unzipFolder.toFile());
        }
        return unzipFolder.toFile();
    }

    /**
     * Sets the default and, when notifyNodes is true, pushes the settings to each connected node.
     * Failures are reported in the Result instead of being thrown.
     */
    public Result setDefaultRuntime(String runtimeVersion, Boolean notifyNodes) {
        Result result = new Result();
        try {
            // setDefaultRuntime(String) returns true for an unchanged version as well, so nodes
            // are also notified in that case.
            boolean changed = setDefaultRuntime(runtimeVersion);
            if (changed && notifyNodes != null && notifyNodes) {
                Query q = new Query();
                // MAX_VALUE as page size fetches all nodes in one page.
                q.setPageSize(Integer.MAX_VALUE);
                QueryResult<NodeRecord> queryResult = core.admin().getNodes(q);
                if (queryResult != null) {
                    CoreSettings coreSettings = core.getSettings();
                    // The new version is set on the shared settings only while the node loop runs,
                    // and cleared to null afterwards.
                    coreSettings.setDefaultRunTimeVersionNew(runtimeVersion);
                    for (NodeRecord node : queryResult.getData()) {
                        try {
                            if (node.isConnected()) {
                                core.nodes().updateNodeConfiguration(coreSettings, null);
                            }
                        } catch (Exception e) {
                            logger.error("error:", e);
                        }
                    }
                    coreSettings.setDefaultRunTimeVersionNew(null);
                }
            }
        } catch (Exception e) {
            // The RuntimeNotFound thrown for a missing version folder is turned into a readable
            // message.
            if (ApiErrors.isApiError(e, ApiErrors.RuntimeNotFound)) {
                result.setError("Runtime version does not exist:"+runtimeVersion);
            }
            else
                result.setError("Exception:" + e.getMessage());
        }
        return result;
    }

    public Result deleteRuntime(String runtimeVersion) {
        Result result = new Result();
        try {
            // The database removal runs first, and the folder is removed even when removeRuntime
            // removed no row. Only the three exception types below are caught.
            removeRuntime(runtimeVersion);
            String runtimeFolder = getRuntimeFolder(runtimeVersion);
            CoreUtils.removeFolder(runtimeFolder);
        } catch (NoSuchFileException e) {
            result.setError("Runtime version does not exist:"+runtimeVersion);
        } catch (IOException e) {
            result.setError("IOException:"+e.getMessage());
        } catch (InvalidPathException e) {
            // Thrown by requireInside for a version that does not name a child of the runtimes
            // folder.
            result.setError("Runtime version does not exist:"+runtimeVersion);
        }
        return result;
    }

    private String getRuntimesRootFolder() {
        return ServerDir.getDataPath() + File.separator + FOLDER_RUNTIME;
    }

    private String getRuntimeFolder(String runtimeVersion) {
        // Validates the version as a single child of the runtimes root before building the path
        // from it.
        requireInside(getRuntimesRootFolder(), runtimeVersion);
        return getRuntimesRootFolder() + File.separator + runtimeVersion;
    }

    /**
     * Resolves child against the normalized absolute base and throws unless the result lies
     * strictly inside it. With base /data/runtimes: "5.1" passes, while ".." (/data), "" (the base
     * itself) and the absolute "/etc" (resolve returns it unchanged) all throw
     * InvalidPathException.
     */
    private static void requireInside(String base, String child) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = basePath.resolve(child).normalize();
        if (target.equals(basePath) || !target.startsWith(basePath)) {
            throw new InvalidPathException(child, "Path is not inside " + base);
        }
    }



}
