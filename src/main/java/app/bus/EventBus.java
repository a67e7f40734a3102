/*
 * A static registry of update listeners, all kept in one list under the ModelHolder.class key of
 * listenersByType. addListener creates that list on the first registration and then appends to it.
 * dispatch hands the event to every non-null entry and does nothing when no listener was ever
 * added. Both methods are synchronized on the class, so a dispatch never overlaps a registration.
 */
package app.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dns.DnsListener;
import app.dns3.DnsDatasourceImpl;
import app.model.ModelHolder;

public final class EventBus {

    public static volatile DnsDatasourceImpl instance;

    public static final HashMap listenersByType = new HashMap();

    public static synchronized void dispatch(ModelHolder event) {
        List listeners = (List)listenersByType.get(ModelHolder.class);
        if (listeners == null) {
            return;
        }

        for (DnsListener listener : (List<DnsListener>) listeners) {
            if (null != listener)
                listener.onUpdate(event);
        }
    }

    public static synchronized void addListener(DnsListener listener) {
        List listeners = (List)listenersByType.get(ModelHolder.class);
        if (listeners == null) {
            listeners = new ArrayList();
            listenersByType.put(ModelHolder.class, listeners);
        }
        listeners.add(listener);
    }
}
