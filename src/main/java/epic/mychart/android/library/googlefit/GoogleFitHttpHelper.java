package epic.mychart.android.library.googlefit;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.HealthDataType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Helper class for retrieving data from Google Fit via HTTPS.
 */
final class GoogleFitHttpHelper {

    /**
     * Fetch aggregate data from Google Fit.
     * @param accessToken The access token from the phone's Google account.
     * @param dataType The type of data to fetch.
     * @param startDate The earliest date to fetch data.
     * @param endDate The end of the time range to fetch.
     * @param nextPageToken The page token for if there are multiple pages of data for this query.
     * @return A JSON string with the results of the query, or an empty string if the access token is empty or the
     *         data type is unknown.
     * @throws IOException When encountering a problem reading data from Google Fit.
     * @throws com.google.android.gms.auth.GoogleAuthException When the request to Google Fit was not successful.
     */
    static String fetchData(String accessToken, Date startDate, Date endDate,
                            int dataType, String nextPageToken) throws IOException, com.google.android.gms.auth.GoogleAuthException {
        // A null or empty token short-circuits to an empty string before any network call, so
        // callers must treat "" as "nothing fetched", not as an empty JSON result.
        if (StringUtils.isNullOrEmpty(accessToken)) {
            return "";
        }
        // Unknown data types also yield an empty string rather than an exception.
        HealthDataType healthDataType = HealthDataType.toDataType(dataType);
        if (healthDataType == HealthDataType.UNKNOWN) {
            return "";
        }
        // The data type builds its own URL; an empty or null URL means this type has no Google Fit
        // request and is skipped.
        String request = healthDataType.getGoogleFitRestRequestUrl(startDate, endDate, nextPageToken);
        if (StringUtils.isNullOrEmpty(request)) {
            return "";
        }
        return fetchResponseText(accessToken, request);
    }

    /**
     * Fetch a request from Google Fit, assumes the fetched data is text content.
     * @param accessToken The access token from the phone's Google account.
     * @param request The formatted request to Google Fit.
     * @return The unmarshalled response of the query as text.
     */
    private static String fetchResponseText(String accessToken, String request) throws IOException, com.google.android.gms.auth.GoogleAuthException {
        byte[] responseBytes = downloadBytes(accessToken, request);
        // Decodes with the platform default charset, so the bytes are assumed to be text in that
        // encoding.
        return new String(responseBytes);
    }

