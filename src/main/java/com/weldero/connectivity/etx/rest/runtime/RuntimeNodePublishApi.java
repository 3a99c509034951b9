/*
 * Exposes REST operations that deploy a runtime package to a node and list what is deployed there,
 * working through an injected RuntimeHandler. updateProxy maps a version to a runtime package id,
 * loads that package's linux-x64 zip and sends it to the node as a DeployPackage TXPM query. It
 * then turns the reply code into readable text. getNodePackages walks a directory on the node one
 * TXPM query at a time and returns the entries as strings.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMReplyFuture;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMListDirectoryReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.rest.RestApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RuntimeNodePublishApi extends RestApi {

	/**
	 * Worker whose core and mapper are filled in by Guice; the public methods get a fresh instance
	 * from the injector on each call.
	 */
	static public class RuntimeHandler {

		@Inject private EtxCore core;
		@Inject private SimpleNodeMapperWrapper nodeMapper;

		/**
		 * Returns null when the node id resolves to no node, when version is null, or when no
		 * runtime item exists for the matched package id; otherwise it returns a status message.
		 */
		String updateProxy(String nodeid, String version) {

			String ret = null;

			ETXID id = ETXID.fromString(nodeid);
			SimpleNode node = nodeMapper.getSimpleNode(id);

			if ( null == node ) {
				return ret;
			}

			if ( null == version ) {
				return ret;
			}
			// The version is first resolved to a package id, and that id is what the runtime item,
			// the zip name and the zip bytes are all looked up by.
			String pkgid = core.runtime().getMatchingProxyRuntimeList(version);
			RuntimeItem etxRuntime = core.runtime().getRuntimeItem(pkgid);
			if ( null != etxRuntime ) {

				// Only the linux-x64 zip of the package is chosen, so the same platform is
				// deployed whatever the node runs.
				String platform = "%linux-x64%";
				String zipname = core.runtimePackages().getZipPackageNameByPlatform(pkgid,platform);
				byte[] zipbytes = core.runtimePackages().getZipFileData(zipname);

				StringBuilder string_result = new StringBuilder();
				// The whole zip is loaded into memory and sent with the runtime item in a single
				// DeployPackage request to this one node.
				TXPMReplyFuture<TXPMReply> future = core.getCoreNodesApi().executeTXPM(QueryType.DeployPackage, node).params(etxRuntime, zipbytes).run();
				TXPMReply response = null;
				// Waits up to 60 seconds for the node's reply before the message is built.
				response = future.getOrFail(60, TimeUnit.SECONDS);
				// Each listed reply code gets fixed text; any code without a case leaves the
				// builder empty, so an empty string comes back.
				switch (response.getReplyCode()) {
				case SUCCESS:
					string_result.append("Success");
					break;
				case INVALID_MESSAGE:
					string_result.append("Message format is invalid");
					break;
				case SYSTEM_RESOURCE:
					string_result.append("System Resource unavailable (disk space/memory)");
					break;
				case INVALID_REQUEST:
					string_result.append("Invalid request");
					break;
				case DEPLOY_FAILED:
					string_result.append("Failed.");
					break;
				case PACKAGE_EXIST:
					string_result.append("Package already exists.");
					break;
				}

				return string_result.toString();
			}
			return ret;
		}

		/**
		 * Builds a depth-first listing: each entry is prefixed with its path relative to the
		 * node's home directory, and each subdirectory gets its own TXPM query and recursive call.
		 */
		List<String> getDeployedProxyList(String nodeid, String path) {

			List<String> ret = new ArrayList<>();

			ETXID id = ETXID.fromString(nodeid);
			Node node = nodeMapper.getNode(id);

			if ( null == node ) {
				return ret;
			}

			// The query needs an absolute path, while the returned entries keep the relative path;
			// for example, home "/opt/n" and "runtime/packages" gives "/opt/n/runtime/packages".
			String absoluteNodePath = node.getHomeDir() + "/" + path;
			TXPMReplyFuture<TXPMListDirectoryReply> future = core.getCoreNodesApi().executeTXPM(QueryType.GetDirectoryList,node).params(absoluteNodePath).run();
			// Each directory level waits up to 30 seconds, so deep trees add up the waiting time.
			TXPMListDirectoryReply response = future.getOrFail(30, TimeUnit.SECONDS);

			switch (response.getReplyCode()) {
			case SUCCESS:
				for (TXPMListDirectoryReply.TXPMFileStat stat : response.getFileList()) {
					//add new traverse in depth
					ret.add(path + "/" + stat.toString());
					// Recursion uses the entry's name, not its toString text; for example,
					// directory "a" under "runtime/packages" is listed next as
					// "runtime/packages/a".
					if (stat.isDirectory()) {
						ret.addAll(getDeployedProxyList(nodeid,path + "/" + stat.getName()));
					}
				}
				break;
			// A failed listing adds one error line into the same list as the entries instead of
			// throwing, so only the text tells them apart.
			default:
				//add error
				ret.add("Error getting directory list at " + node.getNameAndPort() + ": " + response.getReplyCode() + " for path " + path);
				break;
			}

			return ret;

		}

	}

	/**
	 * Passes the raw node id and version straight to the handler, which returns null for an
	 * unknown node, a null version or no matching runtime item.
	 */
	public String updateProxy(String nodeid, String version) {

		//TODO validate node id
		//TODO validate version

		RuntimeHandler handler = GuiceInjector.get().getInstance(RuntimeHandler.class);
		return handler.updateProxy(nodeid, version);

	}

	public List<String> getNodePackages(String nodeId) {

		RuntimeHandler handler = GuiceInjector.get().getInstance(RuntimeHandler.class);
		// Listing always starts at runtime/packages under the node's home directory.
		return handler.getDeployedProxyList(nodeId,"runtime/packages");

	}

}
