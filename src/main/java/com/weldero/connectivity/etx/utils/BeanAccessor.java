package com.weldero.connectivity.etx.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes Bean reflection functionality, including getter/setter and invocations.
 */
public class BeanAccessor {
	/** Internal map of properties */
	private Map<String, PropertyDescriptor> map = new HashMap<String, PropertyDescriptor>();

	/**
	 * If this constructor is given an object, this bean will take all props from the object's class.
	 * @param bean
	 * @throws IntrospectionException
	 */
	public BeanAccessor(Object bean) throws IntrospectionException {
		this(bean.getClass());
	}

	public BeanAccessor(Class clazz) throws IntrospectionException {
		// The introspected properties include inherited ones, so "class" from getClass is always
		// present.
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		for (PropertyDescriptor descriptor : descriptors) {
			// Descriptors are keyed by property name as the Introspector derives it, for example
			// "title" for getTitle.
			map.put(descriptor.getName(), descriptor);
		}
	}

	/**
	 * Retrieves a Property Descriptor by property key
	 * @param name the property key
	 * @return the corresponding property descriptor
	 */
	public PropertyDescriptor get(String name) {
		return map.get(name);
	}

	/**
	 * Retrieves a raw Map-alike Property from a bean corresponding to a given key
	 * @param bean the object who contains the property
	 * @param name the key for retrieval
	 * @return the retrieved property
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public Object getProperty(Object bean, String name) throws InvocationTargetException, IllegalAccessException {
		PropertyDescriptor pd = get(name);
		// An unknown name returns null, which cannot be told apart from a property whose value is
		// null.
		if (pd != null) {
			Method getter = get(name).getReadMethod();
			return getter.invoke(bean);
		}
		return null;
	}

	/**
	 * Sets a property to a given object.
	 * @param bean object to set the value to.
	 * @param name param key
	 * @param value value to set
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public void setProperty(Object bean, String name, Object value) throws InvocationTargetException, IllegalAccessException {
		Method setter = get(name).getWriteMethod();
		// The value must fit the setter's parameter type, or Method.invoke throws
		// IllegalArgumentException. Exceptions thrown by the setter come back wrapped in
		// InvocationTargetException.
		setter.invoke(bean, value);
	}
}
