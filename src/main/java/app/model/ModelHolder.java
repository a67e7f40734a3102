/*
 * Holds a key, a DnsRecordType and a replaceable list of DnsIpModel items; the extra
 * constructor argument is not stored.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.dnsproto.DnsRecordType;
import app.dns5.DnsIpModel;

public final class ModelHolder {
    public List<DnsIpModel> items;
    public final String key;
    public final DnsRecordType recordType;

    public ModelHolder(String key, String extra, DnsRecordType recordType) {
        this.key = key;
        this.recordType = recordType;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
