/*
 * Serializes a bean or a list of beans to a JSON array, writing only the properties named by a
 * comma-separated filter list given to setFilters. serialize hands each object to serializeObject,
 * which reads declared fields through BeanAccessor and recurses into List fields and
 * com.weldero-typed fields, extending a dotted filter prefix at each level. At every level
 * getFilters narrows the full filter list to the names for that prefix, validateFilters rejects
 * unknown names, and skipObject and skipField decide what is written. Under attribute prefixes,
 * filters pick child objects by their name property instead of picking fields.
 */
package com.weldero.connectivity.etx.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.utils.BeanAccessor;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomResponsePropertiesSerializer extends StdSerializer <Object> {

    /**
     * Full dotted filter paths from setFilters, kept across serialize calls; each nesting level
     * derives its own names from this whole array, not from its parent's list.
     */
    private String[] filters;
    // marker filter: every property of the current object is selected
    private static String INTERNAL_ALL = "__***__";


    public CustomResponsePropertiesSerializer() {
        this(null);
    }

    public CustomResponsePropertiesSerializer(Class <Object> type) {
        super(type);
    }


    @Override
    public void serialize(Object entity,
                          JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

        try {
            Field[] fields = null;
            BeanAccessor accessor = null;
            // The output is always an array, so a single entity becomes a one-element array.
            jsonGenerator.writeStartArray();
            if (entity instanceof List) {
                for (Object object : (List <Object>) entity) {
                    // Accessor and declared fields come from the first element and are reused for
                    // every later element, so the list is handled as if it holds one class.
                    if (accessor == null)
                        accessor = new BeanAccessor(object);
                    if (fields == null)
                        fields = object.getClass().getDeclaredFields();
                    serializeObject(jsonGenerator, accessor, fields, object, null, null, filters);
                }
            } else {
                accessor = new BeanAccessor(entity);
                fields = entity.getClass().getDeclaredFields();
                serializeObject(jsonGenerator, accessor, fields, entity, null, null, filters);
            }
            jsonGenerator.writeEndArray();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("error", e);
            throw new IOException(e);
        }
    }

    private void serializeObject(JsonGenerator jsonGenerator, BeanAccessor accessor, Field[] fields, Object object,
                                 String embeddedObjectName, String filterPrefix, String[] filters)
            throws InvocationTargetException, IllegalAccessException, IOException, IntrospectionException {
        // Example: with filters "name,xstarts.attributes.speed", the top level gets [name,
        // xstarts], prefix "xstarts" gets [attributes], and prefix "xstarts.attributes" gets
        // [speed].
        List <String> currentFilters = getFilters(filterPrefix, filters);
        // Validation runs before skipping, so an unknown name fails even when the object would be
        // left out.
        validateFilters(fields, currentFilters);
        // A skipped object writes nothing, not even its field name, so an embedded field
        // disappears from its parent.
        if (skipObject(accessor, object, filterPrefix, "name", currentFilters))
            return;
        if (embeddedObjectName == null)
            jsonGenerator.writeStartObject();
        else
            jsonGenerator.writeObjectFieldStart(embeddedObjectName);

        // Each declared field without JsonIgnore is written by its declared type; any type not
        // matched below, numbers included, is written as a string, and a null value there becomes
        // "null".
        for (Field field : fields) {
            if (field.isAnnotationPresent(JsonIgnore.class)) {
                continue;
            }
            String name = field.getName();
            Class type = field.getType();
            String typeName = type.getName();
            if (skipField(field.getName(), filterPrefix, currentFilters))
                continue;
            Object objectValue = accessor.getProperty(object, field.getName());
            // A null boolean goes through String.valueOf to "null" and is written as false.
            if ("boolean".equals(typeName) || "java.lang.Boolean".equals(typeName)) {
                jsonGenerator.writeBooleanField(name, Boolean.valueOf(String.valueOf(objectValue)));
            } else if (Enum.class.equals(type.getSuperclass())) {
                jsonGenerator.writeStringField(name, String.valueOf(objectValue));
            } else if ("java.util.List".equals(typeName)) {
                jsonGenerator.writeArrayFieldStart(name);
                if (objectValue != null) {
                    Object [] associatedProps = ((List<Object>) objectValue).toArray();
                    if (associatedProps != null && associatedProps.length > 0) {
                        BeanAccessor beanAccessor = new BeanAccessor(associatedProps[0]);
                        Field[] beanFields = associatedProps[0].getClass().getDeclaredFields();
                        for (Object associatedObject : associatedProps) {
                            // The prefix carries no index, so one filter path applies to every
                            // element of the list.
                            String associatedFilterPrefix = name;
                            if (!StringUtils.isEmpty(filterPrefix))
                                associatedFilterPrefix = filterPrefix + "." + associatedFilterPrefix;
                            serializeObject(jsonGenerator, beanAccessor, beanFields, associatedObject, null
                                    , associatedFilterPrefix, filters);
                        }
                    }
                }
                jsonGenerator.writeEndArray();
            } else if (typeName.startsWith("com.weldero")) {
                // A null bean is written as JSON null without consulting the filters of its own
                // fields.
                if (objectValue == null) {
                    jsonGenerator.writeNullField(name);
                    continue;
                }
                String beanFilterPrefix = StringUtils.isEmpty(filterPrefix) ? name : filterPrefix + "." + name;
                BeanAccessor beanAccessor = new BeanAccessor(objectValue);
                Field[] beanFields = objectValue.getClass().getDeclaredFields();
                // Unlike list elements, the nested bean is written as an object under the field
                // name.
                serializeObject(jsonGenerator, beanAccessor, beanFields, objectValue, name, beanFilterPrefix, filters);
            } else
                jsonGenerator.writeStringField(name, String.valueOf(objectValue));
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * With no prefix, keeps each filter's first dotted segment; with a prefix, keeps the segment
     * right after "prefix." and turns a filter equal to the prefix into INTERNAL_ALL, so "xstarts"
     * alone selects every field of each xstart. Returns an empty list when filters is null, and
     * keeps duplicates.
     */
    private List <String> getFilters(String prefix, String[] filters) {
        List <String> currentFilters = new ArrayList <String>();
        if (filters != null) {
            for (String filter : filters) {
                if (StringUtils.isEmpty(prefix)) {
                    if (!filter.contains(".")) {
                        currentFilters.add(filter);
                    } else {
                        currentFilters.add(filter.substring(0, filter.indexOf(".")));
                    }
                } else {
                    if (filter.startsWith(prefix + ".")) {
                        filter = filter.substring(prefix.length() + 1);
                        int idx = filter.indexOf(".");
                        if (idx > 0)
                            filter = filter.substring(0, idx);
                        currentFilters.add(filter);
                    } else if (filter.equals(prefix)) {
                        currentFilters.add(INTERNAL_ALL);
                    }
                }
            }
        }
        return currentFilters;
    }

    /**
     * Each name must be a declared field of the current class or give a non-null Meta.get result,
     * otherwise ApiErrors.InvalidProperty's business error is thrown; a name that still holds a
     * dot is checked only after its first dot.
     */
    private void validateFilters(Field[] fields, List <String> filters) {
        if (filters != null && filters.size() > 0) {
            for (String filter : filters) {
                if (INTERNAL_ALL.equals(filter))
                    continue;
                if (filter.contains(".")) {
                    try {
                        filter = filter.substring(filter.indexOf(".") + 1);
                    } catch (Exception e) {
                    }
                }
                boolean valid = false;
                for (Field field : fields) {
                    if (field.getName().equals(filter)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid && Meta.get(filter) != null)
                    valid = true;
                if (!valid)
                    throw ApiErrors.InvalidProperty.throwBusiness(filter);
            }
        }
    }

    /**
     * These prefixes switch filtering from field names to the children's name property.
     */
    private boolean isAttributes(String filterPrefix) {
        return "attributes".equals(filterPrefix) || "xstarts.attributes".equals(filterPrefix)
                || "xstartTemplate".equals(filterPrefix);
    }

    /**
     * Under an attribute prefix the object is kept only if its filterField property, as a string,
     * equals a filter or INTERNAL_ALL is present, so an empty filter list drops every object;
     * elsewhere nothing is skipped here.
     */
    private boolean skipObject(BeanAccessor accessor, Object object, String filterPrefix, String filterField,
                               List <String> filters) throws InvocationTargetException, IllegalAccessException {
        if (isAttributes(filterPrefix) && filters != null) {
            Object objectValue = accessor.getProperty(object, filterField);
            for (String filter : filters) {
                if (filter.equals(String.valueOf(objectValue)) || INTERNAL_ALL.equals(filter))
                    return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Under an attribute prefix every field of a kept object is written; elsewhere a field is
     * written only if named in the filters or INTERNAL_ALL is present, so an empty list yields an
     * empty object.
     */
    private boolean skipField(String fieldName, String filterPrefix, List <String> filters) {
        if (isAttributes(filterPrefix))
            return false;
        if (filters != null) {
            for (String filter : filters) {
                if (filter.equals(fieldName) || INTERNAL_ALL.equals(filter))
                    return false;
            }
        }
        return true;
    }

    /**
     * Splits on commas without trimming, so spaces stay part of the names; a null or empty
     * argument leaves earlier filters in place.
     */
    public void setFilters(String filters) {
        if (!StringUtils.isEmpty(filters)) {
            this.filters = filters.split(",");
        }
    }

    /**
     * Used by serialize to log checked exceptions before wrapping them.
     */
    public static Logger logger = LoggerFactory.getLogger(CustomResponsePropertiesSerializer.class);
}
