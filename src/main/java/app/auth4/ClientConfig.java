/*
 * An immutable bundle of auth configuration, endpoints and a verbose flag, which can only be built
 * through the nested Builder because the constructor is private. DEFAULT is built once, when the
 * class loads, from AuthDefaults and EndpointDefaults with verbose left false.
 */
package app.auth4;

import app.authconfig.AuthConfig;
import app.authconfig.AuthDefaults;
import app.endpoints.EndpointDefaults;
import app.endpoints.Endpoints;

public class ClientConfig {
    public static final ClientConfig DEFAULT = new Builder().build();

    private final AuthConfig authConfig;
    private final Endpoints endpoints;
    private final boolean verbose;

    public AuthConfig getAuthConfig() {
        return authConfig;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public boolean getVerbose() {
        return verbose;
    }

    /**
     * The boxed Boolean is unboxed into the primitive field, so a null here would throw
     * NullPointerException. Builder always passes its primitive flag.
     */
    private ClientConfig(AuthConfig authConfig,
                         Endpoints endpoints, Boolean verbose) {
        this.authConfig = authConfig;
        this.endpoints = endpoints;
        this.verbose = verbose;
    }

    public static class Builder {
        private AuthConfig authConfig = AuthDefaults.authConfig;
        private Endpoints endpoints = EndpointDefaults.endpoints;
        private boolean verbose;

        public ClientConfig build() {
            return new ClientConfig(authConfig, endpoints, verbose);
        }
    }
}
