/*
 * Commons-beanutils converter that turns String input into an ETXID through ETXID.fromString and
 * returns any other input unchanged.
 */
package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.core.model.ETXID;

import org.apache.commons.beanutils.Converter;

public class ETXIDConverter implements Converter {

  @Override
  public Object convert(Class aClass, Object o) {
    if (o instanceof String) {
      return ETXID.fromString(String.valueOf(o));
    }
    return o;
  }
}
