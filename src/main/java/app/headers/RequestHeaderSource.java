/*
 * Contract for an on/off source that is applied to a Message2 request.
 */
package app.headers;

import app.net.Message2;

import java.util.List;

public interface RequestHeaderSource {
    boolean isEnabled();

    void applyTo(Message2 request);

    boolean isClosed();

    List getHandlers();
}
