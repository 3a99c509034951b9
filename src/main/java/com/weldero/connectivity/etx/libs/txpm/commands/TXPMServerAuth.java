/*
 * Builds a server authentication request. The token in param 0 gets a fixed suffix and is hashed
 * with SHA-256, and the 32-byte digest is sent as a prefixed binary block followed by the site id
 * from param 1 as a prefixed string.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TXPMServerAuth extends TXPMQuery implements TXPMConstants {
	public TXPMServerAuth(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	private byte[] getAuthData() throws NoSuchAlgorithmException {
		String token = getStrParam(0);
		token += "<AUTH_SALT>";
        // getInstance returns a fresh MessageDigest, so no digest state is shared between calls.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset, so the digest of a non-ASCII token depends
        // on that setting.
        return md.digest(token.getBytes());
	}

	private String getSiteId() {return getStrParam(1);}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final byte[] auth;
		// A missing SHA-256 algorithm is rethrown as an IOException, so callers of writeTXPMBytes
		// only have to handle I/O failures.
		try{auth = getAuthData();} catch(NoSuchAlgorithmException e){throw new IOException("Cannot establish PM connection", e);}
		final String siteId = getSiteId();
		os.writeHeader(getRequestId(), (byte) 26, lenPBinary(auth) + lenPString(siteId));
		os.writePBinary(auth);
		os.writePString(siteId);
	}
}
