/*
 * JAXB adapter for Boolean: only true is written, as "true", with false or null left out, and any
 * text except "true" (in any case) reads back as false.
 */
package com.weldero.connectivity.etx.core.model.profile;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BooleanAdapter extends XmlAdapter<String, Boolean> {

	@Override
	public Boolean unmarshal(String xml) throws Exception {
		return Boolean.parseBoolean(xml);
	}

	@Override
	public String marshal(Boolean object) throws Exception {
		return object != null && object ? "true" : null;
	}

}
