/*
 * JAXB adapter that turns an ETXID into its string form with toString and reads it back with
 * ETXID.fromString, passing a null id through as null.
 */
package com.weldero.connectivity.etx.core.model.profile;

import com.weldero.connectivity.etx.core.model.ETXID;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ETXIDAdapter extends XmlAdapter<String, ETXID> {

	@Override
	public ETXID unmarshal(String xml) throws Exception {
		return ETXID.fromString(xml);
	}

	@Override
	public String marshal(ETXID object) throws Exception {
		return object == null ? null : object.toString();
	}

}
