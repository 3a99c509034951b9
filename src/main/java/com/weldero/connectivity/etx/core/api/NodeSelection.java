/*
 * Holds the parameters of a node selection: proxy API level, node group, application, platform,
 * RDP flag, profile, a web-client flag, target type and mode, plus the anyNodeGroup,
 * askForTargets, appOnLocal and windowsApp flags. The full constructor derives the web flag from
 * the client type and drops the platform for RDP. Another constructor adds a target type, and a
 * third copies four fields from a TXPMQuery. Setters let callers change most fields afterwards.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.TargetNode;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;

public class NodeSelection {

	private String proxyApiLevel;
	private NodeGroup group;
	private boolean anyNodeGroup = false;
	private ETXID applicationId;
	private PlatformType platform;
	private boolean rdp;
	private ETXID profileId;
	private boolean appOnLocal = false;
	private boolean windowsApp = false;
	/**
	 * Stays true unless a client type other than Web is passed to a constructor, or the setter
	 * changes it.
	 */
	private boolean featureWebAdaptor = true; // by default assume that it is web adaptor

	private boolean askForTargets = false;

	/**
	 * Package-private and null unless a constructor or setter supplies a value.
	 */
	TargetNode.Type targetType; // null by default
	Mode mode;

	public NodeSelection() {
	}

	public NodeSelection(String proxyApiLevel,
						 NodeGroup group,
						 ETXID applicationId,
						 PlatformType platform,
						 boolean rdp,
						 ETXID profileId,
						 CoreConstants.ClientType clientType) {
		this.proxyApiLevel = proxyApiLevel;
		this.group = group;
		this.applicationId = applicationId;
		this.platform = platform;
		this.rdp = rdp;

		// Clearing the platform makes getPlatform return Any for RDP selections.
		if (rdp)
			this.platform = null; // platform is ignored for RDP connections

		this.profileId = profileId;

		featureWebAdaptor = (CoreConstants.ClientType.Web == clientType);
	}

	public NodeSelection(String proxyApiLevel,
						 NodeGroup group,
						 ETXID applicationId,
						 PlatformType platform,
						 boolean rdp,
						 ETXID profileId,
						 CoreConstants.ClientType clientType,
						 TargetNode.Type targetType
	) {
		this(proxyApiLevel, group, applicationId, platform, rdp, profileId, clientType);
		this.targetType = targetType;
	}

	/**
	 * Copies only API level, group, platform and RDP flag. Application, profile, target type and
	 * mode stay null, and the web flag stays true. An RDP query keeps its platform here, unlike
	 * the full constructor.
	 */
	public NodeSelection(TXPMQuery query) {
		proxyApiLevel = query.getProxyApiLevel();
		group = query.getNodeGroup();
		platform = query.getPlatform();
		rdp = query.isRdp();
	}

	public String getProxyApiLevel() {
		return proxyApiLevel;
	}

	public NodeGroup getGroup() {
		return group;
	}

	public ETXID getApplicationId() {
		return applicationId;
	}

	/**
	 * Callers never get null: an unset platform, an RDP selection or setPlatform(null) all read
	 * back as Any.
	 */
	public PlatformType getPlatform() {
		return platform == null ? PlatformType.Any : platform;
	}

	public boolean isRdp() {
		return rdp;
	}

	public void setRdp(boolean rdp) {
		this.rdp = rdp;
	}

	public ETXID getProfileId() {
		return profileId;
	}

	public void setProfileId(ETXID profileId) {
		this.profileId = profileId;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	public boolean isAppOnLocal() {
		return appOnLocal;
	}

	public void setAppOnLocal(boolean appOnLocal) {
		this.appOnLocal = appOnLocal;
	}

	public boolean isWindowsApp() {
		return windowsApp;
	}

	public void setWindowsApp(boolean windowsApp) {
		this.windowsApp = windowsApp;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public boolean isFeatureWebAdaptor() {
		return featureWebAdaptor;
	}

	public void setFeatureWebAdaptor(boolean featureWebAdaptor) {
		this.featureWebAdaptor = featureWebAdaptor;
	}

	public TargetNode.Type getTargetType() {
		return targetType;
	}

	public void setTargetType(TargetNode.Type targetType) {
		this.targetType = targetType;
	}


	public boolean isAskForTargets() {
		return askForTargets;
	}

	public void setAskForTargets(boolean askForTargets) {
		this.askForTargets = askForTargets;
	}


	public boolean isAnyNodeGroup() {
		return anyNodeGroup;
	}

	public void setAnyNodeGroup(boolean anyNodeGroup) {
		this.anyNodeGroup = anyNodeGroup;
	}
}
