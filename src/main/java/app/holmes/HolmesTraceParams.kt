/*
 * Pairs an optional business type with optional string extensions for a trace.
 */
package app.holmes

data class HolmesTraceParams(val bizType: String?, val extensions: Map<String, String>?)
