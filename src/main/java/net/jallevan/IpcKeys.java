/*
 * Attribute keys of the IPC bridge: fromRemote marks a message that came in from another process.
 */
package net.jallevan;

import app.attributes.AttributeKey2;

public interface IpcKeys {
    AttributeKey2<Boolean> fromRemote = new AttributeKey2<Boolean>("from-remote");
}
