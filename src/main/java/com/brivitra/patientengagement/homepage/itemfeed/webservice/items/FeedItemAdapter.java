/*
 * Lets a FeedItem in JSON become a subclass from this package. The factory answers only for
 * FeedItem itself. Its reader parses the object to a tree and resolves a class from __type, then
 * DefaultType, then plain FeedItem. It then hands the tree to Gson's next adapter for that class.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class FeedItemAdapter implements TypeAdapterFactory {
    private static final String TYPE_FIELD_NAME = "__type";
    private static final String DEFAULT_TYPE_FIELD_NAME = "DefaultType";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Every other type, subclasses included, gets null, so Gson uses its other adapters for
        // it.
        if (type.getRawType() != FeedItem.class) {
            return null;
        }
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter jsonWriter, T object) {
                // We don't write the FeedItem classes
            }

            @Override
            public T read(JsonReader jsonReader) {
                // The whole object is read into a tree so the type keys can be inspected before an
                // adapter is chosen; the same tree is then decoded by the delegate.
                JsonElement json = Streams.parse(jsonReader);
                TypeAdapter delegate = null;
                JsonElement typeField = json.getAsJsonObject().get(TYPE_FIELD_NAME);
                JsonElement defaultTypeField = json.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME);
                String typeString = null;
                String defaultTypeString = null;
                if (typeField != null && !typeField.isJsonNull()) {
                    typeString = typeField.getAsString();
                }
                if (defaultTypeField != null && !defaultTypeField.isJsonNull()) {
                    defaultTypeString = defaultTypeField.getAsString();
                }

                // The type name before any ":" is resolved to a class in this package
                if (!StringUtils.isNullOrEmpty(typeString)) {
                    // Example: "MediaFeedItem:extra" yields "MediaFeedItem", giving MediaFeedItem
                    // in this package, while a name with no colon is used whole.
                    String[] typeStringParts = typeString.split(":");
                    if (typeStringParts.length > 0) {
                        String typeName = typeStringParts[0];
                        try {
                            // An unknown name throws ClassNotFoundException, which is swallowed so
                            // the DefaultType and FeedItem fallbacks still apply.
                            Class c = Class.forName(FeedItem.class.getPackage().getName() + "." + typeName);
                            delegate = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(c));
                        } catch (ClassNotFoundException e) {}
                    }
                }

                if (delegate == null && !StringUtils.isNullOrEmpty(defaultTypeString)) {
                    try {
                        Class c = Class.forName(FeedItem.class.getPackage().getName() + "." + defaultTypeString);
                        delegate = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(c));
                    } catch (ClassNotFoundException e) {}
                }

                if(delegate == null) {
                    // When neither key resolves, the entry parses as a plain FeedItem with the
                    // base layout instead of failing.
                    delegate = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(FeedItem.class));
                }

                return (T) delegate.fromJsonTree(json);
            }
        }.nullSafe();
    }
}
