package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.core.model.CorePlatform;

import java.util.Locale;

/**
 * The platform the server runs on, named as the platform directories are (linux-x64, linux-aarch64,
 * windows-x64, macos-x64).
 */
public class EtxCorePlatform {

  public static CorePlatform getCorePlatform() {
    CorePlatform platform = new CorePlatform();
    platform.setOsName(getOsName());
    platform.setOsArch(getOsArch());
    platform.setWindows(isWindows());
    return platform;
  }

  public static String getOsNameArch() {
    return getOsName() + "-" + getOsArch();
  }

  public static boolean isWindows() {
    return "windows".equals(getOsName());
  }

  /**
   * The name of the account running the JVM, which is also the datastore's superuser.
   */
  public static String getJavaSystemUserNameOrEquivalent() {
    String user = System.getProperty("user.name");
    if (user == null || user.isEmpty()) {
      user = System.getenv(isWindows() ? "USERNAME" : "USER");
    }
    return user;
  }

  /**
   * The environment variable the dynamic linker searches for shared libraries.
   */
  public static String getLibPathEnvName() {
    switch (getOsName()) {
      case "windows":
        return "PATH";
      case "macos":
        return "DYLD_LIBRARY_PATH";
      default:
        return "LD_LIBRARY_PATH";
    }
  }

  private static String getOsName() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.startsWith("windows")) {
      return "windows";
    }
    if (os.startsWith("mac") || os.startsWith("darwin")) {
      return "macos";
    }
    return os.replace(" ", "");
  }

  private static String getOsArch() {
    String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    switch (arch) {
      case "amd64":
      case "x86_64":
        return "x64";
      case "arm64":
        return "aarch64";
      default:
        return arch;
    }
  }
}
