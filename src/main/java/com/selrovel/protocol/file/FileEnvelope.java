package com.selrovel.protocol.file;

import app.codec.Decodable;

/**
 * Has no fields; decode only checks that index 1 holds a String and index 2 a FileProgressAck,
 * throwing ClassCastException otherwise.
 */
public final class FileEnvelope implements Decodable {

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                String string = (String) value;
                break;
            case 2:
                FileProgressAck fileProgressAck = (FileProgressAck) value;
                break;
        }
    }
}
