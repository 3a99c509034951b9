/*
 * Checks that a script document carries a valid RSA signature over its script body.
 * validateEtxScript compacts whitespace between tags, finds the script and signature elements
 * regardless of case, then verifies the Base64 signature against the script text using the key in
 * otPubKeyB64, which the setter may replace before a call.
 */
package com.weldero.connectivity.etx.core.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptValidator {
	
	private static Logger logger = LoggerFactory.getLogger(ScriptValidator.class);

	public String getOtPubKeyB64() {
		return otPubKeyB64;
	}

	public void setOtPubKeyB64(String otPubKeyB64) {
		this.otPubKeyB64 = otPubKeyB64;
	}

	/**
	 * Base64 X.509-encoded RSA key, read again on every validation, so a value set later applies
	 * to the next call.
	 */
	private String otPubKeyB64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCe8QDXvaxrVdsYffI0RWYLJcyUAqIP1wOrONT5\n" +
			"KOEdcKrMYWgvemYSjUa3v7L2x0XZ7Dzhe5jPYCXtOt/vdshgMJmpHExYEmntXogW3WiSFgSex/zi\n" +
			"Iv9tNQHVIw/5QWmUT7nUntBFnIDdAjhXX7ih863x40R4qiQT1td1WJTEJQIDAQAB";

	public boolean validateEtxScript(String etxScriptString) 
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {

		// Whitespace between adjacent tags is dropped before extraction, so "<a>\n  <b>" becomes
		// "<a><b>"; a signature only verifies if it was made over this compacted text.
		String origScriptString = etxScriptString.replaceAll(">\\s*<", "><");
		// Tags are searched in a lower-cased copy so any letter case matches, and the positions
		// found are used to cut from the unaltered text.
		String check_ScriptString = origScriptString.toLowerCase();
		logger.info("Validating a script.");

		if (!check_ScriptString.contains("</script>")) {
			throw new IllegalArgumentException("</script> tag is missing.");
		}
		if (!check_ScriptString.contains("<script>") && !check_ScriptString.contains("<script ")) {
			throw new IllegalArgumentException("<script> or <script ..> element is missing.");
		}
		// The "<script " form wins when present and the text starts just past that space, so
		// attributes and the tag's ">" are signed too: for <script id="1">x</script> the text is
		// id="1">x.
		int scriptStart = check_ScriptString.contains("<script ")
				? check_ScriptString.indexOf("<script ")+"<script ".length()
				: check_ScriptString.indexOf("<script>")+"<script>".length();
		String validate_thistext = origScriptString.substring(scriptStart, check_ScriptString.indexOf("</script>"));

		if (!check_ScriptString.contains("</signature>")) {
			throw new IllegalArgumentException("</signature> tag is missing.");
		}
		if (!check_ScriptString.contains("<signature>")) {
			throw new IllegalArgumentException("<signature> tag is missing.");
		}
		// Only the first signature element is read, and its content is taken as is.
		String validate_signaturefor_thistext = origScriptString.substring(check_ScriptString.indexOf("<signature>")+"<signature>".length(), check_ScriptString.indexOf("</signature>"));

		logger.debug("ValidateScript: script = " + validate_thistext);
		logger.debug("ValidateScript: signature = " + validate_signaturefor_thistext);

		byte[] s = DatatypeConverter.parseBase64Binary(validate_signaturefor_thistext);

		byte[] pubKey = DatatypeConverter.parseBase64Binary(getOtPubKeyB64());
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey otPubKey = keyFactory.generatePublic(pubKeySpec);

		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(otPubKey);

		// normalise line endings to \n before verifying the signature
		validate_thistext = validate_thistext.replace("\r\n", "\n");

		// Bytes are taken after the CRLF-to-LF step, so a script saved with Windows line endings
		// still matches a signature made over LF text.
		sig.update(validate_thistext.getBytes(StandardCharsets.UTF_8));

		// A mismatch returns false; missing tags have already thrown IllegalArgumentException
		// before any key work.
		boolean v = sig.verify(s);
		logger.info("Validating a script complete: " + (v? "valid." : "invalid."));

		return v;
	}
	
}
