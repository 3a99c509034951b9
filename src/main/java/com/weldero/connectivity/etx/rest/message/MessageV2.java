/*
 * Serializable holder for one inbox message as the REST layer returns it. Each field is a plain
 * getter/setter pair with no logic. The Swagger annotations only add example values to the API
 * documentation. Any field that was not set stays null.
 */
package com.weldero.connectivity.etx.rest.message;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A message in the current user's inbox, filled from Message.
 */
public class MessageV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    /**
     * A plain String; this class does not restrict what form the sender takes.
     */
    private String sender;
    private String title;
    private String body;

    @ApiModelProperty(example = "1636992723597")
    private Date timeSent;

    /**
     * The example shows epoch milliseconds, as for timeSent. This field stays null until
     * setTimeRead is called, so readers must allow for no read time.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date timeRead;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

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

    public Date getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(Date timeSent) {
        this.timeSent = timeSent;
    }

    public Date getTimeRead() {
        return timeRead;
    }

    public void setTimeRead(Date timeRead) {
        this.timeRead = timeRead;
    }
}
