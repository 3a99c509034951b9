/*
 * Tracks which client launcher packages the server can hand out: full installers found directly in
 * the launcher folder, and versioned update zips kept under its "updates" subfolder.
 * updateLocalState rebuilds all of this while holding a lock on the initializing flag. It scans
 * the update folders and keeps each one that has Windows, macOS and Linux x64 zips, then picks the
 * highest version as the active update. Next it enumerates the base installers and publishes
 * everything into a fresh LauncherAvailability. Platform lookups map several alias strings onto
 * one package slot, and zip bytes are read from updates/<version>/<name>. getInstance supplies one
 * shared instance, and updateLocalState must run before any zip-name lookup, because
 * activeLauncherUpdate starts out null.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.model.BaseLauncherItem;
import com.weldero.connectivity.etx.core.model.LauncherAvailability;
import com.weldero.connectivity.etx.core.model.VersionNumber;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveLauncherManager {

    private static Logger logger = LoggerFactory.getLogger(ActiveLauncherManager.class);
    /**
     * One accepted update folder: its parsed version and the zip file name for each platform.
     * updateLocalState sets each name to an empty string when no zip for that platform is found.
     */
    class LauncherUpdate {
        VersionNumber version;
        String windowsZip;
        String linuxZip;
        String linuxArmZip;
        String macosZip;
    }

    /**
     * File names of the full installers for each platform. An array stays null until a scan with
     * state updating finds at least one package for that platform.
     */
    class BaseLaunchers {
        String[] windowsPackages;
        String[] linuxPackages;
        String[] linxuArmPackages;
        String[] macPackages;
    }

    /**
     * Serves two roles: it is the lock object shared by updateLocalState, isReady and
     * getCurrentLauncherAvailability, and it is a flag that reads true while a rebuild is running.
     */
    AtomicBoolean initializing;

    LauncherUpdate activeLauncherUpdate;
    ArrayList<LauncherUpdate> localLauncherUpdates = new ArrayList<>();
    BaseLaunchers localBaseLaunchers;

    private static ActiveLauncherManager instance;
    /**
     * Replaced by a new object on every rebuild, so a caller that holds an earlier reference keeps
     * the old snapshot.
     */
    private LauncherAvailability currentLauncherAvailability;

    private ActiveLauncherManager() {
       initializing = new AtomicBoolean(false);
       localBaseLaunchers = new BaseLaunchers();
       currentLauncherAvailability = new LauncherAvailability();
    }

    public void init() {
        updateLocalState();
    }

    /**
     * Reads under the rebuild lock, so a call made during updateLocalState waits for the rebuild
     * to finish.
     */
    public boolean isReady() {
        synchronized (initializing) {
            return activeLauncherUpdate != null && !activeLauncherUpdate.version.isEmpty();
        }
    }

    /**
     * Creates the single instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static ActiveLauncherManager getInstance() {
        if (instance == null) {
            instance = new ActiveLauncherManager();
        }
        return instance;
    }

    /**
     * Checks the base installers without changing any published state, because updateState is
     * false. Windows, macOS and Linux x64 are required, and a missing one logs an error and
     * returns false. A missing Linux ARM package only logs a warning, so a folder holding .msi,
     * .dmg and .tar.gz launchers but no aarch64 file still returns true.
     */
    public boolean areLauncherBasePackagesReady() {
        ArrayList<String> windowsPkgs = new ArrayList<>();
        ArrayList<String> linuxX64Pkgs = new ArrayList<>();
        ArrayList<String> linuxARM64Pkgs = new ArrayList<>();
        ArrayList<String> macPkgs = new ArrayList<>();
        enumerateAllBasePackages(windowsPkgs, linuxX64Pkgs, linuxARM64Pkgs, macPkgs,false);
        if( 0 == windowsPkgs.size()) {
            logger.error("Missing Windows base Client Launcher package (ETXLauncher.msi or similar)");
            return false;
        }
        if( 0 == macPkgs.size() ) {
            logger.error("Missing MacOS base Client Launcher package (ETXLauncher.dmg or similar)");
            return false;
        }
        if( 0 == linuxX64Pkgs.size() ) {
            logger.error("Missing Linux x64 base Client Launcher package (ETXLauncher.tar.gz or similar)");
            return false;
        }
        if( 0 == linuxARM64Pkgs.size() ) {
            logger.warn("Missing Linux aarch64 base Client Launcher package");
        }

        return true;
    }

    /**
     * Fills the four caller-supplied lists with the names of the base installers it finds. When
     * updateState is true, it also records each file it scans as a BaseLauncherItem and copies the
     * lists into localBaseLaunchers and the availability object.
     */
    protected void enumerateAllBasePackages( ArrayList<String> windowsPkgs, ArrayList<String> linuxX64Pkgs,
                                             ArrayList<String> linuxARM64Pkgs, ArrayList<String> macPkgs, boolean updateState) {
        Path basePackages = Paths.get(ServerDir.getLauncherPath());

        logger.debug("Determining complete list of base Client Launchers.");
        // Only plain files count; subfolders such as updates are skipped below.
        for (final File bFile : basePackages.toFile().listFiles()) {

            if (bFile.isDirectory()) {
                continue;
            }
            String lowerName = bFile.getName().toLowerCase();
            // Names shorter than the 11-character prefix are skipped, so the substring(0, 11)
            // below cannot go past the end of the name.
            if (lowerName.length() < "etxlauncher".length()) {
                continue;
            }

            // An item is created for every candidate name, but it is added only when the extension
            // matches and updateState is true.
            BaseLauncherItem newBaseLauncherItem = currentLauncherAvailability.newBaseLauncherItem();
            // only files starting with ETXLauncher are considered
            if (0 == lowerName.substring(0, 11).compareTo("etxlauncher") ) {
                // Sorts by extension first, then by an "aarch64" marker for the Linux formats, all
                // on the lowercased name. For example, a name ending "-aarch64.rpm" goes to the
                // ARM list and any other .rpm goes to the x64 list. The original, case-preserved
                // file name is what gets stored.
                if (lowerName.endsWith(".rpm")) {
                    if (lowerName.contains("aarch64")) {
                        newBaseLauncherItem.setUri(bFile.getName());
                        newBaseLauncherItem.setPlatform("linux-aarch64");
                        newBaseLauncherItem.setName("Linux aarch64 RPM");
                        if (updateState) {
                            currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                        }
                        linuxARM64Pkgs.add(bFile.getName());
                    } else {
                        newBaseLauncherItem.setUri(bFile.getName());
                        newBaseLauncherItem.setPlatform("linux-x64");
                        newBaseLauncherItem.setName("Linux x86_x64 RPM");
                        if (updateState) {
                            currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                        }
                        linuxX64Pkgs.add(bFile.getName());
                    }
                } else if (lowerName.endsWith(".tar.gz")) {
                    if (lowerName.contains("aarch64")) {
                        newBaseLauncherItem.setUri(bFile.getName());
                        newBaseLauncherItem.setPlatform("linux-aarch64");
                        newBaseLauncherItem.setName("Linux aarch64 TAR");
                        if (updateState) {
                            currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                        }
                        linuxARM64Pkgs.add(bFile.getName());
                    } else {
                        newBaseLauncherItem.setUri(bFile.getName());
                        newBaseLauncherItem.setPlatform("linux-x64");
                        newBaseLauncherItem.setName("Linux x86_x64 TAR");
                        if (updateState) {
                            currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                        }
                        linuxX64Pkgs.add(bFile.getName());
                    }
                } else if (lowerName.endsWith(".msi")) {
                    newBaseLauncherItem.setUri(bFile.getName());
                    newBaseLauncherItem.setPlatform("windows");
                    // An "allusers" marker only changes the display name; both MSI variants go
                    // into the Windows list.
                    if (lowerName.contains("allusers")) {
                        newBaseLauncherItem.setName("Windows MSI (PerMachine)");
                    } else {
                        newBaseLauncherItem.setName("Windows MSI");
                    }
                    if (updateState) {
                        currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                    }
                    windowsPkgs.add(bFile.getName());
                } else if (lowerName.endsWith(".dmg")) {
                    newBaseLauncherItem.setUri(bFile.getName());
                    newBaseLauncherItem.setPlatform("macos");
                    newBaseLauncherItem.setName("MAC (DMG)");
                    if (updateState) {
                        currentLauncherAvailability.addBaseLauncherItem(newBaseLauncherItem);
                    }
                    macPkgs.add(bFile.getName());
                }
            }
        }

        // Fallback for when the scan found nothing for a platform: fixed default names are checked
        // under the data path's clientlaunchers folder, and only their bare file names are added.
        // These fallback entries never get BaseLauncherItem records.
        if( 0 == windowsPkgs.size() ) {
            Path pkg1 = Paths.get(ServerDir.getDataPath(), "clientlaunchers" + File.separator + "ETXLauncher.msi");
            if (Files.exists(pkg1)) {
                windowsPkgs.add(pkg1.toFile().getName());
            }
            Path pkg2 = Paths.get(ServerDir.getDataPath(), "clientlaunchers" + File.separator + "ETXLauncher_AllUsers.msi");
            if (Files.exists(pkg2)) {
                windowsPkgs.add(pkg2.toFile().getName());
            }
        }

        if( 0 == macPkgs.size() ) {
            Path pkg1 = Paths.get(ServerDir.getDataPath(), "clientlaunchers" + File.separator + "ETXLauncher.dmg");
            if (Files.exists(pkg1)) {
                macPkgs.add(pkg1.toFile().getName());
            }
        }

        if( 0 == linuxX64Pkgs.size() ) {
            Path msi1 = Paths.get(ServerDir.getDataPath(), "clientlaunchers" + File.separator + "ETXLauncher.tar.gz");
            if (Files.exists(msi1)) {
                linuxX64Pkgs.add(msi1.toFile().getName());
            }
            Path msi2 = Paths.get(ServerDir.getDataPath(), "clientlaunchers" + File.separator + "ETXLauncher.rpm");
            if (Files.exists(msi2)) {
                linuxX64Pkgs.add(msi2.toFile().getName());
            }
        }

        // Only platforms that have packages overwrite their arrays. For Windows, macOS and Linux
        // x64, an empty list logs an error and leaves the previous array in place, while the ARM
        // array is cleared to null.
        if( updateState ) {
            if (windowsPkgs.size() > 0) {
                localBaseLaunchers.windowsPackages = new String[windowsPkgs.size()];
                for (int j = 0; j < windowsPkgs.size(); j++) {
                    localBaseLaunchers.windowsPackages[j] = windowsPkgs.get(j);
                }
            } else {
                logger.error("Windows base Client Launchers no longer exist in clientlaunchers folder!");
            }
            if (macPkgs.size() > 0) {
                localBaseLaunchers.macPackages = new String[macPkgs.size()];
                for (int j = 0; j < macPkgs.size(); j++) {
                    localBaseLaunchers.macPackages[j] = macPkgs.get(j);
                }
            } else {
                logger.error("MacOS base Client Launcher no longer exists in clientlaunchers folder!");
            }
            if (linuxX64Pkgs.size() > 0) {
                localBaseLaunchers.linuxPackages = new String[linuxX64Pkgs.size()];
                for (int j = 0; j < linuxX64Pkgs.size(); j++) {
                    localBaseLaunchers.linuxPackages[j] = linuxX64Pkgs.get(j);
                }
            } else {
                logger.error("Linux x64 base Client Launchers no longer exist in clientlaunchers folder!");
            }
            if (linuxARM64Pkgs.size() > 0) {
                localBaseLaunchers.linxuArmPackages = new String[linuxARM64Pkgs.size()];
                for (int j = 0; j < linuxARM64Pkgs.size(); j++) {
                    localBaseLaunchers.linxuArmPackages[j] = linuxARM64Pkgs.get(j);
                }
            } else {
                localBaseLaunchers.linxuArmPackages = null; // ARM packages are optional
            }

            // Publishes the arrays as they are, so a platform that has never been found reaches
            // the availability object as null.
            currentLauncherAvailability.setLauncherUrlWindows(localBaseLaunchers.windowsPackages);
            currentLauncherAvailability.setLauncherUrlLinux(localBaseLaunchers.linuxPackages);
            currentLauncherAvailability.setLauncherUrlLinuxArm(localBaseLaunchers.linxuArmPackages);
            currentLauncherAvailability.setLauncherUrlMac(localBaseLaunchers.macPackages);
        }
    }

    /**
     * Holding the lock for the whole rebuild makes isReady and getCurrentLauncherAvailability wait
     * rather than see a half-built state.
     */
    public void updateLocalState() {
        synchronized (initializing) {
            initializing.set(true);
            Path launcherUpdatesPath = Paths.get(ServerDir.getLauncherPath(), "updates");
            // Fresh objects are created so that items and updates from an earlier scan do not
            // build up.
            currentLauncherAvailability = new LauncherAvailability();
            localLauncherUpdates = new ArrayList<>();
            // Without an updates folder, activeLauncherUpdate keeps whatever value it had before,
            // or gets a 0.0.0.0 placeholder below if it had none.
            if (Files.exists(launcherUpdatesPath)) {
                File[] listOfFiles = launcherUpdatesPath.toFile().listFiles();
                for (int i = 0; i < listOfFiles.length; i++) {
                    if (listOfFiles[i].isDirectory()) {
                        LauncherUpdate thisUpdate = new LauncherUpdate();
                        // A folder whose name does not parse yields an empty version and is
                        // skipped with a warning.
                        thisUpdate.version = VersionNumber.toVersion(listOfFiles[i].getName());
                        if (thisUpdate.version.isEmpty()) {
                            logger.warn("Invalid launcher update folder found {}", listOfFiles[i]);
                        } else {
                            // Set to empty strings so the length checks below, and later zip-name
                            // lookups, get "" instead of null.
                            thisUpdate.windowsZip = "";
                            thisUpdate.macosZip = "";
                            thisUpdate.linuxZip = "";
                            thisUpdate.linuxArmZip = "";
                            File[] zipfiles = listOfFiles[i].listFiles();
                            for (int z = 0; z < zipfiles.length; z++) {
                                String name = zipfiles[z].getName();
                                // A zip counts only if its name contains the folder's version text
                                // and the lowercase prefix; unlike the base scan, this match is
                                // case-sensitive. If two files match the same platform marker, the
                                // later one in the listing overwrites the earlier.
                                if (name.endsWith(".zip") && name.contains(thisUpdate.version.toString()) && name.contains("etxlauncher")) {
                                    if (name.contains("windows-all")) {
                                        thisUpdate.windowsZip = name;
                                    } else if (name.contains("macosx-x86_64")) {
                                        thisUpdate.macosZip = name;
                                    } else if (name.contains("linux-x64")) {
                                        thisUpdate.linuxZip = name;
                                    } else if (name.contains("linux-aarch64")) {
                                        thisUpdate.linuxArmZip = name;
                                    }
                                }
                            }
                            // Windows, macOS and Linux x64 zips are all required; the first one
                            // missing logs a warning and the whole update is dropped. The ARM zip
                            // is optional, and for versions at or above 12.0.2 its absence only
                            // logs a warning.
                            if (thisUpdate.windowsZip.length() == 0) {
                                logger.warn("Launcher update folder {} missing windows package.", listOfFiles[i]);
                            } else if (thisUpdate.macosZip.length() == 0) {
                                logger.warn("Launcher update folder {} missing macos package.", listOfFiles[i]);
                            } else if (thisUpdate.linuxZip.length() == 0) {
                                logger.warn("Launcher update folder {} missing linux package.", listOfFiles[i]);
                            } else {
                                if( thisUpdate.version.compare(VersionNumber.toVersion("12.0.2")) >= 0 ) {
                                    if (thisUpdate.linuxArmZip.length() == 0) {
                                        logger.warn("Launcher update folder {} missing linux ARM package.", listOfFiles[i]);
                                    }
                                }
                                localLauncherUpdates.add(thisUpdate);
                            }
                        }
                    }
                }
                activeLauncherUpdate = new LauncherUpdate();
                activeLauncherUpdate.version = VersionNumber.toVersion("0.0.0.0");
                for (LauncherUpdate update : localLauncherUpdates) {
                    if( update.version.compare(activeLauncherUpdate.version) > 0) {
                        activeLauncherUpdate = update;
                    }
                }
            }
            // Reached on the first run when there is no updates folder.
            if (activeLauncherUpdate == null) {
                activeLauncherUpdate = new LauncherUpdate();
                activeLauncherUpdate.version = VersionNumber.toVersion("0.0.0.0");
            }

            // Must follow the choice of active update, since these getters read
            // activeLauncherUpdate.
            currentLauncherAvailability.setLauncherUpdateVersion(activeLauncherUpdate.version);
            // The placeholder's zip names are never set, so with no accepted update these setters
            // receive null.
            currentLauncherAvailability.setLauncherUpdateZipUrlWindows( getPackageNameForPlatform("win"));
            currentLauncherAvailability.setLauncherUpdateZipUrlLinux( getPackageNameForPlatform("linux-x64"));
            currentLauncherAvailability.setLauncherUpdateZipUrlLinuxARM( getPackageNameForPlatform("linux-aarch64"));
            currentLauncherAvailability.setLauncherUpdateZipUrlMacOS( getPackageNameForPlatform("macos"));

            ArrayList<String> windowsPkgs = new ArrayList<>();
            ArrayList<String> linuxX64Pkgs = new ArrayList<>();
            ArrayList<String> linuxARM64Pkgs = new ArrayList<>();
            ArrayList<String> macPkgs = new ArrayList<>();
            // Base packages are scanned last, with updateState true, so their items go into the
            // newly created availability object.
            enumerateAllBasePackages(windowsPkgs, linuxX64Pkgs, linuxARM64Pkgs, macPkgs,true);
            initializing.set(false);
        }
    }

    /**
     * While no usable update is known, every call repeats the full folder scan; if none is still
     * found, it returns the placeholder version.
     */
    public VersionNumber getLauncherVersion() {
        if( !isReady() ) {
            updateLocalState();
        }
        return activeLauncherUpdate.version;
    }

    /**
     * Returns the current snapshot reference, waiting if a rebuild holds the lock.
     */
    public LauncherAvailability getCurrentLauncherAvailability() {
        synchronized (initializing) {
            return currentLauncherAvailability;
        }
    }

    /**
     * Maps platform aliases onto the base installer arrays. An unknown platform yields an empty
     * array, while a known platform with no packages may yield null.
     */
    public String[] getBasePackageNamesForPlatform(String platform) {
        switch (platform) {
            case "win":
            case "windows-all":
            case "windows-x64":
            case "windows-x86":
            case "windows-ia32":
                return localBaseLaunchers.windowsPackages;
            case "linux-x64":
            case "linux":
                return localBaseLaunchers.linuxPackages;
            case "linux-aarch64":
                return localBaseLaunchers.linxuArmPackages;
            case "macos-x86_64":
            case "macos":
                return localBaseLaunchers.macPackages;
            default:
                return new String[0];
        }
    }


    /**
     * Reads activeLauncherUpdate, so it relies on updateLocalState having run at least once.
     */
    public String getPackageNameForPlatform(String platform) {
        return getPackageNameForPlatform(activeLauncherUpdate, platform);
    }

    /**
     * Uses the same aliases as the base lookup; an unknown platform returns an empty string.
     */
    private String getPackageNameForPlatform(LauncherUpdate update, String platform) {
        switch (platform) {
            case "win":
            case "windows-all":
            case "windows-x64":
            case "windows-x86":
            case "windows-ia32":
                return update.windowsZip;
            case "linux-x64":
            case "linux":
                return update.linuxZip;
            case "linux-aarch64":
                return update.linuxArmZip;
            case "macos-x86_64":
            case "macos":
                return update.macosZip;
            default:
                return "";
        }
    }

    /**
     * Reads the named zip from the active update's version folder, with the name used as given. An
     * IOException is rethrown unchecked, carrying only the file name.
     */
    public byte[] getZipFileData(String ZipPackagename) {
        Path thisLauncherFile;
        thisLauncherFile = Paths.get(ServerDir.getLauncherPath(),"updates",activeLauncherUpdate.version.toString(),ZipPackagename);
        try {
            return Files.readAllBytes(thisLauncherFile);
        } catch (IOException e) {
            throw new RuntimeException("Exception during access of local file " + thisLauncherFile.getFileName());
        }
    }

    /**
     * Serves a zip from any accepted update, not only the active one. The version must parse, must
     * compare equal to an entry in localLauncherUpdates, and the platform must map to a non-empty
     * zip name. Each of these failures logs and returns null, while a read failure throws.
     */
    public byte[] getZipFileData(String version, String platform) {
        VersionNumber ver = VersionNumber.toVersion(version);
        if( ver.isEmpty() ) {
            logger.error("Exception during access of launcher file - invalid version requested '" + version + "'");
            return null;
        }

        LauncherUpdate goodVer = null;
        for (LauncherUpdate v : localLauncherUpdates) {
            if (v.version.compare(ver) == 0) {
                goodVer = v;
                break;
            }
        }
        if( goodVer == null ) {
            logger.error("Exception during access of launcher file - non-active launcher version requested '" + version + "'");
            return null;
        }

        // An empty name means the platform is unknown or the requested update has no zip for it.
        String filename = getPackageNameForPlatform(goodVer, platform);
        if( filename.length() == 0 ) {
            logger.error("Exception during access of launcher file - invalid platform requested '" + platform + "'");
                return null;
        }

        Path thisLauncherFile;

        thisLauncherFile = Paths.get(ServerDir.getLauncherPath(),"updates",ver.toString(),filename);

        try {
            return Files.readAllBytes(thisLauncherFile);
        } catch (IOException e) {
            throw new RuntimeException("Exception during access of local file " + thisLauncherFile.getFileName());
        }
    }
}
