/*
 * Plain holder bundling a key, value, locale, raw item list and count, all set by one constructor
 * and left public and mutable.
 */
package app.track;

import java.util.List;

public class QueryParams {
    public String key;
    public String value;
    public String locale;
    public List items;
    public int count;


    public QueryParams(String key, String value, String loc, List items, int count) {
        this.key = key;
        this.items = items;
        this.value = value;
        this.count = count;
        this.locale = loc;
    }
}
