/*
 * Shares one app's SharedPreferences with other processes through ContentProvider.call. The arg
 * names the preference file, and the extras Bundle carries a type code, a key and a value. The
 * method string picks a typed read, a contains check, or a batch of writes that applyCommands
 * persists with commit or apply. Reads and contains checks write their answer under "key_value"
 * into the same extras Bundle and return it. Every Uri-based operation throws
 * UnsupportedOperationException, so call is the only working entry point.
 */
package com.alibaba.android.dingtalkbase.bizframework.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import util.IndexShuffler;

public class SharedPreferencesProvider extends ContentProvider
{
  /**
   * Collects every command into one Editor and persists them once at the end: blocking commit when
   * sync is true, asynchronous apply otherwise. A null list throws before any editor is created.
   */
  public static void applyCommands(SharedPreferences prefs, ArrayList<Bundle> commands, boolean sync)
  {
    if (commands == null)
      throw new IllegalArgumentException();
    SharedPreferences.Editor editor = prefs.edit();
    for (Bundle command : commands)
    {
      // Raw codes are shifted by one (zero marks an unknown code) before being mapped to an index
      int rawCommand = command.getInt("key_command");
      // Shifts codes 0..6 to 1..7 and maps anything else to 0, so raw 0 becomes 1 and raw -1 or 7
      // becomes 0. The result goes through IndexShuffler.ordinal, and any ordinal with no case
      // below skips the command without an error.
      int commandCode = (rawCommand >= 0 && rawCommand <= 6) ? rawCommand + 1 : 0;
      switch (IndexShuffler.ordinal(commandCode))
      {
      case 2:
        int rawType = command.getInt("key_value_type");
        // Value types 0..5 use the same shift. An unmatched ordinal throws before commit or apply
        // runs, so none of the batch is persisted.
        int i = IndexShuffler.ordinal((rawType >= 0 && rawType <= 5) ? rawType + 1 : 0);
        switch (i)
        {
        case 0:
          // A missing int, long, float or boolean value is stored as 0 or false.
          editor.putInt(command.getString("key_value_key"), command.getInt("key_value", 0));
          break;
        case 1:
          editor.putLong(command.getString("key_value_key"), command.getLong("key_value", 0L));
          break;

        case 2:
          editor.putFloat(command.getString("key_value_key"), command.getFloat("key_value", 0.0F));
          break;

        case 3:
          editor.putBoolean(command.getString("key_value_key"), command.getBoolean("key_value", false));
          break;

        case 4:
          editor.putString(command.getString("key_value_key"), command.getString("key_value"));
          break;

        case 5:
          ArrayList strings = command.getStringArrayList("key_value");
          // A null list stores a null set, and copying into a HashSet drops duplicate strings.
          Set<String> set = strings == null ? null : new HashSet(strings);
          editor.putStringSet(command.getString("key_value_key"), set);
          break;

        default:
          throw new IllegalArgumentException("Unknown value type");
        }
        break;

      case 4:
        editor.remove(command.getString("key_value_key"));
        break;
      case 3:
        editor.clear();
        break;
      }
    }
    if (sync)
      editor.commit();
    else
      editor.apply();
  }

  @Override
  public final Bundle call(String method, String arg, Bundle extras)
  {
    if (extras == null)
      throw new IllegalArgumentException();
    if (TextUtils.isEmpty(arg))
      throw new IllegalArgumentException();

    // -1 stands for "no uid given". Only a positive uid that differs from this app's uid is handed
    // to the base call, which returns null by default.
    int bundleAppUid = extras.getInt("key_app_uid", -1);
    if ((bundleAppUid > 0) && (bundleAppUid != CommonUtils.getApplicationUid(getContext())))
    {
      return super.call(method, arg, extras);
    }

    // The empty-name check above guarantees this opens a named MODE_PRIVATE file.
    SharedPreferences sp = getContext().getSharedPreferences(arg, Context.MODE_PRIVATE);

    if ("method_get".equals(method))
    {
      // A missing type reads as raw 0, so it takes the same branch as an explicit 0.
      int rawType = extras.getInt("key_value_type", 0);
      int type = IndexShuffler.ordinal((rawType >= 0 && rawType <= 5) ? rawType + 1 : 0);
      String key = extras.getString("key_value_key");
      switch (type)
      {
      case 0:
        // The caller's own "key_value" is the fallback. For example, extras holding 5 for a key
        // that is absent return 5.
        extras.putInt("key_value", sp.getInt(key, extras.getInt("key_value", 0)));
        break;

      case 1:
        extras.putLong("key_value", sp.getLong(key, extras.getLong("key_value", 0L)));
        break;

      case 2:
        extras.putFloat("key_value", sp.getFloat(key, extras.getFloat("key_value", 0.0F)));
        break;

      case 3:
        extras.putBoolean("key_value", sp.getBoolean(key, extras.getBoolean("key_value", false)));
        break;

      case 4:
        extras.putString("key_value", sp.getString(key, extras.getString("key_value")));
        break;

      case 5:
        // Bundle has no Set accessor, so string sets travel as ArrayLists in both directions. The
        // returned list follows the set's iteration order.
        ArrayList strings = extras.getStringArrayList("key_value");
        Set<String> set = strings == null ? null : new HashSet(strings);

        set = sp.getStringSet(key, set);
        extras.putStringArrayList("key_value", (set != null) ? new ArrayList(set) : null);
        break;

      default:
        throw new IllegalArgumentException("Unknown value type");
      }

      return extras;
    }

    if ("method_commit".equals(method))
    {
      // After commit or apply, control falls through to the base call, so the caller gets its
      // result rather than the extras.
      applyCommands(sp, extras.getParcelableArrayList("key_value"), true);
    }
    else if ("method_apply".equals(method))
    {
      applyCommands(sp, extras.getParcelableArrayList("key_value"), false);
    }
    else if ("method_contains".equals(method))
    {
      // This reports whether the key is present, whatever type its stored value has.
      extras.putBoolean("key_value", sp.contains(extras.getString("key_value_key")));
      return extras;
    }

    return super.call(method, arg, extras);
  }

  /**
   * The insert, query, update, delete and getType operations all throw, so cursor-based access is
   * not available.
   */
  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getType(Uri uri)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean onCreate()
  {
    Log.e("Provider", "BaseSp.onCreate");
    // Returning true reports that the provider loaded successfully.
    return true;
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    throw new UnsupportedOperationException();
  }
}
