package com.selrovel.protocol.file;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class FileDetail implements Decodable {

    @FieldIndex(1)
    public String name;
    @FieldIndex(2)
    public Long size;
    @FieldIndex(3)
    public Long lastModified;
    @FieldIndex(5)
    public Map<String, String> headers;
    @FieldIndex(6)
    public String mimeType;
    @FieldIndex(7)
    public Map<String, String> extras;
    @FieldIndex(8)
    public Map<String, String> tags;

    @Override
    public void decode(int index, Object value) {
        // each declared field is kept; index 4 is just cast
        switch (index) {
            case 1:
                name = (String) value;
                break;
            case 2:
                size = (Long) value;
                break;
            case 3:
                lastModified = (Long) value;
                break;
            // A non-Boolean value at index 4 still throws ClassCastException, even though nothing
            // is kept.
            case 4:
                Boolean aBoolean = (Boolean) value;
                break;
            case 5:
                // The map casts are unchecked: only the Map type is verified, not the types of its
                // entries.
                headers = (Map<String, String>) value;
                break;
            case 6:
                mimeType = (String) value;
                break;
            case 7:
                extras = (Map<String, String>) value;
                break;
            case 8:
                tags = (Map<String, String>) value;
                break;
        }
    }
}
