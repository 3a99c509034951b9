/*
 * Keeps a node's name and port, target type and application id, which are fixed at construction
 * and have no setters, beside a reply code and launch time that are filled in afterwards.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The last launch reply of a node, cached to steer load balancing away from nodes that failed
 * recently.
 */
public class LaunchReply implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nameAndPort;
    private TargetNode.Type targetType;
    private ETXID xAppId;
    /**
     * Null until setReplyCode is called.
     */
    private String replyCode;
    /**
     * Boxed so an unset time reads as null; the setter takes a primitive long, so it cannot put
     * null back.
     */
    private Long launchTime;

    public LaunchReply(String nameAndPort, TargetNode.Type targetType, ETXID xAppId) {
        this.nameAndPort = nameAndPort;
        this.targetType = targetType;
        this.xAppId = xAppId;
    }

    public String getNameAndPort() {
        return nameAndPort;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(String replyCode) {
        this.replyCode = replyCode;
    }

    public Long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }
}
