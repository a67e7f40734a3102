/*
 * Immutable two-value pair with null-safe equality, a combined hash and a brace-wrapped string
 * form.
 */
package annotations;

public final class Pair2<FIRST, SECOND> {
    public final FIRST first;
    public final SECOND second;
    @Override
    public final boolean equals(final Object o) {
        if (o instanceof Pair2) {
            final Pair2 pair = (Pair2) o;
            // Each component matches when both are the same reference, including both null, or
            // when equals says so.
            return ((this.first == pair.first) || (this.first != null && this.first.equals(pair.first))) && ((this.second == pair.second) || (this.second != null && this.second.equals(pair.second)));
        }
        return false;
    }
    public Pair2(final FIRST first, final SECOND second) {
        super();
        this.first = first;
        this.second = second;
    }
    @Override
    public final int hashCode() {
        // Both hashes are weighted by 17 and added, so component hashes 2 and 3 give 85 in either
        // order.
        return (this.first != null ? this.first.hashCode() : 0) * 17 + (this.second != null ? this.second.hashCode() : 0) * 17;
    }
    @Override
    public final String toString() {
        return String.format("{%s,%s}", this.first, this.second);
    }
}
