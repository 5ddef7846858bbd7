/*
 * Turns a JSON response envelope into a typed result. The envelope is read as a stream. The
 * "Response" member is deserialized into the configured class. Any "ErrorMessage" is kept and then
 * raised as a server error. Read and parse failures are wrapped as parsing errors, and the reader
 * is always closed afterwards. The headers argument is never read.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * JSON response processor used by Bedside.
 */

public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {
    /**
     * May be null, in which case any "Response" member is skipped and process returns null unless
     * an error message is present.
     */
    private Class<T> responseClass;

    /**
     * Creates a BedsideJsonResponseProcessor object.
     * @param responseClass The class type of the response object.
     */
    public BedsideJsonResponseProcessor(Class<T> responseClass) {
        setResponseClass(responseClass);
    }

    /**
     * Sets the {@link T} response class type. The data is parsed in internally to this type using json.
     * @param responseClass The class type of the response object.
     */
    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public T process(InputStream inStream,
                     Map<String,List<String>> headers) throws WebServiceFailedException {
        String errorMessage = null;

        JsonReader reader = null;
        try {
            Gson gson = GsonUtil.getGson();
            reader = new JsonReader(new BufferedReader(new InputStreamReader(inStream)));
            T source = null;
            // The body must be one top-level JSON object; its members are read in whatever order
            // they arrive.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // JSON nulls are skipped before the switch because nextString would reject a NULL
                // token, so a null ErrorMessage counts as no error.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    switch(name) {
                        case "Response":
                            if (responseClass != null) {
                                // Gson reads just this member's value from the shared reader and
                                // leaves it positioned at the next name.
                                source = gson.fromJson(reader, responseClass);
                            } else {
                                reader.skipValue();
                            }
                            break;
                        case "ErrorMessage":
                            errorMessage = reader.nextString();
                            break;
                        // These fields are read but not used.
                        case "PatientFriendlyMessage":
                        case "PatientFriendlyMessageStringId":
                        case "StackTrace":
                            reader.nextString();
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
            }
            reader.endObject();

            // An error message wins over a parsed Response even when "Response" came first, so
            // callers never get a result alongside a server error.
            if (errorMessage != null) {
                throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, errorMessage);
            } else {
                return source;
            }
        } catch (IOException | JsonSyntaxException | JsonIOException exception) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, exception);
        } finally {
            // The reader is null only if setup failed before it was built; closing it also closes
            // the input stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
