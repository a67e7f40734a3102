/*
 * Holds request headers as one flat array of alternating names and values, filled by appending
 * pairs in a Builder. Lookups by name ignore case and scan the whole array, so repeated names keep
 * every value in insertion order. update() changes values in place and is the only change possible
 * after build; newBuilder copies the pairs back into a Builder to derive a new set.
 */
package com.alibaba.doraemon.impl.request.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RequestHeaders implements IHeaders {
    /**
     * Even slots hold names and odd slots their values; the length is always even because Builder
     * only appends in pairs.
     */
    private final String[] namesAndValues;

    public RequestHeaders(Builder builder) {
        this.namesAndValues = builder.namesAndValues.toArray(new String[builder.namesAndValues.size()]);
    }

    @Override
    public String name(int index) {
        // An index at or past the pair count returns null instead of throwing.
        if (index >= size()) {
            return null;
        }

        return namesAndValues[index * 2];
    }

    @Override
    public Set<String> names() {
        // Case-insensitive, so "Accept" then "accept" yields one entry, keeping the first spelling
        // added.
        TreeSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = size(); i < size; i++) {
            result.add(name(i));
        }
        return Collections.unmodifiableSet(result);
    }

    public Builder newBuilder() {
        Builder result = new Builder();
        for (int i = 0; i < size(); i++) {
            result.addHeader(name(i), value(i));
        }
        return result;
    }

    @Override
    public int size() {
        return namesAndValues.length / 2;
    }

    /** Returns lower-cased header names mapped to their non-empty values. */
    @Override
    public Map<String, List<String>> toMultimap() {
        // Example: "Content-Type: a" and "content-type: b" give {"content-type": [a, b]}; pairs
        // with null or empty values are skipped.
        Map<String, List<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = size(); i < size; i++) {
            String name = name(i).toLowerCase(Locale.US);
            String value = value(i);
            if (null != value && !value.isEmpty()) {
                List<String> allValues = result.get(name);
                if (null == allValues) {
                    allValues = new ArrayList<>(2);
                    result.put(name, allValues);
                }
                allValues.add(value);
            }
        }
        return result;
    }

    public void update(String key, String value) {
        if (key == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            // Every pair with a matching name is updated, not just the first; a name that is
            // absent adds nothing.
            if (key.equalsIgnoreCase(name(i))) {
                namesAndValues[i * 2 + 1] = value;
            }
        }
    }

    @Override
    public String value(int index) {
        if (index >= size()) {
            return null;
        }

        return namesAndValues[index * 2 + 1];
    }

    @Override
    public List<String> values(String name) {
        List<String> result = null;
        if (null == name) {
            return Collections.emptyList();
        }
        for (int i = 0, size = size(); i < size; i++) {
            if (name.equalsIgnoreCase(name(i))) {
                if (null == result) {
                    result = new ArrayList<String>(2);
                }
                result.add(value(i));
            }
        }
        // Returns an empty list, never null, when nothing matches or the name is null.
        return null != result ? Collections.unmodifiableList(result) : Collections.<String>emptyList();
    }

    public static class Builder {
        /**
         * Initial capacity fits ten pairs; names and values are stored without null checks.
         */
        final List<String> namesAndValues = new ArrayList<>(20);

        public Builder addHeader(String name, String value) {
            namesAndValues.add(name);
            namesAndValues.add(value);
            return this;
        }

        public RequestHeaders build() {
            return new RequestHeaders(this);
        }
    }
}
