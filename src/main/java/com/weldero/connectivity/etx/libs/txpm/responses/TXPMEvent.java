/*
 * Represents a server-pushed event and, for some payload kinds, its attached data. The constructor
 * derives the payload kind from the reserved header field and the event kind from the value. parse
 * then uses both to decide whether to read a session id followed by either table data or
 * screenshot data. Node, token and date are set locally through setters rather than read from the
 * stream, and wipeEventData drops the parsed payload once it is no longer needed.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.Date;

public class TXPMEvent extends TXPMResponse implements TXPMConstants {
    protected EventType eventType;
    public enum PayloadType {
        ObsoleteToken (1),
        DB (2),
        Screenshot (3),
        Unknown (-1);

        private int code;
        private PayloadType(int code) {
            this.code = code;
        }
        /**
         * Cache of values(), filled on the first parse call so later lookups skip copying the
         * array.
         */
        private static PayloadType[] ordinals = null;
        /**
         * Searches linearly by wire code; a code with no constant, such as 0, maps to Unknown
         * rather than failing.
         */
        public static PayloadType parse(int i) {
            if (ordinals == null) {
                ordinals = values();
            }
            for (PayloadType t : ordinals) {
                if (t.code == i) {
                    return t;
                }
            }
            return Unknown;
        }
    }
    private PayloadType payloadType;
    private ETXID sessionId;

    //  If DB event
    private TXPMDbData dbData;

    //  If Screenshot event
    private TXPMScreenshotData screenshot;

    //  Event time stamp
    private Date date;

    //  The following fields are not transmitted by a server
    protected SimpleNode node;
    protected String token;

    public TXPMEvent(int value, int requestId, int reserved, int length) {
        super(value, requestId, reserved, length);
        // For events the reserved header field carries the payload kind: reserved 2 gives DB and
        // reserved 3 gives Screenshot.
        payloadType = PayloadType.parse(reserved);
        eventType = EventType.parse(value);
    }

    public TXPMEvent(int value, SimpleNode node) {
        // A locally built event has zero request id, reserved and length; reserved 0 gives payload
        // kind Unknown, so parse would read nothing.
        this(value, 0,0,0);
        this.node = node;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public SimpleNode getNode() {
        return node;
    }

    public void setNode(SimpleNode node) {
        this.node = node;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public TXPMDbData getDbData() {
        return dbData;
    }

    public TXPMScreenshotData getScreenshot() {
        return screenshot;
    }

    public void wipeEventData() {
        dbData = null;
        screenshot = null;
    }

    public ETXID getSessionId() {
        return sessionId;
    }

    public void setSessionId(ETXID sessionId) {
        this.sessionId = sessionId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // If database data event
        if (payloadType == PayloadType.DB) {
            // A DB-tagged ScreenshotUpdate event carries screenshot data rather than a table, so
            // it is read the same way as a Screenshot payload.
            if (getEventType() == EventType.ScreenshotUpdate) {
                sessionId = ETXID.fromString(dis.readPString());
                screenshot = new TXPMScreenshotData(dis);
            }
            else {
                sessionId = ETXID.fromString(dis.readPString());
                dbData = new TXPMDbData(dis);
            }
        }
        else if(payloadType == PayloadType.Screenshot) {
            sessionId = ETXID.fromString(dis.readPString());
            screenshot = new TXPMScreenshotData(dis);
        }
    }

    public String toString() {
        // Table rows are appended only at trace level, since a DB event can hold many rows.
        String out = "TXPMEvent{" + eventType + ":" + payloadType + ", len:" + getLength() + '}';
        if (logger.isTraceEnabled() && payloadType == PayloadType.DB) {
            StringBuilder sb = new StringBuilder(out);
            if (dbData == null) {
                sb.append(" No data");
            }
            else {
                sb.append("\n")
                    .append(dbData.getTable())
                    .append(" ").append(dbData.getNumRows())
                    .append(" ").append(getSessionId());
                sb.append("\n")
                   .append(dbData.getHeader());
                for (String record : dbData.getData()) {
                    sb.append("\n").append(record);
                }
            }
            out = sb.toString();
        }
        return out;
    }
}
