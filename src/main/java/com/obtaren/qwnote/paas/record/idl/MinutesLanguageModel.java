/*
 * Describes one language entry: key, text, tips, commerce status, native language, display text
 * and match id. Each field is filled by decode according to its index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesLanguageModel implements Decodable {

    @FieldIndex(1)
    public String langKey;

    @FieldIndex(2)
    public String langText;

    @FieldIndex(3)
    public String tips;

    @FieldIndex(4)
    public Integer commerceStatus;

    @FieldIndex(5)
    public String nativeLang;

    @FieldIndex(6)
    public String displayLangText;

    @FieldIndex(7)
    public String matchId;

    @Override
    public void decode(int i, Object obj) {
        // Arrow cases assign without falling through, and the empty default makes an unknown index
        // a no-op rather than an error.
        switch (i) {
            case 1 -> this.langKey = (String) obj;
            case 2 -> this.langText = (String) obj;
            case 3 -> this.tips = (String) obj;
            case 4 -> this.commerceStatus = (Integer) obj;
            case 5 -> this.nativeLang = (String) obj;
            case 6 -> this.displayLangText = (String) obj;
            case 7 -> this.matchId = (String) obj;
            default -> {
            }
        }
    }
}
