package com.weldero.connectivity.etx.core.model.scripts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The signed part of a script: its text, language, statement delimiter, execution flags and
 * parameter descriptors.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ScriptText implements Serializable {

    @XmlAttribute
    private String title;

    @XmlAttribute
    private Language language;

    @XmlAttribute
    private String delimiter;

    @XmlAttribute
    private boolean autocommit;

    @XmlAttribute
    private boolean schemaOwner;

    @XmlElement
    private String text;

    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<Parameter> parameters;

    public String getTitle() {
        return title;
    }

    public Language getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

    /**
     * Script.DEF_DELIMITER when none is set.
     */
    public String getDelimiter() {
        return delimiter == null ? Script.DEF_DELIMITER : delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public boolean isAutocommit() {
        return autocommit;
    }

    public void setAutocommit(boolean autocommit) {
        this.autocommit = autocommit;
    }

    public boolean isSchemaOwner() {
        return schemaOwner;
    }

    public void setSchemaOwner(boolean schemaOwner) {
        this.schemaOwner = schemaOwner;
    }

    /**
     * Never null: an empty list is created and kept on first use.
     */
    public List<Parameter> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }
}
