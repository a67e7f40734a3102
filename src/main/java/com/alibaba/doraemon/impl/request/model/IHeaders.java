/*
 * HTTP headers in their order, read by position or by name (names ignore case).
 */
package com.alibaba.doraemon.impl.request.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHeaders {
    int size();

    String name(int index);

    String value(int index);

    Set<String> names();

    List<String> values(String name);

    Map<String, List<String>> toMultimap();
}
