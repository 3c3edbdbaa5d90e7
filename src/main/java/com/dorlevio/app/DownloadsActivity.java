/*
 * The downloads screen: one row for each item of DownloadStore.toJson(). Opened with extra
 * "export" = the id of a DONE item, it asks where to save with ACTION_CREATE_DOCUMENT and copies
 * the file there; an unknown id or an item not DONE exports nothing.
 */
package com.dorlevio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsActivity extends Activity {
    private static final int EXPORT = 1;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        List<String> rows = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(DownloadStore.get(this).toJson());
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String error = o.optString("error");
                rows.add(o.getString("name") + "\n" + o.getString("status") + " · " + Util.size(o.optLong("done")) + " / " + Util.size(o.optLong("total")) + (error.isEmpty() ? "" : "\n" + error));
            }
        } catch (Exception ignored) {}
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
        DownloadStore.Item item = exported();
        if (state == null && item != null)
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("video/*").putExtra(Intent.EXTRA_TITLE, item.name), EXPORT);
    }

    private DownloadStore.Item exported() {
        DownloadStore.Item item = DownloadStore.get(this).find(String.valueOf(getIntent().getStringExtra("export")));
        return item != null && DownloadStore.DONE.equals(item.status) ? item : null;
    }

    /** Copies on a worker thread, since a movie can take a while. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        DownloadStore.Item item = exported();
        if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null || item == null) return;
        Uri target = data.getData();
        new Thread(() -> {
            try (InputStream in = new FileInputStream(item.path); OutputStream out = getContentResolver().openOutputStream(target)) {
                byte[] buffer = new byte[128 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception ignored) {}
        }, "export").start();
    }
}
