/*
 * Setting the URL stores it on the inherited request and immediately runs handleResult.
 */
package app.endpoint;

import app.api2.ApiRequest;

public abstract class HttpRequest extends ApiRequest {
    public void setUrl(String url) {
        this.url = url;
        handleResult();
    }
}
