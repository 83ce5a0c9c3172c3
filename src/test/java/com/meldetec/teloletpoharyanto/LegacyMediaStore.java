package com.meldetec.teloletpoharyanto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/*
    The device's media store as a legacy-storage app sees it (Robolectric's own rejects the _data
    column of such apps): keeps each inserted row.
*/
public class LegacyMediaStore extends ContentProvider {
    /**
     * Static so tests can read the inserted rows without the provider instance; each onCreate
     * clears them, so every registration starts empty.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { rows.clear(); return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids count from 1, so the third insert returns the given uri plus "/3".
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
