/*
 * Computes the server's directory layout once, at class load, from the home directory. Logs, run,
 * bin, lib and data sit directly under the home directory, conf and most writable folders under
 * data, and webapp and the stock file depot under lib. Each getter appends optional path segments
 * to one of these roots through combineDir.
 */
package com.weldero.connectivity.etx.config;

import java.io.File;
import java.nio.file.Paths;

public class ServerDir {

  private static String serverLogsDir;
  private static String serverRunDir;
  /**
   * Field initializers run before the static block, so serverDataDir is already set when the block
   * derives conf and the other data folders from it. ServerHomeDir.get() must not return null
   * here, because Paths.get rejects a null first element.
   */
  private static String serverBinDir       = Paths.get(ServerHomeDir.get(), "bin").toString();
  private static String serverDataDir      = Paths.get(ServerHomeDir.get(), "data").toString();
  private static String serverConfDir;
  private static String serverLibDir;
  private static String serverWebappDir;
  private static String serverCustomDir;
  private static String serverNodepackagesDir;
  private static String serverRuntimeDir;
  private static String serverStockFileDepotDir;
  private static String serverCustomFileDepotDir;
  private static String serverLauncherDir;
  private static String serverScreenshotsDir;


  static {
    serverLogsDir = Paths.get(ServerHomeDir.get(), "logs").toString();
    serverRunDir = Paths.get(ServerHomeDir.get(), "run").toString();
    serverLibDir = Paths.get(ServerHomeDir.get(), "lib").toString();
    serverConfDir = Paths.get(serverDataDir, "conf").toString();
    serverWebappDir = Paths.get(serverLibDir, "webapp").toString();
    serverCustomDir = Paths.get(serverDataDir, "custom").toString();
    serverNodepackagesDir = Paths.get(serverDataDir, "nodepackages").toString();
    serverRuntimeDir = Paths.get(serverDataDir, "runtimes").toString();
    serverStockFileDepotDir = Paths.get(serverLibDir, "filedepot").toString();
    serverCustomFileDepotDir = Paths.get(serverDataDir, "filedepot").toString();
    serverScreenshotsDir = Paths.get(serverDataDir, "screenshots").toString();
    serverLauncherDir = Paths.get(serverDataDir, "clientlaunchers").toString();
  }

  /**
   * Joins segments so that exactly one separator sits between them. Root '/opt/etx/data/conf' with
   * 'jaas.config' gives '/opt/etx/data/conf/jaas.config'. A root ending in '/' joined with '/x'
   * drops one slash, and when only one side has a separator the two are concatenated. With no
   * segments the root is returned, and an empty segment adds a trailing separator.
   */
  private static String combineDir(String root, String... paths) {
    StringBuilder combined = new StringBuilder(root);
    for (String path : paths) {
      if (!combined.toString().endsWith(File.separator)
              && !path.startsWith(File.separator)) {
        combined.append(File.separator).append(path);
      } else if (combined.toString().endsWith(File.separator)
              && path.startsWith(File.separator)) {
        combined.append(path.substring(1));
      } else {
        combined.append(path);
      }
    }

    return combined.toString();
  }

  public static String getLogsPath(String... paths) {
    return combineDir(ServerDir.serverLogsDir, paths);
  }

  public static String getRunPath(String... paths) {
    return combineDir(ServerDir.serverRunDir, paths);
  }

  public static String getBinPath(String... paths) {
    return combineDir(ServerDir.serverBinDir, paths);
  }

  public static String getDataPath(String... paths) {
    return combineDir(ServerDir.serverDataDir, paths);
  }

  public static String getLibPath(String... paths) {
    return combineDir(ServerDir.serverLibDir, paths);
  }

  /**
   * JAASConfig calls this with jaas.config, which gives <home>/data/conf/jaas.config.
   */
  public static String getConfPath(String... paths) {
    return combineDir(ServerDir.serverConfDir, paths);
  }

  public static String getCustomPath(String... paths) {
    return combineDir(ServerDir.serverCustomDir, paths);
  }

  public static String getWebappPath(String... paths) {
    return combineDir(ServerDir.serverWebappDir, paths);
  }

  public static String getNodePackgesPath(String... paths) {
    return combineDir(ServerDir.serverNodepackagesDir, paths);
  }

  public static String getRuntimePath(String... paths) {
    return combineDir(ServerDir.serverRuntimeDir, paths);
  }

  public static String getStockFileDepotPath(String... paths) {
    return combineDir(ServerDir.serverStockFileDepotDir, paths);
  }

  public static String getCustomFileDepotPath(String... paths) {
    return combineDir(ServerDir.serverCustomFileDepotDir, paths);
  }

  public static String getLauncherPath(String... paths) {
    return combineDir(ServerDir.serverLauncherDir, paths);
  }

  public static String getScreenshotsPath(String... paths) {
    return combineDir(ServerDir.serverScreenshotsDir, paths);
  }
}
