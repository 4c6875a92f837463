/*
 * Plain holder pairing a key and an item list with three times that start at zero.
 */
package app.config3;

import java.util.ArrayList;

public class SyncRecord {
    public ArrayList items;
    public String key;
    public long updatedAt = 0L;
    public long syncedAt = 0L;
    public long expiresAt = 0L;

    public SyncRecord() {
    }

}
