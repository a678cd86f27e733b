/*
 * Answers every query with the cursor the current test's function builds from the URI, ignoring
 * projection, selection and order. Writes change nothing.
 */
package com.jalrodex.haha;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.function.Function;

/** The device's contacts or media provider: each test registers it and sets its answer. */
public class DeviceProvider extends ContentProvider {
    /**
     * Static and shared by every registration: it must be set before the first query, or query
     * throws NullPointerException.
     */
    static Function<Uri, Cursor> answer;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return answer.apply(uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
