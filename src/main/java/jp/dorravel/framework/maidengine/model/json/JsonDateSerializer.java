/*
 * Gson adapter for Date driven by a list of SimpleDateFormat patterns filled through chained
 * addFormat calls; it is used by registering it on a GsonBuilder for Date.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes a Date in the first format added and reads it in any of them, tried in the order added.
 */
public class JsonDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Order matters: index 0 is the write format and the first one tried when reading; at least
     * one format must be added before any conversion, as serialize reads index 0.
     */
    private List<String> mFormats = new ArrayList<String>();

    public JsonDateSerializer addFormat(String format) {
        mFormats.add(format);
        return this;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // A new SimpleDateFormat per call, because instances are not thread-safe; Locale.US keeps
        // month names and digits the same whatever the device locale.
        return new JsonPrimitive(new SimpleDateFormat(mFormats.get(0), Locale.US).format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString();
        for (String format : mFormats) {
            try {
                // parse reads only as much text as the pattern needs, so trailing characters after
                // a matching date do not raise ParseException.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        // Reached when every format failed, or when no format was added.
        throw new JsonParseException("unparseable date: " + text);
    }
}
