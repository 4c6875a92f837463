/*
 * Adapts an Android SQLiteProgram to o0.d_2 by forwarding each bind call and close unchanged.
 * Indexes and values are passed straight through, so SQLite's own 1-based parameter numbering and
 * errors apply.
 */
package p0;

import android.database.sqlite.SQLiteProgram;

class d_2 implements o0.d_2 {
    private final SQLiteProgram program;

    d_2(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindBlob(int index, byte[] value) {program.bindBlob(index, value);}

    @Override
    public void bindDouble(int index, double value) {program.bindDouble(index, value);}

    @Override
    public void bindLong(int index, long value) {program.bindLong(index, value);}

    @Override
    public void bindNull(int index) {program.bindNull(index);}

    @Override
    public void bindString(int index, String value) {program.bindString(index, value);}

    @Override
    public void close() {program.close();}
}
