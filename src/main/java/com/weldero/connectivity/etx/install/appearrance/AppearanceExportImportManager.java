/*
 * Packages the server's look and feel into a zip and restores it from an uploaded one. Export
 * copies the custom folder into the run outgoing folder, adds the depot's custom profile icons,
 * writes a data.json describing colors, icons and file hashes, and zips that folder. Import takes
 * two calls on one instance: validateApperancePackage checks the staged zip against its staged
 * data.json by file hash, then doImport unpacks files and icons and saves the colors to core
 * settings. The static core must be set by init first, and the static appearanceData is shared by
 * the export helpers.
 */
package com.weldero.connectivity.etx.install.appearrance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AdminApiImpl;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.misc.AppearanceImportResult;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.install.dbinstaller.NativeHelperUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export runs through static helpers, while import runs on an instance (see getInstance), which
 * keeps the staged package's name in packageId between validation and import.
 */
public class AppearanceExportImportManager {

    /**
     * Keys of the customColors map in data.json; getCustomColors writes one entry per key from
     * core settings, and doImport reads the same keys back into core settings.
     */
    public static final String BUTTON_PRIMARY_COLOR = "buttonPrimaryColor";
    public static final String SELECTED_ITEM_MARKER_COLOR = "selectedItemMarkerColor";
    public static final String SELECTED_ITEM_COLOR = "selectedItemColor";
    public static final String BUTTON_HOVER_COLOR = "buttonHoverColor";
    public static final String HOVER_MARKER_COLOR = "hoverMarkerColor";
    public static final String TEXT_COLOR = "textColor";
    public static final String BUTTON_TEXT_COLOR = "buttonTextColor";
    public static final String PRIMARY_COLOR = "primaryColor";

    /**
     * Created on the first getInstance call.
     */
    private static AppearanceExportImportManager instance;
    /**
     * Shared export model: doExport replaces it, getCustomIcons and getCustomFilesData append to
     * its customFiles list, and WriteJSONDataFile serializes it.
     */
    private static AppearanceExportData appearanceData;
    private static final Logger logger = LoggerFactory.getLogger(AppearanceExportImportManager.class);
    /**
     * Set by init; getCustomIcons, getCustomColors and doImport dereference it, so init must run
     * before any export or import.
     */
    private static com.weldero.connectivity.etx.core.EtxCore core;

    /**
     * Name of the default export zip, written into the custom file depot when doExport gets no
     * target.
     */
    public static final String APPEARANCE_FILE_NAME = "etx_appearance.zip";
    /**
     * data.json and etx_custom.css are removed from the custom folder by cleanupCustomFolder after
     * an import unpacks the package there.
     */
    private static final String APPEARANCE_DATA_JSON = "data.json";
    private static final String APPEARANCE_CUSTOM_CSS = "etx_custom.css";
    
    /**
     * File name of the staged package under incoming/appearance; set by validateApperancePackage
     * and doImport, and read by doImportCustomFiles and doImportCustomIcons to open the zip.
     */
    private String packageId;


    /**
     * Assigns the static core field, so one init call serves the static export helpers as well.
     */
    public void init() {
        this.core = com.weldero.connectivity.etx.config.GuiceInjector.get().getInstance(EtxCore.class);
    }


    /**
     * Keys of the settings map passed to doImport; each constant uses the no-arg constructor, so
     * name is null and toString falls back to the constant name, giving "icons" and "css".
     */
    public enum AppSettings {

        icons,

        css;

        /**
         * A non-null name would replace the constant name as the map key used by doImport.
         */
        AppSettings(String name) {
            this.name = name;
        }

        AppSettings() {
            this(null);
        }

        final String name;


        @Override
        public String toString() {
            return name == null ? super.toString() : name;
        }
    }


    /**
     * Returns the same instance on every later call.
     */
    public static AppearanceExportImportManager getInstance() {
        if (instance == null) {
            instance = new AppearanceExportImportManager();
        }
        return instance;
    }


