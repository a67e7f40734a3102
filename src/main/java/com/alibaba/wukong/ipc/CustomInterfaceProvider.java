/*
 * Content provider that serves only the call method, since query, insert, update, delete and
 * getType all throw UnsupportedOperationException. The call method reads an optional caller uid
 * from its string argument and compares it with the application's own uid. In every case the
 * request is then handed to ContentProvider's own call.
 */
package com.alibaba.wukong.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.utils.CommonUtils;

public class CustomInterfaceProvider extends ContentProvider {
	@Override
	public final Bundle call(String method, String arg, Bundle extras) {
		int callingUid = 0;
		// A missing argument leaves the uid at 0, and a non-numeric one is caught below with the
		// same result.
		if (!TextUtils.isEmpty(arg)) {
			try {
				callingUid = Integer.parseInt(arg);
			} catch (NumberFormatException ignored) {
				// a non-numeric argument counts as 0
			}
		}
		// Only positive uids are compared, so a uid of 0 from a missing or bad argument never
		// takes this branch; arg "10123" with a different application uid does.
		if ((callingUid > 0) && (callingUid != CommonUtils.getApplicationUid(getContext()))) {
			return super.call(method, arg, extras);
		}
		return super.call(method, arg, extras);
	}
	
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean onCreate() {
		Log.e("Provider", "CustomInterfaceProvider.onCreate");

		// Returning true reports successful creation; nothing is set up beyond the log line.
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
