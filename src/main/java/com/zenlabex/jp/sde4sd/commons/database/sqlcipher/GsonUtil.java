/*
 * Serializes a map of values into a JSON object string by streaming it through Gson's JsonWriter,
 * without building a tree first. Both public methods write the top-level entries and pass each
 * value to writeValue, which recurses into nested maps and iterables. Every map that is written is
 * then cleared, so callers get back empty maps.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import com.google.gson.stream.JsonWriter;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class GsonUtil {

    public static final String LOG_TAG = GsonUtil.class.getSimpleName();

    /**
     * Returns the JSON text, for example {"a":[1,true,null]} for a map whose list holds 1, true
     * and null. On IOException it logs and returns "{}" instead of partial output.
     */
    public static String jsonFromLargeMap(Map<String, Object> map) {
        StringWriter stringWriter = new StringWriter();
        try (JsonWriter writer = new JsonWriter(stringWriter)) {
            writer.beginObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                writer.name(entry.getKey());
                writeValue(writer, entry.getValue());
            }
            // Clearing comes only after every entry has been written, so the text is complete, but
            // the caller's map is empty afterwards.
            map.clear();
            writer.endObject();
        } catch (IOException e) {
            SdeCmnLogTrace.e(LOG_TAG, e.getMessage(), e);
            return "{}";
        }
        return stringWriter.toString();
    }

    /**
     * Walks the map the same way but appends into the caller's StringWriter and returns nothing.
     * On IOException it only logs, so the writer may hold a partial object.
     */
    public static void writeMapToJson(Map<String, ?> map, StringWriter stringWriter) {
        try (JsonWriter writer = new JsonWriter(stringWriter)) {
            writer.beginObject();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                writer.name(entry.getKey());
                writeValue(writer, entry.getValue());
            }
            map.clear();
            writer.endObject();
        } catch (IOException e) {
            SdeCmnLogTrace.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Checks types in a fixed order. Maps become objects with toString keys, iterables become
     * arrays, and strings, numbers and booleans are written natively. Null becomes JSON null, and
     * any other value is written as its toString text.
     */
    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value instanceof Map) {
            writer.beginObject();
            final Map<?, ?> map = (Map<?, ?>) value;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writer.name(entry.getKey().toString());
                writeValue(writer, entry.getValue());
            }
            map.clear();
            writer.endObject();
        } else if (value instanceof Iterable) {
            writer.beginArray();
            final Iterable<?> iterable = (Iterable<?>) value;
            for (Object item : iterable) {
                writeValue(writer, item);
            }
            writer.endArray();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value.toString());
        }
    }
}
