/*
 * Manages a server's patch stage folder. It parses subcommand options, lists the staged patch
 * folders, compares them with what is recorded as installed, and moves staged content into the
 * server directories. parseOptions fills optionProperties, and apply, clean, printStatus,
 * runningMinimumApplicationVersion and isVerbose all read it later, so it must run first.
 * Installed state is a fixed base table merged with the .patch-history properties file. Staged
 * state comes from folder names under the stage folder, and PatchFolder.computeState turns each
 * installed/staged pair into a status. apply moves available folders into place with
 * copyDirectory, backs up the old content into the stage folder, and records each component in the
 * history file.
 */
package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.install.data.LocalRuntimeItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep state between calls: optionProperties, basePatchList and installedPatchFolderList
 * are filled by one call and read by later ones. Later calls therefore see whatever earlier calls
 * left behind.
 */
public class PatchMaintainer {
    private static Logger logger = LoggerFactory.getLogger(PatchMaintainer.class);

    /**
     * Holds the parsed options. Most keys are flags whose presence alone is checked, such as
     * verbose, testOnly, testSchedule, safeClean and completeClean. The value keys are
     * ApplyComponentList, statusComponentVersionList, scheduleDate, ApplyMakeRuntimeDefault and
     * MinimumApplicationVersion.
     */
    Properties optionProperties = new Properties();
    /**
     * args[1] is the subcommand and options start at index 2; args[0] is not read here. It returns
     * at the first bad token with the error set. Properties stored before that point stay stored,
     * so a failed parse can leave a partial option set.
     */
    public TaskResult parseOptions(String[] args)
    {
        TaskResult taskResult = new TaskResult();
        boolean schedule_date=false;

        if( args[1].equals("apply")) {
            schedule_date = false;
        } else
        if( args[1].equals("clean")) {
            schedule_date = false;
        } else
        if( args[1].equals("status")) {
            schedule_date = false;
        } else
        if(args[1].equals("schedule")) {
            schedule_date = true;
        }
        else
        {
            // Any subcommand other than apply, clean, status or schedule is rejected before any
            // option is looked at.
            taskResult.setError("Invalid argument " + args[1] + " provided.");
            return taskResult;
        }

        // Options that take a value advance i with ++i, so the value token is consumed and never
        // parsed as an option itself.
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "-v":
                    optionProperties.setProperty("verbose","1");
                    break;
                case "-c":
                    // A value-taking option that is the last token has nothing to read, so it is
                    // reported instead of running past the end of args.
                    if (i + 1 >= args.length) {
                        taskResult.setError("-c requires component(s)");
                        return taskResult;
                    } else {
                        // Stored as the raw comma-separated text; apply splits it on commas and
                        // matches each name against staged components without regard to case.
                        optionProperties.setProperty("ApplyComponentList",args[++i]);
                    }
                    break;
                case "-cv":
                    // -cv is only meaningful for status, because only printStatus() reads
                    // statusComponentVersionList; other subcommands reject it outright.
                    if (!args[1].equals("status")) {
                        taskResult.setError("-cv option not valid for "+args[1]);
                        return taskResult;
                    }
                    if (i + 1 >= args.length) {
                        taskResult.setError("-cv requires component-version");
                        return taskResult;
                    } else {
                        // The raw value is a comma-separated list of component-version pairs, each
                        // split at its first dash later in printStatus().
                        optionProperties.setProperty("statusComponentVersionList",args[++i]);
                    }
                    break;
                case "-d":
                    if (i + 1 >= args.length) {
                        taskResult.setError("-d requires Date argument mm/dd/YYYY-24H.MIN.");
                        return taskResult;

                    } else {
                        try {
                            String dateinput = args[++i];
                            // The pattern expects month/day/four-digit year, a dash, then 24-hour
                            // hour and minute separated by a dot. SimpleDateFormat is lenient by
                            // default, so out-of-range fields roll over, and only text that does
                            // not fit the pattern raises ParseException.
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy-HH.mm");
                            Date dateFound = df.parse(dateinput);
                            // The stored value is Date.toString() of the parsed instant, not the
                            // text the user typed.
                            optionProperties.setProperty("scheduleDate",dateFound.toString());
                        } catch (ParseException e) {
                            taskResult.setError("Invalid date provided -- use mm/dd/YYYY-24H.MIN.\r\n" + e.getMessage());
                            return taskResult;
                        }
                    }
                    break;
                case "-md":
                    // With no following token the version defaults to "latest". With a following
                    // token, that token is always taken as the version, so a later option placed
                    // right after -md is read as its version and rejected.
                    String runtimeVersion;
                    if (i + 1 >= args.length) {
                        runtimeVersion = "latest";
                    } else {
                        runtimeVersion = args[++i];
                        VersionNumber versionNumber = VersionNumber.toVersion(runtimeVersion);
                        // Only tokens that VersionNumber parses to an empty version are rejected
                        // here; "latest" never reaches this check because it is set only in the
                        // no-token branch.
                        if (versionNumber.isEmpty()) {
                            taskResult.setError("Invalid argument " + runtimeVersion + " provided.  Expecting a version string in format maj[.min[.pat[.build]]");
                            return taskResult;
                        }
                    }
                    // apply treats any value that parses to an empty version, which includes
                    // "latest", as a request for the highest staged runtime.
                    optionProperties.setProperty("ApplyMakeRuntimeDefault",runtimeVersion);
                    break;
                case "-testonly":
                    // These flags are silently ignored for other subcommands rather than reported,
                    // unlike -cv.
                    if (args[1].equals("status")) {
                        optionProperties.setProperty("testOnly","1");
                    }
                    break;
                case "-testSchedule":
                    if (args[1].equals("status")) {
                        optionProperties.setProperty("testSchedule","1");
                    }
                    break;
                case "-safe":
                    if (args[1].equals("clean")) {
                        optionProperties.setProperty("safeClean","1");
                    }
                    break;
                case "-complete":
                    if (args[1].equals("clean")) {
                        optionProperties.setProperty("completeClean","1");
                    }
                    break;
                // Same value rules as -md. The stored value is compared in
                // runningMinimumApplicationVersion against the application's own version.
                case "-ver":
                    String applicationVersion;
                    if (i + 1 >= args.length) {
                        applicationVersion = "latest";
                    } else {
                        applicationVersion = args[++i];
                        VersionNumber versionNumber = VersionNumber.toVersion(applicationVersion);
                        if (versionNumber.isEmpty()) {
                            taskResult.setError("Invalid argument " + applicationVersion + " provided.  Expecting a version string in format maj[.min[.pat[.build]]");
                            return taskResult;
                        }
                    }

                    optionProperties.setProperty("MinimumApplicationVersion", applicationVersion);
                    break;
                default:
                    // Any token not matched above, including a stray value, fails the whole parse.
                    taskResult.setError("Invalid argument " + args[i] + " provided.");
                    return taskResult;
            }
        }
        // Reached only when every token was accepted.
        taskResult.setResult(true);
        return taskResult;
    }
    /**
     * available means the staged entry can be applied or unstaged. installed means it matches the
     * installed version. unavailable means it is older or already unstaged. unstage is set by the
     * PatchFolder constructor for unstage-prefixed versions. invalid covers bad versions or
     * unknown components.
     */
    public enum PatchFolderStatus
    {
        available,
        installed,
        unavailable,
        unstage,
        invalid
    }
    /**
     * Always returns false; nothing in this class reads it.
     */
    public boolean allowRunningServer()
    {
        return false;
    }
    /**
     * One component at one version. It represents a base-table entry, a .patch-history entry or a
     * stage folder. folderName holds the stage folder name or the history key, and unstage marks
     * versions written with the unstage- prefix. Instances sort by component and then by version.
     */
    class PatchFolder implements Comparable<PatchFolder> {
        String folderName;
        String component;
        VersionNumber versionNumber;
        LocalDateTime date;
        PatchFolderStatus status;
        Boolean unstage;

        /**
         * Example: component core_jre with version "unstage-12.0.3.6560" gives versionNumber
         * 12.0.3.6560, status unstage and unstage true, then returns early. A null version leaves
         * versionNumber null with status installed and unstage false.
         */
        public PatchFolder(String folderName,String component,String version)
        {
            this.folderName = folderName;
            this.component = component;
            if(version != null) {
                // The prefix test ignores case and needs text longer than "unstage-", so the bare
                // text "unstage-" is parsed as an ordinary version string.
                if(version.length()>"unstage-".length() && version.substring(0,"unstage-".length()).compareToIgnoreCase("unstage-") == 0)
                {
                    this.versionNumber = VersionNumber.toVersion(version.substring("unstage-".length(),version.length()));
                    this.status = PatchFolderStatus.unstage;
                    this.unstage = true;
                    return;
                }
                else {
                    this.versionNumber = VersionNumber.toVersion(version);
                }
            }
            else
                this.versionNumber = null;

            this.status = PatchFolderStatus.installed;
            this.unstage = false;
        }
        /**
         * Parses ISO local date-time text, the form LocalDateTime.toString() writes in
         * updatePatchHistory. Any other text throws DateTimeParseException out of
         * generateInstalledList.
         */
        public void setDate(String dateString)
        {
            this.date = LocalDateTime.parse(dateString);
        }
        public void setDate(LocalDateTime date) { this.date = date; }
        public void setVersionNumber(VersionNumber versionNumber){
            this.versionNumber = versionNumber;
        }
        /**
         * Both compare overloads delegate to VersionNumber.compare, so a null versionNumber here
         * throws NullPointerException.
         */
        public int compare(String version) { return this.versionNumber.compare(VersionNumber.toVersion(version));}
        public int compare(PatchFolder other) { return this.versionNumber.compare(other.versionNumber); }
        /**
         * The receiver is the installed entry and the argument is the staged or queried entry;
         * only the argument's status is changed. The rules are: an empty version is invalid; both
         * unstage is unavailable; a newer argument is available whenever either side is unstage;
         * with neither side unstage, the result is newer available, equal installed, older
         * unavailable.
         */
        public void computeState(PatchFolder patchFolder)
        {
            if(patchFolder.versionNumber.isEmpty())
                patchFolder.status = PatchFolderStatus.invalid;
            else if(patchFolder.unstage && this.unstage)
                patchFolder.status = PatchFolderStatus.unavailable;
            else if(!patchFolder.unstage && this.unstage)
            {
                // An installed entry marked unstage is replaced only by a strictly newer normal
                // folder. An equal or older normal folder is unavailable, never installed.
                if(this.versionNumber.compare(patchFolder.versionNumber) < 0)
                    patchFolder.status = PatchFolderStatus.available;
                else
                    patchFolder.status = PatchFolderStatus.unavailable;
            }
            else if(patchFolder.unstage && !this.unstage)
            {
                // Example: installed core_jre 12.0.0.5410 against staged
                // core_jre-unstage-12.0.3.6560 compares below zero, so the staged entry becomes
                // available and getStatus shows "Available (for unstaging)".
                if(this.versionNumber.compare(patchFolder.versionNumber) < 0)
                    patchFolder.status = PatchFolderStatus.available;
                else
                    patchFolder.status = PatchFolderStatus.unavailable;
            }
            else {
                switch (this.versionNumber.compare(patchFolder.versionNumber)) {
                    case -1:
                        patchFolder.status = PatchFolderStatus.available;
                        break;
                    case 0:
                        patchFolder.status = PatchFolderStatus.installed;
                        break;
                    case 1:
                        patchFolder.status = PatchFolderStatus.unavailable;
                        break;
                    default:
                        patchFolder.status = PatchFolderStatus.invalid;
                        break;
                }
            }
        }
        /**
         * Turns status into the label printed by the status tables. unstage refines available and
         * unavailable, so an unavailable unstage entry reads "Unstaged".
         */
        public String getStatus()
        {
            switch(this.status)
            {
                case available:
                    if(this.unstage)
                        return "Available (for unstaging)";
                    else
                        return "Available";
                case installed:
                    return "Installed";
                case unavailable:
                    if(this.unstage)
                        return "Unstaged";
                    else
                        return "Unavailable";
                case unstage:
                    return "Unavailable (unstaged)";
                case invalid:
                default:
                    return "Invalid";
            }
        }
        /**
         * Component names are compared with case-sensitive String.compareTo, unlike the
         * case-insensitive matching used elsewhere. Equal components fall back to version order.
         * Collections.sort in the print methods relies on this.
         */
        @Override
        public int compareTo(PatchFolder o) {

            int x = this.component.compareTo(o.component);
            if(x == 0)
                return this.compare(o);
            return x;
        }
    }

    /**
     * Component names paired with the version taken as installed when .patch-history says nothing
     * newer. getBasePatchList may rewrite the core_jre row at runtime.
     */
    static private final String[][] basePatchStrings = {
            {"core_bin","12.0.0.5410"},
            {"core_java","12.0.0.5410"},
            {"core_jre","12.0.0.5410"},
            {"core_jdk","12.0.3.0"},
            {"core_scripts","12.0.0.5410"},
            {"core_filedepot","12.0.0.5410"},
            {"etxdb_libexec","12.0.0.5410"},
            {"webapp_main","12.0.0.5410"},
            {"data_runtimes","12.0.0.5410"},
            {"data_nodepackages","12.0.0.5410"},
            {"data_clientlaunchers_updates","12.0.0.5411"},
            {"data_clientlaunchers_base","12.0.0.5411"},
    };

    /**
     * Rebuilt on every getBasePatchList call, so objects from an earlier call are not updated by a
     * later one.
     */
    private ArrayList<PatchFolder> basePatchList;
    /**
     * Cached installed view, replaced by each generateInstalledList call and returned as-is by
     * getInstalledList. Sorting it in printStatus reorders this shared list.
     */
    private ArrayList<PatchFolder> installedPatchFolderList;

    /**
     * Builds fresh PatchFolder objects from basePatchStrings with empty folder names. Each base
     * entry starts with status installed, except a rewritten core_jre row, which becomes unstage.
     */
    private List<PatchFolder> getBasePatchList()
    {
        basePatchList = new ArrayList<PatchFolder>();
        for(String[] item: basePatchStrings)
        {
            // When the lib/jre folder is absent, the core_jre row is rewritten to an unstage
            // version. The change is made in the shared static array, so it persists for every
            // later call in the same process.
            if("core_jre".compareToIgnoreCase(item[0])==0)
            {
                Path jrefldr = Paths.get(ServerDir.getLibPath(),"jre");
                if(!jrefldr.toFile().exists())
                    item[1] = "unstage-12.0.3.6560";
            }

            basePatchList.add(new PatchFolder("",item[0],item[1]));
        }

        return basePatchList;
    }
    /**
     * Maps a component to the directory it patches. data_runtimes and data_clientlaunchers_updates
     * include the entry's version, so each version gets its own subfolder. Unknown components
     * return null, and apply then logs "wrong value" and skips them.
     */
    private Path getRealPath(PatchFolder patchFolder) {
        switch(patchFolder.component)
        {
            case "core_bin":
                return Paths.get(ServerDir.getBinPath());
            case "core_java":
                return Paths.get(ServerDir.getLibPath(),"java");
            case "core_jre":
                return Paths.get(ServerDir.getLibPath(),"jre");
            case "core_jdk":
                return Paths.get(ServerDir.getLibPath(),"jdk");
            case "core_scripts":
                return Paths.get(ServerDir.getLibPath(),"scripts");
            case "core_filedepot":
                return Paths.get(ServerDir.getLibPath("filedepot"));
            case "etxdb_libexec":
                return Paths.get(ServerDir.getLibPath(),"libexec");
            case "webapp_main":
                return Paths.get(ServerDir.getWebappPath());
            case "data_runtimes":
                return Paths.get(ServerDir.getRuntimePath(),"patch",patchFolder.versionNumber.toString());
            case "data_nodepackages":
                return Paths.get(ServerDir.getNodePackgesPath());
            case "data_clientlaunchers_updates":
                return Paths.get(ServerDir.getLauncherPath(),"updates",patchFolder.versionNumber.toString());
            case "data_clientlaunchers_base":
                return Paths.get(ServerDir.getLauncherPath());
        }
        return null;
    }

    /**
     * Accepts "1" or any-case "true"; parseOptions only ever stores "1".
     */
    private boolean isVerbose() {
        String val = optionProperties.getProperty("verbose");
        if(val == null)
            return false;
        return (val.compareTo("1")==0 || val.compareToIgnoreCase("true") == 0);
    }

    /**
     * Loads lib/.patch-history as UTF-8 properties and rebuilds the installed cache from it. It
     * reports failure only for I/O errors while reading.
     */
    protected TaskResult readInstalledPatchHistory()
    {
        TaskResult result = new TaskResult();
        result.setResult(true);

        Properties patchProperties = new Properties();
        Path patchHistoryPath = Paths.get(ServerDir.getLibPath(), ".patch-history");
        logger.info("Loading patch history from {}:",patchHistoryPath.toString());
        File f = patchHistoryPath.toFile();
        // A missing history file is not an error. In that case the installed cache is left as it
        // was, and getInstalledList falls back to the base table if the cache is still null.
        if(f.exists())
        {
            try (FileInputStream fis = new FileInputStream(f);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8))
            {
                patchProperties.load(isr);
                // Replaces installedPatchFolderList, so callers that read the history first see
                // statuses computed against it.
                generateInstalledList(patchProperties);
            }
            catch (IOException e)
            {
                String msg = String.format("Failed to load file %s. %s", patchHistoryPath.toString(), e.getMessage());
                logger.warn(msg);
                result.setResult(false);
                result.setError(msg);
                return result;
            }
        }
        return result;
    }
    protected TaskResult updatePatchHistory(PatchFolder patchFolder)
    {
        TaskResult result = new TaskResult();
        result.setResult(true);

        Properties patchProperties = new Properties();
        Path patchHistoryPath = Paths.get(ServerDir.getLibPath(), ".patch-history");
        logger.info("Updating patch history {}:",patchHistoryPath.toString());

        LocalDateTime date = LocalDateTime.now();
        String strkeyverdate;
        if(patchFolder.unstage)
            strkeyverdate = patchFolder.component+"-unstage-"+patchFolder.versionNumber.toString();
        else
            strkeyverdate = patchFolder.component+"-"+patchFolder.versionNumber.toString();
        String strvalverdate = date.toString();
        // The -latest key is overwritten on each update and generateInstalledList skips it, so the
        // installed view is built from the per-version keys alone.
        String strkeylatest = patchFolder.component+"-latest";
        String strvallatest = patchFolder.versionNumber.toString();
        logger.info("Adding " + strkeyverdate + "=" + strvalverdate);

        File f = patchHistoryPath.toFile();
        // Existing entries are loaded first so that the rewrite keeps the whole history and adds
        // only the two new keys.
        if(f.exists()) {
            try (FileInputStream fis = new FileInputStream(f);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8))
            {
                patchProperties.load(isr);
            }
            catch (IOException e)
            {
                String msg = String.format("Failed to load file %s. %s", patchHistoryPath.toString(), e.getMessage());
                logger.warn(msg);
                result.setResult(false);
                result.setError(msg);
                return result;
            }
        }
        patchProperties.setProperty(strkeyverdate,strvalverdate);
        patchProperties.setProperty(strkeylatest,strvallatest);

        // Opening the FileOutputStream truncates or creates the file before store writes the
        // merged properties, so a failure part-way can leave the file incomplete.
        try (FileOutputStream fos = new FileOutputStream(f);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            String comments = "# Automatically generated patch history file\n# Contains list of patch components, versions and local dates (for patches applied post install)";
            f.createNewFile();
            patchProperties.store(osw,comments);
            result.setResult(true);
        }
        catch (IOException e)
        {
            // When writing fails, the error carries the two key=value lines so they can be added
            // by hand; apply appends this text to its result string and carries on.
            String manual_add = String.format("Please add the following rows to file %s:\n%s=%s\n%s=%s\n",f.toString(), strkeyverdate, strvalverdate, strkeylatest, strvallatest);
            result.setError(manual_add);
            result.setResult(false);
        }
        return result;
    }
    /**
     * Returns the cache when present. Otherwise it builds a base-table-only view without reading
     * the history file.
     */
    public List<PatchFolder> getInstalledList()
    {
        if(installedPatchFolderList == null)
            return generateInstalledList(null);
        else
            return installedPatchFolderList;
    }

    /**
     * Merges history keys into the base table. It first keeps the highest history entry per
     * component, then lifts each base entry to its matching history version, then sets each
     * history entry's status against that base entry. Base components with no usable history are
     * appended, and the merged list becomes the new cache.
     */
    public List<PatchFolder> generateInstalledList(Properties patchHistoryContents)
    {
        List<PatchFolder> installed = getBasePatchList();
        ArrayList<PatchFolder> missing = new ArrayList<PatchFolder>();

        this.installedPatchFolderList = new ArrayList<PatchFolder>();
        // With no history, the base objects themselves become the installed list, with the
        // statuses the constructor gave them.
        if(patchHistoryContents == null)
        {
            this.installedPatchFolderList.addAll(installed);
            return this.installedPatchFolderList;
        }
        Set<String> keys = patchHistoryContents.stringPropertyNames();
        for(String key:keys)
        {
            // Keys split at the first dash; component names contain no dash. Example:
            // "core_jre-unstage-12.0.3.6560" gives component core_jre and version text
            // "unstage-12.0.3.6560". Keys starting with a dash or having none are ignored.
            int dashPos = key.indexOf("-");
            if(dashPos <=0 )
                continue;
            String component = key.substring(0,dashPos);
            String versionOrLatest = key.substring(dashPos+1);
            // component-latest keys only repeat the newest version, so they are skipped rather
            // than parsed as versions.
            if("latest".compareToIgnoreCase(versionOrLatest)==0)
                continue;
            PatchFolder patchFolder = new PatchFolder(key,component,versionOrLatest);
            // The key's value must be an ISO timestamp; see setDate(String).
            patchFolder.setDate(patchHistoryContents.getProperty(key));

            boolean addPatchFolder = true;
            for(PatchFolder checkDuplicate: installedPatchFolderList)
            {
                if(checkDuplicate.component.compareToIgnoreCase(patchFolder.component)==0)
                {
                    addPatchFolder = false;
                    if(checkDuplicate.versionNumber.compareTo(patchFolder.versionNumber)<0)
                    {
                        checkDuplicate.setVersionNumber(patchFolder.versionNumber);
                        checkDuplicate.setDate(patchFolder.date);
                        checkDuplicate.folderName = patchFolder.folderName;
                        checkDuplicate.unstage= patchFolder.unstage;
                    }
                }
            }
            if(addPatchFolder)
                installedPatchFolderList.add(patchFolder);
        }

        //In verbose mode, raise the data_runtimes entry to the highest runtime version found locally
        boolean foundRuntime = false;
        // Verbose mode also asks ActiveRuntimeManager for the highest locally present runtime and
        // raises the data_runtimes entry to it. The folder name becomes the name of that runtime's
        // parent directory.
        if(isVerbose()) {

            ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
            activeRuntimeManager.updateLocalState();
            LocalRuntimeItem localRuntimeItem = activeRuntimeManager.getHighestVersionedLocalRuntimeItem();
            VersionNumber localRuntimeHighestVer = VersionNumber.toVersion(localRuntimeItem.getRuntimeVersion());
            for (PatchFolder checkDuplicate : installedPatchFolderList) {
                if (checkDuplicate.component.compareToIgnoreCase("data_runtimes") == 0) {
                    foundRuntime=true;
                    if (checkDuplicate.versionNumber.compareTo(localRuntimeHighestVer) < 0) {
                        checkDuplicate.setVersionNumber(localRuntimeHighestVer);
                        checkDuplicate.folderName = localRuntimeItem.getFullPath().getParent().getFileName().toString();
                        checkDuplicate.unstage = false;
                    }
                }
            }
            // With no data_runtimes history entry, the base entry is raised instead, so the merge
            // below still sees the local runtime version.
            if(!foundRuntime)
            {
                for (PatchFolder checkDuplicate : installed) {
                    if (checkDuplicate.component.compareToIgnoreCase("data_runtimes") == 0) {
                        if (checkDuplicate.versionNumber.compareTo(localRuntimeHighestVer) < 0) {
                            checkDuplicate.setVersionNumber(localRuntimeHighestVer);
                            checkDuplicate.folderName = localRuntimeItem.getFullPath().getParent().getFileName().toString();
                        }
                    }
                }
            }

        }
        for (PatchFolder masterLatest: installed)
        {
            boolean found = false;
            for(PatchFolder patch:installedPatchFolderList)
            {
                if(masterLatest.component.compareToIgnoreCase(patch.component)==0)
                {
                    // A history version equal to or newer than the base lifts the base entry. An
                    // older history version leaves the base version in place, so its history entry
                    // is later computed as unavailable.
                    if(masterLatest.compare(patch) <=0) {
                        masterLatest.setVersionNumber(patch.versionNumber);
                        masterLatest.setDate(patch.date);
                        found=true;
                    }
                }
            }
            // Base components without a usable history entry are collected here and appended after
            // the loop, so every base component appears in the installed list.
            if(!found)
                missing.add(masterLatest);

            // The receiver is the possibly raised base entry, so unstage flags from the base
            // table, such as a rewritten core_jre row, steer the result.
            for(PatchFolder patch:installedPatchFolderList)
            {
                if(masterLatest.component.compareToIgnoreCase(patch.component)==0)
                {
                    masterLatest.computeState(patch);
                }
            }
        }

        if(!missing.isEmpty())
            this.installedPatchFolderList.addAll(missing);
        return this.installedPatchFolderList;
    }
    /**
     * Sets a staged entry's status against the first installed entry with the same component,
     * matched without regard to case.
     */
    protected void computeState(PatchFolder patchFolder)
    {
        for(PatchFolder installed:getInstalledList())
        {
            if(installed.component.compareToIgnoreCase(patchFolder.component)==0)
            {
                installed.computeState(patchFolder);
                return;
            }
        }
        // Reached only when the installed list has no such component. A component from the base
        // table then becomes available unless it is unstage, in which case its status is left as
        // it was. Any other component falls through to invalid.
        List<PatchFolder> installed = getBasePatchList();
        for (PatchFolder masterLatest: installed)
        {
            if(patchFolder.component.compareToIgnoreCase(masterLatest.component)==0) {
                if (!patchFolder.unstage)
                    patchFolder.status=PatchFolderStatus.available;
                return;
            }
        }

        //not found
        patchFolder.status = PatchFolderStatus.invalid;
    }

    /**
     * Stage folder is <run path>/patch-stage. Staged patches are read from here, and apply writes
     * backups here too.
     */
    public Path getPatchStage()
    {
        return Paths.get(ServerDir.getRunPath(), "patch-stage");
    }

    /**
     * Turns each subfolder of the stage folder into a PatchFolder named component-version or
     * component-unstage-version and sets its status. It returns an empty list when the stage
     * folder does not exist.
     */
    protected ArrayList<PatchFolder> generateStagedList()
    {
        ArrayList<PatchFolder> localUpdates = new ArrayList<PatchFolder>();

        Path patchStage = getPatchStage();
        logger.info("Searching for patch contents in {}",patchStage.toString());
        if (!Files.exists(patchStage))
        {
            return localUpdates;
        }
        File[] listOfFiles = getPatchStage().toFile().listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isDirectory()) {
                // Created with a null version, so the constructor's defaults apply until the
                // fields below are filled in from the folder name.
                PatchFolder thisUpdate = new PatchFolder(listOfFiles[i].getName(), "", null);
                String component = listOfFiles[i].getName();
                // A .bak folder is never treated as a patch.
                if (component.compareToIgnoreCase(".bak") == 0)
                    continue;

                int splitpos = component.indexOf("-");
                if (splitpos == -1) {
                    logger.warn("Invalid patch stage folder found {}. Missing separator.", component);
                    continue;
                }
                thisUpdate.component = component.substring(0, splitpos);
                //parse the version without unstage
                String versionOrunstaged = component.substring(splitpos + 1);
                // The same prefix test as the constructor. "core_jre-unstage-12.0.3.6560" becomes
                // an unstage entry with version 12.0.3.6560.
                if (versionOrunstaged.length() > "unstage-".length() && versionOrunstaged.substring(0, "unstage-".length()).compareToIgnoreCase("unstage-") == 0) {
                    thisUpdate.unstage = true;
                    thisUpdate.versionNumber = VersionNumber.toVersion(versionOrunstaged.substring("unstage-".length()));
                }
                else {
                    thisUpdate.unstage = false;
                    thisUpdate.versionNumber = VersionNumber.toVersion(versionOrunstaged);
                }

                // Folders whose version text does not parse are logged and left out of every
                // listing, so apply and clean never touch them.
                if (thisUpdate.versionNumber.isEmpty()) {
                    logger.warn("Invalid patch stage folder found {}.  Version is badly formed.",component);
                    continue;
                }

                // An empty folder only makes sense as an unstage marker, so empty normal folders
                // are skipped. Unstage folders may be empty.
                if(!thisUpdate.unstage && listOfFiles[i].listFiles().length == 0)
                {
                    logger.warn("Invalid patch stage folder found {}",component);
                    continue;
                }
                computeState(thisUpdate);

                localUpdates.add(thisUpdate);
            }
        }
        return localUpdates;
    }
    /**
     * Recreates the tree under source at target, with source itself mapped onto target. When
     * moveFile is true, each file is deleted after it is copied and each directory after its
     * contents, so a complete run empties and removes source.
     */
    public static void copyDirectory(Path source, Path target, boolean moveFile) throws IOException {
        // Symbolic links to directories are followed and their contents copied; links met as files
        // are copied as links because of NOFOLLOW_LINKS in visitFile.
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        Files.walkFileTree(source, opts, Integer.MAX_VALUE, new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes sourceBasic) throws IOException {
                // createDirectories does not fail if the directory already exists, so copying onto
                // an existing target merges into it.
                Path targetDir = Files.createDirectories(target.resolve(source.relativize(dir)));
                try {
                    // Each attribute group is copied on a best-effort basis. A file system without
                    // that view returns null or throws, and the failure is only logged at debug
                    // level, so the directory is still created.
                    DosFileAttributeView dosAttrs
                            = Files.getFileAttributeView(dir, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                    if (dosAttrs != null) {
                        DosFileAttributes sourceDosAttrs = dosAttrs.readAttributes();
                        DosFileAttributeView targetDosAttrs = Files.getFileAttributeView(targetDir, DosFileAttributeView.class);
                        targetDosAttrs.setArchive(sourceDosAttrs.isArchive());
                        targetDosAttrs.setHidden(sourceDosAttrs.isHidden());
                        targetDosAttrs.setReadOnly(sourceDosAttrs.isReadOnly());
                        targetDosAttrs.setSystem(sourceDosAttrs.isSystem());
                    }
                } catch (Exception ee) {
                    logger.debug("Skipping DosFileAttribute - " + ee.getMessage());
                }
                try {
                    // Copies permissions and group but not owner.
                    PosixFileAttributeView posixAttrs
                            = Files.getFileAttributeView(dir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                    if (posixAttrs != null) {
                        PosixFileAttributes sourcePosix = posixAttrs.readAttributes();
                        PosixFileAttributeView targetPosix = Files.getFileAttributeView(targetDir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                        Set<PosixFilePermission> per = sourcePosix.permissions();
                        targetPosix.setPermissions(per);
                        targetPosix.setGroup(sourcePosix.group());
                    }
                } catch (Exception ee) {
                    logger.debug("Skipping PosixFileAttribute - " + ee.getMessage());
                }
                // Each user-defined attribute is read into a buffer of its exact size and flipped
                // before writing, so the written value covers exactly the bytes read.
                try {
                    UserDefinedFileAttributeView userAttrs = Files.getFileAttributeView(dir, UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                    if (userAttrs != null) {
                        UserDefinedFileAttributeView targetUser = Files.getFileAttributeView(targetDir, UserDefinedFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                        for (String key : userAttrs.list()) {
                            ByteBuffer buffer = ByteBuffer.allocate(userAttrs.size(key));
                            userAttrs.read(key, buffer);
                            buffer.flip();
                            targetUser.write(key, buffer);
                        }
                    }
                } catch (Exception ee) {
                    logger.debug("Skipping UserDefinedFileAttribute - " + ee.getMessage());
                }
                // Copies the source directory's modified, access and creation times from the
                // attributes the walk already read.
                try {
                    BasicFileAttributeView targetBasic = Files.getFileAttributeView(targetDir, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                    targetBasic.setTimes(sourceBasic.lastModifiedTime(), sourceBasic.lastAccessTime(), sourceBasic.creationTime());
                } catch (Exception ee) {
                    logger.debug("Skipping BasicFileAttribute - " + ee.getMessage());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // REPLACE_EXISTING lets a patch overwrite files already present in the target, and
                // COPY_ATTRIBUTES carries file timestamps and permissions over.
                Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                if(moveFile)
                    Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
                // Any unreadable entry aborts the whole walk by rethrowing, so callers get the
                // IOException with part of the tree already copied or moved.
                throw e;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                // postVisitDirectory runs after a directory's entries are visited, so with
                // moveFile the now-empty source directory can be removed.
                if (e != null)
                    throw e;
                if(moveFile)
                    Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Applies every available staged folder, or only those named by -c. Runtimes are applied
     * first, then the other components one by one. On a failure that could not be undone it
     * returns straight away with a CRITICAL FAILURE error. History-write failures are only
     * appended to the result string.
     */
    public TaskResult apply()
    {
        TaskResult taskResult = new TaskResult();
        // Loads the history first so that staged statuses, and so the available list, are computed
        // against it; a failed read stops the apply.
        taskResult=readInstalledPatchHistory();
        if(!taskResult.isResult())
            return taskResult;
        taskResult.setResultString("");
        boolean printSuccess = false;
        StringBuilder sbReturn = new StringBuilder();

        String[] applyComponentsArray = null;
        String applyComponents = optionProperties.getProperty("ApplyComponentList");
        // Example: -c core_bin,webapp_main keeps only available staged folders whose component
        // equals one of those names regardless of case. Names with no available folder are dropped
        // silently unless nothing at all matches.
        if (applyComponents != null) {
            applyComponentsArray = applyComponents.split(",");
        }

        List<PatchFolder> availableList;
        if (applyComponentsArray != null) {
            ArrayList<PatchFolder> filteredList = new ArrayList<>();

            for (PatchFolder avail : getAvailableList()) {
                for (String component : applyComponentsArray) {
                    if (avail.component.compareToIgnoreCase(component) == 0) {
                        filteredList.add(avail);
                        break;
                    }
                }
            }
            availableList = filteredList;
            if (availableList.isEmpty()) {
                taskResult.setResult(false);
                taskResult.setError("No matching components to apply in provided list: " + applyComponents);
                return taskResult;
            }
        } else {
            availableList = getAvailableList();
        }
        // makeDefault only depends on -md being present; the version choice happens below.
        boolean makeDefault = optionProperties.getProperty("ApplyMakeRuntimeDefault") != null;
        String newDefaultVersion = optionProperties.getProperty("ApplyMakeRuntimeDefault");

        //check to make sure that new default exists and is used...

        //Runtimes are handled first, separately from the other components.
        ArrayList<PatchFolder> runtimesAvailable = new ArrayList<PatchFolder>();
        // Runtimes are collected separately because they go to per-version folders and may set the
        // default runtime, unlike the other components.
        for (PatchFolder patchFolder : availableList) {
            if (patchFolder.component.compareToIgnoreCase("data_runtimes") == 0) {
                runtimesAvailable.add(patchFolder);
            }
        }
        //Now delete previous temporary runtime installation directory and store the new runtimes
        if (!availableList.isEmpty()) {
            //Move associated files into their final locations

            VersionNumber makeDefaultVersion = null;
            // Example: with -md 12.0.3.7000 and staged runtimes 12.0.3.6900 and 12.0.3.7000, only
            // the exact match is chosen. With -md and no value, "latest" parses to an empty
            // version, so the highest staged runtime is chosen.
            if (makeDefault) {
                //if provided, we ensure that version exists.
                VersionNumber latestVersion = VersionNumber.toVersion(newDefaultVersion);
                for (PatchFolder patchFolder : runtimesAvailable) {
                    if (latestVersion.isEmpty()) {
                        if (makeDefaultVersion == null)
                            makeDefaultVersion = patchFolder.versionNumber;
                        else if (makeDefaultVersion.compare(patchFolder.versionNumber) < 0)
                            makeDefaultVersion = patchFolder.versionNumber;
                    } else if (latestVersion.compare(patchFolder.versionNumber) == 0) {
                        makeDefaultVersion = patchFolder.versionNumber;
                        break;
                    }
                }
                // Fails before any runtime is moved, so an -md value that matches nothing leaves
                // the install untouched.
                if (makeDefaultVersion == null) {
                    taskResult.setError("Invalid -md " + newDefaultVersion + " value.  There is no matching runtime within this patch.");
                    taskResult.setResult(false);
                    return taskResult;
                }
            }

            // If the default data directory exists, runtimes go to getRealPath (runtime
            // path/patch/<version>); otherwise they go straight to runtime path/<version>.
            boolean firstTimeRuntimeLocation=true;
            if (Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir()))
                firstTimeRuntimeLocation = false;

            for (PatchFolder patchFolder : runtimesAvailable) {
                ArrayList<String> runtimesIncluded = new ArrayList<String>();

                Path srcPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);
                Path realLocation;
                if(!firstTimeRuntimeLocation)
                    realLocation=getRealPath(patchFolder);
                else
                    realLocation= Paths.get(ServerDir.getRuntimePath(),patchFolder.versionNumber.toString());

                if (realLocation == null) {
                    logger.warn("wrong value");
                    continue;
                }

                try {
                    // An existing folder for this runtime version is deleted first, so the new
                    // content does not merge into old files.
                    if (realLocation.toFile().exists())
                        FileUtils.deleteDirectory(realLocation.toFile());

                    // An unstage runtime only deletes the target folder and its stage folder;
                    // nothing is copied.
                    if (patchFolder.unstage) {
                        logger.info("Unstaged {}", realLocation.toString());
                        FileUtils.deleteDirectory(srcPatchFolder.toFile());
                    } else {
                        // Parent directories are created first because copyDirectory creates only
                        // the folders beneath target.
                        realLocation.getParent().toFile().mkdirs();
                        logger.info("Patching {} to {}", srcPatchFolder.toString(), realLocation.toString());
                        // The stage folder is moved, not copied, so a successful apply leaves no
                        // stage folder for this runtime.
                        copyDirectory(srcPatchFolder, realLocation, true);
                        runtimesIncluded.add(patchFolder.versionNumber.toString());
                    }
                } catch (IOException e) {
                    String msg = "CRITICAL FAILURE:  Patch apply " + patchFolder.folderName + " failed." + e.getMessage();
                    logger.error(msg);
                    taskResult.setError(msg);
                    taskResult.setResult(false);
                    return taskResult;
                }
                // Only the runtime whose version equals makeDefaultVersion gets the marker.
                boolean thisWasMadeDefault = makeDefaultVersion != null ? makeDefaultVersion.compare(patchFolder.versionNumber) == 0 : false;
                if (thisWasMadeDefault) {
                    //Make sure (in case of failure) that new runtimes become the new default and that
                    //the admin can easily adjust it.
                    Path makeDefaultPath = realLocation.resolve(Paths.get("makeDefault"));

                    //touch the makeDefault file
                    try {
                        // An empty makeDefault file is created inside the runtime folder. Failing
                        // to create it only logs a warning and does not fail the apply.
                        makeDefaultPath.toFile().createNewFile();
                    } catch (IOException e) {
                        logger.warn("Unable to ensure that new runtime will become the new default runtime. You will need to manually adjust the default runtime.");
                    }
                }
                TaskResult updatePatchHistoryResult = updatePatchHistory(patchFolder);
                if (!updatePatchHistoryResult.isResult()) {
                    taskResult.setResultString(taskResult.getResultString() + "\n" + updatePatchHistoryResult.getError());
                } else {
                    printSuccess = true;
                    sbReturn.append("Installed runtime " + patchFolder.versionNumber + "\n");
                }
            }
        }

        // Taken once before the loop, so backup names below use the installed versions as they
        // were before this apply.
        List<PatchFolder> installedList = getInstalledList();
        for (PatchFolder patchFolder : availableList) {
            // Matching is done on the lower-cased component name, so staged folders match
            // regardless of case.
            switch (patchFolder.component.toLowerCase()) {
                //runtimes handled previously.
                case "data_runtimes":
                    continue;
                // The old entries are listed before the copy so anything the new package did not
                // bring can be removed afterwards. nodepackage.properties is always kept.
                case "data_nodepackages":
                    //Copy the new node packages, then delete the old content except nodepackage.properties
                    File[] listOfFiles = getRealPath(patchFolder).toFile().listFiles();

                    Path srcPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);
                    List<String> newFileNames = Arrays.asList(srcPatchFolder.toFile().list());
                    try {
                        logger.info("Copy {} to {}", srcPatchFolder.toString(), getRealPath(patchFolder).toString());
                        copyDirectory(srcPatchFolder, getRealPath(patchFolder),true);
                        //remove the old content not replaced by the new package, except nodepackage.properties
                        for (File oldFiles : listOfFiles) {
                            if (oldFiles.getName().compareToIgnoreCase("nodepackage.properties") == 0)
                                continue;
                            if (newFileNames.contains(oldFiles.getName()))
                                continue;
                            // File.delete removes only files and empty directories, so an old
                            // non-empty subfolder stays in place and a warning is logged.
                            if (!oldFiles.delete())
                                logger.warn("Unable to remove unneeded nodepackage content {}", patchFolder.folderName);
                        }
                    } catch (IOException e) {
                        logger.error("Failure:  Unable to install new node package. {}", e.getMessage());
                        // Leaving the switch skips the history update for this component only; the
                        // loop continues with the next staged folder.
                        break;
                    }
                    TaskResult updatePatchHistoryResult = updatePatchHistory(patchFolder);
                    if (!updatePatchHistoryResult.isResult()) {
                        taskResult.setResultString(taskResult.getResultString() + "\n" + updatePatchHistoryResult.getError());
                    } else {
                        printSuccess = true;
                        sbReturn.append("Installed node package " + patchFolder.versionNumber + "\n");
                    }
                    break;
                case "data_clientlaunchers_updates":
                    srcPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);

                    // Backs up and replaces the update folder of each installed entry for this
                    // component; the installed list holds one entry per component.
                    for (PatchFolder installedFolder : installedList) {
                        if (installedFolder.component.compareToIgnoreCase(patchFolder.component) != 0)
                            continue;

                        // Backups go into the stage folder named component-<installed version>,
                        // the same form as a staged patch. Later listings therefore show a backup
                        // as a staged entry, unavailable once something newer is installed, and
                        // clean can delete it.
                        Path backupRealFolder = Paths.get(getPatchStage().toString(), installedFolder.component + "-" + installedFolder.versionNumber.toString());
                        // Do the backup.
                        Path realLocation = getRealPath(installedFolder);

                        if (realLocation == null) {
                            logger.warn("wrong value");
                            continue;
                        }
                        if (!realLocation.toFile().exists()) {
                            logger.info("Content {} does not exist. No backup is required.", realLocation.toString());
                        } else {
                            try {
                                logger.info("Backup {} to {}", realLocation.toString(), backupRealFolder.toString());
                                // The current folder is moved into the backup, which leaves its
                                // original location empty or gone.
                                copyDirectory(realLocation, backupRealFolder,true);
                            } catch (IOException e) {
                                logger.error("Failed to move current content to stage folder. {}", e.getMessage());
                                //first move the content back, then if the backup folder still exists, we try to remove it.
                                try {
                                    // Recovery after a failed backup: move whatever reached the
                                    // backup back, remove the backup folder, then try a plain
                                    // copy. Whatever happens, the apply ends with a CRITICAL
                                    // FAILURE.
                                    copyDirectory(backupRealFolder, realLocation, true);
                                    if (backupRealFolder.toFile().exists()) {
                                        logger.info("Delete backup location");
                                        FileUtils.deleteDirectory(backupRealFolder.toFile());
                                    }
                                } catch (Exception yy) {
                                    String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during delete. " + yy.getMessage();
                                    logger.warn(msg);
                                    //and keep moving
                                }
                                try {
                                    logger.info("Copy the original folder for backup purposes");
                                    Files.copy(realLocation, backupRealFolder, StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e2) {
                                    String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during copy. " + e2.getMessage();
                                    logger.warn(msg);
                                    //and keep moving
                                }
                                taskResult.setError("CRITICAL FAILURE:  Patch apply back up for " + patchFolder.folderName + " failed. " + e.getMessage());
                                taskResult.setResult(false);
                                return taskResult;
                            }

                            //Clean up previous client launcher update folders within the parent folder.
                            listOfFiles = realLocation.getParent().toFile().listFiles();

                            // Every subfolder of the updates directory whose name parses as a
                            // version is deleted, not only the installed one. Folders with other
                            // names and plain files are kept.
                            for (File oneDeleteCheckFolder : listOfFiles) {

                                //if it is not a directory -- skip it.
                                if (oneDeleteCheckFolder.isDirectory() == false)
                                    continue;

                                //remove every folder named like a version number
                                VersionNumber ver = VersionNumber.toVersion(oneDeleteCheckFolder.getName());
                                if (!ver.isEmpty()) {
                                    try {
                                        logger.info("Removing unnecessary data clientupdates update folder {}", ver.toString());
                                        FileUtils.deleteDirectory(oneDeleteCheckFolder);
                                    } catch (SecurityException se) {
                                        String msg = "Warning: security failure to remove unnecessary folder " + oneDeleteCheckFolder.toString() + ". " + se.getMessage();
                                        logger.warn(msg);
                                    } catch (IOException e) {
                                        String msg = "Warning: failure to remove unnecessary folder " + oneDeleteCheckFolder.toString() + ". " + e.getMessage();
                                        logger.warn(msg);
                                    }
                                }
                            }
                        }

                        try {
                            //It should always be deleted -- but let's check to make sure.
                            realLocation = getRealPath(patchFolder);
                            if (realLocation.toFile().exists())
                                FileUtils.deleteDirectory(realLocation.toFile());

                            if (patchFolder.unstage) {
                                logger.info("Unstaged {}", realLocation.toString());
                                FileUtils.deleteDirectory(srcPatchFolder.toFile());
                            } else {
                                logger.info("Patching {} to {}", srcPatchFolder.toString(), realLocation.toString());
                                copyDirectory(srcPatchFolder, realLocation,true);
                            }
                        } catch (IOException e) {
                            String msg = "CRITICAL FAILURE:  Patch apply " + patchFolder.folderName + " failed." + e.getMessage();
                            logger.error(msg);
                            taskResult.setError(msg);
                            taskResult.setResult(false);

                            //whoops -- something wrong -- let's just restore all content and get out....
                            try {
                                logger.info("Restore {} to {}", backupRealFolder.toString(), realLocation.toString());
                                copyDirectory(backupRealFolder, realLocation,true);
                            } catch (IOException e2) {
                                msg = "\nCRITICAL FAILURE:  Failed to restore original clientlaunchers updates for " + patchFolder.folderName + e2.getMessage();
                                logger.error(msg);
                                taskResult.appendError(msg);
                            }

                            return taskResult;
                        }
                        updatePatchHistoryResult = updatePatchHistory(patchFolder);
                        if (!updatePatchHistoryResult.isResult()) {
                            taskResult.setResultString(taskResult.getResultString() + "\n" + updatePatchHistoryResult.getError());
                        } else {
                            printSuccess = true;
                            sbReturn.append("Installed Client Launcher update " + patchFolder.versionNumber + "\n");
                        }
                    }
                    break;

                // The launcher base folder also holds subfolders such as updates, so only its
                // top-level files are backed up and replaced. The folder itself is never moved
                // away.
                case "data_clientlaunchers_base":
                    //Back up and remove the top-level files of the client launcher folder, then copy in the new base files.
                    srcPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);

                    for (PatchFolder installedFolder : installedList) {
                        if (installedFolder.component.compareToIgnoreCase(patchFolder.component) != 0)
                            continue;

                        Path backupRealFolder = Paths.get(getPatchStage().toString(), installedFolder.component + "-" + installedFolder.versionNumber.toString());
                        // Do the backup.
                        Path realLocation = getRealPath(patchFolder);

                        if (realLocation == null) {
                            logger.warn("wrong value");
                            continue;
                        }

                        try {
                            //It should not exist -- but let's check to make sure.
                            if (backupRealFolder.toFile().exists()) {
                                logger.info("Delete backup location");
                                FileUtils.deleteDirectory(backupRealFolder.toFile());
                            }

                            backupRealFolder.toFile().mkdirs();
                        } catch (Exception yy) {
                            String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during cleanup. " + yy.getMessage();
                            logger.warn(msg);
                            //and keep moving
                        }
                        //Backup
                        listOfFiles = realLocation.toFile().listFiles();
                        logger.info("Copy the original folder {} for backup purposes", realLocation.toString());

                        // Only plain files are backed up and removed; subdirectories stay where
                        // they are.
                        for (File oldFiles : listOfFiles) {
                            if (oldFiles.isDirectory() == false) {
                                try {
                                    Files.copy(oldFiles.toPath(), backupRealFolder.resolve(oldFiles.getName()), StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e2) {
                                    String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during copy. " + e2.getMessage();
                                    logger.warn(msg);
                                    // When a file's backup copy fails, the original file is kept
                                    // and the next file is tried; the apply goes on.
                                    continue;
                                }
                                //now delete the backed-up file
                                if (!oldFiles.delete())
                                    logger.warn("Unable to remove unneeded base clientlauncher content {}", patchFolder.folderName);
                            }
                        }
                        // Leaves the loop after the first matching installed entry.
                        break;
                    }

                    try {
                        if (patchFolder.unstage) {
                            logger.info("Unstaged {}", getRealPath(patchFolder).toString());
                            FileUtils.deleteDirectory(srcPatchFolder.toFile());
                        } else {
                            logger.info("Copy {} to {}", srcPatchFolder.toString(), getRealPath(patchFolder).toString());
                            // Copies into the launcher folder with merging, so the new base files
                            // sit next to the untouched subdirectories.
                            copyDirectory(srcPatchFolder, getRealPath(patchFolder),true);

                        }
                    } catch (IOException e) {
                        logger.error("Failure:  Unable to install new client launcher base files. {}", e.getMessage());
                        // A copy failure skips the history update for this component, and the loop
                        // goes on with the next one.
                        break;
                    }
                    updatePatchHistoryResult = updatePatchHistory(patchFolder);
                    if (!updatePatchHistoryResult.isResult()) {
                        taskResult.setResultString(taskResult.getResultString() + "\n" + updatePatchHistoryResult.getError());
                    } else {
                        printSuccess = true;
                        sbReturn.append("Installed Client Launcher base " + patchFolder.versionNumber + "\n");
                    }
                    break;
                default:
                    // Every other component is replaced whole: move the current folder into the
                    // stage backup, delete it if it still exists, then move the staged folder into
                    // place.
                    for (PatchFolder installedFolder : installedList) {
                        if (installedFolder.component.compareToIgnoreCase(patchFolder.component) != 0)
                            continue;
                        srcPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);
                        // Do the backup
                        Path backupRealFolder = Paths.get(getPatchStage().toString(), installedFolder.component + "-" + installedFolder.versionNumber.toString());
                        Path realLocation = getRealPath(patchFolder);
                        if (realLocation == null) {
                            logger.warn("wrong value");
                            continue;
                        }

                        try {
                            logger.info("Backup {} to {}", realLocation.toString(), backupRealFolder.toString());
                            // If the current folder does not exist, walkFileTree fails and the
                            // apply ends with a CRITICAL FAILURE; only the client launcher updates
                            // case checks for this first.
                            copyDirectory(realLocation, backupRealFolder,true);
                        } catch (IOException e) {
                            logger.error("Failed to move current content to stage folder. {}", e.getMessage());
                            //first move the content back, then if the backup folder still exists, we try to remove it.
                            try {
                                copyDirectory(backupRealFolder, realLocation, true);
                                if (backupRealFolder.toFile().exists()) {
                                    logger.info("Delete backup location");
                                    FileUtils.deleteDirectory(backupRealFolder.toFile());
                                }
                            } catch (Exception yy) {
                                String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during delete. " + yy.getMessage();
                                logger.warn(msg);
                                //and keep moving
                            }
                            try {
                                logger.info("Copy the original folder for backup purposes");
                                Files.copy(realLocation, backupRealFolder, StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException e2) {
                                String msg = "Warning:  Patch apply back up for " + patchFolder.folderName + " failed during copy. " + e2.getMessage();
                                logger.warn(msg);
                                //and keep moving
                            }
                            taskResult.setError("CRITICAL FAILURE:  Patch apply back up for " + patchFolder.folderName + " failed. " + e.getMessage());
                            taskResult.setResult(false);
                            return taskResult;
                        }

                        try {
                            //It should not exist -- but let's check to make sure.
                            if (realLocation.toFile().exists())
                                FileUtils.deleteDirectory(realLocation.toFile());

                            if (patchFolder.unstage) {
                                logger.info("Unstaged {}", realLocation.toString());
                                FileUtils.deleteDirectory(srcPatchFolder.toFile());
                            } else {
                                logger.info("Patching {} to {}", srcPatchFolder.toString(), realLocation.toString());
                                copyDirectory(srcPatchFolder, realLocation,true);
                            }
                        } catch (IOException e) {
                            String msg = "CRITICAL FAILURE:  Patch apply " + patchFolder.folderName + " failed." + e.getMessage();
                            logger.error(msg);
                            taskResult.setError(msg);
                            taskResult.setResult(false);

                            //whoops -- something wrong -- let's just restore all content and get out....
                            try {
                                logger.info("Restore {} to {}", backupRealFolder.toString(), realLocation.toString());
                                // The backup is moved back to the original location. If that also
                                // fails, both messages are in the error and the component may be
                                // left partly installed.
                                copyDirectory(backupRealFolder, realLocation,true);
                            } catch (IOException e2) {
                                msg = "\nCRITICAL FAILURE:  Failed to restore original content for " + patchFolder.folderName + e2.getMessage();
                                logger.error(msg);
                                taskResult.appendError(msg);
                            }

                            return taskResult;
                        }
                        updatePatchHistoryResult = updatePatchHistory(patchFolder);
                        if (!updatePatchHistoryResult.isResult()) {
                            taskResult.setResultString(taskResult.getResultString() + "\n" + updatePatchHistoryResult.getError());
                        } else {
                            printSuccess = true;
                            sbReturn.append("Installed " + patchFolder.component + " " + patchFolder.versionNumber + "\n");
                        }
                    }
                    break;
            }
        }

        // In verbose mode the per-component lines follow the summary line; otherwise only the
        // summary is added.
        if (printSuccess) {
            if(isVerbose()) {
                sbReturn.insert(0, "\nPatch components successfully applied.\n");
                taskResult.setResultString(taskResult.getResultString() + "\n" + sbReturn.toString());
            } else {
                taskResult.setResultString(taskResult.getResultString() + "\nPatch components successfully applied.\n");
            }
        } else {
            // When nothing was applied and nothing was available, the result is a failure. When
            // folders were available but every one was skipped, the result stays successful with
            // no summary.
            if(availableList.size() == 0) {
                taskResult.setError("No available staged patches to apply.\n");
                taskResult.setResult(false);
            }
        }
        return taskResult;
    }
    /**
     * Builds fixed-width tables of staged and/or installed entries. Column widths are 30, 16 and
     * 13 characters; longer text is not cut and pushes the next column right.
     */
    protected String printStatus(boolean staged, boolean installed)
    {
        //this makes sure we have the patch history loaded...
        readInstalledPatchHistory();
        String nameFmt = "%-30s";
        String versionFmt = "%-16s";
        String statusFmt = "%-13s";

        StringBuilder sbReturn = new StringBuilder();
        if(staged) {
            List<PatchFolder> list = generateStagedList();
            if(list.size()==0)
                sbReturn.append("No staged patches.\n");
            else {
                // Sorts by component and then version, using PatchFolder.compareTo.
                Collections.sort(list);
                sbReturn.append("Staged Patch List:\n");
                sbReturn.append(String.format(nameFmt, "component"));
                sbReturn.append(String.format(versionFmt, "version"));
                sbReturn.append(String.format(statusFmt, "status"));
                sbReturn.append("\n");

                for (PatchFolder patchFolder : list) {
                    sbReturn.append(String.format(nameFmt, patchFolder.component));
                    sbReturn.append(String.format(versionFmt, patchFolder.versionNumber.toString()));
                    sbReturn.append(String.format(statusFmt, patchFolder.getStatus()));
                    sbReturn.append("\n");
                }
            }
        }
        if(installed) {
            if(sbReturn.length()>0)
                sbReturn.append("\n");
            // Sorting here reorders the shared installedPatchFolderList in place.
            List<PatchFolder> list = getInstalledList();
            Collections.sort(list);

            sbReturn.append("Installed Patch List:\n");
            sbReturn.append(String.format(nameFmt, "component"));
            sbReturn.append(String.format(versionFmt, "version"));
            sbReturn.append(String.format(statusFmt, "status"));
            sbReturn.append("\n");
            for (PatchFolder patchFolder : list) {
                sbReturn.append(String.format(nameFmt, patchFolder.component));
                sbReturn.append(String.format(versionFmt, patchFolder.versionNumber.toString()));
                sbReturn.append(String.format(statusFmt, patchFolder.getStatus()));
                sbReturn.append("\n");
            }
        }
        return sbReturn.toString();
    }
    /**
     * Short, space-separated listing of only the available staged entries, one per line, for the
     * non-verbose status command.
     */
    protected String printAvailableStagedStatus()
    {
        //this makes sure we have the patch history loaded...
        readInstalledPatchHistory();

        StringBuilder sbReturn = new StringBuilder();

        List<PatchFolder> list = generateStagedList();
        if(list.size()==0)
            sbReturn.append("No staged patches.\n");
        else {
            int availablecount=0;
            Collections.sort(list);
            String nameFmt = "%s ";
            String versionFmt = "%s ";
            String statusFmt = "%s";


            for (PatchFolder patchFolder : list) {
                if(patchFolder.status == PatchFolderStatus.available) {
                    sbReturn.append(String.format(nameFmt, patchFolder.component));
                    sbReturn.append(String.format(versionFmt, patchFolder.versionNumber.toString()));
                    sbReturn.append(String.format(statusFmt, patchFolder.getStatus()));
                    sbReturn.append("\n");
                    availablecount++;
                }
            }
            if(availablecount == 0)
                sbReturn.append("No available staged patches.\n");
        }
        return sbReturn.toString();
    }

    /**
     * Has three modes. -cv checks the given component-version pairs. -testonly only sets the
     * result flag. Otherwise it prints the status listing.
     */
    public TaskResult printStatus() {

        TaskResult result = new TaskResult();
        result.setResult(true);

        boolean statusComponentVersionList = optionProperties.getProperty("statusComponentVersionList")!=null;
        if(statusComponentVersionList)
        {
            //this makes sure we have the patch history loaded...
            readInstalledPatchHistory();

            StringBuilder sb = new StringBuilder();
            String statusComponentVersions = optionProperties.getProperty("statusComponentVersionList");
            String[] statusComponentVersionArray = null;
            if (statusComponentVersions != null) {
                statusComponentVersionArray = statusComponentVersions.split(",");
            }
            List<PatchFolder> list = getInstalledList();
            for (String oneStatusComponentVersion:statusComponentVersionArray)
            {
                int dashPos = oneStatusComponentVersion.indexOf("-");
                if(dashPos <=0 )
                {
                    result.setResult(false);
                    result.setError("Invalid component-version string (missing dash): "+oneStatusComponentVersion+"\n");
                    return result;
                }
                String component = oneStatusComponentVersion.substring(0, dashPos);
                String version = oneStatusComponentVersion.substring(dashPos + 1);

                PatchFolder oneStatusPatchFolder = new PatchFolder(oneStatusComponentVersion, component, version);
                // Starts at invalid so that a pair with no matching installed component stays
                // invalid and is reported as unknown below.
                oneStatusPatchFolder.status = PatchFolderStatus.invalid;

                for (PatchFolder installedItem : list ) {
                    if (installedItem.component.compareToIgnoreCase(component) != 0)
                        continue;
                    installedItem.computeState(oneStatusPatchFolder);
                    // available pairs are collected. invalid stops the whole check. installed and
                    // unavailable pairs are passed over silently.
                    switch(oneStatusPatchFolder.status)
                    {
                        case available:
                            sb.append(oneStatusComponentVersion);
                            sb.append('\n');
                            break;
                        case invalid:
                            result.setResult(false);
                            result.setError("Invalid component-version string (compute state): " + oneStatusComponentVersion+"\n");
                            return result;
                        case installed:
                            break;
                        default:
                            break;
                    }
                    // Only the first installed entry with this component is consulted.
                    break;
                }
                if(oneStatusPatchFolder.status == PatchFolderStatus.invalid ) {
                    result.setResult(false);
                    result.setError("Unknown component-version string: " + oneStatusComponentVersion+"\n");
                    return result;
                }
            }

            // Failure when no pair was available, even if some were unavailable rather than
            // installed.
            if(sb.length() == 0)
            {
                result.setResult(false);
                result.setError("All components already installed\n");
                return result;
            }
            result.setResultString(sb.toString());
            result.setResult(true);
        }
        else {
            // -testonly prints nothing. The result is true, or false when -testSchedule was also
            // given.
            boolean testOnly = optionProperties.getProperty("testOnly") != null;
            if (testOnly) {
                boolean testSchedule = optionProperties.getProperty("testSchedule") != null;
                if (testSchedule) {
                    result.setResult(false);
                }
                return result;
            }

            if (isVerbose())
                result.setResultString(printStatus(true, true));
            else
                result.setResultString(printAvailableStagedStatus());
        }
        return result;
    }
    /**
     * Subset of generateStagedList whose status is available; both apply paths start from it.
     */
    protected List<PatchFolder> getAvailableList()
    {
        List<PatchFolder> list = generateStagedList();
        if(list.size()==0)
            return list;

        List<PatchFolder> availableList = new ArrayList<PatchFolder>();
        for(PatchFolder patchFolder : list)
        {
            if(patchFolder.status != PatchFolderStatus.available)
                continue;
            availableList.add(patchFolder);
        }
        return availableList;
    }
    /**
     * Deletes stage folders according to -safe and -complete. It returns early with success when
     * nothing is staged, and the first deletion failure stops the loop.
     */
    public TaskResult clean()
    {
        TaskResult result = readInstalledPatchHistory();
        List<PatchFolder> list = generateStagedList();
        if(list.size()==0) {
            result.setResult(true);
            if(isVerbose())
                result.setResultString("No staged patches to clean.\n");
            return result;
        }

        boolean safeClean = optionProperties.getProperty("safeClean") != null;
        boolean completeClean = optionProperties.getProperty("completeClean") != null;
        for (PatchFolder patchFolder: list)
        {
            // Example: with staged folders A available, B unavailable and C installed, plain clean
            // deletes B and C, -safe deletes only B, -complete deletes all three, and -safe with
            // -complete deletes only B.
            if(!safeClean || patchFolder.status == PatchFolderStatus.unavailable)
            {
                if(!completeClean)
                {
                    //We don't clean out available or unstage patches since these exist to unstage or apply.
                    if(patchFolder.status == PatchFolderStatus.available || patchFolder.status == PatchFolderStatus.unstage)
                       continue;
                }
                try {
                    Path thisPatchFolder = Paths.get(getPatchStage().toString(), patchFolder.folderName);
                    logger.info("Cleaning {}", patchFolder.folderName);
                    FileUtils.deleteDirectory(thisPatchFolder.toFile());
                }
                catch (IOException e) {

                    // The error goes both to standard error and into the result, and no later
                    // folders are tried.
                    System.err.println("Unable to clean patch stage folder " + patchFolder.folderName + ". " + e.getMessage());
                    result.setResult(false);
                    result.setError(e.getMessage());
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Passes when -ver was not given, or when the application's own version is at least the
     * requested one; otherwise it fails with a message naming both versions.
     */
    public TaskResult runningMinimumApplicationVersion()
    {
        // Version of this application that the -ver value is compared with.
        final String ourVersion = "12.0.3.6561";
        TaskResult result = new TaskResult();

        String minAppVersion = optionProperties.getProperty("MinimumApplicationVersion");
        boolean requireMinimumAppVersion = minAppVersion!= null;
        if(!requireMinimumAppVersion)
        {
            result.setResult(true);
            return result;
        }

        VersionNumber versionNumber_minimum =VersionNumber.toVersion(minAppVersion);
        VersionNumber ourVer = VersionNumber.toVersion(ourVersion);

        // Uses VersionNumber.compareTo; a result of zero or more means the requested minimum is
        // met.
        if(ourVer.compareTo(versionNumber_minimum)>=0) {
            result.setResult(true);
            return result;
        }
        String err = String.format("The requested version %s is too high for this application (%s).  A patch is required.\n",versionNumber_minimum.toString(),ourVer.toString());
        result.setError(err);
        result.setResult(false);
        return result;
    }
}