    /**
     * Fetch a request from Google Fit.
     * @param accessToken The access token from the phone's Google account.
     * @param request The formatted request to Google Fit.
     * @return The response of the query as bytes.
     */
    private static byte[] downloadBytes(String accessToken, String request) throws IOException, com.google.android.gms.auth.GoogleAuthException {
        URL url = new URL(request);
        HttpsURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream bout = null;

        try {
            conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Declares an empty body for the GET; only the bearer token is sent.
            conn.setRequestProperty("Content-length", "0");
            conn.setRequestMethod("GET");

            // Any status other than 200, including other 2xx codes, is reported through the
            // checked auth exception rather than IOException.
            if (conn.getResponseCode() != 200) {
                // The message embeds the full request URL and the response code, for example
                // "Unauthorized: with <url> and Response code 401".
                String error = conn.getResponseMessage() + ": with "
                        + request  + " and Response code "
                        + conn.getResponseCode();
                throw new com.google.android.gms.auth.GoogleAuthException(error);
            }
            is = conn.getInputStream();
            bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Stops on end of stream (-1); a zero-length read would also end the loop.
            while ((read = is.read(buffer)) > 0) {
                bout.write(buffer, 0, read);
            }
            return bout.toByteArray();
        } finally {
            // Disconnect runs before the stream is closed; a failure in either close call in this
            // block replaces any exception already in flight.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (bout != null) {
                bout.close();
            }
        }
    }

    /**
     * Use the current refresh token to get a new access token.
     * @param clientId Our app's client id.
     * @param clientSecret Our app's client secret.
     * @param refreshToken Our refresh token.
     * @return An object that contains a new access token.
     */
    static TokenInfo refreshAccessToken(String clientId, String clientSecret, String refreshToken) {
        // Values are concatenated without URL encoding, so any '&' or '=' in an argument would
        // split the form fields.
        String body = "client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + refreshToken +
                "&grant_type=refresh_token";
        // Failures of any kind leave these defaults, so the result then holds an empty token and
        // an expiry of 0.
        long expiration = 0;
        String accessToken = "";

        try {
            String response = postTokenRequest(body);
            JSONObject json = new JSONObject(response);
            if (json.has("access_token")) {
                accessToken = json.getString("access_token");
                if (json.has("expires_in")) {
                    // The expiry is read as a string and parsed; a number that cannot be read that
                    // way ends in the catch with the token already set and the expiry left at 0.
                    int expiresIn = Integer.parseInt(json.getString("expires_in"));
                    // Stores the lifetime in seconds as returned, not an absolute time.
                    expiration = expiresIn;
                }
            }
        } catch (Exception ignored) {
        }
        // All errors are swallowed; callers detect failure only through an empty access token.
        return new TokenInfo(accessToken, expiration);
    }

    /**
     * Use the given auth code to get a refresh and access tokens.
     * @param clientId Our app's client id.
     * @param clientSecret Our app's client secret.
     * @param authCode The auth code we got from logging in.
     * @return The refresh token and a set of access token info.
     */
    static TokenInfo exchangeAuthCode(final String clientId, final String clientSecret, final String authCode) {
        // The redirect_uri field is sent present but empty.
        String body = "code=" + authCode + "&client_id=" + clientId + "&client_secret=" + clientSecret
                + "&grant_type=authorization_code&redirect_uri=";

        String accessToken = "";
        long expiration = 0;
        String refreshToken = "";

        try {
            String response = postTokenRequest(body);
            JSONObject json = new JSONObject(response);
            // The refresh token is read independently of the access token, so either may be empty
            // on a partial response.
            if (json.has("refresh_token")) {
                refreshToken = json.getString("refresh_token");
            }
            if (json.has("access_token")) {
                accessToken = json.getString("access_token");
                if (json.has("expires_in")) {
                    int expiresIn = Integer.parseInt(json.getString("expires_in"));
                    expiration = expiresIn;
                }
            }

        } catch (Exception e) {
        }
        // As with refresh, exceptions are swallowed and empty strings signal failure.
        return new TokenInfo(refreshToken, accessToken, expiration);
    }

    /**
     * Makes the POST request to the Google OAuth token endpoint.
     */
    private static String postTokenRequest(String body) throws IOException, com.google.android.gms.auth.GoogleAuthException {
        URL url = new URL("https://www.googleapis.com/oauth2/v4/token");
        StringBuilder response = new StringBuilder();

        HttpURLConnection conn = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        BufferedOutputStream bos = null;
        BufferedWriter writer = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty(
                    "Content-type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Chunked mode with 0 uses the default chunk size, so no Content-Length is needed for
            // the body.
            conn.setChunkedStreamingMode(0);
            conn.connect();

            bos = new BufferedOutputStream(conn.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(bos, "UTF-8"));
            writer.write(body);
            // Flush must precede getInputStream so the whole form body is sent before the response
            // is read.
            writer.flush();

            is = new InputStreamReader(conn.getInputStream());

            br = new BufferedReader(is);
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }

            return response.toString();
        } catch (Exception ignored) {
            // Every exception, including JSON-free I/O errors, is rethrown as the auth exception;
            // getResponseMessage and getResponseCode here may themselves throw IOException.
            String error = ("Refresh Token " + (conn == null ? "Null connection" : conn.getResponseMessage()) + ": with "
                    + url + " and Response code "
                    + (conn == null ? "Null connection" : conn.getResponseCode()));
            throw new com.google.android.gms.auth.GoogleAuthException(error);
        } finally {
            // The reader and writer wrappers are closed after their inner streams, and the
            // connection last.
            if (is != null) {
                is.close();
            }
            if (br != null) {
                br.close();
            }

            if (bos != null) {
                bos.close();
            }

            if (writer != null) {
                writer.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
