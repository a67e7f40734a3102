/*
 * Mutable holder for one tag string, null until setTag is called.
 */
package app.lwp.transport;

public final class TagHolder {
    public String tag;

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }
}
