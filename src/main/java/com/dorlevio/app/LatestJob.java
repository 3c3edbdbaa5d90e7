/*
 * Periodic job that reads the active site's address from a Firestore REST document
 * ({"fields":{"url":{"stringValue":"https://…"}}}) and saves it under "site" in Util.prefs. A
 * failed fetch or a document without the field keeps the saved value (BuildConfig.DEFAULT_SITE
 * until one is saved). schedule replaces the earlier job, since the job id stays the same.
 */
package com.dorlevio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class LatestJob extends JobService {
    static final int JOB_ID = 1;
    /** The document's address; a field so that it can point elsewhere. */
    static String doc = BuildConfig.ACTIVE_SITE_DOC;

    static void schedule(Context c) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(c, LatestJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 60 * 60 * 1000L).build();
        c.getSystemService(JobScheduler.class).schedule(job);
    }

    /** The fetch runs on its own thread, which calls jobFinished when done. */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> { fetch(this); jobFinished(params, false); }, "latest").start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return false; }

    static void fetch(Context c) {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(doc).openConnection();
            h.setConnectTimeout(20000); h.setReadTimeout(20000);
            // getInputStream throws for an error status, which leaves the saved value.
            try (InputStream in = h.getInputStream()) {
                JSONObject o = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                String url = o.getJSONObject("fields").getJSONObject("url").getString("stringValue");
                Util.prefs(c).edit().putString("site", url).apply();
            } finally { h.disconnect(); }
        } catch (Exception ignored) {}
    }
}
