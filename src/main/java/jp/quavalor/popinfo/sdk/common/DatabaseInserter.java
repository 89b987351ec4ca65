/*
 * Inserts a list of rows into one table and groups them in a single transaction when there is more
 * than one.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class DatabaseInserter
{
    public static void insertAll(SQLiteDatabase database, String table, List<ContentValues> values)
    {
        // Inside a caller's transaction the rows join it, so the caller's commit or rollback
        // decides their fate; zero or one row needs no transaction of its own.
        if ((database.inTransaction()) || (values.size() <= 1))
        {
            for (ContentValues v : values) {
                database.insertOrThrow(table, null, v);
            }
            return;
        }
        // insertOrThrow throws on a failed row, which skips setTransactionSuccessful, so
        // endTransaction rolls back every row of the batch.
        database.beginTransaction();
        try
        {
            for (ContentValues v : values) {
                database.insertOrThrow(table, null, v);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }
}
