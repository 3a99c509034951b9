/*
 * Manages the server data directory. validateDatastore checks the directory and creates its
 * folders, createTarGzFile writes a gzip tar backup, and readInfoFromTarGz and extractTarGz read
 * such archives back. The backup holds an INFO entry, the database dump, the etxdata fixes and the
 * backup folders. The instance methods copy custom icon files and runtimes that this server lacks
 * from the other cluster nodes, trying them in list order until one succeeds. Each file is
 * downloaded to a .part sibling before being moved into place, and a runtime is assembled in a
 * staging folder first.
 */
package com.weldero.connectivity.etx.ds;

import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.install.data.ActiveFiledepotManager;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.install.dbinstaller.EtxManifestFile;
import com.weldero.connectivity.etx.server.ServerMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data directory: its layout, datastore backups (tar.gz with INFO, etxdata.dump, etxdata_fixed
 * and the data folders), and the copying of custom icons and runtimes from other cluster servers.
 */
public class DataStore {

    private static final Logger logger = LoggerFactory.getLogger(DataStore.class);

    /**
     * Entry names inside the backup archive; readInfoFromTarGz finds the backup information by the
     * INFO name.
     */
    private static final String INFO = "INFO";
    private static final String DUMP = "etxdata.dump";
    private static final String FIXED = "etxdata_fixed";
    /** Data folders saved by a backup, besides the database. */
    private static final String[] BACKUP_FOLDERS = { "custom", "filedepot", "runtimes", "nodepackages", "clientlaunchers" };
    /**
     * Folders that validateDatastore requires; conf and screenshots are not part of a backup.
     */
    private static final String[] DATA_FOLDERS = { "conf", "custom", "filedepot", "runtimes", "nodepackages",
            "clientlaunchers", "screenshots" };

