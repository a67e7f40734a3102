/*
 * Holds a key, a DnsRecordType handler and a replaceable list of DnsIpModel items; the extra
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
    public final DnsRecordType handler;

    public ModelHolder(String key, String extra, DnsRecordType handler) {
        this.key = key;
        this.handler = handler;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
