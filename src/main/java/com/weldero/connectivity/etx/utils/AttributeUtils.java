/*
 * Builds Attribute values from stored strings by the shape of their text: JSON string arrays,
 * integer arrays, objects whose members are converted one by one, plain integers, and otherwise
 * the raw string. The toStrValue overloads turn arrays and attribute maps back into JSON text.
 * Startup-mode names are looked up as Meta constants. Parse and write errors are logged, not
 * thrown.
 */
package com.weldero.connectivity.etx.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.connectivity.etx.core.model.AttrType;
import com.weldero.connectivity.etx.core.model.Attribute;
import com.weldero.connectivity.etx.core.model.AttributeMixIn;
import com.weldero.connectivity.etx.core.model.attributes.Meta;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeUtils {
	private static Logger logger = LoggerFactory.getLogger(AttributeUtils.class);
	private static final TypeReference mapType = new TypeReference<HashMap<String, Object>>(){};

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static Attribute attributeFromStrValue(String val, int typeId, boolean reuseMatch) {
		AttrType type = AttrType.parse(typeId);
		return attributeFromStrValue(val, type, reuseMatch);
	}
	public static Attribute attributeFromStrValue(String val, AttrType type, boolean reuseMatch) {
		ObjectMapper m = new ObjectMapper();
		// A null or empty value is wrapped as it is, before any character test.
		if (val == null || val.isEmpty()) return Attribute.wrap(reuseMatch, val);

		try {
			// This is tested before the bare "[" case, so a leading quote selects a string array.
			if (val.startsWith("[\"")) {
				return Attribute.wrap(reuseMatch, m.readValue(val, String[].class));
			} else if (val.startsWith("[")) {
				// A value such as "[1,2" has no closing bracket, so it is kept as a plain string.
				if (val.trim().endsWith("]"))
					return Attribute.wrap(reuseMatch, m.readValue(val, int[].class));
				else
					return Attribute.wrap(reuseMatch, val);
			} else if (val.startsWith("{")) {
				// Only String and Number members are kept. Booleans, nulls, arrays and nested JSON
				// objects are dropped. Numbers are cut down to int.
				HashMap<String, Attribute> ret = new HashMap<>();
				Map<String, Object> mapVal = (Map<String, Object>) m.readValue(val, mapType);
				for (Map.Entry<String, Object> e : mapVal.entrySet()) {
					if (e.getValue() instanceof String) {
						if (((String) e.getValue()).startsWith("{")) {
							// A string member that looks like an object is parsed again, passing
							// type id 0 through the int overload.
							ret.put(e.getKey(), attributeFromStrValue((String) e.getValue(), 0, reuseMatch));
						} else {
							ret.put(e.getKey(), Attribute.wrap(reuseMatch, (String) e.getValue()));
						}
					} else if (e.getValue() instanceof Number) {
						ret.put(e.getKey(), Attribute.wrap(reuseMatch, ((Number) e.getValue()).intValue()));
					}
				}
				return Attribute.wrap(reuseMatch, ret);
			}
		} catch (IOException e) {
			// After a parse failure, the value falls through to the integer and string handling
			// below.
			logger.warn("Warning: Bad value in XAppProfile {} {}", val, e);
		}

		// The integer path runs only when the first character is a sign or a digit and the type is
		// not STRING. For example, "-42" gives AttributeInt(-42), while "12ab" fails to parse and
		// stays a string.
		if ("-0123456789".indexOf(val.charAt(0)) >= 0 && (type != AttrType.STRING)) try {
			return new Attribute.AttributeInt(reuseMatch, Integer.parseInt(val));
		} catch (NumberFormatException ignore2) {}

		return Attribute.wrap(reuseMatch, val);
	}

	public static String toStrValue(String[] value) {
		ObjectMapper m = new ObjectMapper();
		try {
			return m.writeValueAsString(value);
		} catch (IOException e) {
			logger.warn("Warning: Bad value in XAppProfile {} {}", value, e);
			// An empty string is returned when the array cannot be written.
			return "";
		}
	}

	public static String toStrValue(int[] value) {
		ObjectMapper m = new ObjectMapper();
		try {
			return m.writeValueAsString(value);
		} catch (IOException e) {
			logger.warn("Warning: Bad value in XAppProfile {} {}", value, e);
			return "";
		}
	}

	public static String toStrValue(Map<String, Attribute> value) {
		ObjectMapper m = new ObjectMapper();
		// The mix-in controls how each Attribute in the map is written.
		m.addMixIn(Attribute.class, AttributeMixIn.class);
		try {
			return m.writeValueAsString(value);
		} catch (IOException e) {
			logger.warn("Warning: Bad value in XAppProfile {} {}", value, e);
			return "";
		}
	}

	public static String getStartupModeSwitch(String mode){
		// For an unknown mode, the lookup returns null, so calling toString here throws
		// NullPointerException.
		return getStartupModeSwitchMeta(mode).toString();
	}

	public static Meta getStartupModeSwitchMeta(String mode){
		// Names must match exactly, including case. A null mode throws NullPointerException.
		if(mode.equals("passive")){
			return Meta.StartupModePassive;
		}
		if(mode.equals("query")){
			return Meta.StartupModeQuery;
		}
		if(mode.equals("windowsdesktop")){
			return Meta.StartupModeWindowsDesktop;
		}
		if(mode.equals("windowsdirect")){
			return Meta.StartupModeWindowsDirect;
		}
		if(mode.equals("application")){
			return Meta.StartupModeApplication;
		}
		if(mode.equals("broadcast")){
			return Meta.StartupModeBroadcast;
		}
		if(mode.equals("windowsapp")){
			return Meta.StartupModeWindowsApp;
		}
		return null;
	}
}
