/*
 * Has no fields; decode only checks that index 1 holds an Integer and ignores every other index.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;

public final class FileProgressAck implements Decodable {

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                Integer aInt = (Integer) value;
                break;
        }
    }
}
