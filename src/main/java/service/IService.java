/*
 * Marks an RPC service interface.
 */
package service;

public interface IService extends rpc.RpcService {
}
