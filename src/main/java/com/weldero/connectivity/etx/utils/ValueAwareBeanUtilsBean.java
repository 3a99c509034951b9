/*
 * BeanUtils variant that skips copying any property whose value matches one of the configured
 * strings. copyProperty checks the list first and hands to BeanUtilsBean only when nothing
 * matches.
 */
package com.weldero.connectivity.etx.utils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;

public class ValueAwareBeanUtilsBean extends BeanUtilsBean {
    String[] values;

    ValueAwareBeanUtilsBean(String[] values){
        this.values = values;
    }

    @Override
    public void copyProperty(Object dest, String name, Object value) throws IllegalAccessException, InvocationTargetException {
        if(values != null){
            for(String theValue : values) {
                // A null value matches only the literal entry "null"; non-null values are compared
                // with String.equals, so an Integer 5 never matches "5".
                if(value == null) {
                    if("null".equals(theValue)) {
                        return;
                    }
                }
                else if (theValue.equals(value)) {
                    return;
                }
            }
        }
        super.copyProperty(dest, name, value);
    }
}
