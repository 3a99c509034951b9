/*
 * Its type field defaults to Launch, so the no-argument constructor gives a launch result whose
 * session and lists are all null until set. Each constructor sets a wider group of fields and
 * builds on the narrower one. The four-argument constructor chains to the two-argument one and
 * then adds the node and node group lists. Target sessions are filled one at a time through
 * addTargetSession, or set in one step through setTargetSessions.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a launch request: a started or reused session, or the nodes, node groups or
 * sessions the user has to choose from.
 */
public class LaunchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent to clients as the ordinal, so the order must not change.
     */
    public enum Type {
        /**
         * Launch is the default of the type field below; a new value added at the end leaves the
         * existing ordinals unchanged.
         */
        SelectNodes, SelectNodeGroups, Launch, LaunchReuse, SelectSession
    }

    private Type type = Type.Launch;
    private XSession session;
    private List<SimpleNode> nodes;
    private List<NodeGroup> nodeGroups;
    private List<XSession> targetSessions;

    public LaunchResult() {
    }

    public LaunchResult(Type type) {
        this.type = type;
    }

    public LaunchResult(Type type, XSession session) {
        this.type = type;
        this.session = session;
    }

    /**
     * Chains to the type-and-session constructor, then sets both lists as given; targetSessions
     * stays null.
     */
    public LaunchResult(Type type, XSession session, List<SimpleNode> nodes, List<NodeGroup> nodeGroups) {
        this(type, session);
        this.nodes = nodes;
        this.nodeGroups = nodeGroups;
    }

    public Type getType() {
        return type;
    }


    public XSession getSession() {
        return session;
    }

    public void setSession(XSession session) {
        this.session = session;
    }

    public List<SimpleNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<SimpleNode> nodes) {
        this.nodes = nodes;
    }

    public List<NodeGroup> getNodeGroups() {
        return nodeGroups;
    }

    public void setNodeGroups(List<NodeGroup> nodeGroups) {
        this.nodeGroups = nodeGroups;
    }

    public List<XSession> getTargetSessions() {
        return targetSessions;
    }

    public void setTargetSessions(List<XSession> targetSessions) {
        this.targetSessions = targetSessions;
    }

    /**
     * Creates the list on first use, so targetSessions stays null until a session is added.
     */
    public void addTargetSession(XSession session) {
        if (targetSessions == null) {
            targetSessions = new ArrayList<>();
        }
        // A list handed to setTargetSessions is appended to directly, so it must support add, or
        // this call throws UnsupportedOperationException.
        targetSessions.add(session);
    }
}
