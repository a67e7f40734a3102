/*
 * Attribute keys of the RPC layer: context is the RPC context string that a push carries and its
 * reply echoes back.
 */
package app.rpc;

import app.attributes.AttributeKey2;

public interface RpcKeys {
    AttributeKey2<String> context = new AttributeKey2<String>("context");
}
