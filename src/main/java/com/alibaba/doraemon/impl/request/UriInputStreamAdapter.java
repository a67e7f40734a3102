/*
 * Opens a content or file Uri through the application's ContentResolver.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;

import com.alibaba.doraemon.Doraemon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each open through the base class closes the previous stream and asks the ContentResolver again.
 */
public class UriInputStreamAdapter extends InputStreamAdapter {
    private final Uri mUri;

    public UriInputStreamAdapter(Uri uri) {
        mUri = uri;
    }

    @Override
    protected InputStream openStream() throws IOException {
        // Doraemon must already hold a context. openInputStream can return null, and turning that
        // into FileNotFoundException means open() either returns a stream or throws.
        InputStream stream = Doraemon.getContext().getContentResolver().openInputStream(mUri);
        if (stream == null) {
            throw new FileNotFoundException("no stream for " + mUri);
        }
        return stream;
    }
}