    /**
     * Returns the absolute path of the written zip. Anything already in the outgoing folder is
     * zipped too, so cleanupOutgoingDirectory empties it between exports. The default target lies
     * in the depot, outside the folder being zipped, so the zip never contains itself.
     */
    public static String doExport(String targetZipFileName) throws IOException {
        /**
         * Create etx_appearance.zip
         *     -- /custom folder and all sub folders and files
         *     -- data.json - contains custom colors and custom icons data (path, metadata)
         */
        // step1 - use RUN/outgoing as the working folder
        File workingDirectory = new File(ServerDir.getRunPath("outgoing"));
        // The folder must exist before copyDirectory and the icon copies in getCustomIcons write
        // into it; an existing folder is left as is.
        workingDirectory.mkdirs();

        // target zip file will be under {filedepot/custom}
        if (targetZipFileName == null)
            targetZipFileName = NativeHelperUtils.getInstance().ensureSlash(ServerDir.getCustomFileDepotPath())
                    + APPEARANCE_FILE_NAME;

        // step2 - copy contents of current /custom folder into working directory
        FileUtils.copyDirectory(new File(ServerDir.getCustomPath()), workingDirectory);

        // step3 - create data.json and write to the working directory
        appearanceData = new AppearanceExportData();
        // getCustomIcons must run first. It appends the icons' depot files to
        // appearanceData.customFiles and copies those files into outgoing, where the walk in
        // getCustomFilesData then also finds them. getCustomFilesData returns that same list, so
        // setCustomFiles stores the combined list.
        appearanceData.setCustomIcons(getCustomIcons());
        appearanceData.setCustomColors(getCustomColors());
        appearanceData.setCustomFiles(getCustomFilesData(workingDirectory));
        // data.json is written into the working folder before zipping, so it lands at the zip root
        // next to the custom files.
        WriteJSONDataFile(NativeHelperUtils.getInstance().ensureSlash(workingDirectory.getCanonicalPath()) + APPEARANCE_DATA_JSON);

        // step4 - create zip file with working folder contents
        File zipTarget = new File(targetZipFileName);
        zipDirectory(workingDirectory, zipTarget);

        return zipTarget.getAbsolutePath();
    }


