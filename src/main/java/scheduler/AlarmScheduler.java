/*
 * Marker for an RPC service interface; adds nothing to rpc.RpcService.
 */
package scheduler;

public interface AlarmScheduler extends rpc.RpcService {
}
