/*
 * Public-field record with a raw attributes map that stays null until it is assigned.
 */
package model;

import java.util.HashMap;

public class ExtendedRecordData {
    public String code;
    public String name;
    public int flags;
    public double amount;
    public int index;
    public HashMap attributes;
}
