/*
 * Callback for DNS result updates; DnsResolver registers one to refresh its cache.
 */
package app.dns;

import app.model.ModelHolder;

public interface DnsListener {
  void onUpdate(ModelHolder result);
}
