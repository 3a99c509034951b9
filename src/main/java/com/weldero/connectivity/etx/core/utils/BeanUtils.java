package com.weldero.connectivity.etx.core.utils;

import com.weldero.connectivity.etx.core.model.EncodedProperty;
import com.weldero.connectivity.etx.core.model.PropertyMapOp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the PropertyMapOp fields declared on a bean's own class into "Class.field" (or "field")
 * keys with string values.
 */
public class BeanUtils {

    public static String getShortClassName(Object bean) {
        return bean.getClass().getSimpleName();
    }

    public static String getFieldName(String shortClassName, Field field, boolean prefix) {
        return prefix ? shortClassName + "." + field.getName() : field.getName();
    }

    /**
     * Booleans become "1"/"0", enums their name; null fields are left out. EncodedProperty values
     * are stored encrypted (Crypto.PREFIX + ciphertext keyed by the property name), or shown as
     * "******" when hideEncoded is set.
     */
    public static Map<String, String> marshal(Object bean, boolean prefix, boolean hideEncoded) {
        return marshal(bean, prefix, hideEncoded, "1", "0");
    }

    public static Map<String, String> marshal(Object bean, boolean prefix, boolean hideEncoded,
            String trueValue, String falseValue) {
        Map<String, String> result = new HashMap<>();
        String shortClassName = getShortClassName(bean);
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(PropertyMapOp.class)) {
                continue;
            }
            String name = getFieldName(shortClassName, field, prefix);
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot read " + name, e);
            }
            if (value == null) {
                continue;
            }
            String text;
            if (value instanceof Boolean) {
                text = (Boolean) value ? trueValue : falseValue;
            } else if (value instanceof Enum) {
                text = ((Enum<?>) value).name();
            } else {
                text = value.toString();
            }
            if (field.isAnnotationPresent(EncodedProperty.class) && !text.isEmpty()) {
                if (hideEncoded) {
                    text = "******";
                } else if (!Crypto.isEncrypted(text)) {
                    text = Crypto.PREFIX + Crypto.encryptDBPassword(text, name);
                }
            }
            result.put(name, text);
        }
        return result;
    }
}
