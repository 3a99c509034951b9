/*
 * Overrides bundle loading for the "java.properties" format so the file is decoded through a UTF-8
 * Reader. All other formats are left to the default Control.
 */
package com.weldero.connectivity.etx.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads .properties bundles as UTF-8 text.
 */
public class ResourceBundleUTF8Control extends ResourceBundle.Control {

  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
      throws IllegalAccessException, InstantiationException, IOException {
    // Class-based bundles ("java.class") and any other format keep the standard loading.
    if (!"java.properties".equals(format)) {
      return super.newBundle(baseName, locale, format, loader, reload);
    }
    String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
    InputStream stream;
    // On reload the URLConnection cache is disabled, so an edited file is read again instead of
    // returning stale bytes.
    if (reload) {
      URL url = loader.getResource(resourceName);
      if (url == null) {
        // Returning null tells ResourceBundle this candidate is missing, so it moves on to the
        // next locale fallback.
        return null;
      }
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      stream = connection.getInputStream();
    } else {
      stream = loader.getResourceAsStream(resourceName);
    }
    if (stream == null) {
      return null;
    }
    // Closing the reader also closes the underlying stream.
    try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      return new PropertyResourceBundle(reader);
    }
  }
}
