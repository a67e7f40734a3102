/*
 * Receives the address models one DNS server gave for a host and record type.
 */
package app.dnsproto;

import java.util.ArrayList;

public interface DnsCallback<T> {
    void onResult(ArrayList result);
}
