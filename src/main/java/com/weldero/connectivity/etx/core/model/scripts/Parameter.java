package com.weldero.connectivity.etx.core.model.scripts;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Descriptor of a script parameter: its name and data type.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Parameter implements Serializable {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private DataType type;

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
