/*
 * Sync stream event listener named by a tag given at construction, holding a thread-safe list of
 * listeners.
 */
package app.sync;

import com.alibaba.android.sync.SyncStreamEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthSyncListener
  implements SyncStreamEventListener
{
  public final String tag;
  public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
  
  public AuthSyncListener(String tag)
  {
    this.tag = tag;
  }
  
  public final String getTag()
  {
    return tag;
  }
}
