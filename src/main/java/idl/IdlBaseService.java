/*
 * Marks an RPC service interface.
 */
package idl;

public interface IdlBaseService extends rpc.RpcService {
}
