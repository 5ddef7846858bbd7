package com.brivitra.patientengagement.core.webservice.processor;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * JSON response processor used by MyChart.
 */

public class MyChartJsonResponseProcessor<T> implements IWebResponseProcessor<T> {
    private Class<T> responseClass;
    /**
     * Optional. When null, any auth token in the response headers is ignored.
     */
    private UserContext userContext;

    /**
     * Creates a MyChartJsonResponseProcessor without a user context.
     * @param responseClass The class type of the response object.
     */
    public MyChartJsonResponseProcessor(Class<T> responseClass) {
        setResponseClass(responseClass);
    }

    /**
     * Creates a MyChartJsonResponseProcessor with a user context.
     * @param responseClass The class type of the response object.
     * @param userContext The context of the current user.
     */
    public MyChartJsonResponseProcessor(Class<T> responseClass, UserContext userContext) {
        this(responseClass);
        this.userContext = userContext;
    }

    /**
     * Sets the {@link T} response class type. The data is parsed in internally to this type using json.
     * @param responseClass The class type of the response object.
     */
    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    /**
     * The token is handed off before the body is parsed, so a token is still applied even if
     * parsing then fails.
     */
    @Override
    public T process(InputStream inStream,
                     Map<String,List<String>> headers) throws WebServiceFailedException {

        // Get authToken and post to user context
        final String authToken = extractAuthToken(headers);
        // Only a non-empty token replaces the user's token, so a response without the header keeps
        // the existing one.
        if (!StringUtils.isNullOrEmpty(authToken) && userContext != null && userContext.getUser() != null) {
            // The token update is posted to the main looper, so it runs after process returns and
            // on the UI thread, not on the network thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    userContext.getUser().setToken(authToken, TokenType.MyChart);
                }
            });
        }

        Gson gson = GsonUtil.getGson();
        Reader reader = new BufferedReader(new InputStreamReader(inStream));
        try {
            // The body is parsed directly into responseClass with no envelope, unlike the Bedside
            // processor.
            return gson.fromJson(reader, responseClass);
        } catch (JsonSyntaxException | JsonIOException exception) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, exception);
        } finally {
            try {
                reader.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Extracts the Auth Token from response headers.
     * @param header A Map of the headers of type Map<String,List<String>>.
     * @return The String Auth Token.
     */
    private String extractAuthToken(Map<String,List<String>> header) {
        String authToken = null;
        List<String> authTokens;
        // The header lookup is exact, case-sensitive map access. Only the first value is used when
        // the header repeats.
        if (header != null && header.containsKey("X-Epic-Authenticator")) {
            authTokens = header.get("X-Epic-Authenticator");
            if (authTokens != null && !authTokens.isEmpty()) {
                authToken = authTokens.get(0);
            }
        }
        return authToken;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
