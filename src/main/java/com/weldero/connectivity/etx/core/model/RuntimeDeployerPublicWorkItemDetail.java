/*
 * Behaviour-free public-field holder for one node, runtime, priority and result.
 */
package com.weldero.connectivity.etx.core.model;

public class RuntimeDeployerPublicWorkItemDetail {
	public boolean addPackage;
	public Node node;
	public RuntimeGuiItem runtime;
	public int priority;
	public TaskResult result;
}
