/*
 * Bridges core events to browser clients over server-sent events, and turns launcher status
 * reports into core user events. getEventsResource subscribes a listener on a per-user topic, or
 * on the shared node topic for anonymous callers, and streams each event as JSON into the
 * EventOutput it returns. internalEvent decodes the login and node id, maps the type name to an
 * EventType, builds a hand-assembled JSON payload and publishes it on "/user/" plus the login.
 * That is the same topic a logged-in user's stream listens on. The escaping and decoding helpers
 * are private and hold no state.
 */
package com.weldero.connectivity.etx.rest.events;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.rest.RestApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsResource extends RestApi {
    private static Logger logger = LoggerFactory.getLogger(EventsResource.class);

    /**
     * The returned EventOutput stays open after this method returns; the listener below writes to
     * it later, whenever the core publishes on the topic.
     */
    public EventOutput getEventsResource() {

        final EventOutput eventOutput = new EventOutput();
        String login = SecurityContext.getCurrentUserLogin();
        // In case user is anonymous we'll subscribe him/her to Core Event Service's channel.
        String topic = (login == null) ? "/core/nodes" : "/user/" + login;

        // Nothing removes this listener when it is registered, so cleanup depends on the closed
        // check inside onEvent.
        EtxCore.get().coreEventsService().registerListener(topic, new CoreEventsApi.Listener() {
            @Override
            public void onEvent(CoreEvent event) {
                try {
                    // A client disconnect is only noticed on the next event: the listener then
                    // removes itself and drops that event, so a closed stream still costs one
                    // delivery.
                    if (eventOutput.isClosed()) {
                        EtxCore.get().coreEventsService().unRegisterListener(topic, this);
                        return;
                    }

                    OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
                    // Clients must listen for the event name "message-to-client"; the data is the
                    // CoreEvent object, written with the JSON media type.
                    eventBuilder.name("message-to-client");
                    eventBuilder.mediaType(MediaType.APPLICATION_JSON_TYPE);
                    eventBuilder.data(event);
                    OutboundEvent oe = eventBuilder.build();
                    eventOutput.write(oe);
                } catch (IOException ioe) {
                    // On a write failure the stream is closed so that the next event finds it
                    // closed and unregisters the listener. A failure while closing is ignored, so
                    // the original IOException is the one rethrown, unchecked because onEvent
                    // declares no checked exceptions.
                    try {
                        eventOutput.close();
                    }
                    catch (IOException closeIoe) {}
                    throw new RuntimeException("Error writing the event ", ioe);                }
            }
        });

        return eventOutput;
    }

    /**
     * Builds one JSON member with both name and value quoted and escaped. A null value comes back
     * null from escapeJsonString, and String.format prints it as null inside the quotes, so the
     * member reads "errormsg" : "null".
     */
    private String jsonStringItem(String name, String value)
    {
        return String.format(" \"%s\" : \"%s\" ", escapeJsonString(name), escapeJsonString(value));
    }

    /**
     * Escapes a string for use inside a JSON string literal; null in gives null out. The 16 extra
     * characters of capacity leave room for a few escapes before the builder has to grow.
     */
    private static String escapeJsonString(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Returns a plain part unchanged, decodes a part that starts with "enc" as URL-safe Base64
     * text, and returns null when that decoding fails; callers treat null as an invalid part.
     */
    private String decodeEventPart(String part)
    {
        String finalDecodedPart = "";
        if (part.startsWith("enc"))
        {
            // Removes every occurrence of "enc", not only the prefix. It strips braces in raw,
            // percent-encoded and double percent-encoded (%257B) form, maps percent-encoded / and
            // + to the URL-safe _ and -, and drops = padding, which the URL decoder does not need.
            String partAdjusted = part.replace("enc", "").replace("%257B", "").replace("%257D", "").replace("%7B", "").replace("%7D","")
                    .replace("{", "").replace("}", "").replace("%2F", "_").replace("%2B", "-").replace("=","").replace("%3D", "");
            try
            {
                // The decoder throws IllegalArgumentException on characters outside the URL-safe
                // alphabet or on an impossible length; the catch turns that into null.
                byte[] decodedId = Base64.getUrlDecoder().decode(partAdjusted.getBytes(StandardCharsets.UTF_8));
                finalDecodedPart = new String(decodedId, StandardCharsets.UTF_8);
            }
            catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e2)
            {
                finalDecodedPart = null;
            }
        }
        else
        {
            finalDecodedPart = part;
        }
        return finalDecodedPart;
    }
    
    /**
     * An empty login or id returns null before anything is decoded. A type that matches none of
     * the names below also returns null. Success returns "OK" after publishing and marking the
     * session.
     */
    public String internalEvent(
        final String login,
        final String id,
        final String data,
        final String type,
        final String errorcode,
        final String errormsg,
        HttpServletRequest request) {

        String userId = null, busId = null;
        final String defaultId = "";
        if (defaultId.equals(login) || defaultId.equals(id)){
            return null;
        }
        String loginDecoded = decodeEventPart(login);
        String idDecoded = decodeEventPart(id);

        // An undecodable part is logged together with the event type and the raw value, then
        // passed to throwBadReqeustException.
        if (loginDecoded == null)
        {
            String msg = String.format("Event %s lost -- Not a valid login: %s ", type, login);
            logger.error(msg);
            throwBadReqeustException(msg);
        }
        else
        {
            userId = loginDecoded;
        }
        
        if (idDecoded == null)
        {
            String msg = String.format("Event %s lost -- Not a valid id: %s ", type, id);
            logger.error(msg);
            throwBadReqeustException(msg);
        }
        else
        {
            busId = idDecoded;
        }

        ETXID nodeInfoId = null;
        try
        {
            // The decoded id must parse as an ETXID; a parse failure is reported the same way as
            // an undecodable id.
            nodeInfoId = ETXID.fromString(busId);
        }
        catch (IllegalArgumentException e)
        {
            String msg = String.format("Event %s lost -- Not a valid id: %s ", type, busId);
            logger.error(msg);
            throwBadReqeustException(msg);
        }

        CoreUserEvent cue = null;
        // An empty type is the ready signal: cue stays null here and becomes a LauncherReady event
        // below, carrying data without any wrapping.
        if (0 == type.length())
        {
            //ready
        }
        else if (0 == type.compareToIgnoreCase("LauncherStartLaunch"))
        {
            // Type names match ignoring case, so "launcherstartlaunch" also selects this branch.
            // The start and success-end payloads carry only data and errormsg, while the error and
            // select-node branches also add errorcode.
            cue = new CoreUserEvent(EventType.LauncherStartLaunch, nodeInfoId);
            // For example, data x and errormsg null give {  "data" : "x" ,  "errormsg" : "null"
            // }.
            String eventData = "{ " + jsonStringItem("data", data) + ", " + jsonStringItem("errormsg", errormsg) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherEndLaunchSuccess"))
        {
            cue = new CoreUserEvent(EventType.LauncherEndLaunchSuccess, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) + ", " + jsonStringItem("errormsg", errormsg) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherEndLaunchError"))
        {
            cue = new CoreUserEvent(EventType.LauncherEndLaunchError, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) + ", " + jsonStringItem("errormsg", errormsg) +
                    ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherEndClearCacheError"))
        {
            cue = new CoreUserEvent(EventType.LauncherEndClearCacheError, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                    ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherStartClearCache"))
        {
            cue = new CoreUserEvent(EventType.LauncherStartClearCache, nodeInfoId);
            // The clear-cache start and success events store data as given, with no JSON wrapping
            // or escaping, unlike the other launcher events.
            cue.setEventData(data);
        }
        else if (0 == type.compareToIgnoreCase("LauncherEndClearCacheSuccess"))
        {
            cue = new CoreUserEvent(EventType.LauncherEndClearCacheSuccess, nodeInfoId);
            cue.setEventData(data);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeBegin"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeBegin, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeComplete"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeComplete, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
                    cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeError"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeError, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeGroupBegin"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeGroupBegin, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeGroupComplete"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeGroupComplete, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else if (0 == type.compareToIgnoreCase("LauncherSelectNodeGroupError"))
        {
            cue = new CoreUserEvent(EventType.LauncherSelectNodeGroupError, nodeInfoId);
            String eventData = "{ " + jsonStringItem("data", data) +
                    ", " + jsonStringItem("errormsg", errormsg) +
                        ", " + jsonStringItem("errorcode", errorcode) + " }";
            cue.setEventData(eventData);
        }
        else
        {
            // Unknown type names are ignored: nothing is published and the caller gets null, the
            // same result as an empty login or id.
            return null;
        }

        if (null == cue)
        {
            cue = new CoreUserEvent(EventType.LauncherReady, nodeInfoId);
            cue.setEventData(data);
        }
        // The event goes to the decoded login's user channel, which is the topic getEventsResource
        // subscribes for a logged-in user, so it reaches that user's open streams.
        String channel = "/user/" + userId;
        EtxCore.get().coreEventsService().publishEvent(channel, cue);
        markAsStatefulSession(request);
        return "OK";
    }
}
