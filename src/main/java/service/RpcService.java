/*
 * Marks an RPC service interface.
 */
package service;

public interface RpcService extends rpc.RpcService {
}
