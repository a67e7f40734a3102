/*
 * Reply model with no fields: decode has no cases, so every index is dropped.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;

public final class MoziAuthorizeVoicePrintResultModel implements Decodable {

    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
        }
    }
}
