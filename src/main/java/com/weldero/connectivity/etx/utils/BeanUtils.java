/*
 * Converts beans to and from flat string maps, builds audit text describing how two beans or maps
 * differ, copies properties between beans through Apache Commons BeanUtils with an ETXID
 * converter, sets one property by reflection from a string, and renders a record as one CSV line.
 * Reading and auditing work only on fields marked with PropertyMapOp, whose map keys come from
 * getFieldName applied to the bean's short class name. All audit methods format each entry through
 * the private getAuditString, which quotes and truncates it. The copy wrappers differ mainly in
 * whether a failure propagates, is logged, is turned into a business error or is dropped.
 */
package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.DataColumn;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.EncodedProperty;
import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.PropertyMapOp;
import com.weldero.connectivity.etx.core.model.UndocFlagsHolder;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.DateFormat;

import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanUtils extends com.weldero.connectivity.etx.core.utils.BeanUtils {
  /**
   * One converter instance, registered for ETXID before each copy in copyPropertiesImpl.
   */
  private final static ETXIDConverter etxidConvert = new ETXIDConverter();
  private static Logger logger = LoggerFactory.getLogger(BeanUtils.class);
  private static final int MIN_ENCODED_LEN = Crypto.PREFIX.length() + 20;

  /**
   * Enable to unmarshal only the values present in source.
   * @param bean
   * @param source
   * @param prefix
   * @return all values that present in source and not present on bean as a result, or null if all
   *         values was used.
   */
  public static Map<String, String> unMarshal(Object bean, Map<String, String> source,
      boolean prefix) {
    try {
      String shortClassName = getShortClassName(bean);
      // The accessor is built before the field loop, so an introspection failure here reaches the
      // outer catch and is rethrown unchecked instead of returning null.
      BeanAccessor accessor = new BeanAccessor(bean);
      // Starts as a copy of every source entry. Each key consumed by an annotated field is
      // removed, so what remains is the leftover map returned to the caller.
      Map<String, String> unconverted = new ConcurrentHashMap<>(source);

      // Only fields declared directly on the bean's own class are visited; inherited fields are
      // never read.
      for (Field field : bean.getClass().getDeclaredFields()) {
        try {
          if (field.isAnnotationPresent(PropertyMapOp.class)) {
            String name = getFieldName(shortClassName, field, prefix);
            String value = source.get(name);

            if (value != null) {
              // The key is removed as soon as it is found, even if conversion below fails or the
              // field type matches no branch.
              unconverted.remove(name, value);

              Class type = field.getType();
              String className = type.getName();

              if ("java.lang.String".equals(className)) {
                // When decrypting a prefixed encoded value returns null or empty, the field is set
                // to an empty string. Otherwise the original prefixed value is stored as given,
                // not the decrypted text.
                if (field.isAnnotationPresent(EncodedProperty.class)
                        && value.startsWith(Crypto.PREFIX)) {

                  String tmpValue = Crypto.decryptDBPassword(
                          value.substring(Crypto.PREFIX.length()), name);

                  if (tmpValue == null || tmpValue.isEmpty()) {
                    value = "";
                  }
                }
                accessor.setProperty(bean, field.getName(), value);

              } else if ("int".equals(className) || "java.lang.Integer".equals(className)) {
                accessor.setProperty(bean, field.getName(), Integer.parseInt(value));

              } else if ("long".equals(className) || "java.lang.Long".equals(className)) {
                accessor.setProperty(bean, field.getName(), Long.parseLong(value));

              } else if ("boolean".equals(className) || "java.lang.Boolean".equals(className)) {
                // Accepts "true" in any letter case, or "1"; anything else, such as "yes", becomes
                // false.
                boolean tmp = Boolean.valueOf(value) || "1".equals(value);
                accessor.setProperty(bean, field.getName(), tmp);

              } else if (Enum.class.equals(type.getSuperclass())) {
                accessor.setProperty(bean, field.getName(), Enum.valueOf(type, value));
              }
            }
          }
        } catch (Exception e) {
          // A failure on any one field, such as "abc" for an int, stops the loop and returns null.
          // That is the same null that signals every entry was consumed.
          logger.error("Cannot write {} configuration value.", field.getName(), e);
          return null;
        }
      }

      // Example: if the source holds two keys and only one belongs to an annotated field, the map
      // returned holds just the other key.
      return unconverted.isEmpty() ? null : unconverted;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses prefixed keys and discards the leftover map.
   */
  public static void unMarshal(Object bean, Map<String, String> source) {
    unMarshal(bean, source, true);
  }

  /**
   * Maps each annotated field's unprefixed key to the uiTextField text of its PropertyMapOp
   * annotation; no bean values are read.
   */
  public static Map<String, String> marshalUiTextFields(Object bean) {
    Map<String, String> result = new HashMap<>();

    String shortClassName = getShortClassName(bean);

    for (Field field : bean.getClass().getDeclaredFields()) {
      try {
        if (field.isAnnotationPresent(PropertyMapOp.class)) {
          String name = getFieldName(shortClassName, field, false);
          PropertyMapOp opt = field.getAnnotation(PropertyMapOp.class);
          result.put(name, opt.uiTextField());
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    return result;
  }

  public static Map<String, String> marshal(Object bean) {
    // A null bean gives null, not an empty map.
    if (bean == null) {
      return null;
    }

    return marshal(bean, true, false);
  }

  /**
   * Returns true at the first key of data whose value differs from oldData, treating an absent old
   * key as null. Keys present only in oldData are never checked, so data {x=1} against oldData
   * {x=1, y=2} gives false.
   */
  public static boolean compareMarshaled(Map<String, String> data, Map<String, String> oldData) {
    for (Map.Entry<String, String> entry : data.entrySet()) {
      String oldValue = oldData.get(entry.getKey());
      String newValue = entry.getValue();

      if (oldValue != null) {
        if (!oldValue.equals(newValue)) {
          return true;
        }
      } else {
        if (newValue != null) {
          return true;
        }
      }
    }

    return false;
  }

  public static List<String> getDiffForAudit(Object dataObj, Object oldDataObj, boolean withUndoc) {
    // If either bean is null the result is null, not an empty list.
    if (dataObj == null || oldDataObj == null) {
      return null;
    }

    Map<String, String> data = marshal(dataObj, false, true, "true", "false");
    Map<String, String> oldData = marshal(oldDataObj, false, true, "true", "false");
    List<String> changes = getDiffForAudit(data, oldData);

    // Only the new object's type is checked, but oldDataObj is cast too, so it must also implement
    // UndocFlagsHolder. Null flag maps become empty maps, so every flag on the other side shows as
    // added or removed.
    if (withUndoc && dataObj instanceof UndocFlagsHolder) {
      Map<String, String> undocData = ((UndocFlagsHolder) dataObj).getUndocFlags();
      Map<String, String> oldUndocData = ((UndocFlagsHolder) oldDataObj).getUndocFlags();
      changes.addAll(getUndocDiffForAudit(undocData == null ? (new HashMap<>()) : undocData,
              oldUndocData == null ? (new HashMap<>()) : oldUndocData));
    }

    return changes;
  }

  public static List<String> getDiffForAudit(Map<String, String> data,
          Map<String, String> oldData) {
    List<String> changes = new ArrayList<>();

    // Only keys in data are examined, so a key dropped from data produces no entry. Passing the
    // "true" and "false" literals leaves those values unquoted: key enabled going from false to
    // true gives enabled=true, while key name with new text abc gives name="abc".
    for (Map.Entry<String, String> entry : data.entrySet()) {
      String oldValue = oldData.get(entry.getKey());
      String newValue = entry.getValue();

      if (oldValue != null) {
        if (!oldValue.equals(newValue)) {
          // A value cleared to null is reported as the quoted text null.
          if (newValue == null) {
            newValue = "null";
          }

          changes.add(getAuditString(entry.getKey(), newValue, "", "true", "false"));
        }
      } else {
        if (newValue != null) {
          changes.add(getAuditString(entry.getKey(), newValue, "", "true", "false"));
        }
      }
    }

    return changes;
  }

  public static List<String> getUndocDiffForAudit(Map<String, String> data,
          Map<String, String> oldData) {
    // Returns null only for a null map; the bean overload always passes non-null maps.
    if (data == null || oldData == null) {
      return null;
    }

    List<String> changes = new ArrayList<>();

    // The first pass reports keys missing from data as removed, showing the old value with a "(-)
    // " prefix.
    for (Map.Entry<String, String> entry : oldData.entrySet()) {
      String newValue = data.get(entry.getKey());

      if (newValue == null) {
        changes.add(getAuditString(entry.getKey(), entry.getValue(), "(-) "));
      }
    }

    // The second pass reports changed keys with no prefix and new keys with "(+) ". The
    // three-argument formatter supplies no true/false literals, so every value here is quoted.
    for (Map.Entry<String, String> entry : data.entrySet()) {
      String oldValue = oldData.get(entry.getKey());
      String newValue = entry.getValue();

      if (oldValue != null) {
        if (!oldValue.equals(newValue)) {
          changes.add(getAuditString(entry.getKey(), newValue, ""));
        }
      } else {
        if (newValue == null) {
          newValue = "null";
        }
        changes.add(getAuditString(entry.getKey(), newValue, "(+) "));
      }
    }

    return changes;
  }

  private static String getAuditString(String key, String value, String opPrefix) {
    return getAuditString(key, value, opPrefix, null, null);
  }

  /**
   * Builds prefix, key, "=" and value, quoting the value unless both literals are given and the
   * value equals one of them, then limits the length to 255.
   */
  private static String getAuditString(String key, String value, String opPrefix, String trueValue,
          String falseValue) {

    // remove the "undoc" prefix and the separator that follows it
    if (key.startsWith("undoc")) {
      // For example, undoc.mode becomes mode.
      key = key.substring("undoc".length() + 1);
    }

    boolean quatation = true;
    if (trueValue != null && falseValue != null && (trueValue.equals(value) || falseValue.equals(value))) {
      quatation = false;
    }

    if (quatation) {
      value = opPrefix + key + "=\"" + value + "\"";
    } else {
      value = opPrefix + key + "=" + value;
    }

    // A longer entry keeps its first 250 characters plus a space, three dots and a quote, so the
    // result is exactly 255 characters. The quote is added even when the value was unquoted.
    if (value.length() > 255) {
      value = value.substring(0, 250) + " ...\"";
    }

    return value;
  }

  /**
   * With trimOldPrefix, a key containing a dot is reduced to its second dot-separated segment, so
   * a.b.c becomes b. A key without a dot is used whole.
   */
  public static String getAuditString(String key, String value, String opPrefix,
          boolean trimOldPrefix) {

    if (trimOldPrefix) {
      String[] keyArray = key.split("\\.");

      if (keyArray != null && keyArray.length >= 2) {
        return getAuditString(keyArray[1], value, opPrefix);
      }
    }

    return getAuditString(key, value, opPrefix);
  }

  /**
   * wrapper for apache commons
   *
   * @param silent - in current implementation it will catch and swallow and exception-:(
   * @param dest
   * @param orig
   */
  public static void copyProperties(boolean silent, Object dest, Object orig)
          throws InvocationTargetException, IllegalAccessException {
    // Silent mode goes through the two-argument wrapper and also drops the business error it
    // throws. Otherwise the library's checked exceptions propagate, and null beans are not
    // screened out.
    if (silent) {
      try {
        copyProperties(dest, orig);
      } catch (Exception e) {
      }

    } else {
      org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
    }
  }

  /**
   * wrapper for apache commons
   *
   * @param silent - in current implementation it will catch and swallow and exception-:(
   * @param dest
   * @param orig
   */
  public static void copyProperties(boolean silent, Object dest, Object orig,
          Boolean excludeNull) throws InvocationTargetException, IllegalAccessException {
    // Silent mode uses the logging wrapper, which skips null beans and only logs failures.
    // Otherwise checked exceptions reach the caller.
    if (silent) {
      copyProperties(dest, orig, excludeNull);
    } else {
      copyPropertiesImpl(dest, orig, excludeNull);
    }
  }

  private static void copyPropertiesImpl(Object dest, Object orig, Boolean excludeNull)
          throws IllegalAccessException, InvocationTargetException {

    // A null excludeNull counts as false.
    if (excludeNull != null && excludeNull) {
      BeanUtilsBean notNull = new NullAwareBeanUtilsBean();
      // Registers the ETXID converter on the new instance that performs this copy.
      notNull.getConvertUtils().register(etxidConvert, ETXID.class);
      notNull.copyProperties(dest, orig);
    } else {
      // This static registration changes the default converters used by the static copyProperties.
      // It stays in effect for later copies through that API, including the plain wrappers in this
      // class.
      ConvertUtils.register(etxidConvert, ETXID.class);
      org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
    }
  }


  /**
   * {@link org.apache.commons.beanutils.BeanUtils#copyProperties(Object, Object)
   * copyProperties(Object dest, Object orig})} wrapper class, it logs any exception and rethrows
   * it as a business error.
   *
   * @param dest The destination bean for whose properties are to be modified
   * @param orig The origin bean whose properties are to be retrieved
   */
  public static void copyProperties(Object dest, Object orig) {
    try {
      // Does nothing when either bean is null.
      if (dest != null && orig != null) {
        org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
      }
    } catch (IllegalAccessException e) {
      logger.error("IllegalAccessException:", e);
      // Both checked failures are logged, then replaced by the 500 business error carrying the
      // original message. The method declares no checked exceptions, so callers get an unchecked
      // one.
      throw ApiErrors.GeneralError.throwBusinessWithHttpError(500,
              e.getMessage());
    } catch (InvocationTargetException e) {
      logger.error("InvocationTargetException:", e);
      throw ApiErrors.GeneralError.throwBusinessWithHttpError(500,
              e.getMessage());
    }
  }

  /**
   * {@link org.apache.commons.beanutils.BeanUtils#copyProperties(Object, Object)
   * copyProperties(Object dest, Object orig})} wrapper class, it swallow any exception and log it.
   *
   * @param dest The destination bean for whose properties are to be modified
   * @param orig The origin bean whose properties are to be retrieved
   * @param excludeNull
   */
  public static void copyProperties(Object dest, Object orig, Boolean excludeNull) {
    try {
      if (dest != null && orig != null) {
        // A null excludeNull behaves as false in copyPropertiesImpl.
        copyPropertiesImpl(dest, orig, excludeNull);
      }
    } catch (IllegalAccessException e) {
      logger.error("IllegalAccessException:", e);
    } catch (InvocationTargetException e) {
      logger.error("InvocationTargetException:", e);
    }
  }


  public static void copyProperties(Object dest, Object orig, String... excludeValues) {
    try {
      if (dest != null && orig != null) {
        // Only an explicit null array takes the plain path; an empty array still builds the
        // value-aware bean. A call with only two arguments binds to the two-argument overload, not
        // this one.
        if (excludeValues != null) {
          BeanUtilsBean valueAwareBeanUtilsBean = new ValueAwareBeanUtilsBean(excludeValues);
          valueAwareBeanUtilsBean.copyProperties(dest, orig);
        } else {
          org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
        }
      }
    } catch (IllegalAccessException e) {
      logger.error("IllegalAccessException:", e);
    } catch (InvocationTargetException e) {
      logger.error("InvocationTargetException:", e);
    }
  }

  /**
   * convert string id to long id
   *
   * @param id - string id
   * @return - long id
   */
  public static Long toLongId(String id) {
    // Example: "42" gives 42, while "4x" or null gives null. Parse failures are logged, not
    // thrown.
    Long longId = null;
    try {
      if (id != null) {
        longId = Long.valueOf(id);
      }
    } catch (Exception e) {
      logger.error("string id to to long id: {}", e.getMessage());
    }
    return longId;
  }


  /**
   * Only the first character changes, so "fooBar" becomes "FooBar". Null and empty input are
   * returned unchanged.
   */
  public static String capitalize(String name) {
    if (name == null || name.length() == 0) {
      return name;
    }
    char[] chars = name.toCharArray();
    chars[0] = Character.toUpperCase(chars[0]);
    return new String(chars);
  }

  /**
   * Set a property on an object through a typed setter or a generic "setProperty" method.
   *
   * @param o The object
   * @param name The property name
   * @param value The property value
   * @param invokeSetProperty
   * @return true if the property setting succeeded.
   */
  public static boolean setProperty(Object o, String name, String value,
          boolean invokeSetProperty) {
    // Example: the name port looks for setPort.
    String setter = "set" + capitalize(name);
    try {
      // Find the setter method
      Method[] methods = o.getClass().getMethods();
      Method setPropertyMethodVoid = null;
      Method setPropertyMethodBool = null;

      // First, the ideal case - a setFoo( String ) method
      for (int i = 0; i < methods.length; i++) {
        Class[] paramT = methods[i].getParameterTypes();
        if (setter.equals(methods[i].getName()) && paramT.length == 1
                && "java.lang.String".equals(paramT[0].getName())) {

          methods[i].invoke(o, new Object[]{value});
          return true;
        }
      }

      // Try a setFoo ( int ), ( long ), ( boolean ) or ( InetAddress )
      for (int i = 0; i < methods.length; i++) {
        boolean ok = true;
        // A parse failure sets ok to false, so a later overload with the same name can still be
        // tried.
        if (setter.equals(methods[i].getName()) && methods[i].getParameterTypes().length == 1) {

          // match - find the type and invoke it
          Class paramType = methods[i].getParameterTypes()[0];
          Object[] params = new Object[1];

          // Try a setFoo ( int )
          if ("java.lang.Integer".equals(paramType.getName()) || "int".equals(paramType.getName())) {
            try {
              params[0] = Integer.valueOf(value);
            } catch (NumberFormatException ex) {
              ok = false;
            }

            // Try a setFoo ( long )
          } else if ("java.lang.Long".equals(paramType.getName())
                  || "long".equals(paramType.getName())) {
            try {
              params[0] = Long.valueOf(value);
            } catch (NumberFormatException ex) {
              ok = false;
            }

            // Try a setFoo ( boolean )
          } else if ("java.lang.Boolean".equals(paramType.getName())
                  || "boolean".equals(paramType.getName())) {
            // Only "true" in any letter case gives true; "1" gives false here, unlike in
            // unMarshal.
            params[0] = Boolean.valueOf(value);

            // Try a setFoo ( InetAddress )
          } else if ("java.net.InetAddress".equals(paramType.getName())) {
            try {
              params[0] = InetAddress.getByName(value);
            } catch (UnknownHostException exc) {
              ok = false;
            }
          }

          // For any other single parameter type, ok stays true and the setter is invoked with
          // null.
          if (ok) {
            methods[i].invoke(o, params);
            return true;
          }
        }

        // save "setProperty" for later
        if ("setProperty".equals(methods[i].getName())) {
          if (methods[i].getReturnType() == Boolean.TYPE) {
            setPropertyMethodBool = methods[i];
          } else {
            setPropertyMethodVoid = methods[i];
          }
        }
      }

      // Ok, no setXXX found, try a setProperty("name", "value")
      if (invokeSetProperty && (setPropertyMethodBool != null || setPropertyMethodVoid != null)) {
        Object[] params = new Object[2];
        params[0] = name;
        params[1] = value;
        // The boolean variant is preferred. If it returns false, the method returns false without
        // trying the void one, which is used only when the boolean variant rejects its arguments
        // with IllegalArgumentException.
        if (setPropertyMethodBool != null) {
          try {
            Boolean b = (Boolean) setPropertyMethodBool.invoke(o, params);
            if (b) {
              return true;
            }
          } catch (IllegalArgumentException ex) {
            if (setPropertyMethodVoid != null) {
              setPropertyMethodVoid.invoke(o, params);
              return true;
            } else {
              throw ex;
            }
          }
        } else {
          setPropertyMethodVoid.invoke(o, params);
          return true;
        }
      }
      // no setProperty
      return false;
    } catch (IllegalArgumentException e) {
      // These reflection failures are logged as warnings and reported as false, not thrown.
      logger.warn("IAE " + o + " " + name + " " + value, e);
      return false;
    } catch (SecurityException securityEx) {
      logger.warn("IntrospectionUtils: SecurityException for " + o.getClass() + " " + name + "="
              + value + ")", securityEx);
      return false;
    } catch (IllegalAccessException illegalAccessEx) {
      logger.warn("IntrospectionUtils: IllegalAccessException for " + o.getClass() + " " + name
              + "=" + value + ")", illegalAccessEx);
      return false;
    } catch (InvocationTargetException invocationEx) {
      logger.warn("IntrospectionUtils: InvocationTargetException for " + o.getClass() + " " + name
              + "=" + value + ")", invocationEx);
      return false;
    }
  }


  public static boolean possibleEncryptedValue(String value) {
    return Crypto.isEncrypted(value);
  }

  public static boolean equalEncryptedValue(String name, String value, String oldValue) {
    try {
      // A non-empty value is taken to carry the prefix, whose length is cut off without checking
      // it; an empty string compares as empty. Any failure, including a null argument, yields
      // false. Two empty strings compare equal.
      String decrptValue = value.isEmpty() ? "" : Crypto.decryptDBPassword(
              value.substring(Crypto.PREFIX.length()), name);
      String oldDecrptValue = oldValue.isEmpty() ? "" : Crypto.decryptDBPassword(
              oldValue.substring(Crypto.PREFIX.length()), name);

      if (!StringUtils.equals(decrptValue, oldDecrptValue)) {
        return false;
      }
    } catch (Exception e) {
      logger.error("error", e);
      return false;
    }
    return true;
  }

  /**
   * Returns null instead of throwing when introspection fails; toCsvData then returns null for
   * that accessor.
   */
  public static BeanAccessor createBeanAccessor(Entity record) {
    try {
      return new BeanAccessor(record);
    } catch (IntrospectionException e) {
      logger.error("error", e);
      return null;
    }
  }

  /**
   * Returns null when the accessor is null or any read fails, and an empty string when columns is
   * null. Otherwise it returns the column values in order, followed by CRLF.
   */
  public static String toCsvData(BeanAccessor ba, Object record, List<DataColumn> columns,
          TimeZone timeZone) {
    try {
      BeanAccessor a = ba;
      if (a != null) {
        DateFormat df = new DateFormat("yyyy-MM-dd HH:mm:ss zz");

        StringBuffer csvLine = new StringBuffer();

        if (columns != null) {

          for (DataColumn col : columns) {
            // Every column, even a null one, writes its comma first, which keeps positions
            // aligned. The leading comma is stripped at the end.
            csvLine.append(",");
            if (col != null) {
              Object obj = a.getProperty(record, col.getName());
              if (obj != null) {
                if (obj instanceof Date) {
                  // Dates are rendered in the given time zone with the pattern above; other values
                  // use toString and CSV escaping.
                  csvLine.append(df.format((Date) obj, timeZone));
                } else {
                  csvLine.append(escapeCsvValue(obj.toString()));
                }
              } else {
                csvLine.append("n/a");
              }

            } else {
              csvLine.append("n/a");
            }

          }
          csvLine.append("\r\n");
        }

        // Example: columns id and name holding 5 and a,b build ,5,"a,b" plus CRLF, which becomes
        // 5,"a,b" plus CRLF. An empty column list returns just CRLF.
        return csvLine.toString().replaceFirst(",", "");
      }

    } catch (Exception e) {
      logger.error("error", e);
    }
    return null;
  }

  /**
   * Quotes the value only when it holds a comma, quote, CR or LF, doubling any inner quotes, so
   * say"hi becomes "say""hi".
   */
  private static String escapeCsvValue(String value) {
    if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\r') < 0
            && value.indexOf('\n') < 0) {
      return value;
    }
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

}
