/*
 * Gives every implementer a shared Boolean attribute key named "client-died".
 */
package net.jallevan;

import app.attributes.AttributeKey2;

public interface ClientDeathAware {
    AttributeKey2<Boolean> clientDiedKey = new AttributeKey2<>("client-died");
}
