/*
 * Writes an XAppProfileV2 to JSON as one flat object with fixed field names, writing type as a
 * number, global as a boolean and every other field as a string. The creation time is rendered as
 * text through the shared CoreUtils date format rather than as a raw date value.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.weldero.connectivity.etx.core.CoreUtils;

import java.io.IOException;

public class XAppProfileV2SimpleSerializer extends StdSerializer<XAppProfileV2> {
	 
    /**
     * A no-argument constructor lets the serializer be created reflectively; it delegates with a
     * null handled type.
     */
    public XAppProfileV2SimpleSerializer() {
        this(null);
    }
 
    public XAppProfileV2SimpleSerializer(Class<XAppProfileV2> t) {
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
		
		// The created date goes through CoreUtils.DATEFORMAT_YYYYMMDDHHMM, so clients receive
		// formatted text, not an epoch number.
		jsonGenerator.writeStringField("created", String.valueOf(CoreUtils.DATEFORMAT_YYYYMMDDHHMM.format(value.getCreated())));
		
		// Closes the object opened by writeStartObject; without it the generator would leave the
		// JSON unterminated.
		jsonGenerator.writeEndObject();
    }
}
