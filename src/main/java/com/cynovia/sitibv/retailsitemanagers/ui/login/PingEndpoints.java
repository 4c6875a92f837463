package com.cynovia.sitibv.retailsitemanagers.ui.login;

import app.core.AppState;

/**
 * The PingID identity provider's OAuth endpoints (production or test SSO host, as
 * AppState.isEnabled picks the API host).
 */
public abstract class PingEndpoints {

    public enum PingEndpoint {
        AUTH_ENDPOINT, TOKEN_ENDPOINT, CLIENT_ID, REDIRECT_URL, Logout
    }

    public static String getEndpoint(PingEndpoint endpoint) {
        String host = "https://" + (AppState.isEnabled ? "sso.example" : "sso-uat.example");
        switch (endpoint) {
            case AUTH_ENDPOINT:
                return host + "/as/authorization.oauth2";
            case TOKEN_ENDPOINT:
                return host + "/as/token.oauth2";
            case CLIENT_ID:
                return "rsma-android";
            case REDIRECT_URL:
                return "com.cynovia.sitibv.retailsitemanager:/oauth2redirect";
            default:
                return host + "/idp/startSLO.ping";
        }
    }
}
