/*
 * Declares an RPC service type that has no methods of its own.
 */
package app.rpc;

public interface RpcService {
}
