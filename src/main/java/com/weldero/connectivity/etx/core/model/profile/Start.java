package com.weldero.connectivity.etx.core.model.profile;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XStart;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An exported XStart: its name, start order, collection id and the attributes it overrides.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Start {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "order")
	private int order;

	@XmlJavaTypeAdapter(value = ETXIDAdapter.class)
	@XmlElement(name = "CollectionId")
	private ETXID collectionId;

	@XmlElementWrapper(name = "Attributes")
	@XmlElement(name = "Attr")
	private List<Attr> attributes;

	public Start() {
	}

	/**
	 * Copies name, order and collection id; attributes are set separately.
	 */
	public Start(XStart start) {
		this.name = start.getName();
		this.order = start.getStartOrder();
		this.collectionId = start.getCollectionId();
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public ETXID getCollectionId() {
		return collectionId;
	}

	/**
	 * Never null: an empty list is created and kept on first use.
	 */
	public List<Attr> getAttributes() {
		return attributes == null ? attributes = new ArrayList<Attr>() : attributes;
	}

	public void setAttributes(List<Attr> attributes) {
		this.attributes = attributes;
	}
}
