/*
 * Loads the web application's XML properties file once per JVM into a static Properties object
 * that every instance shares and hands out through getConfig. The first constructor call does the
 * loading under the class lock.
 */
package com.weldero.connectivity.etx.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppConfig {

  private static final Logger    logger                                 = LoggerFactory.getLogger(WebAppConfig.class);
  private static Properties      configprops                            = null;
  private static final String    WEB_INF_CONFIG_CONFIG_XML              = "/WEB-INF/config/config.xml";
  /**
   * Set once at class initialization from ServerDir's lib path.
   */
  private static       String    webAppRootDir                          = ServerDir.getLibPath("webapp");

  public WebAppConfig() {
    synchronized (WebAppConfig.class) {
    // The Properties object is assigned before loading, so if reading fails it stays empty and is
    // never loaded again.
    if (configprops == null) {
      logger.debug("WebApp root directory = {}", webAppRootDir);
      configprops = new Properties();
      try (InputStream is = new FileInputStream(webAppRootDir + WEB_INF_CONFIG_CONFIG_XML)) {
        configprops.loadFromXML(is);
      } catch (IOException ioe) {
        logger.error("Error loading WebAppConfig from " + webAppRootDir, ioe);
      } catch (Exception e) {
        logger.error("Failed to read config.xml from " + webAppRootDir
                     + WEB_INF_CONFIG_CONFIG_XML, e);
      }
    }
    }

  }

  public Properties getConfig() {
    // Returns the shared object itself, so changes made by callers are seen by every instance.
    return configprops;
  }

}
