/*
 * Adds a string value; the two-argument constructor leaves label null.
 */
package app.model;

public class ValueEntry extends BaseEntry {
    public String value;

    public ValueEntry() {
    }

    public ValueEntry(int position, String item1) {
        this.position = position;
        this.value = item1;
    }
}
