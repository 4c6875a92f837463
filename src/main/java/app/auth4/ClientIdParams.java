/*
 * A stateless singleton provider that returns null for headers and passes the client id as a
 * single client_id query parameter.
 */
package app.auth4;

import java.util.Collections;
import java.util.Map;

public class ClientIdParams implements ExtraParamsProvider {
    public static final ClientIdParams INSTANCE = new ClientIdParams();

    private ClientIdParams() {

    }

    @Override
    public Map getHeaders(String clientId) {
        return null;
    }

    @Override
    public Map getQueryParams(String clientId) {
        return Collections.singletonMap("client_id", clientId);
    }
}
