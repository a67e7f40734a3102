/*
 * Marks an RPC service interface.
 */
package rpc;

public interface AlarmScheduler extends RpcService {
}
