/*
 * Turns a JSON array of objects with key and sni fields into DomainList.SuitItem entries, taking name
 * from key and value from sni.
 */
package app.router;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerListParser {
    public static ArrayList<DomainList.SuitItem> parseServers(final JSONArray jsonArray) throws JSONException {
        ArrayList<DomainList.SuitItem> servers = new ArrayList<DomainList.SuitItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (null != item) {
                // getString throws JSONException when a field is missing, which aborts the whole
                // parse. Elements that are not objects are skipped, and entries with an empty key
                // or sni are dropped.
                String key = item.getString("key");
                String sni = item.getString("sni");
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(sni)) {
                    DomainList.SuitItem server = new DomainList.SuitItem();
                    server.name = key;
                    server.value = sni;
                    servers.add(server);
                }
            }
        }
        return servers;
    }

}
