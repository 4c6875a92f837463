/*
 * Maps an endpoint constant to the identity provider's URL on the production or test host, and
 * holds the URL builder that PingEndpoints shares.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.login;

import app.core.AppState;

/**
 * The Janrain identity provider's OAuth endpoints (production or test account host, as
 * AppState.isEnabled picks the API host).
 */
public abstract class AuthEndpoints {

    public enum Endpoint {
        AUTH_ENDPOINT, TOKEN_ENDPOINT, CLIENT_ID, REDIRECT_URL, Logout
    }

    public static String getEndpoint(Endpoint endpoint) {
        // The constant's name selects the case in endpoint, so AUTH_ENDPOINT gives https, the
        // chosen host and /oauth/authorize.
        return endpoint(endpoint.name(), AppState.isEnabled ? "account.example" : "uat.account.example",
                "/oauth/authorize", "/oauth/token", "/oauth/logout");
    }

    /**
     * An endpoint (named as in Endpoint) of an OAuth identity provider on the given host; the app's
     * client id and redirect URL are the same for every provider.
     */
    static String endpoint(String name, String host, String authPath, String tokenPath, String logoutPath) {
        switch (name) {
            case "AUTH_ENDPOINT":
                return "https://" + host + authPath;
            case "TOKEN_ENDPOINT":
                return "https://" + host + tokenPath;
            case "CLIENT_ID":
                return "rsma-android";
            case "REDIRECT_URL":
                return "com.cynovia.sitibv.retailsitemanager:/oauth2redirect";
            // Logout and any other name land here and give the host with the logout path.
            default:
                return "https://" + host + logoutPath;
        }
    }
}
