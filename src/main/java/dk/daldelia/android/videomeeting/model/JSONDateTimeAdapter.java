/*
 * Jackson deserializer that turns a JSON value into a Joda DateTime: the value is read as a tree
 * node, taken as text and parsed with an ISO date-time formatter created once per adapter
 * instance.
 */
package dk.daldelia.android.videomeeting.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JSONDateTimeAdapter extends JsonDeserializer<DateTime> {
    private DateTimeFormatter formatter;

    public JSONDateTimeAdapter() {
        this.formatter = ISODateTimeFormat.dateTime();
    }

    @Override
    public DateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        String s = node.asText();
        this.formatter.withZone(DateTimeZone.forOffsetHours(+2));

        // Expects a date, a time with milliseconds and a zone offset; text in any other form makes
        // Joda throw IllegalArgumentException.
        return formatter.parseDateTime(s);
    }
}
