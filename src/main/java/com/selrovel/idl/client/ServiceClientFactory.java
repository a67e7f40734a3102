/*
 * Builds and caches one dynamic proxy per RPC service interface, each backed by its own
 * ServiceInvocationHandler configured from the interface's annotations. A global ProxyFactory,
 * when set, takes over creation entirely.
 */
package com.selrovel.idl.client;

import app.codec.MessageAlias;
import app.codec.SchemaName;
import app.codec.TypeAlias;
import rpc.RpcClient;
import rpc.RpcService;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceClientFactory {
    public static final ConcurrentHashMap clientCache = new ConcurrentHashMap();
    public static volatile ProxyFactory proxyFactory;

    public interface ProxyFactory {
        <T> T get(Class<T> service);
    }

   /**
    * When proxyFactory is set, its result is returned as is, skipping the cache and the interface
    * checks below.
    */
   public static <T> T create(Class<T> service) {
        ProxyFactory proxyFactory = ServiceClientFactory.proxyFactory;
        if (null != proxyFactory) {
            return proxyFactory.get(service);
        } else {
            // Holding the cache lock across lookup and creation yields one proxy per interface, so
            // only one handler per interface registers with RequestDispatcher.
            synchronized (clientCache) {
                T instance = (T) clientCache.get(service);
                if (null != instance) {
                    return instance;
                } else {
                    if (!service.isInterface()) {
                        throw new IllegalArgumentException("Not a interface: " + service);
                    }

                    if (!RpcClient.class.isAssignableFrom(service) && !RpcService.class.isAssignableFrom(service)) {
                        throw new IllegalArgumentException("Not a RPC client interface: " + service);
                    }

                    // TypeAlias matters only by its presence, which adds the Adaptor segment to
                    // paths. MessageAlias replaces the service name in paths, and SchemaName
                    // becomes the request's reqBizName attribute.
                    TypeAlias typeAlias = service.getAnnotation(TypeAlias.class);
                    String adaptorName = typeAlias != null ? typeAlias.value() : null;
                    MessageAlias messageAlias = service.getAnnotation(MessageAlias.class);
                    String pathPrefix = messageAlias != null ? messageAlias.value() : null;
                    SchemaName schemaName = service.getAnnotation(SchemaName.class);
                    String bizName = schemaName != null ? schemaName.value() : null;
                    Object proxy = Proxy.newProxyInstance(
                            service.getClassLoader()
                            , new Class[]{service}
                            , new ServiceInvocationHandler(adaptorName, pathPrefix, bizName));
                    clientCache.put(service, proxy);

                    return (T) proxy;
                }
            }
        }
    }
}
