/*
 * Builds the SQL that stores a given hash under id 42 in room_master_table.
 */
package app.room.dao;

public abstract class RoomMasterTableQuery {
    public static String masterInsertSql(String hash) {
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES" + "(" + 42 + ", '" + hash + "')";
    }
}
