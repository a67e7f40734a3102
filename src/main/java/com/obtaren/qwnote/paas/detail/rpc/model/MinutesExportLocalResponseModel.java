/*
 * Holds the export link returned for a local export. decode stores only index 1 and ignores the
 * rest.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesExportLocalResponseModel implements Decodable {
    /**
     * 导出链接
     */
    @FieldIndex(1)
    public String exportUrl;

    @Override
    public void decode(int i, Object o) {
        if (i == 1){
            exportUrl = (String) o;
        }
    }
}
