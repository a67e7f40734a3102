/*
 * Supplies a complete request path that replaces the one buildPath derives.
 */
package com.selrovel.idl.client;

public interface PathProvider {
    String providePath();
}
