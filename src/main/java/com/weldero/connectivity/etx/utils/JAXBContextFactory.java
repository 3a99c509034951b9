/*
 * Process-wide singleton that caches one JAXBContext per class and converts objects to and from
 * XML strings. Marshaller properties are staged per thread through setProperty, which returns the
 * singleton for chaining. The next marshal call on that thread applies the staged properties and
 * then clears them, so each staged set affects one call only.
 */
package com.weldero.connectivity.etx.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class JAXBContextFactory {
  private static JAXBContextFactory instance = new JAXBContextFactory();

  public static JAXBContextFactory getInstance() {
    return instance;
  }

  private Map<Class, JAXBContext> cache;

  private ThreadLocal< Map<String, Object>> properties;

  private JAXBContextFactory() {
    cache = new ConcurrentHashMap<>();
    properties = new ThreadLocal<>();
  }

  public JAXBContext getContext(Class clazz) throws JAXBException {
    JAXBContext context = cache.get(clazz);
    if (context == null) {
      context = JAXBContext.newInstance(clazz);
      cache.put(clazz, context);
    }

    return context;
  }

  public <T> T unmarshal(String serialized, Class<T> clazz) throws JAXBException {
    return (T) getContext(clazz).createUnmarshaller().unmarshal(new StringReader(serialized));
  }

  public String marshal(Object src) throws JAXBException {
    Marshaller m = getContext(src.getClass()).createMarshaller();

    Map<String, Object> p = properties.get();
    if (p != null && p.size() > 0) {
      for (String key : p.keySet()) {
        m.setProperty(key, p.get(key));
      }

      // The map is cleared only after every property was accepted; if the marshaller rejects one,
      // the JAXBException propagates and the staged map stays for the next call.
      p.clear();
      properties.set(null);
    }

    StringWriter sw = new StringWriter();
    m.marshal(src, sw);

    return sw.toString();
  }

  public JAXBContextFactory setProperty(String name, Object value) {
    Map<String, Object> p = properties.get();
    if (p == null) {
      p = new HashMap<>();
      properties.set(p);
    }

    p.put(name, value);

    return instance;
  }
}
