/*
 * Rewrites an imported Profile graph in place before it is stored, bringing attributes from older
 * exports in line with the current attribute set. adjust computes the export's version and runs
 * the screen-group and group-id fixes only below 12.0.0.0000. It then always reconciles the
 * window-manager attribute and the template-related attributes. The meta maps passed in hold
 * current default values by attribute name and are read only by the window-manager step.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Attr;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.model.profile.Start;
import com.weldero.connectivity.etx.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExternalProfileAdjust {
	
	private static final String ANY = "Any";
	
	private Profile profile;
	private Map<String, AttributeEntity> appMeta; 
	private Map<String, AttributeEntity> startMeta;
	
	public ExternalProfileAdjust(Profile profile, Map<String, AttributeEntity> appMeta, 
			Map<String, AttributeEntity> startMeta) {
		this.profile = profile;
		this.appMeta = appMeta;
		this.startMeta = startMeta;
	}
	
	public void adjust() {
		
		// The version comes from Utils.toVersion, given the profile's system and database versions
		// and the running core version.
		VersionNumber versionNumber = Utils.toVersion(profile.getSystemVersion(), 
		        profile.getDatabaseVersion(), EtxCore.get().getCoreVersion());
		if (versionNumber.compareTo(VersionNumber.toVersion("12.0.0.0000")) < 0) {
			// profiles exported before 12.0 need their screen and group attributes adjusted
			adjustScreenGroup();
			adjustIDs();
		}
		adjustWindowManager();
		adjustAttrs();
	}
	

	private void adjustWindowManager() {
		boolean isMultipleWindowMode = true; // default value
		String multipleWindowModeWManager = "DefaultToNative"; // default value
		// Starting values come from the system defaults in appMeta and are then overridden by the
		// profile's own MultipleWindowMode, where only "1" means on.
		AttributeEntity mode = appMeta.get(Meta.MultipleWindowMode.name());
		if (mode != null) {
			isMultipleWindowMode = mode.getValue().equalsIgnoreCase("1");
		}
		AttributeEntity manager = appMeta.get(Meta.MultipleWindowModeWManager.name());
		if (manager != null) {
			multipleWindowModeWManager = manager.getValue();
		}
		for (Attr attr : profile.getAttributes()) {
			if (Meta.MultipleWindowMode.name().equalsIgnoreCase(attr.getName())) {
				String mwmValue = attr.getValue();
				isMultipleWindowMode = mwmValue.equals("1");
				break;
			}
		}

		// Example: a profile with MultipleWindowMode 0 and MultipleWindowModeWManager
		// DefaultToNative gets the value X; any manager value other than DefaultToNative ends the
		// method with nothing changed.
		for (Attr attr : profile.getAttributes()) {
			if (Meta.MultipleWindowModeWManager.name().equalsIgnoreCase(attr.getName())) {
				if (!attr.getValue().equals("DefaultToNative")) {
					return;
				} else if (isMultipleWindowMode) {
					//MultipleWindowMode = 1, MultipleWindowModeWManager = DefaultToNative
					//is kept as it is
					continue;
				} else {
					//MultipleWindowMode = 0, MultipleWindowModeWManager = DefaultToNative
					//the window manager is replaced with "X"
					attr.setValue("X");
					return;
				}
			}
		}

		//MultipleWindowMode = 0 and MultipleWindowModeWManager = "DefaultToNative"
		// with no MultipleWindowModeWManager attribute in the profile: add it with "X"
		if ((multipleWindowModeWManager.equals("DefaultToNative")) && (!isMultipleWindowMode)) {
			// Reached when the profile has no manager attribute, or had DefaultToNative with the
			// mode on; the second case fails the condition, so an unlocked X attribute is added
			// only in the first, and only when the default manager is DefaultToNative and the mode
			// is off.
			Attr attr = new Attr();
			attr.setName(Meta.MultipleWindowModeWManager.name());
			attr.setValue("X");
			attr.setLocked(false);
			profile.getAttributes().add(attr);
		}
	}


	/**
	 * RestrictSharingToGroup values from pre-12.0 exports are cleared rather than imported; the
	 * attribute itself stays in the list.
	 */
	private void adjustIDs() {
		for (Attr attr : profile.getAttributes()) {
			if (Meta.RestrictSharingToGroup.name().equalsIgnoreCase(attr.getName())) {
				// clear existing
				attr.setValue(null);
			}
		}
	}

	private void adjustScreenGroup() {
		// Applies to templates only.
		if (profile.getType() != Profile.TYPE_TEMPLATE) {
			return;
		}

		for (Attr attr : profile.getAttributes()) {
			if (Meta.ScreenGroup.name().equalsIgnoreCase(attr.getName())) {
				// 1.rename the profile attribute
				attr.setName(Meta.ColorGroup.name());
				break;
			}
		}

		// ScreenGroup ends up locked when every screen-size, dimension, DPI or DPI-awareness
		// attribute present is locked, including when none is present; a single unlocked one
		// prevents it. The added attribute carries no value.
		boolean lockScreenGroup = true;
		for (Attr attr : profile.getAttributes()) {
			if (Meta.ScreenSize.name().equalsIgnoreCase(attr.getName()) ||
				Meta.WidthInMM.name().equalsIgnoreCase(attr.getName()) ||
				Meta.HeightInMM.name().equalsIgnoreCase(attr.getName()) ||
				Meta.DotsPerInch.name().equalsIgnoreCase(attr.getName()) || 
				Meta.DPIAwareness.name().equalsIgnoreCase(attr.getName())){
				if (!attr.isLocked()) {
					lockScreenGroup = false;
					break;
				}
			}
		}

		// 2. lock ScreenGroup if the other Screen properties are locked
		if (lockScreenGroup) {
			Attr attr = new Attr();
			attr.setName(Meta.ScreenGroup.name());
			attr.setLocked(true);
			profile.getAttributes().add(attr);
		}
	}

	public void adjustXappAttributes(List<Attr> xappAttrs, List<Start> starts) {

		if ((xappAttrs == null) || (starts == null))
			return;

		// For each start, the value of its first Host attribute is passed to
		// CoreUtils.adjustAttrValue for RdpHost on the xApp list, once per start in list order.
		for (Start start : starts) {
			List<Attr> startAttrs = start.getAttributes();
			for (Attr attr : startAttrs) {
				if (Meta.Host.name().equalsIgnoreCase(attr.getName())) {
					CoreUtils.adjustAttrValue(xappAttrs, Meta.RdpHost.name(), attr.getValue());
					break;
				}
			}
		}
	}
	
	private void adjustAttrs() {
		// The embedded template is adjusted for any profile type; the remaining steps run only for
		// templates.
		if (profile.getTemplate() != null) {
			adjustXappAttributes(profile.getTemplate().getAttributes(), profile.getTemplate().getStarts());
		}
		// A copy is iterated so that the removal from profile.getAttributes() does not change the
		// list being walked.
		List<Attr> attrs = new ArrayList<Attr>(profile.getAttributes());
		if (attrs == null || Profile.TYPE_TEMPLATE != profile.getType())
			return ;
		for (Attr attr : attrs) {
			// The lock of the first SessionSuspendGroup is carried over to AutoSuspendGroup
			// through CoreUtils.adjustAttrLock, and the old attribute is then removed.
			if (Meta.SessionSuspendGroup.name().equalsIgnoreCase(attr.getName())){	
				CoreUtils.adjustAttrLock(profile.getAttributes(), Meta.AutoSuspendGroup.name(), attr.isLocked());
				profile.getAttributes().remove(attr);
				break;
			}
		}
	}
}
