package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class FileNameModel implements Decodable {

    @FieldIndex(1)
    public String fileName;


    @Override
    public void decode(int index, Object value) {
        // the value is only cast, fileName is not set
        switch (index) {
            case 1:
                String string = (String) value;
                break;
        }
    }
}
