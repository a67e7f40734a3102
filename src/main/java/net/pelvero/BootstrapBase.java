/*
 * Abstract base whose constructor generates a sequence id every time an object is created.
 */
package net.pelvero;

import app.net.SequenceId;

public abstract class BootstrapBase {

    public BootstrapBase() {
        SequenceId.generateId();
    }
}
