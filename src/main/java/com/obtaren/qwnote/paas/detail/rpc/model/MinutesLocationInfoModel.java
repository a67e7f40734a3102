/*
 * A place tied to the minutes: latitude, longitude, a location name and a description. The class
 * is both Decodable by index and java.io.Serializable, and all its fields are Double or String.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesLocationInfoModel implements Decodable, Serializable {

    @FieldIndex(1)
    public Double latitude;

    @FieldIndex(2)
    public Double longitude;

    @FieldIndex(3)
    public String location;

    @FieldIndex(4)
    public String description;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                // Coordinates must arrive as Double. An Integer or Float here throws
                // ClassCastException.
                latitude = (Double) o;
                break;
            case 2:
                longitude = (Double) o;
                break;
            case 3:
                location = (String) o;
                break;
            case 4:
                description = (String) o;
                break;
            default:
                break;
        }
    }
}
