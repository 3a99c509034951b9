package com.weldero.connectivity.etx.core;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * The HTML that user-supplied text (messages, banners) may keep: formatting, blocks, links, tables and images.
 */
public final class HtmlSanitizerPolicy {

	public static final PolicyFactory POLICY_DEFINITION = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
			.and(Sanitizers.LINKS).and(Sanitizers.TABLES).and(Sanitizers.IMAGES).and(Sanitizers.STYLES);

	private HtmlSanitizerPolicy() {
	}
}
