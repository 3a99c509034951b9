/*
 * Maps one profile attribute to and from XML through JAXB. Because field access is NONE, only the
 * three annotated fields are read or written, whatever getters exist. It can also be built from a
 * stored AttributeEntity by copying its name, value and lock flag, and it is read through
 * IAttribute like any stored attribute.
 */
package com.weldero.connectivity.etx.core.model.profile;

import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.attributes.IAttribute;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An exported attribute: &lt;Attr name="Mode" locked="true"&gt;passive&lt;/Attr&gt;. The value is
 * element text so that line breaks survive; locked is written only when true.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Attr implements IAttribute {

	@XmlAttribute(name = "name")
	private String name;

	@XmlValue
	private String value;

	/**
	 * Held as a Boolean rather than a boolean so that an attribute absent from the XML stays null
	 * instead of taking a default.
	 */
	@XmlJavaTypeAdapter(value = BooleanAdapter.class)
	@XmlAttribute(name = "locked")
	private Boolean locked;

	public Attr() {
	}

	public Attr(AttributeEntity entity) {
		this.name = entity.getName();
		this.value = entity.getValue();
		this.locked = entity.isLocked();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean isLocked() {
		// Null, as left by XML without the attribute, reads as not locked.
		return locked != null && locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
