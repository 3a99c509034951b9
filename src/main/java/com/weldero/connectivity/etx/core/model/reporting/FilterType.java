package com.weldero.connectivity.etx.core.model.reporting;

/**
 * What a report filter restricts; None carries options of the engine.
 */
public enum FilterType {
	None, Sessions, Node, NodeGroup, User, Group, Profile
}
