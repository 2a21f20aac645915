package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;

import org.ta.easy.dialog.setting_data.Taxi;
import org.ta.easy.utils.base.ServicesTable.Columns;

/**
 * A taxi service of the brand: one item of the directory's answer, and one row of the services
 * table that caches it.
 */
public class TaxiService {
    public final int id;
    public final String protocol;
    public final String ip;
    public final String format;
    public final String detail;

    public TaxiService(Taxi taxi) {
        id = taxi.id;
        protocol = taxi.protocol;
        ip = taxi.ip;
        format = taxi.format;
        detail = taxi.detail;
    }

    /** Reads the cursor's current row of the services table. */
    public TaxiService(Cursor row) {
        id = row.getInt(row.getColumnIndexOrThrow(Columns.ID));
        protocol = row.getString(row.getColumnIndexOrThrow(Columns.PROTOCOL));
        ip = row.getString(row.getColumnIndexOrThrow(Columns.IP));
        format = row.getString(row.getColumnIndexOrThrow(Columns.FORMAT));
        detail = row.getString(row.getColumnIndexOrThrow(Columns.DETAIL));
    }

    /** The row of the services table that caches this service. */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.ID, id);
        values.put(Columns.PROTOCOL, protocol);
        values.put(Columns.IP, ip);
        values.put(Columns.FORMAT, format);
        values.put(Columns.DETAIL, detail);
        return values;
    }
}
