/*
 * Request bean for a new message. Jackson fills its title and body from the request. Neither field
 * is checked here, so either one can be null or empty.
 */
package com.weldero.connectivity.etx.rest.message;

import java.io.Serializable;

/**
 * Body of a message to send.
 */
public class MessageCreate implements Serializable {

    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
