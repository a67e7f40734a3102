/*
 * Marks an RPC service interface.
 */
package service;

public interface AlarmScheduler extends rpc.RpcService {
}
