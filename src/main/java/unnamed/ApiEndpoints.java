package unnamed;

/**
 * The HTTP API's URLs. baseUrl serves the server address lookup, stats and file upload;
 * milatroXBaseUrl serves live chat. MilatroClient.setBaseAPIUrl and setMilatroXBaseUrl change them.
 */
public final class ApiEndpoints {
    private static final ApiEndpoints instance = new ApiEndpoints();

    /**
     * Public and mutable; every URL below is built from the current value, so a change applies to
     * the next request.
     */
    public String baseUrl = "https://api.milatro.com";
    public String milatroXBaseUrl = "https://x.milatro.com";

    public static ApiEndpoints getInstance() {
        return instance;
    }

    /** Server address lookup; the caller appends "?access_token=". */
    public String accessTokenUrl() {
        // The caller adds the access token query, for example baseUrl +
        // "/v1/server/addresses?access_token=" + token.
        return baseUrl + "/v1/server/addresses";
    }

    public String getStatsUrl() {
        return baseUrl + "/v1/stats";
    }

    /** The caller appends the project id, then its other parameters. */
    public String liveChatTokenUrl() {
        // The trailing "projectId=" means the project id must come first, with other parameters
        // joined by "&".
        return milatroXBaseUrl + "/v1/livechat/token?projectId=";
    }

    /** The caller appends the project id, then its other parameters. */
    public String ticketUrl() {
        return milatroXBaseUrl + "/v1/livechat/ticket?projectId=";
    }

    /** The caller appends the project id. */
    public String chatProfileUrl() {
        return milatroXBaseUrl + "/v1/livechat/profile?projectId=";
    }
}
