/*
 * Holds an XApp profile's attributes in a LinkedHashMap keyed by each Meta key's name() string, so
 * entries iterate in insertion order. The typed put overloads wrap raw values through
 * Attribute.wrap with the key's isReuseMatch() flag. The typed getters unwrap val() with a cast
 * that must match the type that was stored. The source list is carried next to the map, and no
 * method here reads it.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XApp profile attributes, keyed by attribute name.
 */
public class XAppProfileData extends LinkedHashMap<String, Attribute> {

  private List<AttributeEntity> source;

  public Set<String> attrNames() {
    return this.keySet();
  }

  /**
   * A missing key makes get return null, so val() throws NullPointerException; a value stored as
   * another type throws ClassCastException on the cast.
   */
  public int getIntAttr(Meta attrName) {
    return (Integer) this.get(attrName).val();
  }

  public String getStrAttr(Meta attrName) {
    return (String) this.get(attrName).val();
  }

  public String[] getStrArrayAttr(Meta attrName) {
    return (String[]) this.get(attrName).val();
  }

  public int[] getIntArrayAttr(Meta attrName) {
    return (int[]) this.get(attrName).val();
  }

  public Map<String, Attribute> getMapAttr(Meta attrName) {
    return (Map<String, Attribute>) this.get(attrName).val();
  }

  public List<AttributeEntity> getSource() {
    return source;
  }

  public void setSource(List<AttributeEntity> source) {
    this.source = source;
  }

  /**
   * Passing a Meta selects this overload over the inherited get(Object), so lookups go through the
   * name string rather than the Meta object.
   */
  public Attribute get(Meta key) {
    return this.get(key.name());
  }

  public Attribute put(Meta key, Attribute value) {
    return super.put(key.name(), value);
  }

  public Attribute put(Meta key, int val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, long val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, double val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, String val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, String[] val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, int[] val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  public Attribute put(Meta key, HashMap<String, Attribute> val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val));
  }

  /**
   * Booleans are stored as ints, true as 1 and false as 0, so they are read back with getIntAttr.
   */
  public Attribute put(Meta key, boolean val) {
    return this.put(key, Attribute.wrap(key.isReuseMatch(), val ? 1 : 0));
  }

}
// end of XAppProfileData
