/*
 * Builds, saves and reads the JAAS login configuration for Kerberos, which holds two
 * Krb5LoginModule entries: a production one under LOGIN_NAME and a test one under LOGIN_NAME_TEST,
 * each with its own keytab path and principal. The four fields are filled by setDefaults, the
 * setters or load(false), rendered by buildString, and written by save, which then makes the JVM
 * reread its login configuration. The static helpers load the file first, so the entry they do not
 * change is written back as it was. getPrincipal(boolean) reads the JVM's live Configuration
 * rather than these fields.
 */
package com.weldero.connectivity.etx.config;

import com.weldero.connectivity.etx.security.XSecurityConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class JAASConfig {

  public static final String LOGIN_NAME = "ETXKerberosLogin";
  public static final String LOGIN_NAME_TEST = "ETXKerberosLoginTest";
  public static final String LOGIN_MODULE_NAME = "Krb5LoginModule";
  /**
   * Two entries with the same options, the first ending in a newline and the second starting with
   * a carriage return; load reads them back with Properties, so each entry must stay on one line
   * with its name as the key.
   */
  private static final String TEMPLATE = "%s { com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config=true useKeyTab=true storeKey=true doNotPrompt=true debug=%b keyTab=\"%s\" principal=\"%s\";};\n"
                                         + "\r%s { com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config=true useKeyTab=true storeKey=true doNotPrompt=true debug=%b keyTab=\"%s\" principal=\"%s\";};";

  private static final String KEYTAB_FILE_NAME = "krb5.keytab";
  public static final String LOGIN_CONFIG_PROP = "java.security.auth.login.config";
  private static Logger logger = LoggerFactory.getLogger(JAASConfig.class);

  private String keyTabFile;
  private String principal;
  private String keyTabFileTest;
  private String principalTest;

  /**
   * Written as debug=%b into both entries; it starts out true.
   */
  private boolean debug = true;

  /// public methods

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setDefaults() {
    String os = System.getProperty("os.name");
    String keyTabPath;
    if (os != null && os.toLowerCase().startsWith("windows")) {
      // The backslashes are turned into slashes because parseJAASConfigProperties feeds each
      // option through Properties.load, which treats a backslash as an escape.
      keyTabPath = System.getenv("WINDIR").replace('\\', '/') + "/" + KEYTAB_FILE_NAME;
    } else {
      keyTabPath = "/etc/" + KEYTAB_FILE_NAME;
    }
    setKeyTabFile(keyTabPath);
    // Both entries get the same keytab path.
    setKeyTabFileTest(keyTabPath);
    try {
      String hostName = InetAddress.getLocalHost().getCanonicalHostName();
      String domain;
      int idx = hostName.indexOf(".");
      if (idx > -1) {
        domain = hostName.substring(idx + 1);
      } else {
        domain = hostName;
      }

      setPrincipal(String.format("HTTP/%s@%s", hostName, domain.toUpperCase()));
      setPrincipalTest(getPrincipal());
    } catch (Exception e) {
      // If this fails, the keytab paths set above stay, and the principals keep whatever they held
      // before (null on a new instance).
      logger.error("Can't determine local host name for default Kerberos principal", e);
    }

  }

  public String buildString() {
    return String.format(TEMPLATE, LOGIN_NAME, debug, getKeyTabFile(), getPrincipal(),
            LOGIN_NAME_TEST, debug, getKeyTabFileTest(), getPrincipalTest());
  }

  public void save() throws IOException {
    String fileName = "";
    try {
      fileName = getFileName();
      // Saves both entries; any field that is null is written as the text "null".
      String content = buildString();

      File file = new File(fileName);
      try (final FileOutputStream fos = new FileOutputStream(file)) {
        // getBytes uses the platform's default charset.
        fos.write(content.getBytes());
        // Runs only after the write succeeded, so the JVM rereads the new file.
        resetConfiguration();
        logger.info("JAAS configuration saved to {} ", file.getAbsolutePath());
      }
    } catch (Exception e) {
      // Every failure, including one in getFileName, is rethrown as an IOException; fileName stays
      // empty if the path was never found.
      throw new IOException("Can't save JAAS configuration to " + fileName, e);
    }
  }

  public static void save(String keyTab, String principal, boolean test) {
    JAASConfig js = new JAASConfig();
    // Fills all four fields from the existing file first, so the entry that is not being replaced
    // keeps its values.
    js.load(false);
    if (test) {
      js.setKeyTabFileTest(keyTab);
      js.setPrincipalTest(principal);
    } else {
      js.setKeyTabFile(keyTab);
      js.setPrincipal(principal);
    }

    try {
      js.save();
    } catch (IOException e) {
      logger.error("error", e);
    }
  }

  public static void markTestSuccess() {
    JAASConfig js = new JAASConfig();
    js.load(false);
    // Copies the test pair over the production pair, so the test entry and the production entry
    // end up the same.
    js.setPrincipal(js.getPrincipalTest());
    js.setKeyTabFile(js.getKeyTabFileTest());

    try {
      js.save();
    } catch (IOException e) {
      logger.error("error", e);
    }
  }

  private String getFileName() {
    String path = ServerDir.getConfPath("jaas.config");
    logger.debug("JAAS configuration path '{}'", path);
    return path;
  }

  public void resetConfiguration() {
    // Clearing the installed Configuration makes getConfiguration build a new default one, which
    // reads the file named by LOGIN_CONFIG_PROP; that result is then wrapped in XSecurityConfig
    // and installed.
    AccessController.doPrivileged(new java.security.PrivilegedAction<Object>() {
      @Override
      public Object run() {
        // Reload properties
        Configuration.setConfiguration(null);
        Configuration.setConfiguration(new XSecurityConfig(Configuration.getConfiguration()));
        return null;
      }
    });
  }

  public boolean load(boolean check) {

    String java_current = System.getProperty(LOGIN_CONFIG_PROP);
    String configured = getFileName();

    // An externally set login config path is kept, with only a warning, so later reads by JAAS use
    // that path and not the default one.
    if (java_current == null) {
      System.setProperty(LOGIN_CONFIG_PROP, configured);

    } else if (!java_current.equals(configured)) {
      logger.warn("Externally configured JAAS '{}' configuration used instead ETX default '{}'",
              java_current, configured);
    }

    if (check) {
      // With check set, only the existence of the path in the system property is tested, and
      // nothing is parsed.
      File file = new File(System.getProperty(LOGIN_CONFIG_PROP));
      if (!file.exists()) {
        logger.info("JAAS configuration '{}' doesn't exist", file.getAbsoluteFile());
        return false;
      }
    } else {

      // Parsing always reads the default path from getFileName, even when the system property
      // points somewhere else.
      File file = new File(getFileName());

      Properties tmp = new Properties();
      Properties props = new Properties();
      Properties propsTest = new Properties();

      if (file.exists()) {
        try (final FileInputStream fis = new FileInputStream(file)) {

          // Each entry is one Properties line, keyed by its name, whose value is the rest of the
          // line from "{" to "};".
          tmp.load(fis);

          props = parseJAASConfigProperties(tmp.getProperty(LOGIN_NAME));
          propsTest = parseJAASConfigProperties(tmp.getProperty(LOGIN_NAME_TEST));

        } catch (IOException e) {
          logger.error("Can't read Kerberos configuration from {} {}",
                  file.getName(), e);
        }

        // Set even after a read error; the Properties objects are then empty and all four fields
        // become null. A missing file leaves the fields untouched.
        setPrincipal(props.getProperty("principal"));
        setKeyTabFile(props.getProperty("keyTab"));
        setPrincipalTest(propsTest.getProperty("principal"));
        setKeyTabFileTest(propsTest.getProperty("keyTab"));

      }
    }
    return true;
  }

  public Properties parseJAASConfigProperties(String s) {
    Properties p = new Properties();
    if (s == null) {
      return p;
    }
    // Drops the leading "{" and the trailing ";};", then splits on whitespace, which gives tokens
    // such as "useKeyTab=true" and keyTab="/etc/krb5.keytab".
    String[] splited = s.substring(1, s.length() - 3).split("\\s+");
    for (int i = 0; i < splited.length; i++) {
      try {
        // With the quotes removed, each token loads as key=value; a token without "=", such as
        // "required", becomes a key with an empty value.
        p.load(new StringReader(splited[i].toString().replace("\"", "")));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return p;
  }

  public static String getPrincipal(boolean test) {
    String principal = "";
    JAASConfig jaasConfig = new JAASConfig();
    try {
      // Sets the login config system property if it is unset; the result of the existence check is
      // not used.
      jaasConfig.load(true);
      Configuration config = AccessController.doPrivileged(new java.security.PrivilegedAction<Configuration>() {
        @Override
        public Configuration run() {
          return Configuration.getConfiguration();
        }
      });
      // getAppConfigurationEntry returns null when no entry has that name, so the loop throws, the
      // catch logs it, and the empty string is returned.
      final AppConfigurationEntry[] entries = config.getAppConfigurationEntry(test ? JAASConfig.LOGIN_NAME_TEST : JAASConfig.LOGIN_NAME);
      for (AppConfigurationEntry entry : entries) {
        if (entry.getLoginModuleName().contains(LOGIN_MODULE_NAME)) {
          // If several modules match, the last one wins.
          principal = (String) entry.getOptions().get("principal");
        }
      }
    } catch (Exception e) {
      logger.error("Error in configuration loading", e);
    }
    return principal;
  }

  ///// ------------ setters & getters

  public String getKeyTabFile() {
    return keyTabFile;
  }

  public void setKeyTabFile(String keyTabFile) {
    this.keyTabFile = keyTabFile;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public String getKeyTabFileTest() {
    return keyTabFileTest;
  }

  public void setKeyTabFileTest(String keyTabFileTest) {
    this.keyTabFileTest = keyTabFileTest;
  }

  public String getPrincipalTest() {
    return principalTest;
  }

  public void setPrincipalTest(String principalTest) {
    this.principalTest = principalTest;
  }

}
