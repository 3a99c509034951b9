/*
 * Gives every stored record an ETXID row id and a reflective delimited export. getDataColumns
 * walks the class chain from the topmost superclass down and keeps each instance field that has a
 * readable bean property. header, toColumnHeader and toRow all build on that list, so header and
 * row columns line up, and every line they produce ends in CRLF.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.BeanAccessor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the stored records: the row id, plus export of the bean properties as delimited rows.
 */
public class Entity implements Serializable, IDataColumnAware {

    private static final long serialVersionUID = 1L;

    private static final String EOL = "\r\n";

    private ETXID id;

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
        this.id = id;
    }

    /**
     * Every instance field with a getter, superclass fields first.
     */
    public List<DataColumn> getDataColumns() {
        List<DataColumn> result = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        // Inserting each class at index 0 reverses the walk, so Entity's id comes before subclass
        // fields; an Email gives id, message, attempt, state, processed.
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        try {
            BeanAccessor accessor = new BeanAccessor(this);
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    // Fields with no matching property, or with a property that has no read
                    // method, are left out.
                    if (!Modifier.isStatic(f.getModifiers()) && accessor.get(f.getName()) != null
                            && accessor.get(f.getName()).getReadMethod() != null) {
                        result.add(new DataColumn(f.getName()));
                    }
                }
            }
        } catch (Exception e) {
            // Reflection failures surface as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Uses the names as given, without checking that such properties exist; duplicates are kept.
     */
    public List<DataColumn> getDataColumns(String[] names) {
        List<DataColumn> result = new ArrayList<>();
        for (String name : names) {
            result.add(new DataColumn(name));
        }
        return result;
    }

    /** The comma-separated column names ending in CRLF; all columns when names is null. */
    public String toColumnHeader(String[] names) {
        return join(names != null ? getDataColumns(names) : getDataColumns(), ",");
    }

    @Override
    public String header(String viewerType, String splitor) {
        // viewerType is not used; a null separator falls back to a comma.
        return join(getDataColumns(), splitor == null ? "," : splitor);
    }

    /** The values of all columns; null values are written empty. */
    @Override
    public String toRow(String viewerType, String splitor) {
        StringBuilder row = new StringBuilder();
        try {
            BeanAccessor accessor = new BeanAccessor(this);
            // sep starts empty and is set only after the first value, so values 5 and null give
            // "5," plus CRLF.
            String sep = "";
            for (DataColumn col : getDataColumns()) {
                // Values are read by column name in getDataColumns order, so they match the header
                // built from the same list.
                Object value = accessor.getProperty(this, col.getName());
                row.append(sep).append(value == null ? "" : value);
                sep = splitor == null ? "," : splitor;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return row.append(EOL).toString();
    }

    private static String join(List<DataColumn> columns, String splitor) {
        StringBuilder line = new StringBuilder();
        for (DataColumn col : columns) {
            // The separator goes only between names; an empty list gives just CRLF.
            if (line.length() > 0) {
                line.append(splitor);
            }
            line.append(col.getName());
        }
        return line.append(EOL).toString();
    }
}
