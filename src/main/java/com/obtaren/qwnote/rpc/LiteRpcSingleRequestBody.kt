/*
 * A runtime-visible marker annotation for classes or functions, with no members.
 */
package com.obtaren.qwnote.rpc

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class LiteRpcSingleRequestBody
