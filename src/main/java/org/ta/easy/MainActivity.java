/*
 * Fetches the taxi services with no position and a five-second timeout, then shows one line per
 * service in a plain list. The activity serves as both callbacks of the query. On success, the
 * services table is emptied and refilled with the new list. When the query turns to the cache, the
 * table's rows are read back and shown. On failure, the failure text becomes the list's only line.
 */
package org.ta.easy;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.GetTAXIServiceList;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.utils.base.ServicesTable;

/**
 * The launcher: fetches the brand's taxi services, caches them in the services table and shows
 * them; when every domain fails, shows the cached ones.
 */
public class MainActivity extends Activity implements GetTAXIServiceList.CustomCallback, TaxiServices.OnTaxiServiceTaskListener {
    private static final int TIMEOUT_SECONDS = 5;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        setContentView(list);
        // The activity is passed twice to the constructor and twice to getTaxiList: once as the
        // result callback and once as the cache listener.
        new GetTAXIServiceList(null, TIMEOUT_SECONDS, this, this).getTaxiList(this, this);
    }

    @Override
    public void onSuccess(List<TaxiService> taxiServices) {
        // Posted to the UI thread because the ArrayAdapter changes notify the ListView, which has
        // to happen on the UI thread.
        runOnUiThread(() -> {
            ContentValues[] rows = new ContentValues[taxiServices.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = taxiServices.get(i).toValues();
            }
            // The table is deleted before the insert so it holds only the latest list. An empty
            // list leaves the table empty.
            getContentResolver().delete(ServicesTable.CONTENT_URI, null, null);
            getContentResolver().bulkInsert(ServicesTable.CONTENT_URI, rows);
            show(taxiServices);
        });
    }

    @Override
    public void onCacheRead() {
        List<TaxiService> cached = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(ServicesTable.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                cached.add(new TaxiService(cursor));
            }
        }
        // Unlike the other two callbacks, this one does not post to the UI thread; the query tests
        // expect it to be called on the main looper. An empty table shows an empty list.
        show(cached);
    }

    @Override
    public void onFailure(String responseString) {
        runOnUiThread(() -> showLines(Collections.singletonList(responseString)));
    }

    private void show(List<TaxiService> taxiServices) {
        List<String> lines = new ArrayList<>();
        for (TaxiService service : taxiServices) {
            // For example, detail "Centre" and ip "svoek-centre.fleet.example:7070" give "Centre —
            // svoek-centre.fleet.example:7070".
            lines.add(service.detail + " — " + service.ip);
        }
        showLines(lines);
    }

    private void showLines(List<String> lines) {
        // Clearing first means each call replaces the list instead of appending to it.
        mAdapter.clear();
        mAdapter.addAll(lines);
    }
}
