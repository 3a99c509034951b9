package com.weldero.connectivity.etx.config;

/**
 * Settings of the datastore content.
 */
public class DatastoreConfig {

  private static final String CRYPTO_PASS = "cKSG-GO0a6e4ff3Y6Tv-aGFdzLUvRc0V";

  /**
   * The key Crypto uses for the secrets stored in etxdata (licenses, passwords). Every server of a
   * cluster must use the same key, so it is fixed.
   */
  public static String getCryptoPass() {
    return CRYPTO_PASS;
  }
}
