/*
 * Entry points into the runtime deployer: one reads its statistics object, the other submits an
 * urgent package deployment for a node whose TaskResult arrives through a Future.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.TaskResult;

import java.util.concurrent.Future;

/**
 * Use this interface to invoke the runtime deployer
 */
public interface RuntimeDeployerApi {

	public RuntimeDeployerStats getStats();
	
	public Future<TaskResult> urgentPackageDeploy(SimpleNode node, RuntimeItem item);
}
