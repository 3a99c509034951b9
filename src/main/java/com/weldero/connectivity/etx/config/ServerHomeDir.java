/*
 * Looks up the server root directory once and caches it; getPath returns it with a trailing
 * separator.
 */
package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.utils.ServerUtil;

import java.io.File;

public class ServerHomeDir {

  private static boolean load    = true;
  private static String  homeDir = null;

  public static String get() {
    if (load) {
      try {
        homeDir = ServerUtil.getRootDir();
        // Turns a null root into an exception so the error is printed. load is cleared anyway, so
        // a failed lookup stays null and is never retried.
        homeDir.length();
      } catch (Exception exp) {
        System.err.println("INTERNAL ERROR: Error setting up home directory. "
                + exp.getMessage());
      }
      load = false;
    }

    return homeDir;
  }

  public static String getPath() {
    String path = get();
    if (path == null) {
      // A null home yields an empty string rather than a lone separator.
      return "";
    }
    return path.endsWith(File.separator) ? path : path + File.separator;
  }

}
