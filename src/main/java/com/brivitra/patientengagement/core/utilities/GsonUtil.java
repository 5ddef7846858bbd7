package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the one Gson instance that web requests and responses are written and read with, and the type
 * adapters that model classes name in their {@code @JsonAdapter} annotations.
 */
public class GsonUtil {

    private static Gson gson;

    private GsonUtil() {
    }

    /**
     * Gson instances are thread-safe, so the same one is shared by every caller.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            // An AdjustedLocalDate is sent as the same date text as any other Date.
            gson = new GsonBuilder().registerTypeAdapter(AdjustedLocalDate.class, (JsonDeserializer<AdjustedLocalDate>) (json, type, context)
                    -> new AdjustedLocalDate(context.<Date>deserialize(json, Date.class).getTime())).create();
        }
        return gson;
    }

    /**
     * Reads a map that the server sends as a list of key-value pairs, for example
     * {@code [{"Key":"a","Value":[...]}, ...]}, into a {@code Map<String, V>}. A map sent as a JSON object is
     * read as it stands. Maps are written back as a list of key-value pairs.
     */
    public static class ListToMapAdapter implements TypeAdapterFactory {

        private static final String KEY = "Key";
        private static final String VALUE = "Value";

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory doesn't handle the type, so Gson tries its
            // other adapters.
            if (!Map.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // A raw Map, or one without two type arguments, reads its values as Object. Gson's
            // Object adapter reads numbers as Double.
            Type valueType = Object.class;
            if (type.getType() instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) type.getType()).getActualTypeArguments();
                if (arguments.length == 2) {
                    valueType = arguments[1];
                }
            }
            final TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType));
            return (TypeAdapter<T>) new TypeAdapter<Map<String, Object>>() {
                @Override
                public void write(JsonWriter out, Map<String, Object> map) throws IOException {
                    if (map == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginArray();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        out.beginObject();
                        out.name(KEY).value(entry.getKey());
                        out.name(VALUE);
                        valueAdapter.write(out, entry.getValue());
                        out.endObject();
                    }
                    out.endArray();
                }

                @Override
                public Map<String, Object> read(JsonReader in) throws IOException {
                    JsonToken token = in.peek();
                    if (token == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // LinkedHashMap keeps the entries in the order the server sent them.
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (token == JsonToken.BEGIN_OBJECT) {
                        in.beginObject();
                        while (in.hasNext()) {
                            String key = in.nextName();
                            map.put(key, valueAdapter.read(in));
                        }
                        in.endObject();
                        return map;
                    }
                    in.beginArray();
                    while (in.hasNext()) {
                        String key = null;
                        Object value = null;
                        in.beginObject();
                        while (in.hasNext()) {
                            String name = in.nextName();
                            // Names are matched ignoring case, so "key" and "KEY" both count. A
                            // null Key is skipped, which leaves the pair without a key.
                            if (KEY.equalsIgnoreCase(name) && in.peek() != JsonToken.NULL) {
                                key = in.nextString();
                            } else if (VALUE.equalsIgnoreCase(name)) {
                                value = valueAdapter.read(in);
                            } else {
                                in.skipValue();
                            }
                        }
                        in.endObject();
                        // Pairs without a key cannot be looked up, so they are left out.
                        if (key != null) {
                            // If two pairs share a key, the later pair's value replaces the
                            // earlier one.
                            map.put(key, value);
                        }
                    }
                    in.endArray();
                    return map;
                }
            }.nullSafe();
        }
    }

    /**
     * Reads a color sent as hex text, "#RRGGBB", "#AARRGGBB" or the same without "#", into a packed ARGB
     * int; six digits are taken as opaque. Text that is not a color reads as 0. Colors are written as
     * "#AARRGGBB".
     */
    public static class ColorJsonAdapter extends TypeAdapter<Integer> {

        @Override
        public void write(JsonWriter out, Integer color) throws IOException {
            if (color == null) {
                out.nullValue();
                return;
            }
            // %08X prints a negative int as its unsigned hex, so the alpha is kept: 0xFF3366CC is
            // written as "#FF3366CC".
            out.value(String.format(Locale.US, "#%08X", color));
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                // JSON null reads as 0, the same as text that is not a color.
                return 0;
            }
            String text = in.nextString().trim();
            if (text.startsWith("#")) {
                text = text.substring(1);
            }
            try {
                if (text.length() == 6) {
                    // "3366CC" becomes 0xFF3366CC. Parsing as a long lets eight digits above
                    // 7FFFFFFF parse, and the int cast keeps the low 32 bits.
                    return (int) (0xFF000000L | Long.parseLong(text, 16));
                }
                if (text.length() == 8) {
                    return (int) Long.parseLong(text, 16);
                }
            } catch (NumberFormatException ignored) {
                // Not a color: read as 0 below.
            }
            // Lengths other than 6 or 8, such as "FFF", also read as 0.
            return 0;
        }
    }
}
