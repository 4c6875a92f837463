/*
 * Adds insert and update/delete execution on top of d_2, whose bind calls act on this same
 * statement.
 */
package p0;

import android.database.sqlite.SQLiteStatement;

import o0.f_2;

class e_2 extends d_2 implements f_2 {
    private final SQLiteStatement statement;

    e_2(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {return statement.executeInsert();}

    @Override
    public int executeUpdateDelete() {return statement.executeUpdateDelete();}
}
