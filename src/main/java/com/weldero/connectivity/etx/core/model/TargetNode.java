package com.weldero.connectivity.etx.core.model;

/**
 * Where a profile launches, as stored in its TargetNode attribute. Encoded form: "" any node,
 * "*" any node group, "*name" the node group "name" (group names cannot hold '*'), anything
 * else a single node "host:port".
 */
public class TargetNode {

    public enum Type {
        Any,
        Single,
        Group,
        AnyGroup
    }

    private static final String GROUP_PREFIX = "*";

    private Type type;
    private String targetName;

    public TargetNode(Type type, String targetName) {
        this.type = type;
        this.targetName = targetName;
    }

    public TargetNode(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            type = Type.Any;
        } else if (GROUP_PREFIX.equals(encoded)) {
            type = Type.AnyGroup;
        } else if (encoded.startsWith(GROUP_PREFIX)) {
            type = Type.Group;
            targetName = encoded.substring(GROUP_PREFIX.length());
        } else {
            type = Type.Single;
            targetName = encoded;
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
                return targetName;
            case Group:
                return GROUP_PREFIX + targetName;
            case AnyGroup:
                return GROUP_PREFIX;
            default:
                return "";
        }
    }
}