    /** Checks that the data directory is a writable directory and creates its missing folders. */
    public static boolean validateDatastore() {
        File data = new File(ServerDir.getDataPath());
        // Both checks run before any folder is created, so a missing data root is reported rather
        // than created.
        if (!data.isDirectory() || !data.canWrite()) {
            logger.error("Data directory {} is missing or not writable", data);
            return false;
        }
        for (String folder : DATA_FOLDERS) {
            File dir = new File(data, folder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                logger.error("Cannot create {}", dir);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the backup target from the database dump etxdumpName (in the run directory), the
     * fixes applied to etxdata and the data folders; returns the backup information.
     */
    public static Properties createTarGzFile(String target, String etxdumpName) throws IOException {
        // The INFO entry records the server version, platform, database id, host and time of the
        // backup; readInfoFromTarGz returns these properties.
        Properties info = new Properties();
        info.setProperty("version", ServerMain.getInstance().getVersionString());
        info.setProperty("platform", EtxCorePlatform.getOsNameArch());
        info.setProperty("serverid", Etxdb.getDatabaseIdentifier(Etxdb.getDeafultEtxdataDir()));
        info.setProperty("host", ServerMain.getInstance().getServerHostnameFQDN());
        info.setProperty("date", String.valueOf(new Date()));
        ByteArrayOutputStream infoBytes = new ByteArrayOutputStream();
        info.store(infoBytes, "ETX datastore backup");
        // The fixes file is optional; when it is absent the backup still carries an empty
        // etxdata_fixed entry, so every backup has the same three leading entries.
        Path fixed = Etxdb.getFixedPath(Etxdb.getDeafultEtxdataDir());

        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(Files.newOutputStream(Paths.get(target)))))) {
            // The POSIX modes let the archive store entry names longer than 100 characters and
            // very large sizes instead of failing.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // INFO is written first, so readInfoFromTarGz stops after one entry. The dump follows
            // under the name etxdata.dump, then the fixes and the folder files.
            addEntry(tar, INFO, infoBytes.toByteArray());
            addFile(tar, Paths.get(ServerDir.getRunPath(etxdumpName)), DUMP);
            addEntry(tar, FIXED, Files.exists(fixed) ? Files.readAllBytes(fixed) : new byte[0]);
            // A backup folder that does not exist is skipped, not treated as an error.
            for (String folder : BACKUP_FOLDERS) {
                Path root = Paths.get(ServerDir.getDataPath(folder));
                if (!Files.isDirectory(root)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        // The entry name is the folder plus the relative path with forward slashes
                        // on any OS, e.g. a/b.zip under runtimes becomes "runtimes/a/b.zip".
                        addFile(tar, file, folder + "/" + root.relativize(file).toString().replace(File.separatorChar, '/'));
                    }
                }
            }
        }
        return info;
    }

    /** The backup information of a backup file, or null when it has none. */
    public static Properties readInfoFromTarGz(String source) throws IOException {
        try (TarArchiveInputStream tar = openTar(source)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                // Properties.load reads the tar stream only up to the end of the current entry. A
                // backup without INFO is read to its end and gives null.
                if (INFO.equals(entry.getName())) {
                    Properties info = new Properties();
                    info.load(tar);
                    return info;
                }
            }
        }
        return null;
    }

    public static void extractTarGz(String source, String targetDir) throws IOException {
        // Entries are resolved against the normalized absolute target. A name such as "../x"
        // normalizes outside root and stops the extraction with an IOException, while entries
        // already written stay in place.
        Path root = Paths.get(targetDir).toAbsolutePath().normalize();
        try (TarArchiveInputStream tar = openTar(source)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                Path path = root.resolve(entry.getName()).normalize();
                if (!path.startsWith(root)) {
                    throw new IOException("Invalid entry in backup file: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    // Parents are created even without directory entries, since createTarGzFile
                    // writes only file entries.
                    Files.createDirectories(path.getParent());
                    Files.copy(tar, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Fetches the files of every custom icon that this server lacks from the other servers. */
    public void downloadAllMissingCustomIcons(ArrayList<BdrNode> nodes) {
        // Every custom icon is checked. downloadIcon fetches only the files missing locally and
        // answers true once both exist, which ends the loop over the nodes.
        for (XappIcon icon : CoreFactory.getInstance().fileDepot().getCustomProfileIcons()) {
            for (BdrNode node : remoteNodes(nodes)) {
                if (downloadIcon(node.getUrl(), icon)) {
                    break;
                }
            }
        }
        // The file depot's local state is refreshed once after all icons, whether or not any
        // download succeeded.
        ActiveFiledepotManager.getInstance().updateLocalState();
    }

    /** Fetches the active runtimes that this server lacks from the other servers. */
    public void downloadAllMissingRuntimes(ArrayList<BdrNode> nodes) {
        // For each active version the remote nodes are tried in order until one returns true.
        // downloadRuntime answers true at once for a runtime already present, so present versions
        // cost no request.
        for (String version : CoreFactory.getInstance().runtime().getActiveRuntimeVersionList()) {
            for (BdrNode node : remoteNodes(nodes)) {
                if (downloadRuntime(node.getUrl(), version)) {
                    break;
                }
            }
        }
    }

    /** Fetches the files of the custom icon with the given base URI from the server origin. */
    public void downloadCustomIcons(String origin, String baseIconURI) {
        // origin is a cluster system id; when no URL is known for it, nothing is fetched and the
        // local state is not refreshed.
        String url = Replication.getUrlBySysid(origin);
        if (url == null) {
            logger.warn("Cannot download custom icon {}: unknown cluster server {}", baseIconURI, origin);
            return;
        }
        for (XappIcon icon : CoreFactory.getInstance().fileDepot().getCustomProfileIcons()) {
            // Every icon sharing the base URI is fetched; a null baseIconURI matches none.
            if (baseIconURI != null && baseIconURI.equals(icon.getBaseIconURI())) {
                downloadIcon(url, icon);
            }
        }
        ActiveFiledepotManager.getInstance().updateLocalState();
    }

    /** Fetches the runtime version from the server origin. */
    public void downloadRuntimes(String origin, String version) {
        String url = Replication.getUrlBySysid(origin);
        if (url == null) {
            logger.warn("Cannot download runtime {}: unknown cluster server {}", version, origin);
            return;
        }
        downloadRuntime(url, version);
    }

    private static List<BdrNode> remoteNodes(List<BdrNode> nodes) {
        List<BdrNode> result = new ArrayList<>();
        if (nodes != null) {
            for (BdrNode node : nodes) {
                // Excludes this server, parted nodes and nodes without a URL; a null list gives no
                // nodes.
                if (!Replication.bdrIsLocalNode(node) && !Replication.bdrIsPartedNode(node) && node.getUrl() != null) {
                    result.add(node);
                }
            }
        }
        return result;
    }

    /** True when both icon files are present afterwards. */
    private boolean downloadIcon(String serverUrl, XappIcon icon) {
        boolean complete = true;
        // Either URI may be null and is then skipped; an icon with both URIs null counts as
        // complete.
        for (String uri : new String[] { icon.getFileuribig(), icon.getFileurismall() }) {
            if (uri == null) {
                continue;
            }
            // The leading slash lets the URI join both the local write path and the
            // /etx/data/filedepot URL.
            String path = uri.startsWith("/") ? uri : "/" + uri;
            Path local = Paths.get(ActiveFiledepotManager.getInstance().getWritePath(path));
            if (!Files.exists(local)) {
                // &= keeps false once any missing file fails, while the other file is still tried.
                complete &= download(serverUrl + "/etx/data/filedepot" + path, local);
            }
        }
        return complete;
    }

    /**
     * Fetches runtime.properties, the client and proxy manifests it names and their zips into a
     * staging folder, then moves it to the runtime folder. True when the runtime is present.
     */
    private boolean downloadRuntime(String serverUrl, String version) {
        Path target = Paths.get(ServerDir.getRuntimePath(version));
        if (Files.exists(target.resolve("runtime.properties"))) {
            return true;
        }
        String base = serverUrl + "/etx/data/runtimes/" + version + "/";
        // The staging folder is cleared first and deleted in finally. Any failed download returns
        // before the move, leaving the runtime folder untouched.
        Path staging = Paths.get(ServerDir.getRunPath("incoming", "cluster-runtime-" + version));
        try {
            FileUtils.deleteDirectory(staging.toFile());
            if (!download(base + "runtime.properties", staging.resolve("runtime.properties"))) {
                return false;
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(staging.resolve("runtime.properties"))) {
                properties.load(in);
            }
            // Each key names a manifest "<id>.xml"; an empty or missing key skips that package, so
            // a runtime may carry only one of the two.
            for (String key : new String[] { "ClientPackage", "ProxyPackage" }) {
                String packageId = properties.getProperty(key, "");
                if (packageId.isEmpty()) {
                    continue;
                }
                String xml = packageId + ".xml";
                if (!download(base + xml, staging.resolve(xml))) {
                    return false;
                }
                EtxManifestFile manifest = new EtxManifestFile(staging.toString(), xml);
                manifest.initfromXml(staging.resolve(xml).toFile());
                for (String pkg : manifest.getPackages()) {
                    // Each manifest package with zip info adds one zip; the first failed download
                    // abandons the whole runtime.
                    if (manifest.getZipInfo(pkg) != null) {
                        String zip = manifest.getZipInfo(pkg).getName();
                        if (!download(base + zip, staging.resolve(zip))) {
                            return false;
                        }
                    }
                }
            }
            // commons-io refuses to move onto an existing folder, so a target folder present
            // without runtime.properties makes this throw, and the catch turns that into false.
            FileUtils.moveDirectory(staging.toFile(), target.toFile());
            ActiveRuntimeManager.getInstance().verifyRuntimePackageFolder(ServerDir.getRuntimePath(), version, false, true);
            logger.info("Runtime {} copied from {}", version, serverUrl);
            return true;
        } catch (Exception e) {
            logger.error("Cannot copy runtime {} from {}: {}", version, serverUrl, e.getMessage());
            return false;
        } finally {
            FileUtils.deleteQuietly(staging.toFile());
        }
    }

    private static boolean download(String url, Path local) {
        // Refuses any URL containing "..", since icon URIs and manifest file names are put into it
        // unchanged.
        if (url.contains("..")) {
            logger.warn("Refused to download {}", url);
            return false;
        }
        // Data goes to "<name>.part" and is moved over the final name only after a complete copy;
        // the .part file is removed when the copy fails.
        Path temp = local.resolveSibling(local.getFileName() + ".part");
        try (InputStream in = CoreUtils.getUrlConnectionTrustAll(new URL(url), "TLS").getInputStream()) {
            Files.createDirectories(local.getParent());
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, local, StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Downloaded {}", url);
            return true;
        } catch (IOException e) {
            logger.warn("Cannot download {}: {}", url, e.getMessage());
            FileUtils.deleteQuietly(temp.toFile());
            return false;
        }
    }

    private static TarArchiveInputStream openTar(String source) throws IOException {
        return new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(source)))));
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        // The size must be set before putArchiveEntry, because the tar stream checks that exactly
        // that many bytes are written to the entry.
        new ByteArrayInputStream(content).transferTo(tar);
        tar.closeArchiveEntry();
    }

    private static void addFile(TarArchiveOutputStream tar, Path file, String name) throws IOException {
        // This constructor takes the size and modification time from the file, while name gives
        // its path inside the archive.
        tar.putArchiveEntry(new TarArchiveEntry(file.toFile(), name));
        try (InputStream in = Files.newInputStream(file)) {
            in.transferTo(tar);
        }
        tar.closeArchiveEntry();
    }
}
