/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteStatement (sqlcipher-android): a compiled statement
 * of Android's own android.database.sqlite.
 */
package net.zetetic.database.sqlcipher;

/**
 * Passes each call to a compiled Android statement; unlike sqlcipher-android's class, it has no
 * execute, close or simple-query methods.
 */
public final class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement st;

    SQLiteStatement(android.database.sqlite.SQLiteStatement st) {
        this.st = st;
    }

    public void bindNull(int index) {
        st.bindNull(index);
    }

    public void bindLong(int index, long value) {
        st.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        st.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        st.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        st.bindBlob(index, value);
    }

    public long executeInsert() {
        return st.executeInsert();
    }

    public int executeUpdateDelete() {
        return st.executeUpdateDelete();
    }
}
