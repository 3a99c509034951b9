/*
 * Models a script as a JAXB document whose root element is etxScript, and adds runtime state that
 * never comes from the XML. The text, title, language, parameters and the delimiter, autocommit
 * and schema-owner settings are all read and written through a lazily created ScriptText. The
 * parsed and validated flags, errors, schema-owner credentials and captured output are set by
 * callers during processing. Output is collected only while captureOutput is true.
 */
package com.weldero.connectivity.etx.core.model.scripts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "etxScript")
@XmlAccessorType(XmlAccessType.NONE)
public class Script implements Serializable {
    public static final String DEF_DELIMITER = ";";

    /**
     * XmlAccessType.NONE binds only the annotated fields, so only this field and signature travel
     * in the XML. After unmarshalling, every other field keeps its default value.
     */
    @XmlElement
    private ScriptText script;

    @XmlElement
    private String signature;

    /**
     * These flags are only stored here. Nothing in this class sets them from the script's content.
     */
    private boolean parsed = false;
    private boolean validated = false;
    private boolean captureOutput;

    /**
     * Stays null until getErrors or addError first runs.
     */
    private List<ScriptError> errors;

    private String schemaOwnerLogin;

    private String schemaOwnerPassword;

    /**
     * Stays null until addOutput runs with capture on, and getScriptOutput reports that case as an
     * empty string.
     */
    private StringBuilder output;

    /**
     * This and the other delegating accessors go through getScript, so they work even when no
     * script element was unmarshalled.
     */
    public boolean isSchemaOwner() {
        return getScript().isSchemaOwner();
    }

    public void setSchemaOwner(boolean schemaOwner) {
        getScript().setSchemaOwner(schemaOwner);
    }

    public String getDelimiter() {
        return getScript().getDelimiter();
    }

    public void setDelimiter(String delimiter) {
        getScript().setDelimiter(delimiter);
    }

    public boolean isAutocommit() {
        return getScript().isAutocommit();
    }

    public void setAutocommit(boolean autocommit) {
        getScript().setAutocommit(autocommit);
    }

    /**
     * Creates an empty ScriptText on demand, so calling setScript(null) and then this getter
     * yields a fresh instance rather than null.
     */
    public ScriptText getScript() {
        if (script == null) {
            script = new ScriptText();
        }
        return script;
    }

    public void setScript(ScriptText script) {
        this.script = script;
    }

    public Language getLanguage() {
        return getScript().getLanguage();
    }

    public String getText() {
        return getScript().getText();
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTitle() {
        return getScript().getTitle();
    }

    public List<Parameter> getParameters() {
        return getScript().getParameters();
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isCaptureOutput() {
        return captureOutput;
    }

    public void setCaptureOutput(boolean captureOutput) {
        this.captureOutput = captureOutput;
    }

    public List<ScriptError> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public void addError(ScriptError error) {
        getErrors().add(error);
    }

    public String getSchemaOwnerLogin() {
        return schemaOwnerLogin;
    }

    public void setSchemaOwnerLogin(String schemaOwnerLogin) {
        this.schemaOwnerLogin = schemaOwnerLogin;
    }

    public String getSchemaOwnerPassword() {
        return schemaOwnerPassword;
    }

    public void setSchemaOwnerPassword(String schemaOwnerPassword) {
        this.schemaOwnerPassword = schemaOwnerPassword;
    }

    public String getScriptOutput() {
        return output == null ? "" : output.toString();
    }

    /**
     * A null buffer is left as it is, so capturing can still start later and getScriptOutput still
     * returns an empty string meanwhile.
     */
    public void clearScriptOutput() {
        if (output != null) {
            output = new StringBuilder();
        }
    }

    /**
     * The return value is inverted: true means the caller must skip appending because capture is
     * off. When capture is on, the buffer is created first, so the caller's append cannot hit
     * null.
     */
    private boolean initOutput() {
        if (!isCaptureOutput()) {
            return true;
        }
        if (output == null) {
            output = new StringBuilder();
        }
        return false;
    }

    /**
     * Text passed while capture is off is dropped and is not restored if capture is turned on
     * later.
     */
    public void addOutput(String text) {
        if (initOutput()) return;
        output.append(text);
    }

    /**
     * The format is applied only when capturing, so with capture off even a malformed pattern
     * throws nothing. For example, addOutput("%d rows", 3) appends "3 rows".
     */
    public void addOutput(String fomrat, Object... params) {
        if (initOutput()) return;
        output.append(String.format(fomrat, params));
    }
}
