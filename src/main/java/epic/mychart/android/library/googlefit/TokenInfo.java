package epic.mychart.android.library.googlefit;

/**
 * Token information returned by the Google OAuth token endpoint.
 */
public final class TokenInfo {

    private final String refreshToken;
    private final String accessToken;
    /**
     * The lifetime of the access token in seconds, as returned by the token endpoint.
     */
    private final long expiration;

    /**
     * Token information from a refresh, which returns no new refresh token.
     * @param accessToken The access token.
     * @param expiration The lifetime of the access token in seconds.
     */
    TokenInfo(String accessToken, long expiration) {
        // An empty refresh token marks information from a refresh, which carries no new refresh
        // token.
        this("", accessToken, expiration);
    }

    /**
     * Token information from an auth code exchange.
     * @param refreshToken The refresh token.
     * @param accessToken The access token.
     * @param expiration The lifetime of the access token in seconds.
     */
    TokenInfo(String refreshToken, String accessToken, long expiration) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiration = expiration;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * This is a lifetime, not a point in time. For example, 3600 means one hour after the
     * response, so add it to the time of receipt to get the expiry.
     */
    public long getExpiration() {
        return expiration;
    }
}
