/*
 * Pairs one node's NodeConfig with the global CoreSettings. Both are set once in the constructor
 * and are only read afterwards, through the getters.
 */
package com.weldero.connectivity.etx.libs.txpm.nio;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.NodeConfig;

public class Configuration {
	private NodeConfig nodeCfg;
	private CoreSettings settings;
	
	public Configuration(NodeConfig nodeCfg, CoreSettings settings) {
		this.nodeCfg = nodeCfg;
		this.settings = settings;
	}

	public NodeConfig getNodeCfg() {
		return nodeCfg;
	}

	public CoreSettings getSettings() {
		return settings;
	}
}
