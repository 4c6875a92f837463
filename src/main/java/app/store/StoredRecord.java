/*
 * Plain mutable data holder with public fields and no behaviour.
 */
package app.store;

public class StoredRecord {
    public long timestamp;
    public String label;
    public int code;
    public int total;
}
