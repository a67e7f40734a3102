/*
 * Keeps one service instance per Class key, so lookups return whatever was registered for that
 * exact class. A key can be registered only once, and `get` fails fast if nothing was registered.
 */
package com.obtaren.qwnote.base.api

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object QNServiceRegistry {
    private val services = ConcurrentHashMap<Class<*>, Any>()
    @JvmStatic fun <T : Any> register(type: Class<T>, service: T) {
        // `putIfAbsent` makes the duplicate check atomic, and `cast` throws if the service is not
        // an instance of `type`.
        val previous = services.putIfAbsent(type, type.cast(service))
        check(previous == null) { "Service is already registered: ${type.name}" }
    }
    @JvmStatic fun <T : Any> get(type: Class<T>): T = checkNotNull(getOrNull(type)) { "Service is not registered: ${type.name}" }
    @JvmStatic fun <T : Any> getOrNull(type: Class<T>): T? = type.cast(services[type])
}
