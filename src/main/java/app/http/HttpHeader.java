/*
 * Mutable name-value pair; the constructor accepts any values, null included.
 */
package app.http;

/**
 * One HTTP request header: a name and its value.
 */
public class HttpHeader {

    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
