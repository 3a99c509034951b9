/*
 * Static helpers for the server process that keep no state of their own: locating the installation
 * directory, printing status lines to the terminal and the log together, formatting byte counts,
 * reading JVM diagnostics through the management beans, building the JSP initializer list for an
 * embedded Jetty web app, and copying a directory tree.
 */
package com.weldero.connectivity.etx.utils;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the server process and its command line.
 */
public final class ServerUtil {

    private static final Logger logger = LoggerFactory.getLogger(ServerUtil.class);

    private ServerUtil() {
    }

    /**
     * The installation directory: the "etx.home" system property, else the ETX_HOME variable,
     * else the directory holding lib/java with the server jar, else the working directory.
     */
    public static String getRootDir() {
        // A source counts only when it is non-empty, so an empty etx.home falls through to
        // ETX_HOME. A relative value is made absolute against the working directory.
        String home = System.getProperty("etx.home");
        if (home == null || home.isEmpty()) {
            home = System.getenv("ETX_HOME");
        }
        if (home != null && !home.isEmpty()) {
            return Paths.get(home).toAbsolutePath().toString();
        }
        try {
            // The jar location counts only when it is a regular file whose parent ends in the path
            // elements lib and java. For example, /opt/etx/lib/java/server.jar gives /opt/etx,
            // while a classes directory fails the check. Any exception here, such as a missing
            // code source, is logged at debug level, and the working directory is used instead.
            Path code = Paths.get(ServerUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = code.getParent();
            if (Files.isRegularFile(code) && dir != null && dir.endsWith(Paths.get("lib", "java"))) {
                return dir.getParent().getParent().toString();
            }
        } catch (Exception e) {
            logger.debug("Cannot locate the server jar: {}", e.getMessage());
        }
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath().toString();
    }

    /** Prints "ERROR: " and the formatted message to stderr, logs it, and returns 1. */
    public static int errf(String format, Object... args) {
        String message = String.format(format, args);
        // The log copy is trimmed, writes each newline as a literal backslash-n so it stays on one
        // log line, and drops tabs. The stderr copy instead turns each tab into seven spaces, the
        // width of the "ERROR: " prefix.
        logger.error("=== {}", message.trim().replaceAll("\n", "\\\\n").replaceAll("\t", ""));
        System.err.format("ERROR: %s%n", message.replaceAll("\t", "       "));
        return 1;
    }

    /** Prints the formatted message to stdout, logs it, and returns 0. */
    public static int outf(String format, Object... args) {
        String message = String.format(format, args);
        // The log copy gets the same one-line escaping as in errf, while stdout gets the message
        // unchanged.
        logger.info("=== {}", message.trim().replaceAll("\n", "\\\\n"));
        System.out.format("%s%n", message);
        return 0;
    }

    /** e.g. 1536 gives "1.5 KB". */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the whole power of 1024 below bytes. For 1536 the log ratio is about 1.06, so exp
        // is 1, the letter is 'K' and 1536/1024 = 1.5. Long.MAX_VALUE reaches exp 6, the letter
        // 'E'. Negative values take the first branch. The decimal sign follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    public static boolean isAbsolute(String path) {
        return Paths.get(path).isAbsolute();
    }

    public static boolean runningFromIntelliJ() {
        return System.getProperty("java.class.path", "").contains("idea_rt.jar");
    }

    /** The JSP (Jasper) initializer list for the web app's "containerInitializers" attribute. */
    public static List<ContainerInitializer> jspInitializers() {
        List<ContainerInitializer> initializers = new ArrayList<>();
        initializers.add(new ContainerInitializer(new JettyJasperInitializer(), null));
        return initializers;
    }

    public static String getServerThreadsDumpInfo() {
        StringBuilder sb = new StringBuilder("Threads dump:").append(System.lineSeparator());
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            sb.append(info);
        }
        return sb.toString();
    }

    public static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBean() {
        return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    }

    /** Copies the content of source into target, replacing files that exist. */
    public static void copyFolder(final Path source, final Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Relativizing source against itself gives an empty path, so the first call
                // creates target itself. Resolving through toString lets source and target sit on
                // different file systems, where resolve with a Path from another provider would
                // throw.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files already in target are overwritten, and files that exist only in target are
                // left in place.
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
