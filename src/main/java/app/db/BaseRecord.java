/*
 * Base of a row that DatabaseProvider keeps: _id is the row's key, 0 until the row is first
 * inserted; the subclass's annotated fields are the other columns.
 */
package app.db;

public abstract class BaseRecord {
    public long _id;
}
