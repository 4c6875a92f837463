/*
 * Holds a key and a value string, both starting empty rather than null.
 */
package app.model2;

public class KeyValuePair {
    private String key = "";
    private String value = "";

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
