/*
 * Writes an XAppProfileV2 to JSON by hand instead of through Jackson's bean introspection, so the
 * output keys and their order are fixed here. It emits the scalar profile fields, the creation
 * date formatted with CoreUtils.DATEFORMAT_YYYYMMDDHHMM and the attributes array. It then writes
 * an xstarts array, each entry nesting its own attributes array through the shared helper.
 * xstartTemplate and xstartInputParams are not written.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.weldero.connectivity.etx.core.CoreUtils;

import java.io.IOException;
import java.util.List;

public class XAppProfileV2ProfileSerializer extends StdSerializer<XAppProfileV2> {

    /**
     * Gives Jackson a no-argument constructor for reflective creation, passing null as the handled
     * type.
     */
    public XAppProfileV2ProfileSerializer() {
        this(null);

    }

    public XAppProfileV2ProfileSerializer(Class<XAppProfileV2> t) {
        super(t);
    }

    @Override
    public void serialize(
            XAppProfileV2 value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonGenerationException {

        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("id", value.getId());
        jsonGenerator.writeStringField("name", value.getName());
        jsonGenerator.writeNumberField("type", value.getType());
        jsonGenerator.writeStringField("templateId", value.getTemplateId());
        jsonGenerator.writeStringField("iconURI", value.getIconURI());
        jsonGenerator.writeStringField("userId", value.getUserId());
        jsonGenerator.writeStringField("groupId", value.getGroupId());
        jsonGenerator.writeStringField("attrCollectionId", value.getAttrCollectionId());
        jsonGenerator.writeBooleanField("global", value.getGlobal());
        jsonGenerator.writeStringField("access", value.getAccess());
        // startupMode and versionRuntime go out under the keys start and clientVersion, matching
        // the JsonProperty names declared in XAppProfileV2.
        jsonGenerator.writeStringField("start", value.getStartupMode());
        jsonGenerator.writeNumberField("windowMode", value.getWindowMode());
        jsonGenerator.writeStringField("screen", value.getScreen());
        jsonGenerator.writeStringField("clientVersion", value.getVersionRuntime());
        // getCreated derives the date from the id. It is formatted with the shared CoreUtils
        // pattern, since this serializer bypasses the JsonFormat pattern on the getter.
        jsonGenerator.writeStringField("created", String.valueOf(CoreUtils.DATEFORMAT_YYYYMMDDHHMM.format(value.getCreated())));

        writeAttributesV2List("attributes", value.getAttributes(), jsonGenerator);
        // The array is always opened and closed, so a null or empty xstarts list yields an empty
        // array rather than a missing key.
        jsonGenerator.writeArrayFieldStart("xstarts");

        if (value.getXstarts() != null && value.getXstarts().size() > 0) {
            for (XStartV2 xstart : value.getXstarts()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("name", xstart.getName());
                jsonGenerator.writeStringField("collectionId", xstart.getCollectionId());
                jsonGenerator.writeNumberField("startOrder", xstart.getStartOrder());
                jsonGenerator.writeNumberField("startMethod", xstart.getStartMethod());
                jsonGenerator.writeStringField("applicationNode", xstart.getApplicationNode());
                jsonGenerator.writeBooleanField("locked", xstart.getLocked());
                // Each xstart nests its own attributes array, written by the same helper as the
                // profile's.
                writeAttributesV2List("attributes",xstart.getAttributes(),jsonGenerator);
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }

    /**
     * Writes an array under name made of id, name and value objects. A null or empty list still
     * produces an empty array, so the key is always present.
     */
    private void writeAttributesV2List(String name, List<AttributeV2> list, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeArrayFieldStart(name);
        if (list != null && list.size() >0) {
            for (AttributeV2 attribute : list) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("id", attribute.getId());
                jsonGenerator.writeStringField("name", attribute.getName());
                jsonGenerator.writeStringField("value", attribute.getValue());
                jsonGenerator.writeEndObject();
            }
        }
        jsonGenerator.writeEndArray();
    }


}
