/*
 * A Lifecycle whose connect always throws a NullPointerException, since throw null raises that
 * exception.
 */
package connection;

import app.lifecycle.Lifecycle;

public final class UnsupportedChannel implements Lifecycle {

    @Override
    public final void connect() {
        throw null;
    }
}
