/*
 * Keeps APN rows in memory as id to numeric value; query ignores projection, arguments and sort
 * order and reads only a "numeric = N" selection, and insert numbers rows by count plus one.
 */
package uk.co.lannono.smartswitch;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Test-only stand-in for the platform's telephony provider, not app code. Robolectric has none,
 * so a run registers this one for the "telephony" authority. It keeps the APN table
 * content://telephony/carriers in memory, as rows of an _id and a "numeric" MCC+MNC, and does
 * only what ApnManager asks of it: a query with the selection "numeric = N", and an update of
 * "numeric" by row id. A run adds its rows with insert.
 */
public class TelephonyCarriersProvider extends ContentProvider
{
	private final Map<Long, Integer> numericById = new TreeMap<Long, Integer>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int numeric = Integer.parseInt(selection.replace("numeric =", "").trim());
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "numeric" });
		for (Map.Entry<Long, Integer> row : numericById.entrySet())
		{
			if (row.getValue() == numeric)
			{
				rows.addRow(new Object[] { row.getKey(), row.getValue() });
			}
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		long id = ContentUris.parseId(uri);
		if (!numericById.containsKey(id))
		{
			return 0;
		}
		numericById.put(id, values.getAsInteger("numeric"));
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = numericById.size() + 1;
		numericById.put(id, values.getAsInteger("numeric"));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("not used by the app");
	}

	@Override
	public String getType(Uri uri)
	{
		throw new UnsupportedOperationException("not used by the app");
	}
}