    /**
     * Expects validateApperancePackage to have accepted the same package, because it reads the
     * staged data.json and zip from incoming/appearance. settings must hold Boolean values for
     * both "icons" and "css", since a missing key fails on unboxing. The staged files are deleted
     * both on success and on IOException; an IOException is rethrown as UncheckedIOException. The
     * returned list is always null.
     */
    public List<AppearanceImportResult> doImport(String packageid, Map<String, Boolean> settings) {
        packageId = packageid;                // the uploaded package id is also the package file name under {incoming}/appearance

        CoreSettings coreSettings = CoreFactory.getInstance().getSettings();
        //We expect to find our uploaded package and its data.json under {{webapp}}/incoming/appearance/
        // step1 read the staged data.json to inspect custom files and icons
        Path dataJson = getDataJsonPath(packageid);
        // Gson parses the file; each array element is then turned back into JSON text and bound
        // with Jackson, which relies on the no-arg constructors and setters of CustomIcon and
        // CustomFile.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        ObjectMapper objectMapper = new ObjectMapper();
        List<CustomFile> customFilesList = new ArrayList<>();
        List<CustomIcon> customIconsList = new ArrayList<>();
        try (FileReader fileReader = new FileReader(String.valueOf(dataJson))) {
            JsonElement jsonElement = gson.toJsonTree(jp.parse(fileReader));
            // Extract custom icons definitions
            JsonArray icons = ((JsonObject) jsonElement).getAsJsonArray("customIcons");
            for (int i = 0; i < icons.size(); i++) {
                JsonElement icon = icons.getAsJsonArray().get(i);
                // String.valueOf gives the element's JSON text, which Jackson parses again.
                JsonNode iconJsonNode = objectMapper.readTree(String.valueOf(icon));
                customIconsList.add(objectMapper.treeToValue(iconJsonNode, CustomIcon.class));
            }
            // Extract custom files definitions
            JsonArray files = (JsonArray) ((JsonObject) jsonElement).get("customFiles");
            for (int i = 0; i < files.size(); i++) {
                JsonElement file = files.getAsJsonArray().get(i);
                JsonNode fileJsonNode = objectMapper.readTree(String.valueOf(file));
                customFilesList.add(objectMapper.treeToValue(fileJsonNode, CustomFile.class));
            }
            // detailed deployment steps
            if (settings.get(AppSettings.icons.toString())) {
                doImportCustomIcons(customIconsList);
            }
            if (settings.get(AppSettings.css.toString())) {
                doImportCustomFiles(customFilesList);
                // update correlated colors in db
                Map<String, String> colors = objectMapper.readValue(String.valueOf(((JsonObject) jsonElement).get("customColors")), Map.class);
                coreSettings.setButtonHoverColor(colors.get(BUTTON_HOVER_COLOR));
                coreSettings.setSelectedItemColor(colors.get(SELECTED_ITEM_COLOR));
                coreSettings.setButtonPrimaryColor(colors.get(BUTTON_PRIMARY_COLOR));
                coreSettings.setPrimaryColor(colors.get(PRIMARY_COLOR));
                coreSettings.setHoverMarkerColor(colors.get(HOVER_MARKER_COLOR));
                coreSettings.setButtonTextColor(colors.get(BUTTON_TEXT_COLOR));
                coreSettings.setTextColor(colors.get(TEXT_COLOR));
                coreSettings.setSelectedItemMarkerColor(colors.get(SELECTED_ITEM_MARKER_COLOR));
                // The flag is set on the same settings object, so the single save below persists
                // it together with the eight colors.
                coreSettings.setCustomCSSChanged(true);
                core.admin().saveCoreSettings(coreSettings);
            }
        } catch (IOException e) {
            e.printStackTrace();
            cleanUpStaging(packageId);
            throw new UncheckedIOException("Failed to import appearance package", e);
        }
        // delete the staged package and its data.json, we do not care if it succeeded
        cleanUpStaging(packageId);
        return null;
    }


