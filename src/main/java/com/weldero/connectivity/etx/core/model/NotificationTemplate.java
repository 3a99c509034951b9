/*
 * A serializable holder of one template, with an id, a locale string and the message text, each
 * null until set.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The text of one notification type in one language.
 */
public class NotificationTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is boxed, so it reads null until setId is called.
	 */
	private Integer id;
	private String locale;
	private String templateMessage;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTemplateMessage() {
		return templateMessage;
	}

	public void setTemplateMessage(String templateMessage) {
		this.templateMessage = templateMessage;
	}
}
