/*
 * Marks an interface whose proxy calls client-side RPC services.
 */
package rpc;

public interface RpcClient {
}
