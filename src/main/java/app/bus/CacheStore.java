/*
 * Persistent store of resolved address models: saved per host and record type, read per host or
 * all at once (host -> record type -> models).
 */
package app.bus;

import java.util.ArrayList;
import java.util.HashMap;

import app.dnsproto.DnsRecordType;

public interface CacheStore {
    void saveModels(String hostname, DnsRecordType type, ArrayList result);

    ArrayList queryModels(String hostname);

    HashMap queryAllModels();
}
