/*
 * Marks an RPC service interface.
 */
package idl;

public interface IdlService extends rpc.RpcService {
}
