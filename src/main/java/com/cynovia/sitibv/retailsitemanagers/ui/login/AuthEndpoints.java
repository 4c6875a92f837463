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
        String host = "https://" + (AppState.isEnabled ? "account.example" : "uat.account.example");
        switch (endpoint) {
            case AUTH_ENDPOINT:
                return host + "/oauth/authorize";
            case TOKEN_ENDPOINT:
                return host + "/oauth/token";
            case CLIENT_ID:
                return "rsma-android";
            case REDIRECT_URL:
                return "com.cynovia.sitibv.retailsitemanager:/oauth2redirect";
            default:
                return host + "/oauth/logout";
        }
    }
}
