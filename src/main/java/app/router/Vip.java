/*
 * Value object for one route endpoint: a URI, an expiry time and a mutable ipv6 flag. Equality
 * and hashing use only the URI. Two Vips with the same URI but a different expiry or ipv6 flag
 * are therefore equal in sets and in equals-based searches.
 */
package app.router;

import java.net.URI;

public final class Vip {

    public final URI uri;
    public boolean ipv6;
    public final long expiredAt;

    public Vip(URI uri, long expiredAt) {
        this(uri, expiredAt, false);
    }

    public Vip(URI uri, long expiredAt, boolean ipv6) {
        this.uri = uri;
        this.expiredAt = expiredAt;
        this.ipv6 = ipv6;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vip)) return false;
        Vip vip = (Vip) o;
        return uri.equals(vip.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Vip{");
        sb.append("uri=").append(uri);
        sb.append(", expiredAt=").append(expiredAt);
        sb.append('}');
        return sb.toString();
    }
}
