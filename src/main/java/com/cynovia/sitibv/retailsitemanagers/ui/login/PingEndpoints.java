/*
 * Gives the SSO provider's OAuth URLs on its production or test host, built by
 * AuthEndpoints.endpoint with this provider's paths; client id and redirect URL match those of
 * AuthEndpoints.
 */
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
        return AuthEndpoints.endpoint(endpoint.name(), AppState.isEnabled ? "sso.example" : "sso-uat.example",
                "/as/authorization.oauth2", "/as/token.oauth2", "/idp/startSLO.ping");
    }
}
