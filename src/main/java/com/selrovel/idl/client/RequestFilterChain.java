/*
 * Holds three filter lists run on a handler: before body encoding, after encoding, and when the
 * response arrives.
 */
package com.selrovel.idl.client;

import java.util.ArrayList;

public final class RequestFilterChain {
    public final ArrayList beforeFilters;
    public final ArrayList afterFilters;
    public final ArrayList requestAfterFilters;

    public RequestFilterChain() {
        this.beforeFilters = new ArrayList();
        this.afterFilters = new ArrayList();
        this.requestAfterFilters = new ArrayList();
    }
}
