/*
 * Moves runtime packages into the database through the CoreInstallApi fetched from Guice. Each
 * verified runtime takes two steps in order: ImportRuntimeGUI replaces the "gui-" entry for its
 * version, then importVerifiedRuntime reads the client and proxy manifest XMLs from the runtime's
 * version folder. That second step inserts one row per manifest and one per zip package each
 * manifest lists. importLocalRuntimes first applies the version bounds to the ActiveRuntimeManager
 * singleton and has it scan local folders; importPatchRuntimes takes a list from the caller
 * instead. If the first step fails, the second is skipped for that runtime; either failure is
 * logged and the loop moves on.
 */
package com.weldero.connectivity.etx.install.dbinstaller;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.CoreInstallApi;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.RuntimeData;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VerifyRuntimeResult;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class to support importing runtimes from client and proxy zip packages.
 */
public class RuntimeImport {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeImport.class);
    /**
     * Static and reassigned by every constructor, so all instances share the instance fetched
     * last.
     */
    static CoreInstallApi api;

    /**
     * Inclusive or exclusive handling of these bounds is up to ActiveRuntimeManager; here they are
     * only passed to setMinMaxRuntime.
     */
    VersionNumber minRuntimeVersion = VersionNumber.toVersion("12.0.0.5305");
    VersionNumber maxRuntimeVersion = VersionNumber.toVersion("12.6.0.0");

    public RuntimeImport() {
        this.api = GuiceInjector.get().getInstance(CoreInstallApi.class);
    }

    /**
     * Scans the local folders for runtime packages and imports any runtimes found.
     * Failures are logged and the next runtime is processed.
     */
    public void importLocalRuntimes() {
        TaskResult result = new TaskResult();

        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        activeRuntimeManager.setMinMaxRuntime( minRuntimeVersion, maxRuntimeVersion );

        List<VerifyRuntimeResult> localVerifiedRuntimes = activeRuntimeManager.examineLocalFoldersForRuntimePackages(true, false);
        for (VerifyRuntimeResult localRuntimeItem : localVerifiedRuntimes) {
            // The GUI entry comes first; if it cannot be stored, this runtime's manifests and zips
            // are not imported at all.
            result = ImportRuntimeGUI(localRuntimeItem.getItem());
            if (!result.isResult()) {
                logger.error("Could not import Runtime: {}", result.getError());
                continue;
            }
            result = importVerifiedRuntime(localRuntimeItem );
            if (!result.isResult()) {
                logger.error("Could not import Runtime: {}", result.getError());
            }
        }
    }

    /**
     * Applies the same bounds to a manager the caller holds, without starting a folder scan.
     */
    public void updateMinMaxRuntime(ActiveRuntimeManager activeRuntimeManager) {
        activeRuntimeManager.setMinMaxRuntime( minRuntimeVersion, maxRuntimeVersion );
    }

    /**
     * Import all the verified runtime packages to the database.
     *
     * @param localVerifiedRuntimes the list of runtime packages
     * @return result of the import action
     */
    public TaskResult importPatchRuntimes( List<VerifyRuntimeResult> localVerifiedRuntimes ) {
        // With an empty list the freshly constructed TaskResult is returned. Otherwise only the
        // last step run for the last runtime decides the outcome: if runtime A fails and B
        // succeeds, success is returned and A's failure exists only in the log.
        TaskResult result = new TaskResult();
        for (VerifyRuntimeResult localRuntimeItem : localVerifiedRuntimes) {
            result = ImportRuntimeGUI(localRuntimeItem.getItem());
            if (!result.isResult()) {
                logger.error("Could not import Runtime: {}", result.getError());
                continue;
            }
            result = importVerifiedRuntime(localRuntimeItem );
            if (!result.isResult()) {
                logger.error("Could not import Runtime: {}", result.getError());
            }
        }
        return result;
    }

    /**
     * Import stub to force an item to the runtimes list with the given runtime version.
     * @param thisruntime a Runtime object to add to the list
     * @return task result object
     */
    public TaskResult ImportRuntimeGUI( RuntimeGuiItem thisruntime ) {
        logger.info("Importing new Runtime version ({})",thisruntime.getRuntime_version() );

        // Uses the version-only form of deleteRuntimePackage, the same call importVerifiedRuntime
        // makes to clean up after a failure, so importing a version again replaces its entry
        // instead of adding another.
        api.deleteRuntimePackage(null,null,thisruntime.getRuntime_version());

        // The name is "gui-" plus the version. The flags gain "Default," for the default runtime.
        // A proxy API level that is not a number fails this runtime only, as a failed insert does.
        TaskResult result = new TaskResult();
        try{
            RuntimeData runtimeData = new RuntimeData("gui-"+thisruntime.getRuntime_version(),
                    "runtime",
                    thisruntime.getRuntime_version(),
                    (thisruntime.isDefault())?"Default,Enabled,":"Enabled,",
                    null,
                    "runtime.properties",
                    thisruntime.getClient_platform(),
                    thisruntime.getProxy_platform(),
                    null,
                    null,
                    thisruntime.getType(),
                    thisruntime.getDescription(),
                    Long.parseLong(thisruntime.getProxyAPILevel()),
                    new Date());
            api.insertRuntimePackage(runtimeData);
            result.setResult(true);
        } catch (RuntimeException e) {
            result.setResult(false);
            result.appendError("Cannot import new ("+thisruntime.getRuntime_version()+"). Exception during insert: "+e.getMessage());
        }
        return result;
    }

    /**
     * Imports the client and proxy manifests and their zip packages of a verified runtime.
     * @param thisRuntime the verified runtime
     * @return result of the import action
     */
    public TaskResult importVerifiedRuntime( VerifyRuntimeResult thisRuntime ) {

        TaskResult clientXmlResult = new TaskResult();
        TaskResult proxyXmlResult = new TaskResult();
        // A parent path "/opt/rt" and version folder "12.3" give "/opt/rt/12.3" on a Unix file
        // system.
        String parent_folder =  thisRuntime.getParentPath() + File.separator + thisRuntime.getVersionFolder();

        String clientFilename = thisRuntime.getItem().getClient_package_id() + ".xml";
        // variable for ETX manifest XML file
        ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
        // When the manifest cannot be read, the import stops before any database change. The
        // caller gets the TaskResult that was handed to ReadXML, and the GUI row written earlier
        // stays in place.
        EtxManifestFile clientXmlfile = activeRuntimeManager.ReadXML( parent_folder, clientFilename, clientXmlResult );
        if( clientXmlfile==null)
            return clientXmlResult;

        String proxyFilename=thisRuntime.getItem().getProxy_package_id() + ".xml";
        // The proxy manifest is read only after the client one loaded, so both must be available
        // before anything is deleted.
        EtxManifestFile proxyXmlfile = activeRuntimeManager.ReadXML( parent_folder, proxyFilename, proxyXmlResult );
        if( proxyXmlfile==null)
            return proxyXmlResult;

        TaskResult result = new TaskResult();
        // Starts as success; only the catch below turns it into a failure.
        result.setResult(true);
        try {
            // delete actual runtime entries for client and proxy from the database
            api.deleteRuntimePackage(thisRuntime.getItem().getClient_package_id(), "client", null);
            api.deleteRuntimePackage(thisRuntime.getItem().getProxy_package_id(), "proxy", null);

            String clientHash = clientXmlfile.getfileHash();
            // An empty hash in the manifest triggers validateHash("forcecalc"), after which the
            // hash is read again before it is stored.
            if( clientHash.length()==0 ) {
                clientXmlfile.validateHash("forcecalc");
                clientHash = clientXmlfile.getfileHash();
            }

            // start adding new entries to the database
            // add client entry
            String package_id = thisRuntime.getItem().getClient_package_id();
            // The manifest row carries the manifest's own file version, while the zip rows below
            // take the runtime version from the item.
            RuntimeData runtimeData = new RuntimeData(clientFilename,
                    "runtime",
                    clientXmlfile.getfileVersion(),
                    null,
                    package_id,
                    "xml-client",
                    null,
                    null,
                    clientHash,
                    "md5",
                    "client",
                    null,
                    null,
                    null);

            logger.debug("Importing ({}) to packages",package_id);
            api.insertRuntimePackage(runtimeData);

            // add proxy entry
            String proxyHash = proxyXmlfile.getfileHash();
            if( proxyHash.length()==0 ) {
                proxyXmlfile.validateHash("forcecalc");
                proxyHash = proxyXmlfile.getfileHash();
            }

            package_id = thisRuntime.getItem().getProxy_package_id();
            runtimeData = new RuntimeData(proxyFilename,
                    "runtime",
                    proxyXmlfile.getfileVersion(),
                    null,
                    package_id,
                    "xml-proxy",
                    null,
                    null,
                    proxyHash,
                    "md5",
                    "proxy",
                    null,
                    null,
                    null);

            logger.debug("Importing ({}) to packages",package_id);
            api.insertRuntimePackage(runtimeData);

            // add client platform packages
            List<String> packnames = clientXmlfile.getPackages();
            String full_zipname;
            EtxZipInfo zipi;
            package_id = thisRuntime.getItem().getClient_package_id();
            // A package name with no zip info is skipped with a warning; the remaining packages
            // are still imported and the result stays successful.
            for( String packname : packnames) {
                zipi = clientXmlfile.getZipInfo( packname );
                if(zipi==null)
                {
                    logger.warn("Client zip package not available for {} ({}, {}). Import skipped.",packname,package_id,packname);
                    continue;
                }

                // Built only for the debug message below; the row stores just the zip's bare name.
                full_zipname = parent_folder + File.separator + zipi.getName();
                String platlist = clientXmlfile.getPlatformList(packname);

                // delete all entries with the same name
                api.deleteRuntimePackage(package_id, packname, null);

                // Now add the upto-date package
                runtimeData = new RuntimeData(zipi.getName(),
                        "runtime",
                        thisRuntime.getItem().getRuntime_version(),
                        null,
                        package_id,
                        packname,
                        platlist,
                        null,
                        zipi.getHash(),
                        "md5",
                        "client",
                        null,
                        null,
                        null);

                logger.debug("Importing ({}, {}) as [{}]",package_id,packname,full_zipname);
                api.insertRuntimePackage(runtimeData);
            }

            // add proxy platform packages
            packnames = proxyXmlfile.getPackages();
            package_id = thisRuntime.getItem().getProxy_package_id();
            // Mirrors the client loop for the proxy package id, with side "proxy" and the platform
            // list in the proxy slot.
            for( String packname : packnames) {
                zipi = proxyXmlfile.getZipInfo( packname );
                if(zipi==null)
                {
                    logger.warn("Proxy zip package not available for {} ({}, {}). Import skipped.",packname,package_id,packname);
                    continue;
                }
                full_zipname = parent_folder + File.separator + zipi.getName();
                String platlist = proxyXmlfile.getPlatformList(packname);


                // delete all entries with the same name
                api.deleteRuntimePackage(package_id, packname, null);

                // Now add the upto-date package
                runtimeData = new RuntimeData(zipi.getName(),
                        "runtime",
                        thisRuntime.getItem().getRuntime_version(),
                        null,
                        package_id,
                        packname,
                        null,
                        platlist,
                        zipi.getHash(),
                        "md5",
                        "proxy",
                        null,
                        null,
                        null);

                logger.debug("Importing ({}, {}) as [{}]",package_id,packname,full_zipname);
                api.insertRuntimePackage(runtimeData);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from a delete, a hash calculation or an insert lands here. Rows
            // already inserted for this runtime are removed by the version-wide delete, and the
            // exception message becomes the error text.
            logger.error("Failed to import ZIP package {}. {}", thisRuntime.getVersionFolder(),e);
            // clean up any uncompleted items
            api.deleteRuntimePackage(null,null,thisRuntime.getItem().getRuntime_version());

            result.setResult(false);
            result.appendError(e.getMessage());
        }

        // Only a fully successful import is audited, with the current user's id and IP taken from
        // SecurityContext and the runtime version as the detail.
        if(result.isResult())
        {
            // add import audit entry
            EtxCore.get().audit().logEvent(LogMessage.RUNTIME_ADDED, SecurityContext.getCurrentUserId(),SecurityContext.getCurrentUserIP(),null,thisRuntime.getItem().getRuntime_version());
        }

        return result;
    }

}
