/*
 * Converts a launch target's type and name to and from its stored text, where the constructor
 * taking a String reads the text and getEncoded writes it. Only Single and Group keep a name, so
 * for the other types the name is lost on a round trip.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * Where a profile launches, as stored in its TargetNode attribute.
 */
public class TargetNode {

    public enum Type {
        Any,
        Single,
        Group,
        AnyGroup
    }

    private static final char SEPARATOR = '>';

    private Type type;
    private String targetName;

    public TargetNode(Type type, String targetName) {
        this.type = type;
        this.targetName = targetName;
    }

    /** Reads the stored form "Type>name" ("Single>host:port", "Group>name", "AnyGroup>"); empty means any node. */
    public TargetNode(String encoded) {
        int sep = encoded == null ? -1 : encoded.indexOf(SEPARATOR);
        // Text with no '>' reads as Any, and that includes null and "". Otherwise the part before
        // '>' must exactly match a constant name, or valueOf throws IllegalArgumentException.
        type = sep < 0 ? Type.Any : Type.valueOf(encoded.substring(0, sep));
        // Only Single and Group keep the text after '>'. For AnyGroup the name stays null, so
        // "AnyGroup>x" loses x.
        if (type == Type.Single || type == Type.Group) {
            targetName = encoded.substring(sep + 1);
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getEncoded() {
        switch (type) {
            case Single:
            case Group:
                return type.name() + SEPARATOR + targetName;
            case AnyGroup:
                return type.name() + SEPARATOR;
            // Any is written as "", which the String constructor reads back as Any.
            default:
                return "";
        }
    }
}
