/*
 * Wraps a list of edge entries decoded from codec field 2; the list is stored as given, and every
 * other index is ignored.
 */
package com.selrovel.protocol.schedule;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class EdgeItems implements Decodable {
    @FieldIndex(2)
    public List<EdgeItem> edgeItems;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 2:
                edgeItems = (List<EdgeItem>) value;
                break;
            default:
                break;
        }
    }
}
