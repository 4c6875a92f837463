/*
 * Single-method contract for types that supply a request URL string.
 */
package app.http;

/**
 * Something that produces a request URL.
 */
public interface UrlBuilder {

    String getUrl();
}
