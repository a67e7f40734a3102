/*
 * Mutable box for one Integer value, null until set.
 */
package app.sync;

public final class IntHolder
{
    public Integer value;
}
