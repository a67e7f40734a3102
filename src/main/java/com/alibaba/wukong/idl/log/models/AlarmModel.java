/*
 * Describes one client-side error report for the alarm call: local time, module name, a string map
 * of reason details, and a subtype code and description, each set by decode from its index.
 */
package com.alibaba.wukong.idl.log.models;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class AlarmModel implements Decodable {

    /**
     * local time
     */
    @FieldIndex(1)
    public Long localDate;
    /**
     * module name
     */
    @FieldIndex(2)
    public String moduleName;

    /**
     * reason includes all info about this error
     */
    @FieldIndex(3)
    public Map<String, String> reason;

    /**
     * 错误类型
     */
    @FieldIndex(4)
    public Integer subtype;

    /**
     * alarm描述
     */
    @FieldIndex(5)
    public String subtypeDesc;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            localDate = (Long)val;
            break;
        case 2:
            moduleName = (String)val;
            break;
        case 3:
            // The map is stored as received through an unchecked cast, so a map holding non-String
            // entries only fails later, when an entry is read.
            reason = (Map<String, String>)val;
            break;
        case 4:
            subtype = (Integer)val;
            break;
        case 5:
            subtypeDesc = (String)val;
            break;
        default:
            break;
        }
    }
}
