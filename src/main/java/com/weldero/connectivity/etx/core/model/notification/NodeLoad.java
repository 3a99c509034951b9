package com.weldero.connectivity.etx.core.model.notification;

/**
 * A node whose load is over the notification limit.
 */
public class NodeLoad {
}
