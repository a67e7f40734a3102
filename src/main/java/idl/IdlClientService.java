/*
 * Marks an RPC client interface.
 */
package idl;

public interface IdlClientService extends rpc.RpcClient {
}