    /**
     * Unpacks the entire package, including data.json and the icon files, into the custom folder,
     * then removes what does not belong there. Icon files are picked by the custom_icons segment
     * of their data.json path and deleted by bare file name, because export placed them at the zip
     * root. Any IOException is logged and ends this step without being rethrown.
     */
    private void doImportCustomFiles(List<CustomFile> customFilesList) {
        try (ZipFile zipFile = new ZipFile(getAppearancePackagePath(packageId))) {
            // extract the whole uploaded package into the custom folder
            CoreUtils.unzipFile(zipFile, new File(ServerDir.getCustomPath()));
            // cleanup custom icons in the custom folder; those should go to depot
            for (CustomFile customFile : customFilesList) {
                // The slash-bounded segment limits this to definitions under a custom_icons
                // folder; the file removed is the one with the same name at the custom folder
                // root.
                if (customFile.getFilePath().contains("/custom_icons/")){
                    Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getCustomPath()) + Path.of(customFile.getFilePath()).getFileName()));
                }
            }
            cleanupCustomFolder();
        }
        catch ( IOException  e) {
            logger.error("Failed to extract custom file: {}", e.getMessage());
        }

    }


    /**
     * For each icon, scans every zip entry. A name containing the id plus _58_b24 is written to
     * the icon's small depot uri, and one containing _128_b24 to the big uri; existing files are
     * overwritten. For id abc, the entry abc_58_b24.png goes to fileurismall. The table row is
     * written even if no entry matched. An IOException, including a depot path rejected by
     * resolveDepotFile, stops the remaining icons and is only logged.
     */
    private void doImportCustomIcons(List<CustomIcon> iconList) {
        // create folder in filedepot
        File fileDepotGlobalCustomIconsDir = new File(ServerDir.getCustomFileDepotPath("/global/custom_icons/"));
        // Creates the depot icon folder before any icon file is opened for writing.
        fileDepotGlobalCustomIconsDir.mkdirs();
        // extract contents from zip package into filedepot, always overwrite
        try (ZipFile zipFile = new ZipFile(getAppearancePackagePath(packageId))) {
            for (CustomIcon icon : iconList) {
                // Find the ZipEntries with the icon's small and big image
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    if (entry.getName().contains(icon.getId() + "_58_b24")) {
                        // The 1 MiB array serves both as the copy buffer and as the output
                        // stream's buffer size.
                        byte[] buffer = new byte[1048576];
                        try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                             BufferedOutputStream bos =
                                     new BufferedOutputStream(new FileOutputStream(resolveDepotFile(icon.getFileurismall())),
                                             buffer.length)) {

                            int size;
                            while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                        }
                    }
                    if (entry.getName().contains(icon.getId() + "_128_b24")) {
                        byte[] buffer = new byte[1048576];
                        try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                             BufferedOutputStream bos =
                                     new BufferedOutputStream(new FileOutputStream(resolveDepotFile(icon.getFileuribig())),
                                             buffer.length)) {

                            int size;
                            while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                        }
                    }
                }
                // update custom icon table
                updateCustomIconTable(icon);
            }
            zipFile.close();
        }
        catch ( IOException  e) {
            logger.error("Failed to extract custom icon: {}", e.getMessage());
        }
    }


    /**
     * Accepts the joined path only if, after normalization, it lies strictly inside the depot. A
     * uri such as /global/custom_icons/a.png is accepted. One that normalizes through .. to above
     * the depot, or to the depot folder itself, throws IOException. A uri that cannot form a path
     * is also reported as IOException, so callers handle a single exception type.
     */
    private static File resolveDepotFile(String fileUri) throws IOException {
        try {
            Path base = Paths.get(ServerDir.getCustomFileDepotPath()).toAbsolutePath().normalize();
            // Strings are concatenated rather than resolved, so a uri starting with a slash stays
            // under the depot instead of being treated as an absolute path.
            Path target = Paths.get(ServerDir.getCustomFileDepotPath() + fileUri).toAbsolutePath().normalize();
            if (!target.startsWith(base) || target.equals(base)) {
                throw new IOException("Icon file path is outside of the file depot: " + fileUri);
            }
            return target.toFile();
        } catch (InvalidPathException ex) {
            throw new IOException("Invalid icon file path: " + fileUri, ex);
        }
    }


    /**
     * Tries an insert first. An integrity error, as detected by ExceptionHelper.isIntegrity, is
     * taken to mean the row exists, and the same values are written with an update; any other
     * exception propagates to doImportCustomIcons. The importing user becomes addedby instead of
     * the exported value, and the exported timestamp becomes updated.
     */
    private void updateCustomIconTable(CustomIcon icon) {
        XappIcon xappIcon = new XappIcon();
        xappIcon.setId(ETXID.fromString(icon.getId()));
        xappIcon.setFileurismall(icon.getFileurismall());
        xappIcon.setFileuribig(icon.getFileuribig());
        xappIcon.setStatus(icon.getStatus());
        xappIcon.setAddedby(SecurityContext.get().getUserLogin());
        xappIcon.setUpdated(icon.getTimestamp());
        try {
            EtxCore.get().getCoreXAppProfileApi().insertTmpCPITemplate(xappIcon);
        }
        catch(Exception ex){
                if(!ExceptionHelper.isIntegrity(ex)){
                    throw ex;
                }
                // integrity error - try to update existing one
                logger.debug("DEBUG: fail to insert custom icon, will try to update existing row." );
                EtxCore.get().getCoreXAppProfileApi().updateCPITemplate(xappIcon);
            }
    }


    /**
     * Path of the data.json staged next to the uploaded package under /incoming/appearance
     */
    private Path getDataJsonPath(String packageId) {
        // Uses the same naming as cleanUpStaging, so the staged json is deleted together with its
        // package.
        return Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming", "appearance"))
                + packageId + "-data.json");
    }


    /**
     * The package file is named by the package id alone, with no extension appended.
     */
    private File getAppearancePackagePath(String packageId) {
         return new File(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming", "appearance"))
                + packageId);
    }


    /**
     * Will silently clean up  files under /custom
     */
    private static void cleanupCustomFolder() {
        // Runs after the package has been unzipped into the custom folder, which is how data.json
        // and etx_custom.css got there. Errors are printed and not rethrown, so the import still
        // finishes.
        try {
            // delete data.json from custom folder
            Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getCustomPath())
                    + APPEARANCE_DATA_JSON));
            // delete etx_custom.css
            Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getCustomPath())
                    + APPEARANCE_CUSTOM_CSS));
        }
            catch (IOException e){
                e.printStackTrace();
            }
        }


    /**
     * Empties the outgoing working folder used by doExport, keeping the folder itself. Each entry
     * is deleted on its own; a failure is logged at debug level and the loop moves on. With
     * bDeleteZipOutput, the default export zip in the depot is removed too, but not a zip written
     * to a caller-given target. The folder must exist, since File.listFiles returns null for a
     * missing directory.
     */
    public static void cleanupOutgoingDirectory(boolean bDeleteZipOutput) throws IOException {
        Path tmpOutgoingFolder = Paths.get(ServerDir.getRunPath("outgoing"));
        File[] listOfFiles = tmpOutgoingFolder.toFile().listFiles();
        for (File file : listOfFiles) {
            try {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);  // clean up all files and folders
                }
                else {
                    file.delete();
                }
            }catch (Exception e){
                logger.debug("cleanupOutgoingDirectory error {}", e.getMessage());
            }
        }
        if (bDeleteZipOutput){
            Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getCustomFileDepotPath())
                    + APPEARANCE_FILE_NAME));
        }
    }


    /**
     * Serializes the shared appearanceData through its getters, giving the top-level keys
     * customIcons, customColors and customFiles. validateApperancePackage requires exactly three
     * top-level keys, and doImport reads these names. The JSON is also echoed to standard output.
     */
    private static void WriteJSONDataFile(String targetJsonPath) throws IOException {
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        String json = ow.writeValueAsString(appearanceData);
        try (FileWriter fileWriter = new FileWriter(targetJsonPath)) {
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
        }
        System.out.println(json);
    }


    /**
     * Walks the tree depth-first, using the deque as a stack, and appends to
     * appearanceData.customFiles, so appearanceData must already exist. Folders are recorded by
     * their path relative to the root, with a trailing slash and a null hash. Files are recorded
     * as /custom/ plus the bare name, with a hash, so any subfolder is dropped. For example,
     * img/logo.png yields the entries img/ and /custom/logo.png. The root itself is not recorded.
     */
    public static List<CustomFile> getCustomFilesData(File directory) {
        CustomFile customFile = null;
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<File>();
        queue.push(directory);
        while (!queue.isEmpty()) {
            directory = queue.pop();
            for (File kid : directory.listFiles()) {
                String name = base.relativize(kid.toURI()).getPath();
                if (kid.isDirectory()) {
                    queue.push(kid);
                    name = name.endsWith("/") ? name : name + "/";
                    customFile = new CustomFile(name, null);
                } else {
                    customFile = new CustomFile("/custom/" + kid.getName(), CoreUtils.calculateFileHash(kid.toURI().getPath()));
                }
                appearanceData.customFiles.add(customFile);

            }
        }

        return appearanceData.customFiles;

    }


    /**
     * Collects the custom profile icons from the file depot and registers
     * their small and big files for export.
     */
    private static List<CustomIcon> getCustomIcons() {
        List<XappIcon> icons = core.fileDepot().getCustomProfileIcons();
        List<CustomIcon> customIcons = new ArrayList<>();
        if (icons.size() > 0) {
            for (XappIcon xappIcon : icons) {
                customIcons.add(new CustomIcon(String.valueOf(xappIcon.getId()),
                        xappIcon.getFileurismall(),
                        xappIcon.getFileuribig(),
                        xappIcon.getStatus(),
                        xappIcon.getAddedby(),
                        xappIcon.getUpdated()
                ));
                // add small and big file definitions
                appearanceData.customFiles.add(new CustomFile(xappIcon.getFileurismall(), CoreUtils.calculateFileHash(ServerDir.getCustomFileDepotPath() + xappIcon.getFileurismall())));
                appearanceData.customFiles.add(new CustomFile(xappIcon.getFileuribig(), CoreUtils.calculateFileHash(ServerDir.getCustomFileDepotPath() + xappIcon.getFileuribig())));

                // also copy the icon files into the export directory
                try {
                    Files.copy(new File(ServerDir.getCustomFileDepotPath() + xappIcon.getFileurismall()).toPath(),
                            Paths.get(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getRunPath("outgoing"))
                                    + new File(ServerDir.getRunPath("outgoing") + xappIcon.getFileurismall()).getName()),
                            StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(new File(ServerDir.getCustomFileDepotPath() + xappIcon.getFileuribig()).toPath(),
                            Paths.get(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getRunPath("outgoing"))
                                    + new File(ServerDir.getRunPath("outgoing") + xappIcon.getFileuribig()).getName()),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    logger.error("Error: Failed to copy custom icons to stage directory. {}", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return customIcons;
    }


    /**
     * Maps the eight color keys to the current core settings values. A null setting is kept as a
     * null value, written as JSON null, and restored as null by doImport.
     */
    private static Map<String, String> getCustomColors() {
        AdminApiImpl admin = (AdminApiImpl) core.admin();
        Map<String, String> mymap = new HashMap<String, String>() {{
            put(BUTTON_PRIMARY_COLOR, admin.getCoreSettings().getButtonPrimaryColor());
            put(SELECTED_ITEM_MARKER_COLOR, admin.getCoreSettings().getSelectedItemMarkerColor());
            put(PRIMARY_COLOR, admin.getCoreSettings().getPrimaryColor());
            put(SELECTED_ITEM_COLOR, admin.getCoreSettings().getSelectedItemColor());
            put(BUTTON_HOVER_COLOR, admin.getCoreSettings().getButtonHoverColor());
            put(HOVER_MARKER_COLOR, admin.getCoreSettings().getHoverMarkerColor());
            put(TEXT_COLOR, admin.getCoreSettings().getTextColor());
            put(BUTTON_TEXT_COLOR, admin.getCoreSettings().getButtonTextColor());
        }};
        return mymap;
    }



    /**
     * Zips the contents of the directory, including sub folders, into the given zip file.
     */
    public static void zipDirectory(File directory, File zipfile) throws IOException {
        // Entries are named relative to the given folder, so its contents sit at the zip root:
        // outgoing/img/logo.png becomes img/logo.png. Each folder gets its own entry ending in a
        // slash. Traversal is depth-first, with the deque used as a stack.
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<File>();
        queue.push(directory);
        try (OutputStream out = new FileOutputStream(zipfile);
             ZipOutputStream zout = new ZipOutputStream(out)) {
            while (!queue.isEmpty()) {
                directory = queue.pop();
                for (File kid : directory.listFiles()) {
                    String name = base.relativize(kid.toURI()).getPath();
                    if (kid.isDirectory()) {
                        queue.push(kid);
                        name = name.endsWith("/") ? name : name + "/";
                        zout.putNextEntry(new ZipEntry(name));
                    } else {
                        // TODO if kid is "icons" folder, only output icons selected by the user
                        zout.putNextEntry(new ZipEntry(name));
                        // Guava copies the whole file into the current entry; the next
                        // putNextEntry closes it.
                        com.google.common.io.Files.copy(kid, zout);
                    }
                }
            }
        }
    }


    /**
     * Deletes the staged package and its data.json, either of which may already be missing. IO
     * errors are printed and not rethrown, so callers carry on with their own return value or
     * exception.
     */
    public void cleanUpStaging(String packageId) {
        try {
            // delete the uploaded package
            Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming", "appearance"))
                    + packageId));
            // delete data.json
            Files.deleteIfExists(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming", "appearance"))
                    + packageId + "-data.json"));
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }


    /**
     * Validates the staged package against its data.json.
     * Returns the number of custom icons, or -1 if the package is invalid.
     */
    public int validateApperancePackage(File uniqueStagePackageId, File dataJsonFile) {

        // Sets packageId so a later doImport and the cleanUpStaging calls address this package. On
        // each failure path the staged files are deleted and -1 is returned; on success they are
        // kept for doImport.
        packageId = uniqueStagePackageId.getName();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(dataJsonFile);
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
            cleanUpStaging(packageId);
            return -1;
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        JsonElement jsonElement;
        try {
            jsonElement =  gson.toJsonTree(jp.parse(fileReader));
        } finally {
            try {
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ensure data.json is well formed
        if (((JsonObject) jsonElement).entrySet().size() != 3){
            cleanUpStaging(packageId);
            // not well-formed
            return -1;
        }

        // validate file definitions
        JsonArray customFiles = (JsonArray) ((JsonObject) jsonElement).get("customFiles");
        // TODO  validate file count, min/maxlength for string
        if (validateCustomFileHashes(uniqueStagePackageId, customFiles) < 0){
            cleanUpStaging(packageId);
            return -1;
        }

        // validate icon definitions
        // TODO  validate icon count, min/maxlength for string
        JsonArray customIcons = (JsonArray) ((JsonObject) jsonElement).get("customIcons");

        // done
        try {
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Can be 0 for a valid package that holds no icons.
        return customIcons.size();

    }


    /**
     * For each zip entry that has a file definition with a hash under customFiles:
     * a. extract the file and calculate its hash
     * b. compare hash to customFile.filehash
     * c. delete extracted file
     * @param customFiles - the list of file definitions from data.json
     * @return 0 if all hashes match, -1 otherwise
     */
    private int validateCustomFileHashes(File uniqueStagePackageId, JsonArray customFiles){
        int retval = 1;
        boolean zipInvalid = false;
        // Matching is by name: the bare file name from a definition's filePath must equal the
        // whole entry name. So /custom/logo.png matches the entry logo.png but not img/logo.png. A
        // definition is checked only when its fileHash key is present, and entries with no
        // matching definition pass unchecked.
        try (ZipFile zipFile = new ZipFile(uniqueStagePackageId)) {
            // for each file in the zip file, look for a definition under customFiles
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().isEmpty()){
                    // skip entries without a name
                    continue;
                }
                logger.debug(entry.getName());
                // define file path key
                for (JsonElement jfile : customFiles) {
                    // toString of a JSON string includes its quotes, which are stripped here and
                    // for the hash below.
                    Path fileName = Path.of(((JsonObject) jfile)
                            .get("filePath")
                            .toString()
                            .replace("\"",""))
                            .getFileName();
                    // filename includes the type of the folder, need to get name only
                    if ((fileName.compareTo(Path.of(entry.getName())) == 0) &&
                            (((JsonObject) jfile).get("fileHash") != null)) {
                        logger.info("INFO: Custom appearance file {} needs validation", fileName);
                        // TODO extract this portion for reuse by file hash validation
                        String fileHashFromJson = ((JsonObject) jfile).get("fileHash").toString().replace("\"","");
                        byte[] buffer = new byte[1048576];    // 1MB
                        // The entry is extracted under its bare name into the webapp incoming
                        // folder, hashed there, and deleted afterwards.
                        String extractedFilePath = String.valueOf(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming")) + fileName));
                        try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                             BufferedOutputStream bos =
                                     new BufferedOutputStream(new FileOutputStream(extractedFilePath)

                                     )){
                            int size;
                            while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, size);
                            }
                            bos.flush();
                        }
                        // validate integrity
                        String extractedFileHash = CoreUtils.calculateFileHash(String.valueOf(Path.of(NativeHelperUtils.getInstance().ensureSlash(ServerDir.getWebappPath("incoming")) + fileName)));
                        if (fileHashFromJson.compareTo(extractedFileHash) == 0){
                            // hashes match
                            logger.debug("File hash match: expected {} = {} ", fileHashFromJson, extractedFileHash);
                        }
                        else {
                            logger.debug("Error: file hash mismatch: expected {} got {} ", fileHashFromJson, extractedFileHash);
                            // A mismatch marks the package invalid, but the scan still checks the
                            // remaining entries.
                            zipInvalid = true;
                        }
                        // delete the file
                        new File(extractedFilePath).delete();
                    }
                }
            }
        }
        catch (IOException e) {
            logger.debug("Error: can not validate appearance settings package: {}", e.getMessage());
            // An unreadable zip also counts as an invalid package.
            zipInvalid = true;
        }

        return zipInvalid?-1:0;
    }


    /**
     * Bean serialized to data.json and read back on import. customFiles starts as an empty list,
     * so the export helpers can append to it before setCustomFiles is called. toString shows only
     * the icons.
     */
    public static class AppearanceExportData {

        @Override
        public String toString() {
            return String.format("{customicons:%s}", customIcons);
        }

        private List<CustomIcon> customIcons;
        private Map<String, String> customColors;
        private List<CustomFile> customFiles = new LinkedList<>();


        public List<CustomIcon> getCustomIcons() {
            return customIcons;
        }


        public Map<String, String> getCustomColors() {
            return customColors;
        }


        public List<CustomFile> getCustomFiles() {
            return customFiles;
        }


        public void setCustomIcons(List<CustomIcon> customIconList) {
            this.customIcons = customIconList;
        }


        public void setCustomColors(Map<String, String> customColors) {
            this.customColors = customColors;
        }


        public void setCustomFiles(List<CustomFile> customFiles) {
            this.customFiles = customFiles;
        }


    }


    /**
     * Icon record in data.json. The no-arg constructor and setters let Jackson bind it on import.
     * The depot uris tell doImportCustomIcons where to write the small and big files, and
     * resolveDepotFile checks them.
     */
    public static class CustomIcon {
        public CustomIcon(){}

        public CustomIcon(String id, String fileurismall, String fileuribig, int status, String addedby, Date timestamp) {
            this.id = id;
            this.fileurismall = fileurismall;
            this.fileuribig = fileuribig;
            this.status = status;
            this.addedby = addedby;
            this.timestamp = timestamp;
        }

        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFileurismall() {
            return fileurismall;
        }

        public void setFileurismall(String fileurismall) {
            this.fileurismall = fileurismall;
        }

        public String getFileuribig() {
            return fileuribig;
        }

        public void setFileuribig(String fileuribig) {
            this.fileuribig = fileuribig;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getAddedby() {
            return addedby;
        }

        public void setAddedby(String addedby) {
            this.addedby = addedby;
        }

        private String fileurismall;

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        private String fileuribig;
        private int status;
        private String addedby;
        private Date timestamp;

        @Override
        public String toString() {
            return String.format("{id:%s,fileurismall:%s,fileuribig:%s,status:%d, addedby:%s, timestamp:%s}", id, fileurismall, fileuribig, status, addedby, timestamp);
        }
    }


    /**
     * One entry in data.json: filePath is a depot uri for icon files, /custom/ plus the bare name
     * for custom files, or a relative folder path ending in a slash with a null hash.
     */
    public static class CustomFile {
        public CustomFile(){}

        public String getFileHash() {
            return fileHash;
        }

        public void setFileHash(String fileHash) {
            this.fileHash = fileHash;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }


        private String fileHash;
        private String filePath;

        public CustomFile(String filepath, String fileHash) {
            this.filePath = filepath;
            this.fileHash = fileHash;
        }

        @Override
        public String toString() {
            return String.format("{filepath:%s,filehash:%s}", filePath, fileHash);
        }
    }


}
