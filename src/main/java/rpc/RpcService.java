/*
 * Empty marker interface extended by the RPC service interfaces.
 */
package rpc;

public interface RpcService {
}
