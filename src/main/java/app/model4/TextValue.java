/*
 * Holds a string value, empty by default, with a getter and setter, and a flag that defaults to
 * false.
 */
package app.model4;

public class TextValue {

    private String value = "";
    private boolean enabled = false;
    private char separator = '.';

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
