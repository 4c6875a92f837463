package app.auth4;

import java.util.Map;

/**
 * Supplies extra headers or query params for a given client id.
 */
public interface ExtraParamsProvider {
    /**
     * Either map may be null; callers must handle that.
     */
    Map getHeaders(String clientId);
    Map getQueryParams(String clientId);
}
