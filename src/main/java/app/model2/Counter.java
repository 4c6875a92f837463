/*
 * Holds a raw item list together with a long version number that starts at 0.
 */
package app.model2;

import java.util.ArrayList;

public class Counter {
    ArrayList items = new ArrayList();
    private long version = 0;

    public long getVersion() {
        return version;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
