/*
 * Plain mutable record with public fields and no validation; each field holds Java's default until
 * assigned.
 */
package model;

public class RecordData {
    public String name;
    public String code;
    public int index;
    public double amount;
}
